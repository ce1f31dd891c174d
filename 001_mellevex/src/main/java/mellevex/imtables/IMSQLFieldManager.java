package mellevex.imtables;

import java.util.Set;

/**
 * A field manager over a main table (the first one, e.g. the studies) and tables of its details
 * (e.g. the objects) joined to it on STYIUID, for queries giving one row per main record: a field
 * found only in a detail table is read as the distinct values of its records joined by '\'
 * (a subselect), and filtering by it keeps the main records having a detail record that passes.
 */
public class IMSQLFieldManager extends IMFieldManager
{
    public static final String JOIN_COLUMN = "STYIUID";

    public IMSQLFieldManager(String fieldsTblName, String typesTblName, String[] tableNames)
    {
        super(fieldsTblName, typesTblName, tableNames);
    }

    /** @return the detail table holding the field, or null if the main table holds it */
    protected String getDetailTable(String colid)
    {
        Set<String> tables = getTableNames(colid);
        String main = getTableName(null);
        if (main == null || tables.isEmpty() || tables.contains(main))
            return null;
        for (int i = 1; m_tableNames != null && i < m_tableNames.length; i++)
            if (tables.contains(m_tableNames[i]))
                return m_tableNames[i];
        return null;
    }

    public String getSelectColumns(String colid)
    {
        String detail = getDetailTable(colid);
        String db = getDbName(colid);
        if (detail == null || db == null)
            return super.getSelectColumns(colid);
        StringBuffer sb = new StringBuffer();
        for (String c : db.split(","))
        {
            c = c.trim();
            sb.append(sb.length() == 0 ? "" : ",")
                .append("(select group_concat(distinct d.").append(c).append(" separator '\\\\') from ").append(detail)
                .append(" d where d.").append(JOIN_COLUMN).append('=').append(getTableName(null)).append('.')
                .append(JOIN_COLUMN).append(") as ").append(c);
        }
        return sb.toString();
    }

    public boolean isSortable(String colid)
    {
        return getDetailTable(colid) == null && super.isSortable(colid);
    }

    public String getFilterAndClause(String filter, String colid, String qualifier)
    {
        String detail = getDetailTable(colid);
        if (detail == null)
            return super.getFilterAndClause(filter, colid, qualifier);
        String clause = super.getFilterAndClause(filter, colid, "d");
        if ("".equals(clause))
            return "";
        return " AND EXISTS (select * from " + detail + " d where d." + JOIN_COLUMN + "=" + getTableName(null) + "."
            + JOIN_COLUMN + clause + ")";
    }
}
