package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.GregorianCalendar;

/**
 * Used for obtaining current DateTime. In SQL it's translated to simple Now() expression.
 * @see mellevex.expression.IMExpressionEvaluator
 */
public class IMExpressionFunctionCurrentDateTime extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		if( params.length > 0 )
			throw new IMException( "CurrentDateTime function called with parameters!" );
		return new IMExpression( "datetime" );
	}

	/**
	 * It is very simple formula - "Now()."
	 */
	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		getResult( context, params ); // just for check
		return new IMExpression( "datetime", " NOW() " );
	}

	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		getResult( context, params ); // just for check
		return new IMExpression( "datetime", "", null, Helper.calcDayTimeStr( new GregorianCalendar() ) );
	}
}
