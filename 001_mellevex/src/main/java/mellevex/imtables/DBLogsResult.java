/*
 * Presents current and archived logs as one result. Two strict wrappers build their own queries.
 * createQuery wraps each into a sub-select of LOGID, an isCurrent flag and the sort columns, then
 * joins them with UNION ALL, an outer ORDER BY and a limit. The count query sums the two counts.
 * For each row, nextRow reads isCurrent and LOGID and fills the matching wrapper's record, and
 * field reads go to that wrapper.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

public class DBLogsResult extends SQLResult
{
    private final DBLDSWrapperStrictSqlResult m_current;

    private final DBLDSWrapperStrictSqlResult m_archive;
    /**
     * Set per row by nextRow; before the first row it is false, so reads go to the archive
     * wrapper.
     */
    private boolean m_bIsCurrent;

    public DBLogsResult(TableDescriptor tableDescriptor, IMSession imSession ,String [] requiredFields
                       ,boolean includeTimeRows)
    	throws IMException
    {
        super(tableDescriptor,new String[]{"0LID"});
        m_current = new DBLDSWrapperStrictSqlResult( tableDescriptor
                                                   , DBLayoutFactory.getDefaultDBLDS(imSession,"schLog"),
                                                    false,false);
        m_archive = new DBLDSWrapperStrictSqlResult( tableDescriptor
                                                   , DBLayoutFactory.getDefaultDBLDS(imSession,"schLog.Archive"),
                                                    false,false);
        // Adds rows whose LOGTABLE is 'TIME' to both schemas. If a 0LED filter exists, its clause
        // is appended inside the parentheses to restrict those rows too.
        if (includeTimeRows)
        {
            String filterLED = m_tableParams.getFilters().getProperty("0LED");
            String clauseLED = "";
            if (filterLED != null)
            {
                clauseLED = IMBaseFieldManager.DEFAULTFIELDMANAGER
                                   .getFilterAndClause(filterLED, "0LED", "");
            }

            String timeRowsClause = " OR  ( LOGTABLE='TIME' "+ clauseLED +" )";
            m_current.addToWhereClause(new QueryPart(timeRowsClause));
            m_archive.addToWhereClause(new QueryPart(timeRowsClause));
        }

        setRequiredFields(requiredFields );
    }

    public DBLDSWrapperStrictSqlResult getActualChildResult()
    {
        return m_bIsCurrent?m_current:m_archive;
    }
	/**
	 * Needs the wrapper's createQuery to have run, because it reuses that wrapper's select query.
	 */
	private String createSubQuery(boolean current)
	{
		DBLDSWrapperStrictSqlResult dwss = (current?m_current:m_archive);
        String[] sort = m_tableParams.getSort();
        String sortSelectItems = "";

        // The current wrapper's set decides qualification for both sub-queries.
        Set fields2BQ = m_current.getFields2BQualified();

		if (sort != null)
		{
			for (int i = 0; i < sort.length; i++)
			{
    			// Sort keys are a two-character prefix plus the column id, e.g. "d_0LED" gives
    			// "0LED"; 0LID is skipped.
    			String colId = sort[i].substring(2);
    			if("0LID".equals(colId)) continue;

				String qtablePref= "";
				String idSuffix  = "";
				if (fields2BQ.contains(colId))
				{
					qtablePref = dwss.m_dataSource.getTableFor(colId) + ".";
				}

                String fieldName = IMBaseFieldManager.staticGetDbName(colId);
                if (IMBaseFieldManager.staticIsCalculated(colId))
                    fieldName = IMBaseFieldManager.staticGetSqlExpression(colId);

				int lastComma = 0;

                if (! IMBaseFieldManager.staticIsCalculated(colId))
                {
                    // A DB name may list several comma-separated columns, each becoming one select
                    // item. "A,B" with prefix "T." gives ",T.A as A,T.B as B". Calculated fields
                    // are not split.
                    for (int prevComma = -1; -1 != (prevComma = fieldName.indexOf(',', lastComma)); lastComma = prevComma+1)
                    {
                        String temp = fieldName.substring(lastComma,prevComma);
                        String asalias = "".equals(qtablePref)?"":" as "+temp;
                        sortSelectItems = sortSelectItems + "," + qtablePref + temp + asalias;
                    }
                }

				String temp = fieldName.substring(lastComma);
				// A calculated field is named by its DB name, which the outer ORDER BY uses.
				String asalias = IMBaseFieldManager.staticIsCalculated(colId) ? " as " + IMBaseFieldManager.staticGetDbName(colId)
				    : "".equals(qtablePref)?"":" as "+temp;
		  	    sortSelectItems = sortSelectItems + "," + qtablePref + temp + asalias;
			}
		}


		String tempQuery = dwss.getSelectQuery();

		String lowerTempQuery = tempQuery.toLowerCase();

		int fromPos = lowerTempQuery.indexOf(" from ");

		StringBuffer sb = new StringBuffer();
		// The flag is the literal 'true' or 'false', which nextRow compares against.
		sb.append("( select LOGID, '"+(current )+"' as isCurrent"+sortSelectItems);

		// Cuts the inner query at the earlier of a trailing ORDER BY or LIMIT. ORDER BY at 80 and
		// LIMIT at 120 cut at 80, since ordering and limiting apply to the union.
		int orderbyPos = lowerTempQuery.lastIndexOf(" order by ");
		int limitPos = lowerTempQuery.lastIndexOf(" limit ");

		int endPos = orderbyPos == -1
		    ? limitPos
		    : (limitPos == -1
		        ?   orderbyPos
		        :   Math.min(orderbyPos,limitPos));

		if (endPos != -1)
		    tempQuery = tempQuery.substring(0,endPos);

		// Keeps the wrapper's FROM and WHERE but replaces its select list.
		sb.append(tempQuery.substring(fromPos));

		sb.append("  ) ");

		return sb.toString();
	}

    protected void createQuery()
    {
    	// Must precede createSubQuery, which reads the queries built here.
    	m_current.createQuery();
    	m_archive.createQuery();

    	String orderBy = "";

        String[] sort = m_tableParams.getSort();

        if (sort != null)
        {
            for (int i = 0; i < sort.length; i++)
            {
                String colId = sort[i].substring(2);

                String fieldName = IMBaseFieldManager.staticGetDbName(colId);

                // "d_" means descending; any other prefix orders ascending.
                String direction = sort[i].startsWith("d_") ? " DESC" : "";

                int lastComma = 0;

                if (! IMBaseFieldManager.staticIsCalculated(colId))
                {
                    for (int prevComma = -1; -1 != (prevComma = fieldName.indexOf(',', lastComma)); lastComma = prevComma+1)
                        orderBy = orderBy + "," + fieldName.substring(lastComma,prevComma) + direction;
                }

                orderBy = orderBy + "," + fieldName.substring(lastComma) + direction;
            }
        }

        // Drops the leading comma; with no sort keys no ORDER BY is added.
        if (! "".equals(orderBy)) orderBy = " ORDER BY "+orderBy.substring(1);

		StringBuffer sb = new StringBuffer();
		sb.append(createSubQuery(true));
		sb.append(" union all ");
		sb.append(createSubQuery(false));
		sb.append(orderBy);
		sb.append(createLimitClause());

		// The total is the sum of both schemas' counts, independent of the limit.
		m_countQuery = "select ( "+m_current.getCountQuery()+" ) + ( "+m_archive.getCountQuery()+" ) as NUMOFREC";
		m_selectQuery = sb.toString();

		Helper.DEBUG("DBLogsResult::createQuery","QUERY:"+m_selectQuery);
	}

	  protected String getFieldValue(String fieldname, String defaultval)
	  {
		  String temp[]=getFieldValues(fieldname);
		  return ( temp == null || temp.length == 0 )?defaultval:temp[0];
	  }

	  protected String[] getFieldValues(String fieldname){
		  return m_bIsCurrent?m_current.getFieldValues(fieldname):m_archive.getFieldValues(fieldname);
	  }

	  protected boolean nextRow(){

		if	(super.nextRow() == false) return false;
		try
		{
            // Any value other than "true" routes the row to the archive wrapper.
            m_bIsCurrent = "true".equals(m_rs.getString("isCurrent"));

			String[] logIDFields = new String[]{m_rs.getString("LOGID")};

			if (m_bIsCurrent)
			{
				m_current.fillRecord(Arrays.asList(logIDFields), true);
			}
			else
			{
				m_archive.fillRecord(Arrays.asList(logIDFields), true);
			}
			return true;
		}
		catch(SQLException e)
		{
			// SQLException is rethrown unchecked with its text.
			throw new RuntimeException(Helper.toString(e));
		}
	  }

    /**
     * Both wrappers get the same fields, since any row may come from either.
     */
    public void setRequiredFields(String[] anRequiredFields)
    {
        m_current.setRequiredFields(anRequiredFields);
        m_archive.setRequiredFields(anRequiredFields);
    }
}
