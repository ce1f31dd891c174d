/*
 * Produces SQL for the earliest time at which the log state named by the single string operand was
 * recorded for the current scheduler order or study row. getResult restricts the layout to
 * "schOrder", "pacsStudy" or none, requires one string operand and reports the type datetime.
 * getSQL also demands a layout, takes the minimum concatenated LOGEVENTDATE and LOGEVENTTIME from
 * LogArchiveView first, and falls back through ifnull to LogView. getValue always throws after
 * validation.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung des Minimums einer State-Zeit.
 */
public class IMExpressionFunctionMinStateTime extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        /* Diese Funktion ist NUR fuer SchOrder oder pacsStudy Layouts */
        String layout = ctx.getLayoutType();
        // A null layout passes here; getSQL rejects it separately.
        if (layout != null && "schOrder".equals(layout) == false && "pacsStudy".equals(layout) == false) {
            throw new IMException("Function 'minstatetime' can only be used at SchedulerOrder or Study layouts.");
        }
        int no = p.length;
        if (no >= 1 && no <= 1) {
            String typ1 = p[0].getType();
            String typ3 = null;
            if (typ1.equals("string")) {
                typ3 = "datetime";
            } else {
                throw new IMException("Function 'minstatetime' called with illegal type: " + typ1);
            }
            return new IMExpression(typ3);
        } else
            throw new IMException("Function 'minstatetime' called with " + no + " parameters");
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        IMExpression ie = getResult(ctx, p);
        String wrapOptStart = "";
        String layout = ctx.getLayoutType();
        // Needed because getResult accepts a null layout but the join branches below need one.
        if (layout == null)
            throw new IMException("Function 'minstatetime.getSQL' called with no layout.");
        /* Wir suchen im LogArchiveView (archivisiert) und im LogView (aktuell) */

        String clause = "ifnull( " +
                "( select min( concat(LOGEVENTDATE,LOGEVENTTIME)) from LogArchiveView" +
                " where LOGSTATE=" + p[0].getSQL() +
                " && ";
        // Any non-null layout other than "schOrder" is "pacsStudy" after validation and joins by
        // STYIUID against Dcstudy.
        if ("schOrder".equals(layout)) {
            clause += "LogArchiveView.ORDERID=SchedulerOrder.ORDERID ),";
        } else {
            clause += "LogArchiveView.STYIUID=Dcstudy.STYIUID ),";
        }
        // Fallback lookup in the current log, used only when the archive subquery yields NULL; the
        // operand SQL appears in both subqueries.
        clause += "( select min( concat(LOGEVENTDATE,LOGEVENTTIME)) from LogView" +
                " where LOGSTATE=" + p[0].getSQL() +
                " && ";
        if ("schOrder".equals(layout)) {
            clause += "LogView.ORDERID=SchedulerOrder.ORDERID ) )";
        } else {
            clause += "LogView.STYIUID=Dcstudy.STYIUID ) )";
        }
        String sql = wrapOptStart + "( select " + IMTypeDA_TM.getMySQLClause(clause) + " )";
        return new IMExpression(ie.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        getResult(ctx, p);
        throw new IMException("Function 'getValue' is not implemented in 'minstatetime'");
    }
}
