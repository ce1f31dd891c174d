/*
 * Serves one fixed row from a map of colid to value. Generation always succeeds, nextRow returns
 * true only once, and values are read straight from the map, so they are available even before
 * next().
 */
package mellevex.tables;

import java.util.Properties;

/**
 * A result of one row whose values (by colid) are given.
 */
public class SingleRowResult extends Result
{
    protected Properties m_values;
    private boolean m_done = false;

    public SingleRowResult(FieldManager fieldManager, TableParams tableParams, Properties values)
    {
        super(fieldManager, tableParams, null);
        m_values = values == null ? new Properties() : values;
        // The total is known up front, so countAll reports 1 without any query.
        m_numOfResult = 1;
    }

    protected boolean generateResult()
    {
        return true;
    }

    protected boolean nextRow()
    {
        if (m_done)
            return false;
        m_done = true;
        return true;
    }

    /** The values can be read before next(). */
    protected String getFieldValue(String fieldName, String defaultValue)
    {
        return m_values.getProperty(fieldName, defaultValue);
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = m_values.getProperty(fieldName);
        return v == null ? null : new String[]{v};
    }
}
