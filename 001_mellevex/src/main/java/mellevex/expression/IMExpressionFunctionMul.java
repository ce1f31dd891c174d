/*
 * Multiplies two or more operands. getResult folds their types from left to right: number times
 * number stays number, and once an interval meets a number or an interval the running type becomes
 * interval. getSQL joins all operand SQL with " * " inside one pair of parentheses. getValue
 * multiplies the parsed int values in Java. Both call getResult first, so they only see checked
 * counts and types.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung der mehrfachen Multiplikation.
 */
public class IMExpressionFunctionMul extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        // Zero and one operand are both rejected, so p[0] and p[1] exist below.
        if (no == 0)
            throw new IMException("Function 'Mul' called with 0 parameters");
        String typ1 = p[0].getType();
        String typ2 = null;
        if (no == 1) {
            throw new IMException("Function 'Mul' called with 1 parameter");
        }
        // Example: for the types number, interval, number, step i=1 turns typ1 into interval and
        // step i=2 matches interval-number and keeps interval. For string, string the equal-types
        // branch throws, since only number and interval may be multiplied.
        for (int i = 1; i < no; i++) {
            typ2 = p[i].getType();
            if (typ1.equals(typ2)) {
                if (typ1.equals("number") ||
                        typ1.equals("interval")) {
                    /* Mult up number and interval */
                } else
                    throw new IMException("Function 'Mul' called with illegal types: " + typ1 + " and " + typ2);
            } else if (typ2.equals("interval") &&
                    typ1.equals("number")) {
                /* Mult up number and interval */
                typ1 = "interval";
            } else if (typ2.equals("number") &&
                    typ1.equals("interval")) {
                    /* Mult up number and interval */
                typ1 = "interval";
            } else
                throw new IMException("Function 'Mul' called with illegal types: " + typ1 + " and " + typ2);
        }
        return new IMExpression(typ1);
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getSQL();
        String sql = " ( " + p1;
        // Example: operand SQL a, b, c gives " ( a * b * c ) ".
        for (int i = 1; i < no; i++) {
            String p2 = p[i].getSQL();
            sql += " * " + p2;
        }
        sql += " ) ";
        return new IMExpression(retVal.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getValue();
        String result = null;
        int res = 0;
        // An unparsable value propagates NumberFormatException to the caller, and products beyond
        // int range wrap around as Java int multiplication does.
        res = Integer.parseInt(p1);
        for (int i = 1; i < no; i++) {
            String p2 = p[i].getValue();
            int n2 = Integer.parseInt(p2);
            res *= n2;
        }
        result = "" + res;
        return new IMExpression(retVal.getType(), "", null, result);
    }
}
