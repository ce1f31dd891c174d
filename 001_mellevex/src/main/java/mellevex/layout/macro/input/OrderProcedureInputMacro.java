package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Procedure selector for an order. It shows the popup selector while the order has no usable
 * status, and otherwise the referencecolid-limited list.
 */
public class OrderProcedureInputMacro extends NatLimitedFIDInputMacro {

    private PopupIDSelectorInputMacro m_popupMacro;

    public OrderProcedureInputMacro(LayoutPart parent) {
        super(parent);
        m_sRefreshOperation = "ProcedureChanged";

    }

    public void checkProperties() throws IMException {
        super.checkProperties();

        try {
            // Built from the same properties after they were checked. A failure is only logged,
            // and m_popupMacro stays null.
            m_popupMacro = new PopupIDSelectorInputMacro(m_parent, this.properties);
        } catch (IMException e) {
            Helper.DEBUG("OrderProcedureInputMacro constructor", Helper.toString(e));
        }

    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff) {
        // no usable order status --> use the popup selector
        String dbval = getValue(IMEnvBase.getEnv("SCHEDULERORDERTBL"), "0ZST", ds);
        // Null, empty, "-80" and "-35" take the popup path when the popup selector was built; any
        // other status uses the limited list.
        if (m_popupMacro != null
                && (dbval == null || "".equals(dbval) || "-80".equals(dbval) || "-35".equals(dbval))) {
            return m_popupMacro.getHtml(indent, mode, ds, renderStuff);
        }

        return super.getHtml(indent, mode, ds, renderStuff);
    }

    // returns the where-subclause *with* leading AND
    protected String getWhereClauseAnd(String option, DBLayoutDataSource ds) {
        if (option != null) {
            return super.getWhereClauseAnd(option, ds);
        }

        String icode = ds.getValue(m_sreferenceIDField);
        // quotes are doubled so the value can't end the SQL string literal
        if (icode != null) {
            icode = icode.replace("'", "''");
        }

        // Keeps only the IDs reachable through the device, device-procedure and procedure tables
        // where the reference column equals the record's value. Natural joins match on columns
        // with the same name.
        String sql = " AND " + this.m_sDispIDDbName + " in ( select " + m_sDispIDDbName + " from ";
        sql += (IMEnvBase.getEnv("SCHEDULERDEVICETBL") + " natural left join ");
        sql += (IMEnvBase.getEnv("SCHEDULERDEVPROCTBL") + " natural left join ");
        sql += (IMEnvBase.getEnv("SCHEDULERPROCEDURETBL") + " where ");
        sql += (IMBaseFieldManager.staticGetDbName(m_sreferenceIDField) + "='" + icode + "' )");
        sql += getMiscWhereClause();

        return sql;
    }

}
