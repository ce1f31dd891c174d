package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task script that registers a file the DICOM receiver stored, as Dcreg does. The receiver keeps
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
class StorescpReg extends IMScript implements Collapsible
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
                    outProps.setProperty("existing", "true");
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
        String objectName = props.getProperty("file");
        String receivedFrom = props.getProperty("hostid");
        boolean existing = "true".equals(props.getProperty("existing", "false"));

        if (studyID == null || objectName == null) {
            RegisterDicomFile.m_genLogger.syslog(3,
                "Missing arguments: [" + studyID + "/" + objectName + "]");

            return -3;
        }

        int exitCode;
        RegisterDicomFile regr = null;
        try {
            regr = new RegisterDicomFile(asCtx, studyID, objectName,
                                         receivedFrom, null, existing);

            exitCode = regr.registerDicomFile();

        } catch (RegisterException e) {
            exitCode = e.getErrorCode();
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in StorescpReg: " +
                                          Helper.throwable2String(e));
        } catch (Throwable e) {
            exitCode = 1;
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in StorescpReg: " +
                                          Helper.throwable2String(e));
        }
        if (regr != null)
            regr.cleanup();

        return exitCode;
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
        String studyID = props.getProperty("study", "UNKNOWN_STUDY");
        String objectName = props.getProperty("file", "UNKNOWN_OBJECT");
        String recvdFrom = props.getProperty("hostid", "");
        if (!"".equals(recvdFrom))
            recvdFrom = " [received from: " + recvdFrom + "]";

        return "Registering received " + studyID + "/" + objectName + recvdFrom;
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

    @Override
    protected
    String
    getProperty(String propName, Properties props)
    {
        if ("1PST".equals(propName))
            return props.getProperty("study", "Unknown study");

        return super.getProperty(propName, props);
    }

    protected
    List<String>
    getResources(Properties props)
    {
        ArrayList<String> resources = new ArrayList<String>();

        resources.add("System.DB");
        resources.add("System.CPU");

        return resources;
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
