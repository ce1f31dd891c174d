/*
 * Registers one DICOM object of a study as a task script. parseArguments turns the command-line
 * options into string properties, and runCommand, cleanup, the message builders and getDuplicateID
 * read those same keys back. runCommand passes the study, object name, sender, user and reindex
 * flag to RegisterDicomFile and turns its outcome, or any exception, into an integer exit code.
 * The class also names the resources the task uses and builds a duplicate key from the study and
 * object name.
 */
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

public
class Dcreg extends IMScript implements Collapsible
{
    protected
    boolean
    parseArguments(String[] args, Properties outProps)
    {
        if (args == null)
            return false;

        boolean ok_parse = true;

        try {
            // Letters followed by a colon take an argument; r is a bare flag and is stored as the
            // string "true".
            GetOpt options = new GetOpt(args, "s:f:H:ru:");
            String opt = null;

            // An unknown option marks the parse as failed, but the loop keeps reading. A nonzero
            // getError or any thrown Throwable also fails it, so true is returned only when every
            // option was recognized.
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
                if ("u".equals(opt))
                    outProps.setProperty("user", options.getArgument());
                else
                if ("r".equals(opt))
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


    protected
    int
    runCommand(Properties props, int statusHandler, IMScriptContext asCtx)
    {
        RegisterDicomFile.m_genLogger.syslog(7, "NEW " + "Dcreg started");

        String studyID = props.getProperty("study");
        String objectName = props.getProperty("file");
        String receivedFrom = props.getProperty("hostid");
        String userID = props.getProperty("user");
        // Reindexing is on only when the property is exactly "true"; when it is absent, the
        // default "false" applies.
        boolean reindex = "true".equals(props.getProperty("reindex", "false"));

        // Without both the study and the object name, no registration is attempted and -3 is
        // returned.
        if (studyID == null || objectName == null) {
            RegisterDicomFile.m_genLogger.syslog(3,
                "Missing arguments: [" + studyID + "/" + objectName + "]");

            return -3;
        }

        int exitCode;
        RegisterDicomFile regr = null;
        try {

            regr = new RegisterDicomFile(asCtx, studyID, objectName,
                                         receivedFrom, userID, reindex);
            // The priors flag comes from the overridable retrievesPriors hook and is set before
            // registerDicomFile runs.
            regr.m_retrievePriors = retrievesPriors(props);

            exitCode = regr.registerDicomFile();

        } catch (RegisterException e) {
            // A RegisterException supplies its own exit code, while any other Throwable maps to 1;
            // both are logged with their stack text.
            exitCode = e.getErrorCode();
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " +
                                          Helper.throwable2String(e));
        } catch (Throwable e) {
            exitCode = 1;
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " +
                                          Helper.throwable2String(e));
        }
        // cleanup runs after both success and failure, but only if the constructor returned; if it
        // threw, regr is still null.
        if (regr != null)
            regr.cleanup();

        RegisterDicomFile.m_genLogger.syslog(7, "NEW " + "Dcreg finished");
        return exitCode;
    }


    /**
     * Whether a new study gets its priors retrieved: not for a registration of this task (uploads,
     * retrieved studies, whose priors would be retrieved in turn).
     */
    protected
    boolean
    retrievesPriors(Properties props)
    {
        return false;
    }


    protected
    void
    cleanup(Properties props)
    {
        String studyID = props.getProperty("study");
        String objectName = props.getProperty("file");
        // Without both keys no reference name can be formed, so nothing is released.
        if (studyID == null || objectName == null)
            return;

        // The released reference is named study/object, for example "S1/img.dcm" under
        // "OBJECTFILE", with "dcreg" as the holder.
        ReferenceCounter.removeReference("OBJECTFILE",
                                         studyID + "/" + objectName,
                                         "dcreg");
    }


    protected
    String
    toPrintString(Properties props)
    {
        String studyID = props.getProperty("study", "UNKNOWN_STUDY");
        String objectName = props.getProperty("file", "UNKNOWN_OBJECT");
        String recvdFrom = props.getProperty("hostid", "");
        // Suffixes are appended only for non-empty values, e.g. "Registering S1/img.dcm [Reindex]
        // [received from: hostA] [user: u1]".
        if (!"".equals(recvdFrom))
            recvdFrom = " [received from: " + recvdFrom + "]";

        String reindex = "";
        if ("true".equals(props.getProperty("reindex")))
            reindex = " [Reindex]";

        String user = props.getProperty("user", "");
        if (!"".equals(user))
            user = " [user: " + user + "]";

        return "Registering " + studyID + "/" + objectName + reindex + recvdFrom + user;
    }


    protected
    DrWatson
    getWatsonMessage(Properties props, int statusHandler, int exitCode)
    {
        String studyID = props.getProperty("study", "UNKNOWN_STUDY");
        String objectName = props.getProperty("file", "UNKNOWN_OBJECT");

        String recvdFrom = props.getProperty("hostid", "");
        if (!"".equals(recvdFrom))
            recvdFrom = " [received from: " + recvdFrom + "]";
        String reindex = "";
        if ("true".equals(props.getProperty("reindex")))
            reindex = " [Reindex]";

        String eventId = "Dcreg." + studyID + "." + objectName;
        String eventText = "Registering " + studyID + "/" + objectName + reindex + recvdFrom;

        // -1 gives a ".failed" event. A positive code is reported only when statusHandler is a
        // multiple of ten (0, 10, 20 ...), e.g. 20 gives id "Dcreg.S1.img.dcm.20" and text ending
        // "[Retry #20]". Any other combination, including 0 and -3, returns null.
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
        return "Registers DICOM object to the database";
    }

    @Override
    protected
    String
    getProperty(String propName, Properties props)
    {
        // "1PST" is answered with the study ID; every other name goes to the superclass.
        if ("1PST".equals(propName))
            return props.getProperty("study", "Unknown study");

        return super.getProperty(propName, props);
    }

    protected
    List<String>
    getResources(Properties props)
    {
        // A new list is built on each call, holding "System.DB" and "System.CPU".
        ArrayList<String> resources = new ArrayList<String>();

        resources.add("System.DB");
        resources.add("System.CPU");

        return resources;
    }


    public
    TaskDuplicate
    getDuplicateID(Properties props)
    {
        String studyID = props.getProperty("study");
        String objectName = props.getProperty("file");
        boolean reindex = "true".equals(props.getProperty("reindex", "false"));

        // The key joins the study and object name, e.g. "dcreg_S1_img.dcm"; a missing property
        // shows up as "null" through string concatenation. The second argument is 0 when
        // reindexing and 1 otherwise.
        return
        new TaskDuplicate("dcreg_" + studyID + "_" + objectName,
                           reindex ? 0 : 1
                         );
    }


}
