package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Picks the priors of a study to retrieve by the rules of a PriorRetrieveConfig. The rows of the
 * prior result are taken in their order (newest first); a prior passing a rule that has room left
 * is picked, until the global limit is reached. The picks are left in the session (see
 * {@link #takeSelection}) for PriorToolbox.doRetrieve.
 */
public class PriorRetrieveManager
{
    /** session.sessionStuff key prefix of the picks, followed by the study */
    static final String SELECTION_KEY = "PriorRetrieveManager.selection.";

    PriorRetrieveConfig m_config;
    String m_study;

    public PriorRetrieveManager(PriorRetrieveConfig config, String study)
    {
        m_config = config;
        m_study = study;
    }

    /**
     * Goes through the prior result (the study itself, its shortcuts and priors without images
     * are left out) and stores the picked priors in the session: a List of {source, study}, the
     * source being the row's RSRC, else its record source ("LOCAL" for this server's worklist).
     * The result is not closed.
     *
     * @return null when done, else what went wrong
     */
    public String process(Result result, IMSession session)
    {
        if (result == null)
        {
            return "No prior result";
        }
        if (m_config == null)
        {
            return "No prior retrieve configuration";
        }
        Properties props = new Properties();
        Set<String> colids = new HashSet<String>();
        for (String c : m_config.getFields())
        {
            colids.add(c);
        }
        colids.add("SSUI");
        for (String c : colids)
        {
            try
            {
                String v = Helper.readValueFromDicom(m_study, c);
                if (v != null)
                {
                    props.setProperty(c, v);
                }
            }
            catch (SQLException e)
            {
                // a field the study table does not hold: the study has no value for it
                Helper.DEBUG("PriorRetrieveManager", "No value of " + c + " for " + m_study + ": " + e.getMessage());
            }
        }
        String source = props.getProperty("SSUI", m_study);

        int global = m_config.getGlobalLimit();
        List<String> names = m_config.getConfigEntryNames();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Set<String> seen = new HashSet<String>();
        List<String[]> picked = new ArrayList<String[]>();
        StringBuffer log = new StringBuffer();
        int total = 0;
        while (global != 0 && result.next())
        {
            String syui = result.getValue("SYUI");
            String ssui = result.getValue("SSUI");
            if (syui == null || syui.equals(m_study) || syui.equals(source) || m_study.equals(ssui)
                || "0".equals(result.getValue("NIMG")) || !seen.add(syui))
            {
                continue;
            }
            log.append("Prior ").append(syui).append(":\n");
            for (String name : names)
            {
                int limit = m_config.getEntryLimit(name);
                int count = counts.containsKey(name) ? counts.get(name).intValue() : 0;
                if ((limit < 0 || count < limit) && m_config.isEntryMatching(name, props, result, log))
                {
                    counts.put(name, Integer.valueOf(count + 1));
                    String src = result.getValue("RSRC");
                    if (src == null || src.length() == 0)
                    {
                        src = result.getRecordSource();
                    }
                    picked.add(new String[] {src, syui});
                    log.append("  picked by rule ").append(name).append(" from ").append(src).append("\n");
                    total++;
                    break;
                }
            }
            if (global > 0 && total >= global)
            {
                break;
            }
        }
        Helper.DEBUG("PriorRetrieveManager", "Priors of " + m_study + ":\n" + log);
        session.sessionStuff.put(SELECTION_KEY + m_study, picked);
        return null;
    }

    /**
     * Takes the priors process picked for the study out of the session.
     *
     * @return {source, study} entries, or null when process did not run for the study
     */
    @SuppressWarnings("unchecked")
    public static List<String[]> takeSelection(IMSession session, String study)
    {
        return (List<String[]>) session.sessionStuff.remove(SELECTION_KEY + study);
    }
}
