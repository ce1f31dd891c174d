/*
 * Checks and evaluates an integer division of exactly two operands. getResult validates the
 * parameter count and the operand types and returns only the result type. getSQL and getValue both
 * call getResult first, so p[0] and p[1] are known to exist before they are read. getSQL emits a
 * parenthesised SQL division, while getValue parses both values as int and divides in Java, so 7 /
 * 2 gives 3 and -7 / 2 gives -3.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung Operation der Div Funktion.
 */
public class IMExpressionFunctionDiv extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        int no = p.length;
        // Together the two bounds admit exactly two parameters; any other count, including zero,
        // reaches the else branch.
        if (no >= 2 && no <= 2) {
            String typ1 = p[0].getType();
            String typ2 = p[1].getType();
            String typ3 = null;
            if (typ1.equals("number") && typ2.equals("number")) {
                typ3 = "number";
            } else if (typ1.equals("interval") && typ2.equals("number")) {
                typ3 = "interval";
            } else {
                throw new IMException("Function 'Div' called with illegal types: " + typ1 + " and " + typ2);
            }
            return new IMExpression(typ3);
        } else
            throw new IMException("Function 'Div' called with " + no + " parameters");
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getSQL();
        String p2 = p[1].getSQL();
        /* Eigentliche Berechnung */
        String sql = " ( " + p1 + " / " + p2 + " ) ";
        return new IMExpression(retVal.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
    throws IMException {
        IMExpression retVal = getResult(ctx, p);
        String p1 = p[0].getValue();
        String p2 = p[1].getValue();
        String result = null;
        try {
            int n1 = Integer.parseInt(p1);
            int n2 = Integer.parseInt(p2);
            // A zero divisor is reported as IMException here, before Java's int division would
            // throw ArithmeticException.
            if (n2 == 0)
                throw new IMException("Divide by Zero: " + p1 + " / " + "0");
            int res1 = n1 / n2;
            result = "" + res1;
        } catch (NumberFormatException e) {
            throw new IMException("Strange numbers or intervals in function Div: " + p1 + " , " + p2);
        }
        return new IMExpression(retVal.getType(), "", null, result);
    }


}
