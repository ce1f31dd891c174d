package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.HashSet;
import java.util.Set;

/**
 * Merges limited results (local query, query/retrieve devices, peers) sorted by the sort in
 * force; a row whose unique fields (e.g. SYUI) equal those of an earlier row is left out, so the
 * first source of a study wins. Complete if every limited source is.
 */
public class LimitedMergeResult extends IMMergeResult implements Limited
{
    private final String[] m_uniqueFields;
    private final Set<String> m_seen = new HashSet<String>();

    public LimitedMergeResult(Result[] results, FieldManager fieldManager, TableParams tableParams, String[] uniqueFields)
    {
        super(results, fieldManager, tableParams, null);
        m_uniqueFields = uniqueFields;
    }

    protected boolean nextRow()
    {
        while (super.nextRow())
        {
            if (m_uniqueFields == null || m_uniqueFields.length == 0)
                return true;
            StringBuffer key = new StringBuffer();
            for (String f : m_uniqueFields)
                key.append(getFieldValue(f, "")).append('\u0000');
            if (m_seen.add(key.toString()))
                return true;
        }
        return false;
    }

    public boolean isComplete()
    {
        for (Result r : m_results)
            if (r instanceof Limited && !((Limited) r).isComplete())
                return false;
        return true;
    }

    public int getLimit()
    {
        return -1;
    }

    public boolean isPostLimit()
    {
        return false;
    }

    public String getDebug()
    {
        StringBuffer sb = new StringBuffer(super.getDebug());
        for (int i = 0; i < m_results.length; i++)
            if (m_results[i] != null)
                sb.append("source ").append(i).append(" (").append(m_results[i].getClass().getName()).append("):\n")
                    .append(m_results[i].getDebug()).append('\n');
        return sb.toString();
    }
}
