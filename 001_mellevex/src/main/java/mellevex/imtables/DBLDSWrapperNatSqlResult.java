/*
 * Runs the parent SQL query with a natural-join FROM clause and reads values according to a mode
 * fixed at construction. In record mode each row's main ID is set on the layout data source, and
 * values come from that source. In 1:N mode each row fills a record via fillRecord, and values
 * come from it. In 1:1 mode a full select clause is used and values come straight from the current
 * row. The constructors without a mode choose record mode when the descriptor has no fields and
 * 1:N mode otherwise.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.List;
import java.util.Set;

/**
 *  DBLayoutDataSource interpreter for SQL-based results  using natural join syntax.
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult
{

	public static final int RECORD_MODE = 0;
	public static final int SQL_1N_MODE = 1;
	public static final int SQL_11_MODE = 2;

	private final int m_iTableMode;

	public DBLDSWrapperNatSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, int tableMode)
	{
        this(tableDescriptor,dataSource,tableMode,true,true);
    }
	public DBLDSWrapperNatSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, int tableMode
        ,boolean generateKeys  ,boolean flatten )
	{
		super(tableDescriptor, dataSource,generateKeys,flatten);
		m_iTableMode = tableMode;
	}

  public DBLDSWrapperNatSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource) throws IMGeneralException
  {
     this(tableDescriptor, dataSource, tableDescriptor.getFields() == null ? RECORD_MODE : SQL_1N_MODE);
  }

  public DBLDSWrapperNatSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, boolean generateKeys) throws IMException
  {
     this(tableDescriptor, dataSource, tableDescriptor.getFields() == null ? RECORD_MODE : SQL_1N_MODE, generateKeys, true);
  }


    protected QueryPart createSelectClause() {
        // Only 1:1 mode needs every column in the select list, since it reads values directly from
        // the row.
        if ( m_iTableMode != SQL_11_MODE)
            return super.createSelectClause();
	      else
	 		      return super.createFullSelectClause(false);
    }


	protected String createFromClause(List<Set<String>> joinedtablesList)
	{
		return createNaturalFromClause(joinedtablesList,m_dataSource);
	}


	protected String[] getFieldValues(String fieldname)
	{
		switch (m_iTableMode)
		{
		    case SQL_11_MODE:
                String tempVal = super.getSuperFieldValue(fieldname, null);
                // A null column value becomes an empty array rather than one null element.
                return tempVal == null ? new String[0] : new String[]{tempVal};
            case SQL_1N_MODE:
			    return m_actRecord.get(fieldname);
		    case RECORD_MODE:
			    return m_dataSource.getAllValues(fieldname);
		    default:
			    // Any int other than the three mode constants fails here on the first read.
			    throw new RuntimeException("invalid tablemode: " + m_iTableMode);
		}
	}


	protected boolean nextRow()
	{
		// At the end of the rows nothing is reset; the data source or record keeps the last row.
		if	(super.nextRow() == false) return false;
		if	(m_iTableMode == RECORD_MODE)
			m_dataSource.setRowID(super.getSuperFieldValue(m_mainIDFieldIDs,null));
		else if(m_iTableMode == SQL_1N_MODE)
			fillRecord(super.getSuperFieldValue(m_mainIDFieldIDs,null),false);

		return true;
	}
}
