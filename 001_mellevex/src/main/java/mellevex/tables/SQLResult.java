/*
 * Fetches a table's rows from the database. generateResult first builds the select and the count
 * query, then runs the select into a held statement and cursor, then runs the count to get the
 * total over all pages. nextRow steps the cursor, and getFieldValue turns a colid into column
 * names through the field manager before reading the current row. m_queryParams is shared state:
 * createQuery clears it, the where clause may append to it, and both queries bind it in the same
 * order. close releases the statement and is called again before each new run.
 */
package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of one database table (the field manager's), selected by the filters, sorted and cut to
 * the page of the table parameters:
 * select &lt;fields&gt; from &lt;table&gt; &lt;where&gt; &lt;order&gt; &lt;limit&gt;.
 * The query is built by createQuery through the hooks createSelectFields, createWhereClause,
 * createOrderClause and createLimitClause. Values a where clause takes as parameters are added
 * to m_queryParams.
 */
public class SQLResult extends Result
{
    protected ResultSet m_rs;
    protected PreparedStatement m_stmt;
    protected String m_selectQuery;
    protected String m_countQuery;
    protected String m_sqlTable;
    protected SQLFilter m_sqlFilter;
    /** Parameters of the where clause, in order (bound in the select and the count query). */
    protected List<String> m_queryParams = new ArrayList<String>();

    public SQLResult(TableDescriptor td)
    {
        this(td, null);
    }

    public SQLResult(TableDescriptor td, String[] requiredFields)
    {
        super(td, requiredFields);
        init();
    }

    public SQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
    {
        super(fieldManager, tableParams, requiredFields);
        init();
    }

    private void init()
    {
        // The table name comes from the field manager. The filter is built over the same manager
        // and returns "" when that manager is null.
        m_sqlTable = (m_fieldManager == null) ? null : m_fieldManager.getTableName();
        m_sqlFilter = new SQLFilter(m_fieldManager);
    }

    /** Sets m_selectQuery and m_countQuery. */
    protected void createQuery()
    {
        // The list is cleared first so that values from an earlier run are not bound again. The
        // where clause must be built before the select text is put together, because building it
        // fills the list that both queries bind.
        m_queryParams.clear();
        String where = createWhereClause();
        m_selectQuery = "select " + createSelectFields() + " from " + m_sqlTable + where
            + createOrderClause() + createLimitClause();
        // The count shares the where clause but has no order or limit, so it counts every matching
        // row across all pages.
        m_countQuery = "select count(*) from " + m_sqlTable + where;
        DEBUG("query: " + m_selectQuery);
    }

    /** @return the select items of the fields to fetch ("*" if none are known) */
    protected String createSelectFields()
    {
        String[] fields = getFields(m_tableParams.getFields());
        // Falls back to "*" when there is no field manager or the parameters name no fields, even
        // if required or ID fields exist.
        if (m_fieldManager == null || fields.length == 0 || m_tableParams.getFields() == null)
            return "*";
        Set<String> items = new LinkedHashSet<String>();
        for (String f : fields)
        {
            String cols = m_fieldManager.getSelectColumns(f);
            if (cols == null || cols.length() == 0)
                continue;
            // A plain column list such as "a, b" is split, and the set keeps each column once. An
            // item containing a parenthesis is kept whole, because splitting on commas would cut
            // apart function arguments.
            if (cols.indexOf('(') < 0)
            {
                for (String c : cols.split(","))
                    if (c.trim().length() > 0)
                        items.add(c.trim());
            }
            else
            {
                items.add(cols);
            }
        }
        // Every field may map to no columns, which leaves nothing to select.
        if (items.isEmpty())
            return "*";
        StringBuffer sb = new StringBuffer();
        // Items are joined with commas in insertion order, e.g. id and name give "id,name".
        for (String item : items)
            sb.append(sb.length() == 0 ? "" : ",").append(item);
        return sb.toString();
    }

    /** @return " WHERE ..." with the filter clause */
    protected String createWhereClause()
    {
        // The filter conditions each start with " AND ", so "1=1" lets them be appended as they
        // are. With no filters the clause is just " WHERE 1=1".
        return " WHERE 1=1" + m_sqlFilter.createFilterClause(m_tableParams.getFilters());
    }

    /** @return " ORDER BY ..." for the sortable sort fields, or "" */
    protected String createOrderClause()
    {
        String[] sort = m_tableParams.getSort();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; sort != null && m_fieldManager != null && i < sort.length; i++)
        {
            // A sort entry is a two-character prefix followed by the colid, e.g. "d_date". Shorter
            // entries have no colid and are skipped, as are colids that are not sortable or have
            // no expression.
            if (sort[i] == null || sort[i].length() < 3)
                continue;
            String colid = sort[i].substring(2);
            if (!m_fieldManager.isSortable(colid))
                continue;
            String expr = m_fieldManager.getSqlExpression(colid);
            if (expr == null || expr.length() == 0)
                continue;
            // Any prefix other than "d_" sorts ascending. Each column of a multi-column expression
            // gets the direction: "last,first" with "d_" gives " ORDER BY last DESC,first DESC".
            String direction = sort[i].startsWith("d_") ? " DESC" : "";
            String[] parts = expr.startsWith("(") ? new String[]{expr} : expr.split(",");
            for (String p : parts)
                sb.append(sb.length() == 0 ? " ORDER BY " : ",").append(p.trim()).append(direction);
        }
        return sb.toString();
    }

    /** @return " LIMIT offset,count" for the page, or "" to fetch all rows */
    protected String createLimitClause()
    {
        int pageSize = m_tableParams.getPageSize();
        if (pageSize <= 0)
            return "";
        // Pages count from 1, so page 3 with a size of 20 gives " LIMIT 40,20", which skips 40
        // rows.
        return " LIMIT " + ((m_tableParams.getPage() - 1) * pageSize) + "," + pageSize;
    }

    /** Runs m_selectQuery into m_rs. */
    protected void runQuery() throws SQLException
    {
        // Releases the statement of an earlier run before preparing a new one.
        close();
        m_stmt = IMEnv.getDB().prepareStatement(m_selectQuery);
        // JDBC parameters are numbered from 1, so list index i binds placeholder i + 1.
        for (int i = 0; i < m_queryParams.size(); i++)
            m_stmt.setString(i + 1, m_queryParams.get(i));
        m_rs = m_stmt.executeQuery();
    }

    /** @return the count m_countQuery gives, -1 on failure */
    protected int runCountQuery()
    {
        if (m_countQuery == null)
            return -1;
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(m_countQuery);
            try
            {
                for (int i = 0; i < m_queryParams.size(); i++)
                    ps.setString(i + 1, m_queryParams.get(i));
                ResultSet rs = ps.executeQuery();
                // An empty count result gives -1, which countAll reports as 0.
                return rs.next() ? rs.getInt(1) : -1;
            }
            finally
            {
                // Closing the statement in finally happens on success and on failure, and it also
                // closes its result set.
                ps.close();
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SQLResult.runCountQuery", m_countQuery + ": " + Helper.throwable2String(e));
            return -1;
        }
    }

    protected boolean generateResult()
    {
        createQuery();
        try
        {
            runQuery();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SQLResult.generateResult", m_selectQuery + ": " + Helper.throwable2String(e));
            return false;
        }
        // The count runs only after the select has succeeded. A failed count leaves -1, but the
        // rows are still shown.
        m_numOfResult = runCountQuery();
        return true;
    }

    protected boolean nextRow()
    {
        if (m_rs == null)
            return false;
        try
        {
            // An SQL error ends the iteration instead of propagating, so a broken cursor looks
            // like the last row.
            return m_rs.next();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SQLResult.nextRow", Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * The value of a field's column; a field of several columns gives their values joined by '_'
     * (a missing one as "").
     */
    protected String getFieldValue(String fieldName, String defaultValue)
    {
        if (m_rs == null || m_fieldManager == null)
            return defaultValue;
        String db = m_fieldManager.getDbName(fieldName);
        if (db == null || db.length() == 0)
            return defaultValue;
        try
        {
            // getDbName may give several columns separated by ','. A single column is read
            // directly by its label.
            if (db.indexOf(',') < 0)
            {
                String v = m_rs.getString(db.trim());
                return v == null ? defaultValue : v;
            }
            StringBuffer sb = new StringBuffer();
            boolean any = false;
            for (String c : db.split(","))
            {
                String v = m_rs.getString(c.trim());
                any |= (v != null);
                sb.append(v == null ? "" : v).append('_');
            }
            // Values are joined with '_' and the last separator is cut: "x" and null give "x_". If
            // both values are null, the default is returned.
            return any ? sb.substring(0, sb.length() - 1) : defaultValue;
        }
        catch (SQLException e)
        {
            // An unknown column label or a read error gives the default instead of failing.
            return defaultValue;
        }
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = getFieldValue(fieldName, null);
        // A row holds one value per field here, so the array has at most one element.
        return v == null ? null : new String[]{v};
    }

    public void close()
    {
        try
        {
            // Errors on close are ignored. Both fields are cleared either way, so nextRow and a
            // later run see no stale cursor.
            if (m_stmt != null)
                m_stmt.close();
        }
        catch (SQLException e)
        {
        }
        m_stmt = null;
        m_rs = null;
    }
}
