package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to parse text formula and return typed structure which can be used for obtaining SQL statements for generating of report objects.
 * <br>There is a pluggable "functions" architecture. If you want to add a new function first extend {@link mellevex.expression.IMExpressionFunction} abstract class.
 * After that you must declare this name in properties below.
 * Context is provided by application. Look for {@link mellevex.expression.IMExpressionContext}.
 */
public class IMExpressionEvaluator
{
//--------------------Constants

	/** Syntax check mode. */
	public static final String MODE_SYNTAX	= "syntax";
	/** SQL extraction mode. */
	public static final String MODE_SQL		= "sql";
	/** Value extraction. */
	public static final String MODE_VALUE	= "value";

	public static final String CONSTANT_OPENBRACKET = "(";
	public static final String CONSTANT_CLOSEBRACKET = ")";
	public static final String CONSTANT_PARAMETER_DELIMITER = ",";
	public static final String CONSTANT_QUOTE = "\"";
	public static final String CONSTANT_PROTECTOR = "\\";

	static Properties FUNCTIONS = new Properties();
	static Properties OPERANDS = new Properties();
	static Properties PRIORITIES = new Properties();

	static
	{
		sign( "",				null,	"mellevex.expression.IMExpressionFunctionEmpty", null );
		sign( "add",		"+",	"mellevex.expression.IMExpressionFunctionAdd", "10" );
		sign( "sub",	"-",	"mellevex.expression.IMExpressionFunctionSub", "10" );
		sign( "curdatetime",null,	"mellevex.expression.IMExpressionFunctionCurrentDateTime", null );
		sign( "mul",	"*",	"mellevex.expression.IMExpressionFunctionMul", "20" );
		sign( "div",	"/",	"mellevex.expression.IMExpressionFunctionDiv", "20" );
		sign( "age",		null,	"mellevex.expression.IMExpressionFunctionAge", null );
		sign( "minstatetime",	null,	"mellevex.expression.IMExpressionFunctionMinStateTime", null );
		sign( "maxstatetime",	null,	"mellevex.expression.IMExpressionFunctionMaxStateTime", null );
		sign( "min",	null,	"mellevex.expression.IMExpressionFunctionMin", null );
		sign( "max",	null,	"mellevex.expression.IMExpressionFunctionMax", null );

		sign( "count",	null,	"mellevex.expression.IMExpressionFunctionCount", null );
		sign( "avg",	null,	"mellevex.expression.IMExpressionFunctionAvg", null );
		sign( "countif",	null,	"mellevex.expression.IMExpressionFunctionCountIf", null );
	}

	private static void sign( final String functionName, final String operand, final String className, final String priority )
	{
		if( functionName != null )
			FUNCTIONS.setProperty( functionName, className );
		if( operand != null ) {
			OPERANDS.setProperty( operand, className );
			PRIORITIES.setProperty( operand, priority );
		}
	} //endofmethod

//----------------IO

	/**
	 * This is very similar (but reduced) to getExpressionSQL method.
	 * Precedence:
	 <ol>
	 <li>Try to resolve formula as operand expression (use operand defined in Properties above - lowest priority value first, right to left).</li>
	 <li>Try to resolve formula as functional expression (surrounded by standard brackets "( )").</li>
	 <li>Return type of replaced value (as returned by context).</li>
	 </ol>
	 * This method has protection for 'empty strings'. If you send an empty String for parsing, it will return context's method with empty String.
	 * @param formula Formula for syntax checking.
	 * @param context Context used for resolving 'values' in formula.
	 * @return Data type (String).
	 * @throws IMException In case of problems.
	 */
	public String checkSyntax( String formula, final IMExpressionContext context )
			throws IMException
	{
		IMExpression ex = parse( formula, context, MODE_SYNTAX );
		if( ex == null )
			return null;
		else
			return ex.getType();
	} //endofmethod

	/**
	 * This method is almost identical with getExpressionValue. Only difference is in function calls and Context method call
	 * Precedence:
	 <ol>
	 <li>Try to resolve formula as operand expression (use operand defined in Properties above - lowest priority value first, right to left).</li>
	 <li>Try to resolve formula as functional expression (surrounded by standard brackets "( )").</li>
	 <li>Return type of replaced value (as returned by context).</li>
	 </ol>
	 * This method has protection for 'empty strings'. If you send an empty String for parsing, it will return context's method with empty String.
	 * @param formula Formula to be evaluated.
	 * @param context Context used for resolving 'values' in formula.
	 * @return Expression with SQL; datetime results are converted by IMTypeDA_TM.convertFromMySQL.
	 * @throws IMException In case of problems.
	 */
	public IMExpression getExpressionSQL( final String formula, final IMExpressionContext context )
			throws IMException
	{
		IMExpression ex = parse( formula, context, MODE_SQL );
		Helper.DEBUG( "getExpressionSQL", "result type: " + ex.getType() );
		if( ex != null && ex.getSQL() != null && ex.getType().equals( "datetime" ) ) {
			String convertedSql = IMTypeDA_TM.convertFromMySQL( ex.getSQL() );
			Helper.DEBUG( "getExpressionSQL", "converted: " + convertedSql );
			ex.setSQL( convertedSql );
		} //endofif
		return ex;
	}

	public String getSQL( final String formula, final IMExpressionContext context )
			throws IMException
	{
		IMExpression ex = getExpressionSQL( formula, context );
		if( ex == null )
			return null;
		else
			return ex.getSQL();
	} //endofmethod

	/**
	 * This method is almost identical with getExpressionSQL. Only difference is in function calls and Context method call
	 * Precedence:
	 <ol>
	 <li>Try to resolve formula as operand expression (use operand defined in Properties above - lowest priority value first, right to left).</li>
	 <li>Try to resolve formula as functional expression (surrounded by standard brackets "( )").</li>
	 <li>Return type of replaced value (as returned by context).</li>
	 </ol>
	 * This method has protection for 'empty strings'. If you send an empty String for parsing, it will return context's method with empty String.
	 * @param formula Formula to be evaluated.
	 * @param context Context used for resolving 'values' in formula.
	 * @return Value, not converted, because depends on data usage.
	 * @throws IMException In case of problems.
	 */
	public IMExpression getExpressionValue( final String formula, final IMExpressionContext context )
			throws IMException
	{
		return parse( formula, context, MODE_VALUE );
	}

	public String getValue( final String formula, final IMExpressionContext context )
			throws IMException
	{
		IMExpression ex = getExpressionValue( formula, context );
		if( ex == null )
			return null;
		else
			return ex.getValue();
	} //endofmethod

	/**
	 * Finds the first position of the token outside of brackets and quotes, or -1.
	 */
	protected int findOnTopLevel( String expr, final String token )
			throws IMException
	{
		boolean inQuotes = false;
		int leftBrackets = 0;
		int pos = 0;
		while( !"".equals( expr ) ) {
			// end of search - it is on the top level
			if( !inQuotes && leftBrackets == 0 && expr.startsWith( token ) )
				return pos;

			String tmpToken = expr.substring( 0, 1 );
			if( !inQuotes && tmpToken.equals( CONSTANT_OPENBRACKET ) )
				leftBrackets++;
			else if( !inQuotes && tmpToken.equals( CONSTANT_CLOSEBRACKET ) )
			{
				leftBrackets--;
				if( leftBrackets < 0 )
					throw new IMException( "Bracket mismatch!" );
			}
			else if( tmpToken.equals( CONSTANT_QUOTE ) )
				inQuotes = !inQuotes;
			else if( tmpToken.equals( CONSTANT_PROTECTOR ) && inQuotes && expr.length() > 1 )
			{
				expr = expr.substring( 1 ); // and + 1 for pos
				pos++;
			}

			pos++;
			expr = expr.substring( 1 );
		} //endofwhile
		if( leftBrackets != 0 )
			throw new IMException( "Bracket mismatch!" );
		else if( inQuotes )
			throw new IMException( "Quote mismatch!" );
		return -1;
	}

	/**
	 * Finds the last position of the token outside of brackets and quotes, or -1.
	 */
	protected int findOnTopLevelReverse( String expr, final String token )
			throws IMException
	{
		boolean inQuotes = false;
		int rightBrackets = 0;
		int pos = expr.length() - 1;
		while( !"".equals( expr ) ) {
			// end of search - it is on the top level
			if( !inQuotes && rightBrackets == 0 && expr.endsWith( token ) )
				return pos;

			String tmpToken = expr.substring( expr.length() - 1 );
			if( !inQuotes && tmpToken.equals( CONSTANT_CLOSEBRACKET ) )
				rightBrackets++;
			else if( !inQuotes && tmpToken.equals( CONSTANT_OPENBRACKET ) )
			{
				rightBrackets--;
				if( rightBrackets < 0 )
					throw new IMException( "Bracket mismatch!" );
			}
			else if( tmpToken.equals( CONSTANT_QUOTE ) )
			{
				// a protected quote inside quotes is skipped together with its protector
				if( inQuotes && expr.length() > 1 && expr.substring( expr.length() - 2,  expr.length() -1  ).equals( CONSTANT_PROTECTOR ) )
				{
					expr = expr.substring( 0, expr.length() - 1 );
					pos--;
				}
				else
					inQuotes = !inQuotes;
			}

			pos--;
			expr = expr.substring( 0, expr.length() - 1 );
		} //endofwhile
		if( rightBrackets != 0 )
			throw new IMException( "Bracket mismatch!" );
		else if( inQuotes )
			throw new IMException( "Quote mismatch!" );
		return -1;
	}

	protected IMExpression parse( String expr, final IMExpressionContext context, final String mode )
			throws IMException
	{
		Helper.DEBUG( "IMExpression", "Parser, Formula: " + expr + " Mode: " + mode );
		expr = expr.trim();

		// simple protection
		if( expr.length() == 0 )
		{
			if( mode.equals( IMExpressionEvaluator.MODE_SYNTAX ) )
			{
				String type = context.getType( "" );
				return new IMExpression( type );
			}
			else if( mode.equals( IMExpressionEvaluator.MODE_SQL ) )
			{
				return new IMExpression( context.getType( "" ), context.getSQL( "" ), "" );
			}
			else if( mode.equals( IMExpressionEvaluator.MODE_VALUE ) )
			{
				String val = context.getValue( "" );
				if( val == null )
					throw new IMException( "Value from context is null, formula is empty string" );
				return new IMExpression( context.getType( "" ), "", "", val );
			} //endofelseif
		} //endofif

		// operator resolving at first
		String foundedOperator = null;
		int foundedOperatorPosition = -1;
		int foundedOperatorPriority = Integer.MAX_VALUE;
		for( Iterator it = OPERANDS.keySet().iterator(); it.hasNext(); )
		{
			final String tmpOperator = (String)it.next();
			final int tmpOperatorPriority = Integer.parseInt( PRIORITIES.getProperty( tmpOperator ) );

			if( tmpOperatorPriority <= foundedOperatorPriority ) {
				final int tmpOperatorPosition = findOnTopLevelReverse( expr, tmpOperator );
				// lower priority value wins, on equal priority the rightmost position
				if( tmpOperatorPosition != -1
						&& (tmpOperatorPriority < foundedOperatorPriority || tmpOperatorPosition > foundedOperatorPosition)
					)
				{
					Helper.DEBUG( "IMExpression", "Operand found: " + tmpOperator );
					foundedOperator = tmpOperator;
					foundedOperatorPosition = tmpOperatorPosition;
					foundedOperatorPriority = tmpOperatorPriority;
				}
			}
		} //endoffor

		if( foundedOperator != null )
		{
			// for right recursion
			final String leftExpr;
			final String rightExpr;
			leftExpr = expr.substring( 0, foundedOperatorPosition );
			if( foundedOperatorPosition == expr.length() )
				rightExpr = "";
			else
				rightExpr = expr.substring( foundedOperatorPosition + 1 );

			// formula protection
			if( "".equals( leftExpr ) )
				throw new IMException(
						"Left parameter of operator '" + foundedOperator + "' is missing (right parameter is" + rightExpr + ") !" );
			else if( "".equals( rightExpr ) )
				throw new IMException(
						"Right parameter of operator '" + foundedOperator + "' is missing (left parameter is" + leftExpr + ") !" );

			IMExpression ex0, ex1;
			ex0 = parse( leftExpr, context, mode ); // left part
			ex1 = parse( rightExpr, context, mode ); // right part

			// function trying
			IMExpressionFunction f = null;
			try
			{
				f = (IMExpressionFunction)Class.forName( OPERANDS.getProperty( foundedOperator ) ).newInstance();
			} //endoftry
			catch( Exception e )
			{
				throw new IMException( "Cannot assign class to operator: " + foundedOperator );
			} //endofcatch

			if( mode.equals( IMExpressionEvaluator.MODE_SYNTAX ) )
				return f.getResult( context, new IMExpression[] { ex0, ex1 } );
			else if( mode.equals( IMExpressionEvaluator.MODE_VALUE ) )
				return f.getValue( context, new IMExpression[] { ex0, ex1 } );
			else if( mode.equals( IMExpressionEvaluator.MODE_SQL ) )
				return f.getSQL( context, new IMExpression[] { ex0, ex1 } );
		} //endofif

		// function resolving
		if( expr.substring( expr.length() - 1 ).equals( CONSTANT_CLOSEBRACKET ) )
		{
			final int firstOpenBracketPosition = findOnTopLevel( expr, CONSTANT_OPENBRACKET );
			if( firstOpenBracketPosition != -1 )
			{
				// function(param1,param2,param3)
				// first part
				final String functionName = expr.substring( 0, firstOpenBracketPosition );
				Helper.DEBUG( "IMExpression", "Function found: " + functionName );
				final String functionClassName = FUNCTIONS.getProperty( functionName );
				if( functionClassName == null )
					throw new IMException( "Undefined function: " + functionName );

				// function trying
				IMExpressionFunction f = null;
				try
				{
					f = (IMExpressionFunction)Class.forName( functionClassName ).newInstance();
				} //endoftry
				catch( Exception e )
				{
					throw new IMException( "Cannot assign class to function: " + functionClassName );
				} //endofcatch
				if( f == null )
					throw new IMException( "Cannot assign class to function (2): " + functionClassName );

				// getting parametres
				// 2nd part
				List paramList = new ArrayList();
				boolean lastParam = false;

				// without external brackets
				expr = expr.substring( firstOpenBracketPosition + 1, expr.length() - 1 );
				String parameter;
				while( !lastParam )
				{
					int foundComma = findOnTopLevel( expr, CONSTANT_PARAMETER_DELIMITER );
					if( foundComma == -1 )
					{
						parameter = expr;
						lastParam = true;
					}
					else
					{
						parameter = expr.substring( 0, foundComma );
						expr = expr.substring( foundComma + 1 );
					} //endofelse

					if (!"".equals(parameter) ) {
							IMExpression ex = parse( parameter, context, mode );
							paramList.add( ex );
					}
				} //endofwhile

				if( mode.equals( IMExpressionEvaluator.MODE_SYNTAX ) )
					return f.getResult( context, (IMExpression[])paramList.toArray( new IMExpression[0] ) );
				else if( mode.equals( IMExpressionEvaluator.MODE_SQL ) )
					return f.getSQL( context, (IMExpression[])paramList.toArray( new IMExpression[0] ) );
				else if( mode.equals( IMExpressionEvaluator.MODE_VALUE ) )
					return f.getValue( context, (IMExpression[])paramList.toArray( new IMExpression[0] ) );
			} //endofif
		} //endofif

		// if not function or operator (simple relation (name, literal, number e.g.))
		if( mode.equals( IMExpressionEvaluator.MODE_SYNTAX ) )
		{
			String type = context.getType( expr );
			return new IMExpression( type );
		}
		else if( mode.equals( IMExpressionEvaluator.MODE_SQL ) )
		{
			return new IMExpression( context.getType( expr ), context.getSQL( expr ), expr );
		}
		else if( mode.equals( IMExpressionEvaluator.MODE_VALUE ) )
		{
			String val = context.getValue( expr );
			if( val == null )
				throw new IMException( "Value from context is null, formula: '" + expr + "'" );
			return new IMExpression( context.getType( expr ), "", expr, val );
		}
		return null;
	} //endofmethod
}
