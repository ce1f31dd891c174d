package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides data for a report or formular. The Data is accessed by Fieldpointers and SourcePointer
 * which points to the unique fields which are used to identify the data.
 * <br>A SourcePointer points to one (or more, e.g. reports) set of data and a FieldPointer (which extends SourcePointer)
 * has a field within the source
 * <br>The FieldPointer must be used with IMBaseFieldManager.staticGetTableNames(pointer.getTableName()) to ensure
 * the unique identification
 * <br>A FieldPointer like "external.Name" may not be unique, although the fieldname is (external must be resolved to a specific external report)
 */
public abstract class LayoutDataSource
{
	/**
	 * @return the IMSession used to build this instance
	 */

	public abstract IMSession getSession();

	/**
	 * Retrieve the value for the field
	 * @param field the field to retrieve
	 * @return the value or null if not unique or no value existing
	 */
	public abstract String getValue(FieldPointer field);

	/**
	 * Retrieve the value for the field
	 * @param field the field to retrieve
	 * @return the value or def if def non null otherwise null if not unique or no value existing
	 */
	public abstract String getValue(FieldPointer field, String def);

	/**
	 * @return the number of groups of a repeat source (e.g. the addendum)
	 */
	public abstract int getRepeatCount(SourcePointer source);

	/**
	 * @return the pointer of a repeat source
	 */
	public abstract int getRepeatPointer(SourcePointer source);

	/**
	 * Set the actual repeat pointer of a repeat source
	 * @param source
	 * @param num
	 */
	public abstract void setRepeatPointer(SourcePointer source,int num);

	/**
	 * Calculates the input name of a field
	 * @param field the field to calculate the input name
	 * @return the input name
	 */
	public abstract String getFormInputName(FieldPointer field);

	/**
	 * @param field
	 * @return true if the value of the field can be edited
	 */
	public abstract boolean isEditable(FieldPointer field);

	/**
	 * @param source
	 * @return true if the value of the field can be edited
	 */
	public abstract boolean isEditable(SourcePointer source);

	/**
	* @param fields the list of fields whose values should be retrieved
	* @return the list of values, or null if any value is missing
	*/

	public List<String> getValues(List<FieldPointer> fields)
	    {
	    // An empty field list gives an empty list, not null. Values are in the same order as the
	    // fields.
	    List<String> values = new Vector<String>();
	    Iterator<FieldPointer> i = fields.iterator();
	    while( i.hasNext() )
	                {
	                FieldPointer field = i.next();
	                String value= getValue(field);
	                // Stops at the first missing value, so fields after it are not fetched at all.
	                if( value==null ) return null;
	                values.add(value);
	                }
	    return values;
	    }
} // LayoutDataSource
