package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Properties;

/**
 *  LimitedSQLResult limit the number of records returned by a query.
 *
 *@see        mellevex.tables.SQLResult
 */
public class LimitedSQLResult extends SQLResult implements Limited {
    int m_limit;

    public LimitedSQLResult(TableDescriptor td, int limit) {
        super(td);
	m_limit = limit;
    }


    /**
     *@param  filterName filter name: in the form <category>/<name>
     */
    public LimitedSQLResult(FieldManager fm, TableParams tp, String[] filterName,
			    int limit) {
	super(fm, tp, filterName);
	m_limit = limit;
    }


    protected String createLimitClause() {
	return (m_limit > 0 ? " LIMIT " + m_limit : "");
    }
    

    /**
     *  implement a break resource test to avoid querying the DB
     *
     *@return true if the query is to be run on this machine
     */
    protected boolean isQueried() {

        // if no DotcomConfig set (not called from the index.jsp) don't break
        DotcomConfig config = DotcomConfig.getConfig();
        if (config == null) {
            return true;
        }

        // if no self id set, don't break
        String resource = config.getSelfId();
        if (resource == null) {
            return true;
        }

        //resource id of result
        Properties filters = m_tableParams.getFilters();
        if (filters == null) {
            return true;
        }

        String resultId = filters.getProperty("RSRC");

        if (resultId == null) {
            return true;
        }

        //queries resource_id with or without the * 
        return ((IMFieldManager)m_fieldManager).isMatching("RSRC", resultId, resource , false);

    }

    public boolean isComplete() {
	return (m_limit < 1 || m_numOfResult <= m_limit);
    }

    public int getLimit() {
	return m_limit;
    }

    public boolean isPostLimit() {
	return false;
    }

    protected boolean generateResult()  {
	// HACK if the result is a break, we don't want to perform the query
	// this code should later be placed in a super class	
	if (!isQueried())
	    return true;
	return super.generateResult();
	    
    }


    /**
     *  Get the value stored in the field indicated by the field name in the
     *  current Result.
     *  if the field is RSRC and a self id is configured
     *  return the self id
     *
     *@param  fieldName      is the name of the field to retrieve
     *@param  default_value  is the default value to return if "fieldName" is
     *      misspelled
     *@return                the value stored in the field "fieldName"
     */
    protected String getFieldValue(String fieldName, String default_value) {
    	
	if (("RSRC").equals(fieldName)) {
        
            DotcomConfig config = DotcomConfig.getConfig();
            if (config == null) {
                return default_value;
            }
        
            String rsrc = config.getSelfId();
            if (rsrc != null) {
                return rsrc;
            }
            return default_value;
        }
        
        return super.getFieldValue(fieldName, default_value);
    }    

}
