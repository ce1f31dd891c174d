/*
 * Produces SQL for the latest time at which the log state given by the single string operand was
 * recorded for the current scheduler order or study row. getResult accepts only the layouts
 * "schOrder" and "pacsStudy" or no layout, requires one string operand and reports the type
 * datetime. getSQL also requires a layout and takes the maximum of LOGEVENTDATE concatenated with
 * LOGEVENTTIME from LogView. When that is NULL, it falls back through ifnull to the same lookup in
 * LogArchiveView, then passes the expression through IMTypeDA_TM.getMySQLClause. getValue always
 * throws after validation.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

/**
 * Diese Klasse ist die Workhorseklasse fuer die Berechnung des Maximums einer State-Zeit.
 */
public class IMExpressionFunctionMaxStateTime extends IMExpressionFunction {

    public IMExpression getResult(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        /* Diese Funktion ist NUR fuer SchOrder oder pacsStudy Layouts */
        String layout = ctx.getLayoutType();
        // A null layout passes this check; only getSQL rejects it later.
        if (layout != null && "schOrder".equals(layout) == false && "pacsStudy".equals(layout) == false) {
            throw new IMException("Function 'maxstatetime' can only be used at SchedulerOrder or Study layouts.");
        }
        int no = p.length;
        // Both bounds together mean exactly one parameter.
        if (no >= 1 && no <= 1) {
            String typ1 = p[0].getType();
            String typ3 = null;
            if (typ1.equals("string")) {
                typ3 = "datetime";
            } else {
                throw new IMException("Function 'maxstatetime' called with illegal type: " + typ1);
            }
            return new IMExpression(typ3);
        } else
            throw new IMException("Function 'maxstatetime' called with " + no + " parameters");
    }

    public IMExpression getSQL(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        Helper.DEBUG("maxstate getsql called");
        IMExpression ie = getResult(ctx, p);
        String wrapOptStart = "";
        String clause = "";
        String layout = ctx.getLayoutType();
        // getResult let a null layout through, so it is rejected here before the layout
        // comparisons below.
        if (layout == null)
            throw new IMException("Function 'maxstatetime.getSQL' called with no layout.");
            /* Wir suchen im LogView (aktuell) und im LogArchiveView (archivisiert) */
            clause = "ifnull( " +
                    "( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from LogView" +
                    " where LOGSTATE=" + p[0].getSQL() +
                    " && ";

            // After getResult, a non-null layout other than "schOrder" can only be "pacsStudy",
            // which joins by STYIUID against Dcstudy.
            if ("schOrder".equals(layout)) {
                clause += "LogView.ORDERID=SchedulerOrder.ORDERID ),";
            } else {
                clause += "LogView.STYIUID=Dcstudy.STYIUID ),";
            }
            // Second argument of ifnull: the archive maximum is used only when the current log has
            // no matching entry; the operand SQL is inserted into both subqueries.
            clause += "( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from LogArchiveView" +
                    " where LOGSTATE=" + p[0].getSQL() +
                    " && ";
            if ("schOrder".equals(layout)) {
                clause += "LogArchiveView.ORDERID=SchedulerOrder.ORDERID ) )";
            } else {
                clause += "LogArchiveView.STYIUID=Dcstudy.STYIUID ) )";
            }
        String sql = wrapOptStart + "( select " + IMTypeDA_TM.getMySQLClause(clause) + " )";
        Helper.DEBUG("maxstateQuery:" + sql);
        return new IMExpression(ie.getType(), sql);
    }

    public IMExpression getValue(IMExpressionContext ctx, IMExpression p[])
            throws IMException {
        getResult(ctx, p);
        throw new IMException("Function 'getValue' is not implemented in 'maxstatetime'");
    }
}
