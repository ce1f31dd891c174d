/*
 * Builds a SQL MIN aggregate over its one operand as a scalar subquery, and the result keeps the
 * operand's type. The part of the subquery after the select list is supplied by
 * ctx.getAggregateInnerSelectTail, so the surrounding context determines the rows covered.
 * getValue only validates and then always throws, so MIN is available in SQL generation alone.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung Operation der MIN Funktion.
 */
public class IMExpressionFunctionMin extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        if (no != 1)
            throw new IMException("Function 'Min' called with " + no + " parameters");
        String typ1 = p[0].getType();
        return new IMExpression(typ1);
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        if (no != 1)
            throw new IMException("Function 'Min' called with " + no + " parameters");
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getSQL();
        String innerWhere = ctx.getAggregateInnerSelectTail(null, "");

        // For operand SQL "x" this yields " ( SELECT MIN( x ) " followed by the tail and " ) ".
        String sql = " ( SELECT MIN( " + p1 + " ) " + "" + innerWhere + " ) ";
        return new IMExpression(retVal.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        getResult(ctx, p);
        throw new IMException("Function 'getValue' is not implemented in 'min'");
    }
}
