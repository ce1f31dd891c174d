/*
 * Acts as a layout data source that holds no record. Every field value is a run of underscores.
 * Its length comes from the underlineLength macro property or, failing that, from the field
 * manager's length for the field. Table, ID, entry, join and record methods return null, false or
 * nothing. Each repeat source reports one group at position zero, so a layout walks every repeat
 * exactly once. Both getValue methods and getAllValues funnel into getValueDef.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DummyLayoutDataSource
	extends DBLayoutDataSource
{
	/**
	 * Key looked up in the macro properties; its value, parsed as an integer, fixes the underscore
	 * count for every field.
	 */
	public static final String UNDERLINELENGTH = "underlineLength";

	/**
	 * Set through setMacroProps and may stay null, in which case getValueDef falls back to the
	 * field length.
	 */
	private Properties m_macroProps;

	public DummyLayoutDataSource(IMSession is)
	{
		super(is);
	}

	public void setMacroProps(Properties props)
	{
		m_macroProps = props;
	}

	public String         getTable(){ return null;}
	public String         getMainTable(){ return null;}
	public void           setMainTable(String s){}
	public Set<String>    getAllTables(){ return null;}
	/**
	 * Takes the first table name the field manager yields for the field; if it yields none, next()
	 * throws NoSuchElementException.
	 */
	public String         getTableFor(String field){return IMBaseFieldManager.staticGetTableNames(field).iterator().next();}

	public List<FieldPointer>  getIDField(String table){return null;}
	public List<String>   getIDFieldVals(String table){return null;}
	public void           setRow(List<String> ids, Properties props){}
	public void           setRowID(List<String> ids){}
	public List<String>   getIDFieldVals()
	        {
	        return null;
	        }

	public List<FieldPointer>  getIDField()
	        {
	        return null;
	        }

	public String getParentOf(String table) {return null;}

	public String getFormInputName(FieldPointer pointer)
	        {
	        return null;
	        }

	/**
	 * Reporting one group at pointer 0 while setRepeatPointer does nothing means every repeat
	 * section is rendered once.
	 */
	public int getRepeatCount(SourcePointer pointer)
	        {
	        return 1;
	        }

	public int getRepeatPointer(SourcePointer pointer)
	        {
	        return 0;
	        }

	public void setRepeatPointer(SourcePointer pointer, int num)
	        {
	        }

	public String getValue(FieldPointer field)
	        {
	        return getValue(field,null);
	        }

	public String getValueDef(FieldPointer pointer,String def)
	        {
	        // -1 marks that no length is known yet; a macro value that parses to -1 is treated
	        // like a missing one and falls back to the field length.
	        int len=-1;

	        if (m_macroProps != null && m_macroProps.containsKey(UNDERLINELENGTH))
	                {
	                try
	                        {
	                        len = Integer.parseInt(m_macroProps.getProperty(UNDERLINELENGTH));
	                        }
	                catch(Throwable t)
	                        {
	                        // An unparsable macro value is only logged; len stays -1, so the field
	                        // length is used instead.
	                        Helper.DEBUG("DummyLayoutDataSource.getValueDef","Invalid underlineLength: \""+m_macroProps.getProperty(UNDERLINELENGTH)+"\"");
	                        }
	                }

	        if (len == -1)
	                {
	                String slen = IMBaseFieldManager.DEFAULTFIELDMANAGER.getLength(pointer.m_sfieldID);
	                // A field length that is missing or not numeric leaves len at -1, which yields
	                // an empty string below.
	                try{len = Integer.parseInt(slen);}catch(Throwable t){}

	                Helper.DEBUG("DummyLayoutDataSource","getValueDef, field: "+pointer+" len: "+ slen);
	                // Integer arithmetic: a length of 10 gives 20/3 = 6 underscores and 30 gives
	                // 20; lengths up to 3 are kept as they are.
	                if (len > 3) len =2*len/3;  // 2/3 of the actual length
	                }

	        // With len at -1 the capacity is 0 and the loop does not run, so the result is the
	        // empty string.
	        StringBuffer ret = new StringBuffer(len+1);
	        for(int i=0; i< len; i++)
	                    ret.append('_');
	        return ret.toString();
	        }

	public String getValue(FieldPointer pointer, String def)
	        {
	        return getValueDef(pointer,def);
	        }



	public String[] getAllValues(FieldPointer field)
	        {
	        return new String[]{getValue(field)};
	        }

	/**
	 * Resolves the table from the field name alone, then returns a one-element array holding the
	 * same underscore string that getValue gives.
	 */
	public String[] getAllValues(String source)
	        {
	        return getAllValues(new FieldPointer(getTableFor(source), source));
	        }

	public void setEditable(String table, boolean bEditable)
	        {
	        }

	public DBLDSEntry getEntry(){ return null;}
	public void setEntry(DBLDSEntry newEntry){}

	public boolean isEditable(FieldPointer pointer)
	        {
	        return false;
	        }

	public boolean existsRecord(String stable, List<String> ids)
	        {
	        return false;
	        }

	public boolean deleteRecord(String stable, List<String> ids)
	        {
	        return false;
	        }

	public void addJoinTable(String mainTable, String joinTable, String sjoinField)
	        {
	        }

	public Set<String> getJoinedTableNames(){return null;}

	public boolean applyFormData(Map<String[], String[]> formData)
	        {
	        return false;
	        }
}
