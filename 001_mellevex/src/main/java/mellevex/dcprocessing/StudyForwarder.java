package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

/**
 * Forwards studies to a device: one cases.ObjectForward task (priority FORWARD_OBJECT) per object.
 * Each object gets the OBJECTFILE reference "forward_&lt;host&gt;" before its task is queued, so
 * it stays until the task's cleanup removes the reference again.
 */
public class StudyForwarder
{
    static final String FORWARD_PRIORITY_TYPE = "FORWARD_OBJECT";

    /**
     * Forwards the objects of the study that the rules select (null: the whole study).
     *
     * @param sendUpdates the rules are kept in .info/fwdrules.&lt;host&gt;, so that objects
     *        changed later are sent to the host as well
     * @return false when the study can't be read or an object could not be queued
     */
    public static boolean forwardStudy(IMScriptContext ctx, String study, String host, String user,
                                       boolean sendUpdates, Collection<String> rules)
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        if (dir == null || host == null || !new File(dir).isDirectory())
        {
            Helper.ERRORLOG("StudyForwarder", "Cannot forward study " + study + " to " + host + ": no study folder");
            return false;
        }
        if (StudyToolbox.getObsoleteFlag(study).isStudyObsolete())
        {
            Helper.ERRORLOG("StudyForwarder", "Study " + study + " is obsolete, not forwarded");
            return true;
        }
        TreeSet<String> objects = new TreeSet<String>();
        Collection<String> selection = (rules == null) ? Collections.singleton("study") : rules;
        if (!StudyToolbox.collectObjectsByRules(study, selection, objects, null))
        {
            Helper.ERRORLOG("StudyForwarder", "Selecting the objects of " + study + " by " + StudyToolbox.rules2log(rules) + " failed");
            return false;
        }
        if (sendUpdates)
        {
            try
            {
                new File(dir + "/.info").mkdirs();
                StudyToolbox.addRulesToFile(dir + "/.info/fwdrules." + host, rules);
            }
            catch (IOException e)
            {
                Helper.ERRORLOG("StudyForwarder", "Writing the forward rules of " + study + " failed: " + e);
                return false;
            }
        }

        if (ctx == null)
        {
            ctx = new IMScriptContext(new IMScriptContext.JobInfo(user, "Forward " + study + " to " + host));
        }
        String cases = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"));
        boolean ok = true;
        for (String object : objects)
        {
            String referent = study + "/" + object;
            if (!ReferenceCounter.addReference("OBJECTFILE", referent, "forward_" + host))
            {
                Helper.ERRORLOG("StudyForwarder", "No forward reference on " + referent + ", not forwarded to " + host);
                ok = false;
                continue;
            }
            String command = cases + ".ObjectForward -s " + StudyRemover.quote(study) + " -o " + StudyRemover.quote(object)
                + " -H " + StudyRemover.quote(host) + ((user == null) ? "" : " -u " + StudyRemover.quote(user));
            if (!ctx.createChildTask(FORWARD_PRIORITY_TYPE, command, "class"))
            {
                Helper.ERRORLOG("StudyForwarder", "Queueing " + command + " failed");
                ReferenceCounter.removeReference("OBJECTFILE", referent, "forward_" + host);
                ok = false;
            }
        }
        Helper.INFOLOG("Forward of " + study + " to " + host + " by " + user + ": " + objects.size() + " objects");
        return ok;
    }

    /**
     * Forwards whole studies.
     *
     * @param stopOnError stop at the first study that fails; otherwise every study is tried
     * @return false when any study failed
     */
    public static boolean forwardStudies(IMScriptContext ctx, Collection<String> studies, String host, String user,
                                         boolean sendUpdates, boolean stopOnError)
    {
        boolean ok = true;
        for (String study : studies)
        {
            if (!forwardStudy(ctx, study, host, user, sendUpdates, null))
            {
                ok = false;
                if (stopOnError)
                {
                    break;
                }
            }
        }
        return ok;
    }
}
