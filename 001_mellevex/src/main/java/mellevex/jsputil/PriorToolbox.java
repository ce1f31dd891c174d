package mellevex.jsputil;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.ConfigReader;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Prior studies of a study: the studies of the same patient (PAID) on this server's worklist and
 * in the archives that offer auto-retrieve (ArchivesFieldManager.AUTORETRIEVES: this server's EP
 * archive and the query/retrieve devices with the services QR_P and ARtv), and their automatic
 * retrieval by the rules of $CONF/priorRetrieve.cfg (PriorRetrieveConfig).
 */
public class PriorToolbox
{
    public enum AutoRetrieveStatus
    {
        /** the study is not on the worklist */
        NOT_IN_DB,
        /** no rule picks priors, or no archive offers auto-retrieve */
        NO_AUTORETRIEVE,
        /** the priors of the study are to be retrieved */
        AUTORETRIEVE
    }

    /** Priority type of the retrieve tasks from query/retrieve devices */
    static final String QR_RETRIEVE_PRIORITY_TYPE = "QR_RETRIEVE";

    public static ConfigReader m_retrieveConfigReader = new ConfigReader(IMEnvBase.getEnv("CONF") + "/priorRetrieve.cfg")
    {
        protected Configuration createNewConfiguration()
        {
            return new PriorRetrieveConfig();
        }
    };

    static PriorRetrieveConfig getConfig()
    {
        m_retrieveConfigReader.checkAndLoad();
        return (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();
    }

    /** @return whether the study is on the worklist (its row with FOLDER='') */
    static boolean isOnWorklist(String study) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and FOLDER=''");
        try
        {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            try
            {
                return rs.next();
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            ps.close();
        }
    }

    /** Tells whether the priors of the study are to be retrieved. */
    public static AutoRetrieveStatus checkStudyStatus(String study) throws SQLException
    {
        if (!isOnWorklist(study))
        {
            return AutoRetrieveStatus.NOT_IN_DB;
        }
        PriorRetrieveConfig config = getConfig();
        if (config.getConfigEntryNames().isEmpty() || config.getGlobalLimit() == 0)
        {
            Helper.DEBUG("PriorToolbox.checkStudyStatus", "No prior retrieve rules");
            return AutoRetrieveStatus.NO_AUTORETRIEVE;
        }
        String self = DotcomConfig.selfId();
        for (String source : new IMTypeRSRC().enumValues(new ArchivesFieldManager(ArchivesFieldManager.AUTORETRIEVES)))
        {
            if (source.equals(self) || source.endsWith("@" + (self == null ? "" : self)))
            {
                return AutoRetrieveStatus.AUTORETRIEVE;
            }
        }
        Helper.DEBUG("PriorToolbox.checkStudyStatus", "No archive offers auto-retrieve");
        return AutoRetrieveStatus.NO_AUTORETRIEVE;
    }

    /**
     * Table parameters of a prior list: the fields the rules use plus SYUI, SSUI, NIMG, DATE,
     * MODY and RSRC, newest first.
     */
    public static TableParams createTableParams(IMSession session)
    {
        Set<String> fields = new LinkedHashSet<String>();
        for (String f : getConfig().getFields())
        {
            fields.add(f);
        }
        for (String f : new String[] {"SYUI", "SSUI", "NIMG", "DATE", "MODY", "RSRC"})
        {
            fields.add(f);
        }
        TableParams tp = new TableParams();
        tp.setFields(fields.toArray(new String[0]));
        tp.setSort(new String[] {"d_DATE"});
        return tp;
    }

    /**
     * The priors of the study (RelevantResult): its patient's other studies on this server (record
     * source "LOCAL") and in the archives that offer auto-retrieve (record source: their RSRC),
     * each source giving its newest numberOfPriors + 1 (the study itself may be among them).
     *
     * @param localOnly true: the studies on this server only
     */
    public static RelevantResult getPriorResult(IMSession session, String study, TableParams tableParams,
                                                int numberOfPriors, String[] requiredFields, boolean localOnly)
    {
        StringBuffer sources = new StringBuffer();
        for (String source : new IMTypeRSRC().enumValues(new ArchivesFieldManager(ArchivesFieldManager.AUTORETRIEVES)))
        {
            sources.append(sources.length() > 0 ? ";" : "").append('"').append(source).append('"');
        }
        if (sources.length() > 0)
        {
            Properties filters = tableParams.getFilters();
            filters.setProperty("RSRC", sources.toString());
            tableParams.setFilters(filters);
        }
        return new RelevantResult(session, study, null, tableParams, requiredFields,
                                  numberOfPriors > 0 ? numberOfPriors + 1 : 0, localOnly);
    }

    /**
     * Retrieves the priors PriorRetrieveManager.process picked (and closes the result): a prior
     * from this server's EP archive by the task archive.Get, one from a query/retrieve device
     * "&lt;device&gt;@&lt;this server&gt;" by the task $QR_HOME/retrieve.sh &lt;device&gt; &lt;study&gt;.
     * Priors on the worklist or being retrieved (isStagedQR) are left alone, and so are those of
     * other sources (peers), which can't be retrieved from here.
     *
     * @return false when process did not run or a task could not be queued
     */
    public static boolean doRetrieve(IMSession session, IMScriptContext context, String study, RelevantResult result)
    {
        if (result != null)
        {
            result.close();
        }
        List<String[]> picked = PriorRetrieveManager.takeSelection(session, study);
        if (picked == null)
        {
            Helper.ERRORLOG("PriorToolbox.doRetrieve", "No priors were picked for " + study);
            return false;
        }
        String self = DotcomConfig.selfId();
        if (self == null)
        {
            self = "";
        }
        boolean ok = true;
        for (String[] p : picked)
        {
            String source = p[0];
            String prior = p[1];
            try
            {
                if ("LOCAL".equals(source) || isOnWorklist(prior) || isStagedQR(prior))
                {
                    continue;
                }
            }
            catch (SQLException e)
            {
                Helper.ERRORLOG("PriorToolbox.doRetrieve", "Checking " + prior + " failed: " + Helper.throwable2String(e));
                ok = false;
                continue;
            }
            String cmd;
            String type;
            String kind = "class";
            if (source.equals(self))
            {
                type = "GET_OBJECT";
                cmd = Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME")) + ".Get -s " + quote(prior);
            }
            else if (source.endsWith("@" + self) && source.indexOf('@') > 0)
            {
                type = QR_RETRIEVE_PRIORITY_TYPE;
                kind = "sh";
                cmd = IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh " + quote(source.substring(0, source.indexOf('@'))) + " " + quote(prior);
            }
            else
            {
                Helper.INFOLOG("PriorToolbox.doRetrieve: prior " + prior + " of " + study + " is on " + source + ", not retrieved");
                continue;
            }
            Helper.DEBUG("PriorToolbox.doRetrieve", "Retrieving prior " + prior + " of " + study + ": " + cmd);
            if (!context.createChildTask(type, cmd, kind))
            {
                Helper.ERRORLOG("PriorToolbox.doRetrieve", "Queueing " + cmd + " failed");
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Queues prior.AutoRetrieve for a new study (on the server holding its worklist row), with the
     * STUDYDB reference "autoretrieve" that the task releases when the study has that counter here.
     *
     * @param context the registering task's context, or null
     */
    public static boolean startAutoRetrieve(IMScriptContext context, String study)
    {
        ReferenceCounter.addReference("STUDYDB", study, "autoretrieve");
        if (context == null)
        {
            context = new IMScriptContext(new IMScriptContext.JobInfo(null, "Auto-retrieving prior studies"));
        }
        return context.createChildTask("AUTO_RETRIEVE", "prior.AutoRetrieve -s " + quote(study), "class");
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** @return whether the study is being retrieved (its store state's StageState is Staged) */
    public static boolean isStagedQR(String study)
    {
        StoreState state = new StoreState(study);
        try
        {
            state.load();
        }
        catch (IMException e)
        {
            return false;
        }
        return "Staged".equals(state.getAttribute("StageState", "None"));
    }
}
