/*
 * Forwards one DICOM object file of a study to a peer device as a task script. Its parameters come
 * from command-line options, stored in a Properties object. batchOpen creates the shared SendMan
 * once and registers a send process under the current worker thread's name. runCommand sends
 * through that process by the same name, and batchClose deletes it, so all three rely on running
 * on one thread. Around the send, runCommand checks that the study and object are still valid,
 * stages a parent or child peer in the study's store state and holds reference counts. Afterwards
 * it may re-forward the study's other objects or start a commitment task, and it writes an
 * operator log entry.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectForward extends IMNetScript
{

    /**
     * operLogger receives only the operator log entries written by createLogEntry; genLogger takes
     * the diagnostic and progress messages.
     */
    static Syslog operLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    /**
     * Shared by every instance and worker thread; each call on it passes the current thread name
     * as the process key.
     */
    static SendMan s_sendManager = null;

    /**
     * Synchronized so that concurrent batchOpen calls on different threads create at most one
     * SendMan. Once it exists, later calls return true at once; the instance works under TMP plus
     * /sendman.
     */
    static synchronized boolean checkAndCreateSendMan()
    {
        if(s_sendManager != null)
        {
            return true;
        }
        s_sendManager = new SendMan(IMEnvBase.getEnv("TMP") + "/sendman");
        return(s_sendManager != null);
    }

    /**
     * Maps each recognised option onto a property, and -E becomes the string true. An unknown
     * option, a nonzero parser error count or any thrown exception makes it return false. Required
     * values are not checked here; runCommand checks them.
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
            GetOpt get_opt = new GetOpt(argv, "s:o:H:u:i:m:C:t:r:E");
            String option = null;
            while (null != (option = get_opt.getNextOption()))
            {
                if ("s".equals(option))
                {
                    prp.setProperty("study", get_opt.getArgument());
                }
                else if ("o".equals(option))
                {
                    prp.setProperty("file", get_opt.getArgument());
                }
                else if ("H".equals(option))
                {
                    prp.setProperty("hostid", get_opt.getArgument());
                }
                else if ("r".equals(option))
                {
                    prp.setProperty("pbrFile", get_opt.getArgument());
                }
                else if ("u".equals(option))
                {
                    prp.setProperty("user", get_opt.getArgument());
                }
                else if ("i".equals(option)) // DrWatson message ID
                {
                    prp.setProperty("drWatsonId", get_opt.getArgument());
                }
                else if ("m".equals(option)) // DrWatson message text
                {
                    prp.setProperty("drWatsonMessage", get_opt.getArgument());
                }
                else if ("C".equals(option)) // Commit host
                {
                    prp.setProperty("commitHost", get_opt.getArgument());
                }
                else if ("E".equals(option)) // Has Edit Changes
                {
                    prp.setProperty("hasEditChanges", "true");
                }
                else if ("t".equals(option)) // log time, as cases.Forward -t
                {
                    prp.setProperty("logTime", get_opt.getArgument());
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
     * The peer is the -H host id, or null when -H was not given; batchOpen rejects null with -1,
     * and getResources builds its resource names from it.
     */
    protected String getPeer(Properties prp)
    {
        return prp.getProperty("hostid");
    }

    /**
     * Result codes: -3 for a missing study, file or host, and -1 when the object file is gone. It
     * returns 1 for configuration, parse, store state or attribute failures, and the SendMan exit
     * code when the send fails. 0 means success, or that nothing was sent because the study or
     * object is obsolete.
     */
    protected int runCommand(Properties prp, int retry, IMScriptContext ctx)
    {
        String studyIuid = prp.getProperty("study");
        String objectName = prp.getProperty("file");
        String hostid = prp.getProperty("hostid");
        String pbrFilename = prp.getProperty("pbrFile");
        String user = prp.getProperty("user");
        String commitHost = prp.getProperty("commitHost");
        // Only the exact string true set by -E enables the re-forward branch after a successful
        // send.
        boolean hasEditChanges = "true".equals(prp.getProperty("hasEditChanges"));

        if(studyIuid == null || objectName == null || hostid == null)
        {
            genLogger.syslog(3, "Missing arguments: [" + studyIuid + "/" + objectName + "/" + hostid + "]");
            return -3;
        }

        // Check nuke/obsolete, do not touch object file
        if(StudyToolbox.getObsoleteFlag(studyIuid).isStudyObsolete())
        {
            genLogger.syslog(3, "The study " + studyIuid + " is nuked/obsoleted");
            // Returning 0 ends the task as done, and getWatsonMessage reports nothing for 0, so an
            // obsoleted study is dropped quietly.
            return 0;
        }

        genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #1");
        DotcomDevice ddev = null;
        try
        {
            // ddev describes the local device; below it decides whether hostid is a child or
            // parent and finds the next node toward the study top.
            ddev = DotcomConfig.selfDevice();
        }
        catch (IMException nd)
        {
            genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
            return 1;
        }

        // File exists?
        String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyIuid);
        String objectPath = studyDir + "/" + objectName;
        // -1 is the code getWatsonMessage reports as FAILED, and an error entry is also written to
        // the operator log.
        if(!new File(objectPath).exists())
        {
            createLogEntry(studyIuid, objectName, hostid, user, "The dicom file does not exist");
            return -1;
        }

        boolean isChild = false;
        // Check if the dicom object is still valid
        try
        {
            if(StudyToolbox.isDicomFileObsolete(studyIuid, objectPath))
            {
                genLogger.syslog(3, "The object " + studyIuid + "/" + objectName + " is invalidated");
                return 0;
            }
        }
        catch (Exception e)
        {
            genLogger.syslog(3, "The DICOM object " + studyIuid + "/" + objectName + " could not be parsed: " + Helper.throwable2String(e));
            // A parse failure returns 1, which getWatsonMessage reports with the retry count on
            // every tenth retry.
            return 1;
        }
        // load must run before getNextToStudyTop and getDotcomDevices, because both read the
        // loaded state.
        StoreState storeState = new StoreState(studyIuid);
        String nextNodeName = null;
        genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #2");
        // Get object of DICOM hierarchy [store state]
        try
        {
            storeState.load();
            // When hostid equals nextNodeName, the object is going up toward the study top, and a
            // commit_ reference is held for it below.
            nextNodeName = storeState.getNextToStudyTop(ddev);
            // isChild is set for a parent peer as well as a child; apart from the staging step, it
            // only decides whether the job id is passed to sendObject.
            if(ddev.isChild(hostid) || ddev.isParent(hostid))
            {
                isChild = true;
                boolean isStaged = false;
                // A null array of staged devices counts as not staged.
                String[] staged = storeState.getDotcomDevices();
                if(staged != null)
                {
                    for(int i = 0; i < staged.length; i++)
                    {
                        if(hostid.equals(staged[i]))
                        {
                            isStaged = true;
                            break;
                        }
                    }
                }
                // On first staging, the host is recorded with --setstaged in mode 1. A
                // child_<host> reference on the study directory is created unless that host is the
                // next node toward the top.
                if(isStaged == false)
                {
                    Vector args = new Vector();
                    args.add("--setstaged");
                    args.add(hostid);
                    storeState.setMode(1);
                    storeState.modify(args);

                    if(!hostid.equals(nextNodeName))
                    {
                        ReferenceCounter.createReference("STUDYDIR", studyIuid, "child_" + hostid);
                    }
                }
                // Set study attributes on target device
                StudyAttributes sattr = new StudyAttributes(studyIuid, hostid, ctx, storeState);
                // Any result other than OK aborts with 1 before anything is sent.
                if(sattr.setAttributes(false, false) != StudyAttributes.CheckResult.OK)
                {
                    genLogger.syslog(3, "Setting study attributes for " + studyIuid + " on the target device (" + hostid + ") failed");
                    return 1;
                }
            }
            // Add reference that the object is being forwarded to the next node
            if(hostid.equals(nextNodeName))
            {
                // The reference is taken before sending and removed again if the send fails, so it
                // stays held only after a successful send.
                ReferenceCounter.addReference("OBJECTFILE", studyIuid + "/" + objectName, "commit_" + hostid);
            }
        }
        catch (IMException e)
        {
            // An IMException from loading, modifying or referencing returns 1.
            genLogger.syslog(3, "IMException caught when loading storestate.rec file for " + studyIuid);
            return 1;
        }

        genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #3");
        String pbrPath = null;
        // Without -r, pbrPath stays null and only the object is sent.
        if(pbrFilename != null)
        {
            pbrPath = studyDir + "/" + pbrFilename;
        }

        // Send and wait for the result
        String workerthreadName = Thread.currentThread().getName();
        // The job id goes along only for a parent or child peer when a context exists; otherwise
        // null is passed.
        SendMan.SendResult sendResult = s_sendManager.sendObject(workerthreadName,
                                                                 objectPath,
                                                                 pbrPath,
                                                                 isChild && ctx != null ? ctx.getJobId() : null);

        genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #4");
        // Forwarding FAILED
        if(!sendResult.isGood())
        {
            // The failed send's exit code becomes the task result, so SendMan decides between the
            // -1 FAILED report and the positive retry reporting.
            genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #RESULT is error");
            if(hostid.equals(nextNodeName))
            {
                ReferenceCounter.removeReference("OBJECTFILE", studyIuid + "/" + objectName, "commit_" + hostid);
            }
            return sendResult.getExitCode();
        }
        // Forwarding SUCCEEDED
        genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #5");
        // Apply proxy result
        if(hasEditChanges && sendResult == SendMan.SendResult.SEND_OK_APPLY)
        {
            // Cast each already arrived object again
            String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

            // The peer counts as external when it equals the ExternalStore entry of the archive
            // configuration.
            boolean external = hostid.equals(externalStore);
            // Only the exact tag value HIGH selects the high task, and external takes precedence.
            // For example, external false with HIGH gives DELTA_FORWARD_OBJECT_HIGH, while neither
            // leaves task null.
            String highTag = StudyToolbox.getDICOMTag(studyDir + "/" + objectName, new DicomTag(0x0032, 0x000C));
            boolean highPrio = "HIGH".equals(highTag);

            String task = null;
            if(external == true)
            {
                task = "DELTA_FORWARD_OBJECT_EXTERNAL";
            }
            else if(highPrio == true)
            {
                task = "DELTA_FORWARD_OBJECT_HIGH";
            }

            Collection nodes = null;
            try
            {
                // A missing or unreadable rules file leaves nodes null, which means every other
                // object in the study is re-forwarded.
                nodes = StudyToolbox.readRulesFromFile(studyDir + "/.info/fwdrules." + hostid);
            }
            catch (IOException e)
            {
            }

            // Restrict the objects to the forward rules unless the whole study is forwarded
            TreeSet objects = null;
            // A rule set containing study also means the whole study; otherwise objects gets only
            // the file names that match the rules.
            if(nodes != null && !nodes.contains("study"))
            {
                objects = new TreeSet();

                StudyToolbox.collectObjectsByRules(studyIuid,
                                                   nodes,
                                                   objects,
                                                   null);
            }

            // Subdirectories, hidden entries and the object just sent are skipped, leaving the
            // study's other object files.
            File objfiles[] = (new File(studyDir)).listFiles();
            for(int i = 0; i < objfiles.length; i++)
            {
                if(objfiles[i].isDirectory() || objfiles[i].isHidden())
                {
                    continue;
                }

                String name = objfiles[i].getName();
                if(objectName.equals(name))
                {
                    continue;
                }
                if(objects == null || objects.contains(name))
                {
                    // Each remaining object is queued for the same peer, with the sent object
                    // named as source. This branch returns 0 before the commitment step and the
                    // success log entry.
                    DcAutoForward.startForwardToDev(ctx,
                                                    studyIuid,
                                                    name,
                                                    objectName, // source object
                                                    task,
                                                    hostid,
                                                    null,
                                                    false);
                }
            }
            return 0;
        }
        if(commitHost != null)
        {
            // Commitment is sent when the peer is the next node toward the study top, or in
            // external archive mode when the peer is the configured external store.
            genLogger.syslog(7, "Object Forward " + studyIuid + " " + objectName + " " + hostid + " #Send Commitment");
            boolean sendCommitment = false;
            if(hostid.equals(nextNodeName))
            {
                sendCommitment = true;
            }
            else
            {
                String arcMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive");
                if("external".equals(arcMode))
                {
                    sendCommitment = hostid.equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore"));
                }
            }
            if(sendCommitment == true)
            {
                // CASES_HOME is cut to its last path segment to form the class prefix; for
                // example, /opt/app/cases gives cases.CommitmentSender.
                String casesHome = IMEnvBase.getEnv("CASES_HOME");
                int idx = casesHome.lastIndexOf('/');
                if(idx != -1)
                {
                    casesHome = casesHome.substring(idx + 1);
                }
                // Values are wrapped in double quotes inside the argument string handed to the
                // child task.
                String args = casesHome + ".CommitmentSender" + " -f" +
                              " -s \"" + studyIuid + "\"" +
                              " -o \"" + objectName + "\"" +
                              " -H \"" + commitHost + "\"";
                ctx.createChildTask("COMMITMENT_SENDER", args, "class");
            }
        }

        // A null message marks the entry as a success.
        createLogEntry(studyIuid, objectName, hostid, user, null);
        return 0;
    }

    /**
     * Writes one operator log entry for the object and peer. A null msg logs success at level 6,
     * and a message logs failure at level 3 with the text attached. A null user is logged as
     * unknown, and patient name and modality come from the study data.
     */
    void createLogEntry(String studyUid,
                        String objectName,
                        String hostid,
                        String user,
                        String msg)
    {
        // Create log entry
        Properties studyAttr = StudyToolbox.getStudyDataForLogs(studyUid);

        String usr = (user != null) ? user : "unknown";
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
        entry.setField(OperLogEntry.FIELD.USER, usr);
        entry.setField(OperLogEntry.FIELD.FNAME, objectName);
        entry.setField(OperLogEntry.FIELD.STUDY, studyUid);
        entry.setField(OperLogEntry.FIELD.PNAME, studyAttr.getProperty("PNAME"));
        entry.setField(OperLogEntry.FIELD.MODALITY, studyAttr.getProperty("MODALITY"));
        entry.setField(OperLogEntry.FIELD.HOST, hostid);

        if(msg != null)
        {
            entry.setField(OperLogEntry.FIELD.MESSAGE, msg);
            entry.log(operLogger, 3);
        }
        else
        {
            entry.log(operLogger, 6);
        }
    }

    // Removes the reference counts held for this forward
    protected void cleanup(Properties prp)
    {
        // Nothing is released when study, file or host is missing, the same three values
        // runCommand requires.
        String studyIuid = prp.getProperty("study");
        String objectName = prp.getProperty("file");
        String hostid = prp.getProperty("hostid");
        String pbrFilename = prp.getProperty("pbrFile");
        if(null == studyIuid || null == objectName || hostid == null)
        {
            return;
        }
        // Releases this peer's forward_ reference on the object file.
        ReferenceCounter.removeReference("OBJECTFILE", studyIuid + "/" + objectName, "forward_" + hostid);
        if(pbrFilename != null)
        {
            // The PbR file's reference is keyed by both the object name and the host.
            ReferenceCounter.removeReference("OBJECTFILE", studyIuid + "/" + pbrFilename, "fwd_" + objectName + "_" + hostid);
        }
        // Removing with prefix 'commit_dev_'
        String arcMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive");
        // A commit_dev_ reference is released only in external archive mode, and only when this
        // peer is the configured external store.
        if("external".equals(arcMode))
        {
            if(hostid.equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore")))
            {
                ReferenceCounter.removeReference("OBJECTFILE", studyIuid + "/" + objectName, "commit_dev_" + hostid);
            }
        }
    }

    protected String toPrintString(Properties prp)
    {
        String studyIuid = prp.getProperty("study");
        String objectName = prp.getProperty("file");
        String hostid = prp.getProperty("hostid");
        String pbrFilename = prp.getProperty("pbrFile");
        String user = prp.getProperty("user");
        // Missing values print as null.
        StringBuffer sb = new StringBuffer("Forward DICOM file " + studyIuid + "/" + objectName + " to " + hostid + " [user: " + user + "]");
        if(pbrFilename != null)
        {
            sb.append(" [PbR: " + pbrFilename + "]");
        }
        return sb.toString();
    }

    protected DrWatson getWatsonMessage(Properties prp, int retry, int rescode)
    {
        String studyIuid = prp.getProperty("study");
        String hostid = prp.getProperty("hostid");
        // The id and text default to fwd.<host>.<study> and a Forwarding sentence unless -i or -m
        // supplied them.
        String dwid = prp.getProperty("drWatsonId", "fwd." + hostid + "." + studyIuid);
        String dwmsg = prp.getProperty("drWatsonMessage", "Forwarding " + studyIuid + " to " + hostid);

        // -1 yields a .failed message. A positive code yields an ERROR message only when retry is
        // a multiple of 10, such as 0, 10 or 20. Any other case returns null.
        if(rescode == -1)
        {
            return new DrWatson(dwid + ".failed", 1, 0, "FAILED: " + dwmsg);
        }
        else if(rescode > 0 && (retry % 10) == 0)
        {
            return new DrWatson(dwid + "." + retry, 1, 0, "ERROR: " + dwmsg + " [Retry #" + retry + "]");
        }

        return null;
    }

    protected String getDisplayName(Properties props)
    {
        return "Fowards DICOM object to peer";
    }

    protected String getProperty(String name, Properties props)
    {
        // Only 1PST and 1PPE are answered here, from study and host with fallback text; every
        // other name goes to the superclass.
        if("1PST".equals(name) == true)
        {
            return props.getProperty("study", "Unknown study");
        }
        else if("1PPE".equals(name) == true)
        {
            return props.getProperty("hostid", "Unknown peer");
        }
        return super.getProperty(name, props);
    }

    /**
    * Returns the collection of resources to use for parallel processing.
    * Always contains the device resource of the peer, and if
    * KEEP_ALIVE_BETWEEN_STUDIES is set to true, adds a "Batch.ForwardTo_Peer"
    * entry, otherwise a per-study batch entry.
    *
    * @param props the Properties object containing the parameters for this
    * task.
    * @return the Collection containing the String objects representing the
    * resources to lock.
    */
    protected List<String> getResources(Properties props)
    {
        // The device resource is added first, whatever the batch setting.
        ArrayList resources = new ArrayList();
        String hostid = getPeer(props);

        // Core resource
        resources.add("System.NET.Devices:" + hostid);

        IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for " + hostid + " is " +
                IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + hostid + ".cfg",
                        "KEEP_ALIVE_BETWEEN_STUDIES",
                        "true"));

        // The setting comes from DICOM_VAR/devices/<host>.cfg and defaults to true. Only the exact
        // string true gives one batch resource per peer. Otherwise the study UID is appended with
        // dots turned to underscores; for example, study 1.2.3 to peerA gives
        // Batch.ForwardTo_peerA.1_2_3.
        if("true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + hostid + ".cfg",
                         "KEEP_ALIVE_BETWEEN_STUDIES",
                         "true")))
        {
            IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" + hostid + "]");
            resources.add("Batch.ForwardTo_" + hostid);
        }
        else
        {
            IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" + hostid + "." + props.getProperty("study") +"]");
            resources.add("Batch.ForwardTo_" + hostid + "." + props.getProperty("study", "unknown").replace(".", "_"));
        }

        return resources;
    }
  
    /**
    * Closes the batch associated with the current resource.
    * @param prp the Properties object containing the parameters for this
    * task.
    * @return true if everything went fine.
    */
    protected boolean batchClose(Properties prp, int retry)
    {
        // Deletes the send process registered for this thread by batchOpen; the result is true
        // whatever happens.
        s_sendManager.deleteProcess(Thread.currentThread().getName());
        return true;
    }
  
    /**
    * Opens a new batch for the current resource.
    * @param prp the Properties object containing the parameters for this
    * task.
    * @return 0 if everything went fine.
    */
    protected int batchOpen(Properties prp, int retry)
    {
        // A SendMan that cannot be created returns 1 and a missing peer returns -1. A process is
        // created for this thread and peer only after both checks pass.
        if(false == checkAndCreateSendMan())
        {
            genLogger.syslog(3, "Send Manager could not be started");
            return 1;
        }
        String peer = this.getPeer(prp);
        if(peer == null)
        {
            genLogger.syslog(3, "Peer is null");
            return -1;
        }
        if(false == s_sendManager.createProcess(Thread.currentThread().getName(), peer))
        {
            return 1;
        }
        return 0;
    }
}
