/*
 * Adds the already parsed parameters that the evaluator passes in, two for the + operator or any
 * number for add(...): numbers are summed, strings concatenated and interval seconds added to one
 * datetime. getResult checks the types and fixes the result type, and getSQL and getValue call it
 * first, then build an SQL fragment or a value of that type. A single parameter passes through
 * unchanged.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Used for addition of numerical/string/datetime values. All parameters are summed together.
 * Numbers are added, strings are concatenated (a number added to a string gives a string) and intervals (seconds) may be added to a datetime.
 * <br><b>Only one datetime may be used in addition.</b>
 * @see mellevex.expression.IMExpressionEvaluator
 */
public class IMExpressionFunctionAdd extends IMExpressionFunction
{
	public IMExpression getResult( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		// The type is folded left to right. For example, number, string, number becomes string at
		// the second item and stays string, while any other mixed pair throws.
		final int len = params.length;
		if( len == 0 )
			throw new IMException( "Function 'Add' called with 0 parameters" );
		String type = params[0].getType();
		if( len == 1 ) // returning 1st item
			return new IMExpression( type );

		String type2;
		for( int ii = 1; ii < len; ++ii )
		{
			type2 = params[ii].getType();
			// Equal types pass except two datetimes, so datetime, interval, datetime fails at the
			// third item because the running type is already datetime.
			if( type.equals( type2 ) )
			{
				// not datetime
				if( type2.equals( "datetime" ) )
					throw new IMException( "Function 'Add' called with illegal types: " + type + " and " + type2 );
			}
			// type and type2 are different
			else if( (type2.equals( "string" ) && type.equals( "number" ))
					|| (type2.equals( "number" ) && type.equals( "string" )) )
				type = "string";
			else if( (type2.equals( "datetime" ) && type.equals( "interval" ))
					|| (type2.equals( "interval" ) && type.equals( "datetime" )) )
				type = "datetime";
			else
				throw new IMException( "Function 'Add' called with illegal types: " + type + " and " + type2 );
		} //endofuntill
		return new IMExpression( type );
	} //endofmethod

	/**
	 * An interval added to a datetime is converted to an SQL interval in seconds, like:<br>
	 * " interval ( 3600 ) second ".
	 */
	protected String convertDateTime( final String type1, final String type2, final String result )
	{
		// Only an interval term of a datetime sum is wrapped, so SQL 3600 becomes ' interval (
		// 3600 ) second '; every other term keeps its SQL.
		if( type1.equals( "datetime" ) && type2.equals( "interval" ) )
			return " interval ( " + result + " ) second ";
		else
			return result;
	}

	public IMExpression getSQL( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len == 0 )
			throw new IMException( "Function 'Add' called with 0 parameters" );
		if( len == 1 ) // returning 1st item
			return new IMExpression( params[0].getType(), params[0].getSQL(), params[0].getFormula() );

		// The result type picks the form: number a with string b gives ' CONCAT( a,b ) ', and
		// numbers a and b give ' ( a + b ) '.
		IMExpression ex = getResult( context, params );
		String type = ex.getType();
		String result = null;
		String r2;

		String t1, t2;
		t1 = params[0].getSQL();
		t2 = params[0].getType();

		if( type.equals( "string" ) ) result = " CONCAT( " + t1;
		else if( type.equals( "number" ) ) result = " ( " + t1;
		else if( type.equals( "datetime" ) || type.equals( "interval" ) )
			result = " ( " + convertDateTime( type, t2, t1 );

		String type2;
		for( int ii = 1; ii < len; ++ii )
		{
			r2 = params[ii].getSQL();
			type2 = params[ii].getType();
			if( type.equals( "string" ) )
				result += "," + r2;
			else if( type.equals( "number" ) )
				result += " + " + r2;
			else if( type.equals( "datetime" ) || type.equals( "interval" ) )
				result += " + " + convertDateTime( type, type2, r2 );
		} //endofuntill
		result += " ) ";

		return new IMExpression( ex.getType(), result );
	}


	public IMExpression getValue( final IMExpressionContext context, final IMExpression[] params )
			throws IMException
	{
		final int len = params.length;
		if( len == 0 )
			throw new IMException( "Function 'Add' called with 0 parameters" );
		if( len == 1 ) // returning 1st item
			return new IMExpression( params[0].getType(), "", params[0].getFormula(), params[0].getValue() );

		IMExpression ex = getResult( context, params );
		String type = ex.getType();
		String result = null;
		String r2;

		// Numbers and intervals go to sum, interval seconds of a datetime sum go to dateAdd, and
		// the one datetime that a datetime result type implies goes to date1.
		BigDecimal sum = BigDecimal.ZERO;
		int dateAdd = 0;
		GregorianCalendar date1 = null;

		String t1, t2;
		t1 = params[0].getValue();
		t2 = params[0].getType();
		if( type.equals( "string" ) ) result = t1;
		else if( type.equals( "datetime" ) )
		{
			if( t2.equals( "datetime" ) )
				date1 = Helper.getCalendarFromDate( t1 );
			else if( t2.equals( "interval" ) )
			{
				try
				{
					// Interval values must be whole seconds in int range, so a value of 1.5 raises
					// IMException.
					dateAdd += Integer.parseInt( t1 );
				}
				catch( NumberFormatException nfe )
				{
					throw new IMException( "Strange Interval in Add method: " + t1 );
				} //endofcatch
			} //endofelseif
		} //endofelseif
		else sum = new BigDecimal( t1 );

		String type2;
		for( int ii = 1; ii < len; ++ii )
		{
			r2 = params[ii].getValue();
			type2 = params[ii].getType();
			if( type.equals( "string" ) )
				result += r2;
			else if( type.equals( "datetime" ) )
			{
				if( type2.equals( "datetime" ) )
					date1 = Helper.getCalendarFromDate( r2 );
				else if( type2.equals( "interval" ) )
				{
					try
					{
						dateAdd += Integer.parseInt( r2 );
					}
					catch( NumberFormatException nfe )
					{
						throw new IMException( "Strange Interval in Add method: " + r2 );
					} //endofcatch
				} //endofelseif
			} //endofelseif
			else sum = sum.add( new BigDecimal( r2 ) );
		} //endofuntill

		// toPlainString avoids exponent notation, so 1.5 and 2 give 3.5; a non-numeric value has
		// already failed in the BigDecimal constructor with NumberFormatException.
		if( type.equals( "number" ) || type.equals( "interval" ) )
			result = sum.toPlainString();
		else if( type.equals( "datetime" ) )
		{
			// All seconds are applied after the loop, so an interval of 3600 placed before or
			// after the datetime moves it forward one hour.
			date1.add( Calendar.SECOND, dateAdd );
			result = Helper.calcDayTimeStr( date1 );
		} //endofelseif

		return new IMExpression( ex.getType(), "", null, result );
	}
}
