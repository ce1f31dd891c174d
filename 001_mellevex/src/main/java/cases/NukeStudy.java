/*
 * Removes a study by calling StudyRemover.nukeStudy as a task script. parseArguments maps -s, -H
 * and -u to the study, exceptHost and user properties that runCommand reads. A missing study gives
 * exit code -3; otherwise the removal result becomes 0 or 1.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.Properties;

public
class NukeStudy extends IMScript
{
    static Syslog genLogger =
        new Syslog("NukeStudy", 0,
            IMEnvBase.getEnv("LOG_FACILITY"));


    protected
    boolean
    parseArguments(String[] args, Properties outProps)
    {
        if (args == null)
            return false;

        boolean ok_parse = true;
        try {
            // All three options take an argument. An unknown option, a GetOpt error or any
            // Throwable makes the parse return false.
            GetOpt options = new GetOpt(args, "H:s:u:");
            String opt = null;
            while (null != (opt = options.getNextOption())) {
                if ("s".equals(opt))
                    outProps.setProperty("study", options.getArgument());
                else if ("H".equals(opt))
                    outProps.setProperty("exceptHost", options.getArgument());
                else if ("u".equals(opt))
                    outProps.setProperty("user", options.getArgument());
                else
                    ok_parse = false;
            }
            if (0 != options.getError())
                ok_parse = false;
        } catch (Throwable e) {
            ok_parse = false;
        }

        return ok_parse;
    }


    protected
    int
    runCommand(Properties props, int statusHandler, IMScriptContext asCtx)
    {
        String studyID = props.getProperty("study");
        String exceptHost = props.getProperty("exceptHost");
        String user = props.getProperty("user");

        // The study is the only required value, and it is checked before anything is removed.
        if (studyID == null) {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            return -3;
        }

        // exceptHost and user are null when their options were omitted and are passed on
        // unchanged.
        boolean ok = StudyRemover.nukeStudy(asCtx, studyID, exceptHost, user);
        return ok?0:1;
    }


    @Override
    protected
    String
    getDisplayName(Properties props)
    {
        return "Nukes study from the entire hierarchy";
    }


    @Override
    protected
    String
    getProperty(String propName, Properties props)
    {
        // "1PST" reports the study ID, or "Unknown study" when it is unset; other names go to the
        // superclass.
        if ("1PST".equals(propName))
            return props.getProperty("study", "Unknown study");

        return super.getProperty(propName, props);
    }
}
