package mellevex.dcprocessing;

import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One prior retrieve rule of PriorRetrieveConfig (entry &lt;id&gt;):
 * <ul>
 * <li>conditions (MatchingCondition&lt;id&gt;): filters on the fields of the study the priors are
 * looked for; the rule applies to a study that passes all of them;</li>
 * <li>criteria (MatchingCriteria&lt;id&gt;): filters on the fields of a prior; a prior that passes
 * all of them matches. In a criterion "$$COLID$$" stands for the value of that field of the
 * study, e.g. qf_MODY=$$MODY$$ picks priors of the study's modality;</li>
 * <li>limit (MatchingNum&lt;id&gt;): how many priors the rule picks at most, -1 for no limit.</li>
 * </ul>
 * Filters are filter strings as typed in list filters, matched by the type of the field.
 */
public class PriorConfigEntry
{
    int m_limit;
    /** colid, VR, filter */
    List<String[]> m_filters = new ArrayList<String[]>();
    List<String[]> m_conditions = new ArrayList<String[]>();

    public PriorConfigEntry(int limit)
    {
        m_limit = limit;
    }

    /** @return how many priors the rule picks at most (-1 no limit, 0 none) */
    public int getLimit()
    {
        return m_limit;
    }

    public void addFilter(String colId, String vr, String value)
    {
        m_filters.add(new String[] {colId, vr, value});
    }

    public void addCondition(String colId, String vr, String value)
    {
        m_conditions.add(new String[] {colId, vr, value});
    }

    /**
     * @param properties the fields of the study (colid to value)
     * @param log gets a line per condition that fails, may be null
     * @return whether the study passes every condition
     */
    public boolean isUsableFor(Properties properties, StringBuffer log)
    {
        for (String[] c : m_conditions)
        {
            String value = properties.getProperty(c[0]);
            if (!IMType.getTypeFor(c[0], c[1]).isMatching(c[2], value, false))
            {
                if (log != null)
                {
                    log.append("    condition ").append(c[0]).append("=").append(c[2])
                        .append(" fails for ").append(value).append("\n");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * @param properties the fields of the study (colid to value)
     * @param result stands on the prior row to check
     * @param log gets a line per criterion that fails, may be null
     * @return whether the prior passes every criterion
     */
    public boolean isMatching(Properties properties, Result result, StringBuffer log)
    {
        for (String[] f : m_filters)
        {
            String filter = f[2];
            for (int i = filter.indexOf("$$"); i != -1; i = filter.indexOf("$$", i))
            {
                int end = filter.indexOf("$$", i + 2);
                if (end == -1)
                {
                    break;
                }
                String v = properties.getProperty(filter.substring(i + 2, end), "");
                filter = filter.substring(0, i) + v + filter.substring(end + 2);
                i += v.length();
            }
            String value = result.getValue(f[0]);
            if (!IMType.getTypeFor(f[0], f[1]).isMatching(filter, value, false))
            {
                if (log != null)
                {
                    log.append("    criterion ").append(f[0]).append("=").append(filter)
                        .append(" fails for ").append(value).append("\n");
                }
                return false;
            }
        }
        return true;
    }

    public String getDescription()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Conditions:");
        for (String[] c : m_conditions)
        {
            sb.append(" ").append(c[0]).append("=").append(c[2]);
        }
        sb.append("; Criteria:");
        for (String[] f : m_filters)
        {
            sb.append(" ").append(f[0]).append("=").append(f[2]);
        }
        sb.append("; Limit: ").append(m_limit < 0 ? "none" : String.valueOf(m_limit));
        return sb.toString();
    }
}
