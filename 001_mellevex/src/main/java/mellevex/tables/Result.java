package mellevex.tables;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows a table shows. The rows are generated on the first next() (generateResult), then
 * stepped through (nextRow); the values of the current row are read by colid (getFieldValue).
 * Subclasses: SQLResult (a database query), MergeResult (rows of several results merged),
 * imtables.TextFileResult (rows cached in a text file) and others.
 */
public abstract class Result
{
    protected FieldManager m_fieldManager;
    protected TableParams m_tableParams;
    /** Fields fetched in addition to the shown ones. */
    protected String[] m_requiredFields;
    protected boolean m_hasResult = false;
    /** Number of all matching rows (all pages), -1 if unknown. */
    protected int m_numOfResult = -1;
    protected TableDescriptor m_descriptor;

    private boolean m_generated = false;
    private int m_rowNum = -1;
    private final StringBuffer m_debug = new StringBuffer();

    public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
    {
        m_fieldManager = fieldManager;
        m_tableParams = tableParams == null ? new TableParams() : tableParams;
        m_requiredFields = requiredFields;
    }

    protected Result(TableDescriptor td, String[] requiredFields)
    {
        this(td.getFieldManager(), td.getTableParams(), requiredFields);
        m_descriptor = td;
    }

    /** Generates the rows; @return false if that failed (the result then has no rows) */
    protected abstract boolean generateResult();

    /** Moves to the next row; @return false after the last */
    protected abstract boolean nextRow();

    protected abstract String getFieldValue(String fieldName, String defaultValue);

    protected abstract String[] getFieldValues(String fieldName);

    /** Moves to the next row, generating the rows first; @return false after the last row */
    public boolean next()
    {
        if (!m_generated)
        {
            m_generated = true;
            m_hasResult = generateResult();
        }
        if (!m_hasResult)
            return false;
        if (nextRow())
        {
            m_rowNum++;
            return true;
        }
        return false;
    }

    /** @return the value of the field on the current row, or null */
    public String getValue(String fieldName)
    {
        return getFieldValue(fieldName, null);
    }

    public String getValue(String fieldName, String defaultValue)
    {
        return getFieldValue(fieldName, defaultValue);
    }

    /** @return every value of the field on the current row, or null */
    public String[] getValues(String fieldName)
    {
        return getFieldValues(fieldName);
    }

    /** Frees what the rows hold (database cursors, files). */
    public void close()
    {
    }

    /** @return the number of all matching rows, on all pages */
    public int countAll()
    {
        if (!m_generated)
        {
            m_generated = true;
            m_hasResult = generateResult();
        }
        return m_numOfResult < 0 ? 0 : m_numOfResult;
    }

    /** @return the fields identifying a row, or null */
    public String[] getIDFields()
    {
        return null;
    }

    /** @return the id under which the rows are cached for the next pages, or null */
    public String getResultID()
    {
        return null;
    }

    /** @return where the current row comes from: "LOCAL" for this server's database */
    public String getRecordSource()
    {
        return "LOCAL";
    }

    /** @return the number of the current row (0 for the first), -1 before the first */
    public int getRowNum()
    {
        return m_rowNum;
    }

    public FieldManager getFieldManager()
    {
        return m_fieldManager;
    }

    public TableParams getTableParams()
    {
        return m_tableParams;
    }

    public String getDebug()
    {
        return m_debug.toString();
    }

    protected void DEBUG(String msg)
    {
        m_debug.append(msg).append('\n');
        Helper.DEBUG(getClass().getName(), msg);
    }

    /** @return fields the result fetches but the table does not show as columns (a new list) */
    protected List<String> getHiddenFields()
    {
        return new ArrayList<String>();
    }

    /**
     * @param fields fields to show (may be null)
     * @return those fields, then the required, the ID and the hidden fields, each once
     */
    protected String[] getFields(String[] fields)
    {
        Set<String> all = new LinkedHashSet<String>();
        add(all, fields);
        add(all, m_requiredFields);
        add(all, getIDFields());
        add(all, getHiddenFields().toArray(new String[0]));
        return all.toArray(new String[0]);
    }

    private static void add(Set<String> set, String[] fields)
    {
        if (fields != null)
            for (String f : fields)
                if (f != null && f.length() > 0)
                    set.add(f);
    }

    /** @return the shown fields: those of the parameters (else the field manager's) but the hidden ones */
    public String[] getShownFields()
    {
        String[] fields = m_tableParams.getFields();
        if (fields == null && m_fieldManager != null)
            fields = m_fieldManager.getFields();
        List<String> shown = new ArrayList<String>();
        List<String> hidden = getHiddenFields();
        for (int i = 0; fields != null && i < fields.length; i++)
            if (!hidden.contains(fields[i]))
                shown.add(fields[i]);
        return shown.toArray(new String[0]);
    }
}
