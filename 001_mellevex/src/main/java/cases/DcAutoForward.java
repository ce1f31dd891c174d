package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Task script that forwards one DICOM object of a study on its own, as a cases.ObjectForward task
 * per destination: toward the top of the study (the next device on the way to its archive,
 * StoreState.getNextToStudyTop; not to a database-only device) and to every device whose forward
 * rules (.info/fwdrules.&lt;device&gt;, kept by a Forward with -k) select the object.
 * The object holds the OBJECTFILE reference "autofwd" while the task waits; cleanup removes it.
 *
 * <pre>
 * cases.DcAutoForward -s &lt;study&gt; -f &lt;object&gt;
 * </pre>
 */
public class DcAutoForward extends IMScript
{
    static Syslog genLogger = new Syslog("DcAutoForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    static final String FORWARD_PRIORITY_TYPE = "FORWARD_OBJECT";
    static final String RULES_PREFIX = "fwdrules.";

    /**
     * Queues the cases.ObjectForward of one object to a device. The object first gets the
     * OBJECTFILE reference "forward_&lt;host&gt;", which the ObjectForward's cleanup removes.
     *
     * @param srcObject the object whose forward caused this one, or null (only logged)
     * @param deltaPrio the DELTA_* priority type of the task, or null
     * @param commitHost the device the ObjectForward sends the storage commitment to (-C), or null
     * @param hasEditChanges the ObjectForward applies edit changes (-E)
     * @return false when the reference could not be taken or the task could not be queued
     */
    public static boolean startForwardToDev(IMScriptContext ctx, String study, String object, String srcObject,
                                            String deltaPrio, String host, String commitHost, boolean hasEditChanges)
    {
        String referent = study + "/" + object;
        if (!ReferenceCounter.addReference("OBJECTFILE", referent, "forward_" + host))
        {
            genLogger.syslog(3, "No forward reference on " + referent + ", not forwarded to " + host);
            return false;
        }
        StringBuffer cmd = new StringBuffer(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
        cmd.append(".ObjectForward -s ").append(quote(study));
        cmd.append(" -o ").append(quote(object));
        cmd.append(" -H ").append(quote(host));
        if (commitHost != null)
        {
            cmd.append(" -C ").append(quote(commitHost));
        }
        if (hasEditChanges)
        {
            cmd.append(" -E");
        }
        // the delta priority type goes where CreateTaskFile takes it, after the work dir "class"
        if (!ctx.createChildTask(FORWARD_PRIORITY_TYPE, cmd.toString(), "class", deltaPrio))
        {
            genLogger.syslog(3, "Queueing " + cmd + " failed");
            ReferenceCounter.removeReference("OBJECTFILE", referent, "forward_" + host);
            return false;
        }
        genLogger.syslog(7, "Forward of " + referent + " to " + host + " queued" +
                            ((srcObject != null) ? " after " + srcObject : ""));
        return true;
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    protected boolean parseArguments(String argv[], Properties prp)
    {
        if (argv == null)
        {
            return false;
        }
        boolean errorFound = false;
        try
        {
            GetOpt get_opt = new GetOpt(argv, "s:f:");
            String option = null;
            while (null != (option = get_opt.getNextOption()))
            {
                if ("s".equals(option))
                {
                    prp.setProperty("study", get_opt.getArgument());
                }
                else if ("f".equals(option))
                {
                    prp.setProperty("file", get_opt.getArgument());
                }
                else
                {
                    errorFound = true;
                }
            }
            if (0 != get_opt.getError())
            {
                errorFound = true;
            }
        }
        catch (Throwable e)
        {
            errorFound = true;
        }
        return !errorFound;
    }

    /**
     * Result codes: -3 arguments missing, -1 the object file is gone (final), 0 done or nothing to
     * do, 1 a forward could not be queued or the study state not read (retried).
     */
    protected int runCommand(Properties prp, int retry, IMScriptContext ctx)
    {
        String study = prp.getProperty("study");
        String object = prp.getProperty("file");
        if (study == null || object == null)
        {
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + object + "]");
            return -3;
        }
        if (StudyToolbox.getObsoleteFlag(study).isStudyObsolete())
        {
            genLogger.syslog(3, "The study " + study + " is nuked/obsoleted");
            return 0;
        }
        String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        if (studyDir == null || !new File(studyDir + "/" + object).exists())
        {
            genLogger.syslog(3, "The dicom file " + study + "/" + object + " does not exist");
            return -1;
        }

        // toward the study top
        String next = null;
        try
        {
            DotcomDevice self = DotcomConfig.selfDevice();
            StoreState storeState = new StoreState(study);
            storeState.load();
            next = storeState.getNextToStudyTop(self);
            DotcomConfig config = DotcomConfig.getConfig();
            DotcomDevice nextDevice = (next == null || config == null) ? null : config.getDevice(next);
            if (nextDevice != null && nextDevice.isDbOnly())
            {
                next = null;
            }
        }
        catch (IMException e)
        {
            genLogger.syslog(3, "Reading the state of " + study + " failed: " + Helper.throwable2String(e));
            return 1;
        }
        boolean ok = true;
        List<String> hosts = new ArrayList<String>();

        // to the devices whose forward rules select the object
        File[] rulesFiles = new File(studyDir + "/.info").listFiles();
        for (int i = 0; rulesFiles != null && i < rulesFiles.length; i++)
        {
            String name = rulesFiles[i].getName();
            String host = name.startsWith(RULES_PREFIX) ? name.substring(RULES_PREFIX.length()) : "";
            if (host.length() == 0 || host.equals(next))
            {
                continue;
            }
            Collection<String> rules = null;
            try
            {
                rules = StudyToolbox.readRulesFromFile(rulesFiles[i].getPath());
            }
            catch (IOException e)
            {
                genLogger.syslog(3, "Reading " + rulesFiles[i] + " failed: " + e);
                ok = false;
                continue;
            }
            if (rules == null)
            {
                continue;
            }
            TreeSet<String> objects = new TreeSet<String>();
            if (!rules.contains("study") && !StudyToolbox.collectObjectsByRules(study, rules, objects, null))
            {
                genLogger.syslog(3, "Selecting the objects of " + study + " by " + StudyToolbox.rules2log(rules) + " failed");
                ok = false;
                continue;
            }
            if (rules.contains("study") || objects.contains(object))
            {
                hosts.add(host);
            }
        }
        // the forwards are queued only when every destination was read
        if (!ok)
        {
            return 1;
        }
        // a forward that an earlier run queued still holds its reference and is not queued again
        Map<String, Integer> queued;
        try
        {
            ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", study + "/" + object);
            counter.load();
            queued = counter.copyReferrers();
        }
        catch (IOException e)
        {
            genLogger.syslog(3, "Reading the references of " + study + "/" + object + " failed: " + e);
            return 1;
        }
        if (next != null && !queued.containsKey("forward_" + next))
        {
            ok = startForwardToDev(ctx, study, object, null, null, next, null, false);
        }
        for (String host : hosts)
        {
            if (!queued.containsKey("forward_" + host))
            {
                ok &= startForwardToDev(ctx, study, object, null, null, host, null, false);
            }
        }
        return ok ? 0 : 1;
    }

    // Removes the reference the object held for this task
    protected void cleanup(Properties prp)
    {
        String study = prp.getProperty("study");
        String object = prp.getProperty("file");
        if (study != null && object != null)
        {
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + object, "autofwd");
        }
    }

    protected String toPrintString(Properties prp)
    {
        return "Auto-forward DICOM file " + prp.getProperty("study") + "/" + prp.getProperty("file");
    }

    protected DrWatson getWatsonMessage(Properties prp, int retry, int rescode)
    {
        String study = prp.getProperty("study", "UNKNOWN_STUDY");
        String msg = "Auto-forwarding " + study + "/" + prp.getProperty("file", "UNKNOWN_OBJECT");
        if (rescode == -1)
        {
            return new DrWatson("autofwd." + study + ".failed", 1, 0, "FAILED: " + msg);
        }
        else if (rescode > 0 && (retry % 10) == 0)
        {
            return new DrWatson("autofwd." + study + "." + retry, 1, 0, "ERROR: " + msg + " [Retry #" + retry + "]");
        }
        return null;
    }

    protected String getDisplayName(Properties props)
    {
        return "Forwards received DICOM object";
    }

    protected String getProperty(String name, Properties props)
    {
        if ("1PST".equals(name))
        {
            return props.getProperty("study", "Unknown study");
        }
        return super.getProperty(name, props);
    }

    protected List<String> getResources(Properties props)
    {
        List<String> resources = new ArrayList<String>();
        resources.add("System.CPU");
        return resources;
    }
}
