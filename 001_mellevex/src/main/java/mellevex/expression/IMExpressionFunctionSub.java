/*
 * Subtracts the second of exactly two operands from the first for numbers, intervals and
 * datetimes. getResult maps each type pair to a result type, and getSQL and getValue call it
 * first, so only four pairs reach their branches. getSQL translates each pair into MySQL: a plain
 * minus, TIMESTAMPDIFF in seconds, or subtracting an INTERVAL of seconds. getValue computes the
 * same in Java, using int subtraction for numbers and intervals. For two datetimes it uses second
 * counts from IMExpressionContext, and for datetime minus interval it uses GregorianCalendar
 * arithmetic, so intervals are whole seconds throughout.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung Operation einer Subtraktions-Funktion.
 */
public class IMExpressionFunctionSub extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        int no = p.length;
        if (no >= 2 && no <= 2) {
            String typ1 = p[0].getType();
            String typ2 = p[1].getType();
            String typ3 = null;
            // Order matters: number minus interval and interval minus datetime are not in this
            // table and raise the error below.
            if (typ1.equals("number") && typ2.equals("number")) {
                typ3 = "number";
            } else if (typ1.equals("interval") && typ2.equals("interval")) {
                typ3 = "interval";
            } else if (typ1.equals("datetime") && typ2.equals("datetime")) {
                typ3 = "interval";
            } else if (typ1.equals("datetime") && typ2.equals("interval")) {
                typ3 = "datetime";
            } else {
                throw new IMException("Function 'Sub' called with illegal types: " + typ1 + " and " + typ2);
            }
            return new IMExpression(typ3);
        } else
            throw new IMException("Function 'Sub' called with " + no + " parameters");
    }

    /**
     * Sollte sich ein date oder time davor befinden und befindet sich ein Ausdruck mit 'interval'
     * dahinter, so erwarten wir die Subtraktion von Sekunden.
     * Wir konvertieren deshalb auf interval ( 'x' ) second. Mit Klammern herum.
     * Ansonsten geben wir den Ausdruck unveraendert zurueck.
     *
     * @return der konvertierte oder unveraenderte Ausdruck
     */
    protected String convertDateTime(String type, String vtype, String interval) {
        // Example: type "datetime", vtype "interval" and interval "60" give " interval ( 60 )
        // second "; every other combination returns the interval text unchanged.
        if (type.equals("datetime") && vtype.equals("interval")) {
            return " interval ( " + interval + " ) second ";
        }
        return interval;
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        IMExpression retVal = getResult(ctx, p);
        String typ1 = retVal.getType();
        String p1typ = p[0].getType();
        String p1 = p[0].getSQL();
        String p2typ = p[1].getType();
        String p2 = p[1].getSQL();

        /* SQL ist je Typ verschieden. Dem tragen wir Rechnung.*/
        String sql = null;
        // A number result arises only from number minus number, so a plain SQL minus suffices.
        if (typ1.equals("number")) {
            sql = " ( " + p1 + " - " + p2 + " ) ";
        } else {
            /* Die Zeiterfassung geschieht mit MySQL INTERVAL-Type ;-), nicht mit unserem interval */
            if (p1typ.equals("interval") &&
                p2typ.equals("interval")) {
                sql = " ( " + p1 + " - " + p2 + " ) ";
            } else if (p1typ.equals("datetime") &&
                       p2typ.equals("datetime")) {
                // TIMESTAMPDIFF(unit, start, end) returns end minus start, so p2 comes first to
                // get p1 minus p2; for example, 10:00:30 minus 10:00:00 gives 30.
                sql = " TIMESTAMPDIFF( SECOND, " + p2 + ", " + p1 + " ) ";
            } else if (p1typ.equals("datetime") &&
                       p2typ.equals("interval")) {
                // The interval operand is taken as a count of seconds subtracted from the
                // datetime.
                sql = " ( " + p1 + " - INTERVAL " + p2 + " SECOND ) ";
            }
        }
        return new IMExpression(retVal.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        IMExpression retVal = getResult(ctx, p);
        String typ1 = retVal.getType();
        String p1typ = p[0].getType();
        String p1 = p[0].getValue();
        String p2typ = p[1].getType();
        String p2 = p[1].getValue();
        String result = null;
        // Numbers and interval pairs share int subtraction; for example, intervals "90" and "30"
        // give "60".
        if (typ1.equals("number") ||
                (p1typ.equals("interval") &&
                        p2typ.equals("interval"))) {
            int i1 = 0, i2 = 0, res = 0;
            try {
                i1 = Integer.parseInt(p1);
                i2 = Integer.parseInt(p2);
                res = i1 - i2;
                result = "" + res;
            } catch (NumberFormatException e) {
                throw new IMException("Strange numbers or intervals in function Sub: " + p1 + " , " + p2);
            }
        } else if (p1typ.equals("datetime") &&
                    p2typ.equals("datetime")) {
            GregorianCalendar gc1 = Helper.getCalendarFromDate(p1);
            GregorianCalendar gc2 = Helper.getCalendarFromDate(p2);
            BigInteger b1 = IMExpressionContext.getSecondsFromCalendar(gc1);
            BigInteger b2 = IMExpressionContext.getSecondsFromCalendar(gc2);
            // The result is the difference of the second counts of the two calendars, held in a
            // BigInteger.
            BigInteger res = b1.subtract(b2);
            result = "" + res;
        } else if (p1typ.equals("datetime") &&
                    p2typ.equals("interval")) {
            GregorianCalendar gc1 = Helper.getCalendarFromDate(p1);
            try {
                int i2 = Integer.parseInt(p2);
                // Adding the negated interval moves the calendar back; an interval of 90 makes it
                // 1 minute 30 seconds earlier before Helper.calcDayTimeStr formats it.
                gc1.add(Calendar.SECOND, -i2);
                result = Helper.calcDayTimeStr(gc1);
            }
            catch (NumberFormatException nfe) {
                throw new IMException("Strange interval in function Sub: " + p2);
            }
        }

        return new IMExpression(retVal.getType(), "", null, result);
    }
}
