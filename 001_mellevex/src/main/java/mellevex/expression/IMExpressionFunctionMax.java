/*
 * Builds a SQL MAX aggregate over its one operand as a scalar subquery, and the result keeps the
 * operand's type. The rest of the subquery after the select list comes from
 * ctx.getAggregateInnerSelectTail, so the context decides which rows are aggregated. getValue
 * validates and then always throws, so this function only works in SQL generation.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionMax extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        if (no != 1)
            throw new IMException("Function 'Max' called with " + no + " parameters");
        String typ1 = p[0].getType();
        return new IMExpression(typ1);
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        if (no != 1)
            throw new IMException("Function 'Max' called with " + no + " parameters");
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getSQL();
        String innerWhere = ctx.getAggregateInnerSelectTail(null, "");

        // For operand SQL "x" this yields " ( SELECT MAX( x ) " followed by the tail and " ) ".
        String sql = " ( SELECT MAX( " + p1 + " ) " + "" + innerWhere + " ) ";
        return new IMExpression(retVal.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        getResult(ctx, p);
        throw new IMException("Function 'getValue' is not implemented in 'max'");
    }
}
