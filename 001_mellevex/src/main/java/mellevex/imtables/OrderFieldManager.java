package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

/**
 *  Class providing field types and retrieval methods for the Orders table.
 *
 *@see        mellevex.imtables.IMBaseFieldManager
 */
public class OrderFieldManager extends IMFieldManager {

	static String EXTRAFIELDS[] = new String[1];

	static {
		EXTRAFIELDS[0] = "ONUM";
	};

	public static boolean isExtraField(String fieldName) {
		for (int i=0; i<EXTRAFIELDS.length; i++)
			if (EXTRAFIELDS[i].equals(fieldName))
				return true;
		return false;
	}

	/**
	 *  Constructor for the OrderFieldManager object
	 *
	 */
	public OrderFieldManager() {
		super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "Orders");
		//Process filter rights even if idas populated
		m_filterMode = 0;
	}
	
	/**
     *  Returns the name of the table associated with this 
	 *  FieldManager
     * 
	 *@param filterName is optional a filter file name (to compute table name)
	 *@return always "Orders"
	 */
	public String getTableName(String filterName) {
		return "Orders";
	}

    /**
     *  Return string of HTML appropriate to display <code>value</code> for the
     *  named field.  Calls the <code>displayField</code> method in the
     *  <code>IMType</code> object for this field.
     *
     *@param  value        the data from the database returned by the query
     *@param  field        the field to be diplayed
     *@param  r            the Result containing the above field
     *@param  p            Properties set for tables used for editable types
     *@param  session      IMSession
     *@return              std. html for onscreen display as a string
     */
    public String display(String value, String field, Result r, Properties p,
            IMSession session) {
        if (value != null && !"".equals(value)) {
            return IMType.getTypeFor(field, getVR(field)).displayField(value, field, r, p, session);
        } else {
            return "&nbsp;";
        }
    }


    /**
     *  Overrides <code>FieldManager.display</code>, displaying the first
     *  of <code>values</code>.
	 *
     *@param  values        see <code>display(String...)</code>
     *@param  field        see <code>display(String...)</code>
     *@param  r            see <code>display(String...)</code>
     *@param  extra        see <code>display(String...)</code>
     *@param  session      see <code>display(String...)</code>
     *@return              see <code>display(String...)</code>.
     *      "&amp;nbsp;" if <code>values</code> is null.
     */
    public String display(String[] values, String field, Result r,
            Properties extra, IMSession session) {
        if (values == null) {
            return "&nbsp;";
        } else {
            return display(values[0], field, r, extra, session);
        }
    }
	
}
