/*
 * Builds an SQL AVG subselect over one number or interval parameter and keeps that parameter's
 * type as the result type. getResult checks the count and the type and is run first by getSQL and
 * getValue.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Used for aggregate average with one parameter.
 * @see mellevex.expression.IMExpressionEvaluator
 */
public class IMExpressionFunctionAvg extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 1 )
			throw new IMException( "Function 'Avg' called with " + len + " parameters" );
		String type = params[0].getType();
		if( !("number".equals( type ) || "interval".equals( type ) ) )
			throw new IMException( "Function 'Avg' called with illegal type: " + type );
		return new IMExpression( type );
	} //endofmethod

	/**
	 * Builds an AVG subselect using the aggregate inner select tail of the context.
	 */
	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 1 )
			throw new IMException( "Function 'Avg' called with " + len + " parameters" );
		IMExpression ex = getResult( context, params );
		final String r1 = params[0].getSQL();
		// Passes no column and an empty condition to the context tail, whereas countif passes its
		// column and an equality.
		String result = " ( SELECT AVG( " + r1 + " ) " + context.getAggregateInnerSelectTail( null, "" ) + " ) ";
		return new IMExpression( ex.getType(), result );
	}

	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		// Value mode always fails after the usual parameter check, so avg works only in syntax and
		// SQL modes.
		getResult( context, params );
		throw new IMException( "Function 'getValue' is not implemented in 'avg'" );
	}
}
