package mellevex.tables;

/**
 * Merges the rows of several results, each sorted the same way, into one sorted sequence: each
 * step takes the smallest current row (compare) of the results that still have rows; on a tie
 * the earlier result goes first. Without a compare the results follow one another. Paging is
 * left to the sub-results.
 */
public class MergeResult extends Result
{
    protected Result[] m_results;
    /** Index of the result the current row is from, -1 if none. */
    protected int m_current = -1;
    /** Per result: does it stand on a row not yet returned. */
    protected boolean[] m_hasRow;

    public MergeResult(Result[] results, FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
    {
        super(fieldManager, tableParams, requiredFields);
        m_results = results == null ? new Result[0] : results;
    }

    /** Prepares the comparison; called before the rows are merged. */
    protected void initMerge()
    {
    }

    /** @return &lt; 0 if the row of r1 goes first, &gt; 0 if that of r2, 0 if either */
    protected int compare(Result r1, Result r2)
    {
        return 0;
    }

    protected boolean generateResult()
    {
        initMerge();
        m_hasRow = new boolean[m_results.length];
        m_numOfResult = 0;
        for (int i = 0; i < m_results.length; i++)
        {
            m_hasRow[i] = m_results[i] != null && m_results[i].next();
            if (m_results[i] != null)
                m_numOfResult += m_results[i].countAll();
        }
        return true;
    }

    protected boolean nextRow()
    {
        if (m_current >= 0 && m_hasRow[m_current])
            m_hasRow[m_current] = m_results[m_current].next();
        m_current = -1;
        for (int i = 0; i < m_results.length; i++)
        {
            if (!m_hasRow[i])
                continue;
            if (m_current < 0 || compare(m_results[i], m_results[m_current]) < 0)
                m_current = i;
        }
        return m_current >= 0;
    }

    /** @return the result the current row is from, or null */
    protected Result getCurrentResult()
    {
        return m_current < 0 ? null : m_results[m_current];
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        Result r = getCurrentResult();
        return r == null ? defaultValue : r.getFieldValue(fieldName, defaultValue);
    }

    protected String[] getFieldValues(String fieldName)
    {
        Result r = getCurrentResult();
        return r == null ? null : r.getFieldValues(fieldName);
    }

    public String getRecordSource()
    {
        Result r = getCurrentResult();
        return r == null ? super.getRecordSource() : r.getRecordSource();
    }

    public String[] getIDFields()
    {
        return m_results.length == 0 || m_results[0] == null ? null : m_results[0].getIDFields();
    }

    public void close()
    {
        for (Result r : m_results)
            if (r != null)
                r.close();
    }
}
