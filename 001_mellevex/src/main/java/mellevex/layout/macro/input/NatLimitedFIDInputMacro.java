/*
 * A foreign-ID input whose choices are limited by a reference column of the current record.
 * checkProperties reads the required "referencecolid" and the semicolon-separated "jointables"
 * before running the parent's checks. createBaseDataSource builds the lookup source from a chain
 * of joined tables. Without an option, getWhereClauseAnd restricts the lookup to rows where the
 * reference column equals the current record's value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;

public class NatLimitedFIDInputMacro extends ForeignIDInputMacro {

    private static final String JOINTABLES = "jointables";
    private static final String REFIDFIELD = "referencecolid";
    protected String[] m_joinTables;
    protected String m_sreferenceIDField;

    public NatLimitedFIDInputMacro(LayoutPart parent) {
        super(parent);

    }

    public void checkProperties() throws IMException {
        String suffix = this.getID() == null ? "" : (" " + this.getID());
        m_sreferenceIDField = getProperty(REFIDFIELD);
        if (m_sreferenceIDField == null) {
            throw new IMException("Required property \"" + REFIDFIELD + "\" missing in " + this.getClass().getName()
                    + " " + suffix + "!");
        }

        String joinTablesProp = getProperty(JOINTABLES);
        if (joinTablesProp == null) {
            throw new IMException("Required property \"" + JOINTABLES + "\" missing in " + this.getClass().getName()
                    + " " + suffix + "!");
        }

        // "a;b;c" gives ["a","b","c"]. A property with no ";" gives a single table.
        m_joinTables = joinTablesProp.split(";");

        // The parent's checks run only after both required properties have been read and
        // validated.
        super.checkProperties();

    }

    protected DBLayoutDataSource createBaseDataSource(IMSession session) {
        int i;
        // The first listed table is the base table of the lookup source.
        DBLayoutDataSource ds = new DBLayoutDataSource(session, null, m_joinTables[0], (String) null, null);
        for (i = 1; i < m_joinTables.length; i++) {
            // Each consecutive pair is joined: "a;b;c" adds joins a to b and b to c, and a single
            // table adds none.
            ds.addJoinTable(m_joinTables[i - 1], m_joinTables[i], (String) null);
        }
        return ds;
    }

    protected String getWhereClauseAnd(String option, DBLayoutDataSource ds) {
        if (option != null) {
            return super.getWhereClauseAnd(option, ds);
        }
        String icode = ds.getValue(m_sreferenceIDField);
        // quotes are doubled so the value can't end the SQL string literal
        if (icode != null) {
            icode = icode.replace("'", "''");
        }

        // For a reference column whose database name is REF and a current value of O'Neil, this
        // gives " AND REF='O''Neil'", followed by the misc where clause.
        String sql = " AND "
                + IMBaseFieldManager.staticGetDbName(m_sreferenceIDField)
                + "='" + icode + "'" + getMiscWhereClause();
        return sql;
    }
}
