package mellevex.tables;

import java.util.Properties;

/**
 * Builds the filter part of a where clause from the filters (qf_ values by colid) through the
 * field manager of a result.
 */
public class SQLFilter
{
    protected FieldManager m_fieldManager;

    public SQLFilter(FieldManager fieldManager)
    {
        m_fieldManager = fieldManager;
    }

    /** @return "" or the conditions, each starting with " AND " */
    public String createFilterClause(Properties filters)
    {
        if (m_fieldManager == null || filters == null)
            return "";
        return m_fieldManager.createFilterClause(filters, null);
    }

    /** @return the column name(s) of a colid, several ones separated by ',' */
    public String getDbName(String colid)
    {
        return m_fieldManager == null ? colid : m_fieldManager.getDbName(colid);
    }
}
