/*
 * Passes a single operand through unchanged. Each of the three methods repeats the same guard that
 * exactly one parameter is present and then copies fields of p[0]. getResult copies only its type,
 * getSQL copies type and SQL, and getValue copies type, SQL, formula and value.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Diese Klasse ist die Workhorseklasse fuer die leere Funktion '()'.
 * Sie gibt den einzigen Parameter unveraendert zurueck.
 */
public class IMExpressionFunctionEmpty extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        // A null array is rejected as well, so p[0] below always exists.
        if (p == null || p.length == 0)
            throw new IMException("Empty function '()' called with no parameter!");
        if (p.length >= 2)
            throw new IMException("Empty function '()' called with more than 1 parameter!");

        return new IMExpression(p[0].getType());
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        if (p == null || p.length == 0)
            throw new IMException("Empty function '()' called with no parameter!");
        if (p.length >= 2)
            throw new IMException("Empty function '()' called with more than 1 parameter!");

        return new IMExpression(p[0].getType(), p[0].getSQL());
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        if (p == null || p.length == 0)
            throw new IMException("Empty function '()' called with no parameter!");
        if (p.length >= 2)
            throw new IMException("Empty function '()' called with more than 1 parameter!");

        return new IMExpression(p[0].getType(), p[0].getSQL(), p[0].getFormula(), p[0].getValue());
    }
}
