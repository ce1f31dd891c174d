/*
 * Runs the parent SQL query with a strict join FROM clause. Each row refills the current record
 * through fillRecord with the row's main ID, and getFieldValues reads from that record.
 * getFields2BQualified computes, once, the names that appear in more than one table of the data
 * source. The built select and count queries are exposed for DBLogsResult.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  DBLayoutDataSource interpreter for SQL-based results using strict join syntax.
 */

public class DBLDSWrapperStrictSqlResult extends DBLDSWrapperSqlResult
{

	public DBLDSWrapperStrictSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource) throws IMException
	{
        super(tableDescriptor, dataSource);
    }

	public DBLDSWrapperStrictSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, boolean generateKeys, boolean flatten) throws IMException
	{
        super(tableDescriptor, dataSource, generateKeys, flatten);
    }

	public  Set<String> getFields2BQualified()
	{
		Helper.DEBUG(Helper.toString(m_fields2BQualified));
		// Computed on the first call only; later changes to the data source's tables are not seen.
		if (m_fields2BQualified != null ) return m_fields2BQualified;
		m_fields2BQualified = new HashSet<>();
		String[] tables = (String [])(m_dataSource.getAllTables()).toArray(new String [0]);
		Helper.DEBUG(Helper.toString(tables));
		// With fewer than two tables the set stays empty.
		if (tables != null && tables.length > 1)
		{
			// Visits each unordered pair once; with three tables the pairs are (0,1), (0,2) and
			// (1,2).
			for (int i = 0; i < (tables.length -1); i++)
			{
				for (int j = i+1; j < tables.length; j++)
				{
					if (!tables[i].equals(tables[j]))
					{
						String [][] commonFields = IMBaseFieldManager.getCommonFields(tables[i] , tables[j]);
						for (int k =0; k < commonFields.length; k++)
						{
								// Both names of every common pair are added, since they may differ
								// per table.
								m_fields2BQualified.add(commonFields[k][0]);
								m_fields2BQualified.add(commonFields[k][1]);
						}
					}
				}
			}
		}
		Helper.DEBUG("m_fields2BQualified=" + Helper.toString(m_fields2BQualified));
		return m_fields2BQualified;
	}

	protected String createFromClause(List<Set<String>> joinedtablesList)
	{
		return createStrictFromClause(joinedtablesList,m_dataSource);
	}

	protected String[] getFieldValues(String fieldname)
	{
		return m_actRecord.get(fieldname);
	}

	protected boolean nextRow()
	{
		if	(super.nextRow() == false) return false;
		// The flag true is what the strict wrapper passes to fillRecord, unlike the 1:N
		// natural-join mode.
		fillRecord(super.getSuperFieldValue(m_mainIDFieldIDs,null),true);
		return true;
	}

    public String getSelectQuery()
    {
        return m_selectQuery;
    }

    public String getCountQuery()
    {
        return m_countQuery;
    }
}
