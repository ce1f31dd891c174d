/*
 * Builds an SQL COUNT subselect over exactly one parameter of any type, always typed number.
 * getResult only checks the count and is run first by getSQL and getValue.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Used for aggregate count with one parameter.
 * @see mellevex.expression.IMExpressionEvaluator
 */
public class IMExpressionFunctionCount extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 1 )
			throw new IMException( "Function 'Count' called with " + len + " parameters" );
		return new IMExpression( "number" );
	} //endofmethod

	/**
	 * Builds a COUNT subselect using the aggregate inner select tail of the context.
	 */
	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 1 )
			throw new IMException( "Function 'Count' called with " + len + " parameters" );
		IMExpression ex = getResult( context, params );
		final String r1 = params[0].getSQL();
		// The parameter's SQL is counted as is, using the same context tail as avg: a null column
		// and an empty condition.
		String result = " ( SELECT COUNT( " + r1 + " ) " + context.getAggregateInnerSelectTail( null, "" ) + " ) ";
		return new IMExpression( ex.getType(), result );
	}

	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		// Value mode always throws after the count check, so count works only in syntax and SQL
		// modes.
		getResult( context, params );
		throw new IMException( "Function 'getValue' is not implemented in 'count'" );
	}
}
