/*
 * Reads the sorted distinct values of one column of a table, with the table parameters' filters
 * applied, then hands them out one per row. generateResult must run first: it fills and pages
 * m_values and sets the total count. After that, nextRow moves m_current along the list, and
 * getFieldValue and getFieldValues read the value at m_current.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The distinct values of one field (column) of a table, sorted, each a row with that field:
 * the choices of a select input. The filters of the table parameters apply.
 */
public class FieldValuesResult extends Result
{
    protected final String m_table;
    protected final String m_colid;
    protected final boolean m_withEmpty;
    protected List<String> m_values;
    protected int m_current = -1;

    /**
     * @param withEmpty true: the empty value is a row too
     */
    public FieldValuesResult(TableParams tableParams, String table, String colid, boolean withEmpty)
    {
        super(IMBaseFieldManager.DEFAULTFIELDMANAGER, tableParams, null);
        m_table = table;
        m_colid = colid;
        m_withEmpty = withEmpty;
    }

    protected boolean generateResult()
    {
        m_values = new ArrayList<String>();
        String column = m_fieldManager.getSqlExpression(m_colid);
        if (column == null || column.length() == 0)
            return false;
        // A bracketed SQL expression is used as it stands. A list of column names (e.g.
        // "THEDATE,THETIME") becomes one '_'-joined value per row.
        if (!column.startsWith("("))
            column = "CONCAT_WS('_'," + column + ")";
        // The where 1=1 lets every filter condition from createFilterClause, each starting with "
        // AND ", be appended as is. The null argument means no filter is skipped.
        String sql = "select distinct " + column + " as V from " + m_table + " where 1=1"
            + m_fieldManager.createFilterClause(m_tableParams.getFilters(), null) + " order by V";
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
            try
            {
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    String v = rs.getString(1);
                    // A SQL null counts as the empty value, so it only becomes a row when
                    // m_withEmpty is set. The contains check keeps a null and an empty string from
                    // both adding "".
                    if (v == null)
                        v = "";
                    if ((m_withEmpty || v.length() > 0) && !m_values.contains(v))
                        m_values.add(v);
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("FieldValuesResult.generateResult", sql + ": " + Helper.throwable2String(e));
            return false;
        }
        // The count is taken before paging, so it is the total over all pages.
        m_numOfResult = m_values.size();
        int pageSize = m_tableParams.getPageSize();
        if (pageSize > 0)
        {
            // Pages count from 1. With 25 values, page 3 and size 10, first is 20 and the page
            // holds values 20 to 24. A page past the end gives first = 25 and an empty list.
            int first = Math.min((m_tableParams.getPage() - 1) * pageSize, m_values.size());
            m_values = new ArrayList<String>(m_values.subList(first, Math.min(first + pageSize, m_values.size())));
        }
        return true;
    }

    protected boolean nextRow()
    {
        if (m_values == null || m_current + 1 >= m_values.size())
            return false;
        m_current++;
        return true;
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        // Only m_colid has a value. Any other name, or a call before the first nextRow (m_current
        // = -1), gets the default.
        if (!m_colid.equals(fieldName) || m_values == null || m_current < 0 || m_current >= m_values.size())
            return defaultValue;
        return m_values.get(m_current);
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = getFieldValue(fieldName, null);
        return v == null ? null : new String[]{v};
    }
}
