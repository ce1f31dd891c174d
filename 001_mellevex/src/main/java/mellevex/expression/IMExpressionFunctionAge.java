/*
 * Computes whole years between two datetimes, first minus second, counting the last year only once
 * the second date's month and day are reached in the first. getResult requires exactly two
 * datetime parameters and is called first by getSQL and getValue, which then build an SQL
 * expression or compute the number from yyyyMMdd values.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Used for age calculation obtaining two datetime parameters.
 * <pre>
 * Demo value of the call: <b>age( date1, date2 )</b> is: <b>age( "20010102", "20000102" )</b>.
 * Result: 1.
 * </pre>
 * @see mellevex.expression.IMExpressionEvaluator
 */
public class IMExpressionFunctionAge extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len < 2 || len > 2 )
			throw new IMException( "Function 'age' called with " + len + " parameters" );

		String result = null;

		String type1 = params[0].getType();
		String type2 = params[1].getType();
		if( !type1.equals( "datetime" ) || !type2.equals( "datetime" ) )
			throw new IMException( "Function 'age' called with illegal types: " + type1 + " and " + type2 );

		return new IMExpression( "number" );
	} //endofmethod

	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		getResult( context, params );

		// difference of years, minus one when the month and day of the second date are not reached yet
		String result = "";
		// Each bracketed comparison yields 1 or 0 in the SQL, so subtracting it drops one year
		// when the month and day are not yet reached.
		result += " YEAR(" + params[0].getSQL() + ") - YEAR(" + params[1].getSQL() + ") ";
		result += " - ( MONTH(" + params[1].getSQL() + ") > MONTH(" + params[0].getSQL() + ") )";
		result += " - ( MONTH(" + params[1].getSQL() + ") = MONTH(" + params[0].getSQL() + ") AND ";
		result += " DAYOFMONTH(" + params[1].getSQL() + ") > DAYOFMONTH(" + params[0].getSQL() + ") ) ";

		return new IMExpression( "number", result );
	}


	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		getResult( context, params ); // just for check

		int year1 = 0;
		int month1 = 0;
		int day1 = 0;
		String tmpStr = params[0].getValue();

		// yyyyMMdd...
		try
		{
			// Only the first eight characters are read; a shorter, non-numeric or null value is
			// turned into IMException by the Throwable catch.
			year1 = Integer.parseInt( tmpStr.substring( 0, 4 ) );
			month1 = Integer.parseInt( tmpStr.substring( 4, 6 ) );
			day1 = Integer.parseInt( tmpStr.substring( 6, 8 ) );
		}
		catch( Throwable e )
		{ throw new IMException( "Function 'age' called with illegal date: " + tmpStr ); }


		int year2 = 0;
		int month2 = 0;
		int day2 = 0;
		tmpStr = params[1].getValue();
		try
		{
			year2 = Integer.parseInt( tmpStr.substring( 0, 4 ) );
			month2 = Integer.parseInt( tmpStr.substring( 4, 6 ) );
			day2 = Integer.parseInt( tmpStr.substring( 6, 8 ) );
		}
		catch( Throwable e )
		{ throw new IMException( "Function 'age' called with illegal date: " + tmpStr ); }

		int resInt = 0;
		resInt = year1 - year2;

		// Example: 20010101 against 20000102 gives 1, then day 2 after day 1 in the same month
		// lowers it to 0, while 20010102 against 20000102 stays 1.
		if( month2 > month1 || (month2 == month1 && day2 > day1) )
			--resInt;

		return new IMExpression( "number", "", null, resInt + "" );
	} //endofmethod
}
