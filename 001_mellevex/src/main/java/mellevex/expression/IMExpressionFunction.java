package mellevex.expression;

import mellevex.exception.IMException;

/**
 * This abstract class defines the basic structure of a function with parameters executed in {@link mellevex.expression.IMExpressionEvaluator}
 * There are several methods to get checking answer type, result value, etc.
 */
public abstract class IMExpressionFunction
{
	/**
	 * This method checks the parameters and returns the result type.
	 * @param context Context used for resolving 'values' in formula.
	 * @param parameters Function call parameters.
	 * @return Result expression type with info about checking.
	 * @throws IMException In case of problems.
	 */
	public abstract IMExpression getResult( IMExpressionContext context, IMExpression[] parameters ) throws IMException;

	/**
	 * This method checks the parameters and returns the result type together with the SQL expression.
	 * @param context Context used for resolving 'values' in formula.
	 * @param parameters Function call parameters.
	 * @return Result expression type with info about checking and SQL expression .
	 * @throws IMException In case of problems.
	 */
	public abstract IMExpression getSQL( IMExpressionContext context, IMExpression[] parameters ) throws IMException;

	/**
	 * This method evaluated parameters and MUST return evaluated value.
	 * @param context Context used for resolving 'values' in formula.
	 * @param parameters Function call parameters.
	 * @return Result value.
	 * @throws IMException In case of problems.
	 */
	public abstract IMExpression getValue( IMExpressionContext context, IMExpression[] parameters ) throws IMException;
}
