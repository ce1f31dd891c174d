package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
* Used for aggregate count function with two parameters.
* Example: countif( col, "abcdef" )
* @see mellevex.expression.IMExpressionEvaluator
*/
public class IMExpressionFunctionCountIf extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 2 )
			throw new IMException( "Function 'CountIf' called with " + len + " parameters" );
		return new IMExpression( "number" );
	} //endofmethod

	/**
	* Builds a COUNT subselect of the column, restricted by the context's aggregate inner select tail to rows equal to the value.
	* In order to avoid allowing composite field and injection of simple SQL, it is not allowed usage string with ','
	* @param context context
	* @param params parameters, param[0] is col id, param[1] is the value compared
	* @throws IMException if something is wrong.
	*/
	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len != 2 )
			throw new IMException( "Function 'CountIf' called with " + len + " parameters" );
		IMExpression ex = getResult( context, params );
		String formula = params[0].getFormula();
		if( formula == null ) {
			throw new IMException( "colid is null in countif" );
		}
		String colname = params[0].getSQL();
		if( colname == null ) {
			throw new IMException( "colid dbName is null in countif" );
		}
		if( colname.indexOf( ',' ) != -1 ) {
			throw new IMException( "composite field is not allowed in countif:" + formula );
		}
		String operator = "="; // only equality is supported
		String value = params[1].getSQL();
		Helper.DEBUG( "countif colid:" + formula + " ,dbname:" + colname );

		String result = " ( SELECT COUNT( y." + colname + " ) " + context.getAggregateInnerSelectTail( formula, operator + value ) + " ) ";
		return new IMExpression( ex.getType(), result );
	}

	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		getResult( context, params );
		throw new IMException( "Function 'getValue' is not implemented in 'countif'" );
	}
}
