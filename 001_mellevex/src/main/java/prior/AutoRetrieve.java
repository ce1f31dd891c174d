/*
 * Runs as a script task that takes a study id from the -s option, decides whether prior studies
 * should be fetched for that study and, if so, collects and retrieves them. parseArguments stores
 * the id under the "study" property, and runCommand, getDuplicateID, cleanup, getProperty and
 * toPrintString all read it back from there. runCommand returns 0 when nothing needs doing or the
 * study is gone, 1 on a failure, and -1 when the id is missing. cleanup releases a "STUDYDB"
 * reference held under "autoretrieve" for the same study.
 */
package prior;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.TableParams;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * AutoRetrieve prior studies for specified study
 */
public class AutoRetrieve extends IMScript implements Collapsible {

    /**
     * Returns false for a null array, for any option other than -s, for a nonzero parser error
     * count, or when parsing throws; a successful parse can still leave "study" unset if -s was
     * not given.
     */
    protected boolean parseArguments(String[] args, Properties arguments) {
        if (args == null) {
            return false;
        }

        boolean result = true;

        try {
            GetOpt opt = new GetOpt(args, "s:");
            String flag = null;

            while ((null != (flag = opt.getNextOption()))){
                if ("s".equals(flag)) {
                    arguments.setProperty("study", opt.getArgument());
                } else {
                    result = false;
                }
            }
            if ((0 != opt.getError())) {
                result = false;
            }

        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

    protected int runCommand(Properties arguments, int state, IMScriptContext scriptContext) {
        String studyId = arguments.getProperty("study");
        if (null == studyId) {
            Helper.ERRORLOG("AutoRetrieve", "Missing Argument");
            // -1 marks a missing study id and keeps it apart from the 1 that runCommand uses for
            // runtime failures.
            return -1;
        }

        // check if the study can still be modified
        if (StudyToolbox.getObsoleteFlag(studyId).isStudyObsolete()) {
            Helper.ERRORLOG("AutoRetrieve", "The study " + studyId + " is nuked/obsoleted");
            // return no error for an obsoleted study
            return 0;
        }

        // determine if auto-retrieve is to be done
        try {
            // NOT_IN_DB leads to the deletion checks below, NO_AUTORETRIEVE ends the task with 0,
            // and any other status falls through to the retrieve.
            PriorToolbox.AutoRetrieveStatus status = PriorToolbox.checkStudyStatus(studyId);
            if (status == PriorToolbox.AutoRetrieveStatus.NOT_IN_DB) {
                //if not in database, check if it was deleted
                StoreState storeState = new StoreState(studyId);
                // When no store state can be loaded there is nothing to inspect locally, so the
                // repository status decides the outcome instead.
                if (!storeState.load()) {
                    int repositoryStatus = RepositoryHandler.checkResourceStatus(RepositoryHandler.DATA, studyId);
                    // Only STATUS_NOT_IN_REPOSITORY counts as the study being absent from the repository and ends
                    // the task with 0. Every other status returns 1.
                    if (RepositoryHandler.STATUS_NOT_IN_REPOSITORY == repositoryStatus) {
                        Helper.INFOLOG("AutoRetrieve: The study " + studyId + " was not found in the repository, assuming the study has been deleted from the server");
                        return 0;
                    } else {
                        // repositoryHandler.checkResource error
                        return 1;
                    }
                }
                // check if it was deleted
                if ("Deleted".equals(storeState.getAttribute("ProcessMode"))) {
                    Helper.ERRORLOG("AutoRetrieve", "The study " + studyId + " is deleted from the server");
                    return 0;
                }
                // state exists but the study is not marked as deleted
                return 1;
            }
            if (status == PriorToolbox.AutoRetrieveStatus.NO_AUTORETRIEVE) {
                return 0;
            }
        } catch (Exception e) {
            // Any exception from the status, store state or repository checks is logged with its
            // stack text and mapped to 1.
            Helper.ERRORLOG("AutoRetrieve", "An error occured while checking study " + studyId + " for auto retrieve ["+Helper.throwable2String(e)+"]");
            return 1;
        }

        // perform Auto-retrieve
        int numberOfPriors = 2; // default 2 prior studies to retrieve
        // checkAndLoad is called on the shared config reader before getConfiguration, and the
        // result is cast to PriorRetrieveConfig for the manager.
        PriorToolbox.m_retrieveConfigReader.checkAndLoad();
        PriorRetrieveConfig retrieveConfig = (PriorRetrieveConfig) PriorToolbox.m_retrieveConfigReader.getConfiguration();
        // The session is built with regRights "S" and a new IMRequest, and the same session serves
        // the table parameters, the prior query, the manager and the retrieve.
        IMSession session = new IMSession();
        session.regRights = "S";
        session.imRequest = new IMRequest();
        TableParams tableParams = PriorToolbox.createTableParams(session);
        PriorRetrieveManager manager = new PriorRetrieveManager(retrieveConfig, studyId);
        // Requests numberOfPriors (2) priors with the codes "NIMG" and "SSUI" and false as passed;
        // the one result object is processed by the manager first and then handed to doRetrieve.
        RelevantResult result = PriorToolbox.getPriorResult(session, studyId, tableParams, numberOfPriors, new String[]{"NIMG", "SSUI"}, false);
        // A non-null string from process is treated as an error message, and the task stops with 1
        // before any retrieve is attempted.
        String managerResult = manager.process(result, session);
        if (managerResult != null) {
            Helper.ERRORLOG("AutoRetrieve", "An error occured while collecting prior studies for " + studyId + " ("+managerResult+")");
            return 1;
        }

        // The boolean from doRetrieve maps straight to the exit code: true gives 0 and false gives
        // 1.
        if (!PriorToolbox.doRetrieve(session, scriptContext, studyId, result)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Tasks for the same study share one key, e.g. "AutoRetrieve_123" for study 123; when no id
     * was parsed, string concatenation yields "AutoRetrieve_null".
     */
    public TaskDuplicate getDuplicateID(Properties arguments) {
        String studyId = arguments.getProperty("study");
        return new TaskDuplicate("AutoRetrieve_"+studyId, 0);
    }

    /**
     * Releases the "STUDYDB" reference for the study under the "autoretrieve" owner, and does
     * nothing when no id was parsed.
     */
    protected void cleanup(Properties arguments) {
        String studyId = arguments.getProperty("study");
        if (studyId != null) {
            ReferenceCounter.removeReference("STUDYDB", studyId, "autoretrieve");
        }
    }

    @Override
    protected String getDisplayName(Properties arguments) {
        return "Auto-retrieving prior studies";
    }

    @Override
    protected String getProperty(String name, Properties properties) {
        String studyId = properties.getProperty("study");
        // Answers "1PST" with the study id; for other names, or when no id is set, the superclass
        // supplies the value.
        if ("1PST".equals(name) && studyId != null) {
            return studyId;
        }
        return super.getProperty(name, properties);
    }

/**
 * The task uses both System.NET and System.CPU.
 */
protected List<String> getResources(Properties arguments) {
    List<String> resources = new ArrayList<String>(2);
    resources.add("System.NET");
    resources.add("System.CPU");
    return resources;
}

    protected String toPrintString(Properties arguments) {
        String studyId = arguments.getProperty("study");
        return "Autoretrieving prior studies for " + studyId;
    }

}
