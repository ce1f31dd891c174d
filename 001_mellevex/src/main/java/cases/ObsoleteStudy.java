/*
 * Marks one study obsolete, or invalidates it as of a timestamp, by delegating to StudyRemover.
 * Options -s, -H, -u and -t give the study, a host passed as exceptHost, the user and the
 * timestamp. With -t, invalidate is called; without it, obsoleteStudy is called, and either
 * returning false makes the task result 1.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.Properties;

public class ObsoleteStudy extends IMScript
{
    static Syslog genLogger = new Syslog("ObsoleteStudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Any unknown option, parser error or exception returns false; the study is checked later in
     * runCommand.
     */
    protected boolean parseArguments(String argv[], Properties prp) 
    {
        if(argv == null)
        {
            return false;
        }
        boolean errorFound = false;
        try
        {
            GetOpt get_opt = new GetOpt(argv, "H:s:u:t:");
            String option = null;
            while (null != (option = get_opt.getNextOption()))
            {
                if ("s".equals(option))
                {
                    prp.setProperty("study", get_opt.getArgument());
                }
                else if ("H".equals(option))
                {
                    prp.setProperty("exceptHost", get_opt.getArgument());
                }
                else if ("u".equals(option))
                {
                    prp.setProperty("user", get_opt.getArgument());
                }
                else if ("t".equals(option))
                {
                    prp.setProperty("timestamp", get_opt.getArgument());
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

    protected int runCommand(Properties prp, int retry, IMScriptContext ctx) 
    {
        String studyIuid = prp.getProperty("study");
        String exceptHost = prp.getProperty("exceptHost");
        String user = prp.getProperty("user"); 
        String timestamp = prp.getProperty("timestamp");

        // A missing study returns -3 before StudyRemover is called.
        if(studyIuid == null) 
        {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            return -3;
        }

        // The presence of -t alone chooses invalidate over obsoleteStudy.
        if(timestamp != null)
        {
            if(false == StudyRemover.invalidate(ctx, studyIuid, timestamp, exceptHost, user))
            {
                return 1;
            }
        }
        else
        {
            if(false == StudyRemover.obsoleteStudy(ctx, studyIuid, exceptHost, user))
            {
                return 1;
            }
        }
        return 0;
    }

    protected String toPrintString(Properties prp) 
    { 
        String studyUid = prp.getProperty("study", "UNKNOWN_STUDY");
        // The default empty string means the source suffix appears only when -H was given.
        String exceptHost = prp.getProperty("exceptHost", "");
        if(!"".equals(exceptHost))
        {
            exceptHost = " [Setting study obsolete request received from: " + exceptHost + "]";
        }
        return "Setting study " + studyUid + " obsolete" + exceptHost;
    }

    protected DrWatson getWatsonMessage(Properties prp, int retry, int rescode)
    {
        String studyUid = prp.getProperty("study", "UNKNOWN_STUDY");
        String dwid = "obs." + studyUid;
        String errorMsg = "Setting study " + studyUid + " obsolete";

        // -1 gives a .failed message; a positive code reports only on retries that are multiples
        // of 10, such as 0 or 10.
        if(rescode == -1)
        {
            return new DrWatson(dwid + ".failed", 
                                1, 
                                0, 
                                "FAILED: " + errorMsg);
        }
        else if(rescode > 0 && (retry % 10) == 0)
        {
            return new DrWatson(dwid + "." + retry, 
                                1, 
                                0, 
                                "ERROR: " + errorMsg + " [Retry #" + retry + "]");
        }
        return null;
    }

    protected String getDisplayName(Properties props)
    {
        return "Sets study obsolete in the entire hierarchy";
    }

    protected String getProperty(String name, Properties props)
    {
        // Only 1PST is answered here, from the study with a fallback text.
        if("1PST".equals(name) == true)
        {
            return props.getProperty("study", "Unknown study");
        }
        return super.getProperty(name, props);
    }
}
