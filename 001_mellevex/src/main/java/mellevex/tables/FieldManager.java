package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * Describes the fields (columns, by colid) a table can show: their types (VR), database names,
 * whether they can be sorted and filtered, how their values are displayed, and the SQL filter
 * clause for a set of filters (qf_ values by colid).
 */
public abstract class FieldManager
{
    /** @return the colids of the fields this manager knows, in their configured order */
    public abstract String[] getFields();

    /** @param name a field or filter name the table may depend on (may be null) */
    public abstract String getTableName(String name);

    public String getTableName()
    {
        return getTableName(null);
    }

    /** @return the value representation of the field, or null if it is unknown */
    public abstract String getVR(String fieldId);

    /** @return the column name(s) of the field, several ones separated by ',' */
    public String getDbName(String fieldId)
    {
        return fieldId;
    }

    /**
     * @return the SQL select items that deliver the columns getDbName names (e.g. an expression
     *         "... as NAME"); null or "" when the field has no column
     */
    public String getSelectColumns(String fieldId)
    {
        return getDbName(fieldId);
    }

    /** @return the SQL expression to sort by (comma separated for several columns) */
    public String getSqlExpression(String fieldId)
    {
        return getDbName(fieldId);
    }

    /** @return the name shown in the table header */
    public String getHeaderName(String fieldId)
    {
        return fieldId;
    }

    public boolean isSortable(String fieldId)
    {
        return true;
    }

    public boolean isFilterable(String fieldId)
    {
        return true;
    }

    /**
     * @param filters the filter strings by colid
     * @param skipFields colids whose filters are left out (null: none)
     * @return "" or the conditions, each starting with " AND "
     */
    public abstract String createFilterClause(Properties filters, String[] skipFields);

    protected IMType getType(String fieldId)
    {
        return IMType.getTypeFor(fieldId, getVR(fieldId));
    }

    /** The value as plain text. */
    public String displayText(String value, String fieldId, Result r, Properties p)
    {
        return getType(fieldId).displayFieldText(value, fieldId, r, p);
    }

    /** The value as HTML for a table cell; "&amp;nbsp;" for an empty value. */
    public String display(String value, String fieldId, Result r, Properties p, IMSession session)
    {
        if (value == null || "".equals(value))
            return "&nbsp;";
        return getType(fieldId).displayField(value, fieldId, r, p, session);
    }

    /** Several values of a field, one per line. */
    public String display(String[] values, String fieldId, Result r, Properties p, IMSession session)
    {
        if (values == null || values.length == 0)
            return "&nbsp;";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                sb.append("<BR>");
            sb.append(display(values[i], fieldId, r, p, session));
        }
        return sb.toString();
    }
}
