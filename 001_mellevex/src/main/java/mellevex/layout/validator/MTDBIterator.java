/*
 * Exposes the rows of a database query as an IMIterator: the constructor turns the requested
 * fields and filter properties into table parameters and opens a result over a DBLayoutDataSource,
 * then next() moves through rows and getValue() reads columns of the current row.
 */
package mellevex.layout.validator;

import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Properties;

/** db-Backed IMIterator */
public class MTDBIterator extends IMIterator
{
	private final DBLDSWrapperNatSqlResult m_result;

	public MTDBIterator( LayoutDataSource dataSource, String[] fields, Properties params)
	{
		TableParams tParams = new TableParams();
		
		tParams.setFilters( params);
		tParams.setFields( fields);
		
		tParams.setPageSize(0);
		
		// Any other data source kind is rejected here, so construction fails with a
		// RuntimeException.
		if ( !(dataSource instanceof DBLayoutDataSource))
		{
			throw new RuntimeException( "MTDBIterator can be used with DBLayoutDataSource only.");
		}
		
		DBLayoutDataSource dataSource2 = (DBLayoutDataSource)dataSource;
		
		TableDescriptor tableDescriptor = new TableDescriptor();
		tableDescriptor.setTableParams( tParams);
		
		m_result = new DBLDSWrapperNatSqlResult( tableDescriptor, dataSource2, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true);
	}

	@Override
	public IMIterator getParent()
	{
		// Always null: this iterator has no enclosing iterator.
		return null;
	}

	@Override
	public boolean isEmpty()
	{
		return m_result.countAll() <= 0;
	}

	@Override
	public boolean next()
	{
		return m_result.next();
	}

	@Override
	public String getValue( String fieldName)
	{
		return m_result.getValue( fieldName);
	}
}
