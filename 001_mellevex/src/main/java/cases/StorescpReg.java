package cases;

import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

/**
 * Task script that registers a file the DICOM receiver stored, through Dcreg's registration. The receiver keeps
 * the OBJECTFILE reference "storescp_reg" on the file until the registration is done.
 *
 * <pre>
 * cases.StorescpReg -s &lt;study&gt; -f &lt;file&gt; [-e] [-H &lt;device&gt;]
 *   -e  the file is in the study folder already (e.g. queued by checkintegrity.DcFixall);
 *       otherwise it is taken from where the receiver stored it
 *   -H  the device the study came from
 * </pre>
 */
public
class StorescpReg extends Dcreg
{
    protected
    boolean
    parseArguments(String[] args, Properties outProps)
    {
        if (args == null)
            return false;

        boolean ok_parse = true;

        try {
            GetOpt options = new GetOpt(args, "ef:s:H:");
            String opt = null;

            while (null != (opt = options.getNextOption())) {
                if ("s".equals(opt))
                    outProps.setProperty("study", options.getArgument());
                else
                if ("f".equals(opt))
                    outProps.setProperty("file", options.getArgument());
                else
                if ("H".equals(opt))
                    outProps.setProperty("hostid", options.getArgument());
                else
                if ("e".equals(opt))
                    outProps.setProperty("reindex", "true");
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


    /** A new study the receiver got (not one reindexed) gets its priors retrieved. */
    protected
    boolean
    retrievesPriors(Properties props)
    {
        return !"true".equals(props.getProperty("reindex"));
    }


    protected
    void
    cleanup(Properties props)
    {
        String studyID = props.getProperty("study");
        String objectName = props.getProperty("file");
        if (studyID == null || objectName == null)
            return;

        ReferenceCounter.removeReference("OBJECTFILE",
                                         studyID + "/" + objectName,
                                         "storescp_reg");
    }


    protected
    String
    toPrintString(Properties props)
    {
        return super.toPrintString(props).replaceFirst("^Registering ", "Registering received ");
    }


    protected
    DrWatson
    getWatsonMessage(Properties props, int statusHandler, int exitCode)
    {
        String studyID = props.getProperty("study", "UNKNOWN_STUDY");
        String objectName = props.getProperty("file", "UNKNOWN_OBJECT");

        String eventId = "StorescpReg." + studyID + "." + objectName;
        String eventText = "Registering received " + studyID + "/" + objectName;

        if (exitCode == -1) {
            return new DrWatson(eventId + ".failed", 1, 0, "FAILED: " + eventText);
        } else
        if (exitCode > 0 && statusHandler % 10 == 0) {
            return new DrWatson(eventId + "." + statusHandler,
                                1, 0,
                                "ERROR: " + eventText + " [Retry #" + statusHandler + "]");
        }

        return null;
    }

    @Override
    protected
    String
    getDisplayName(Properties props)
    {
        return "Registers received DICOM object to the database";
    }


    public
    TaskDuplicate
    getDuplicateID(Properties props)
    {
        return
        new TaskDuplicate("storescp_reg_" + props.getProperty("study") + "_" + props.getProperty("file"),
                           1
                         );
    }
}
