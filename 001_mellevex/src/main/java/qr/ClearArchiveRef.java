/*
 * Clears an archive reference given by -r from a study given by -s, both on this server and on
 * each device that the study's store state lists as staged. Every staged device except the alias
 * given by -x gets a QR_CLEAR_ARCHIVE_REF child task running ClearArchiveRefOnPeer with the same
 * study and reference. The local "STUDYDIR" reference is removed after that. A missing study or
 * reference ends the task with 0 and does no work.
 */
package qr;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.util.Properties;
import java.util.Set;

/**
 * Removes archive_get reference from study after
 * unsuccessful retrieve attempt.
 *
 */
public class ClearArchiveRef extends IMScript {


    /**
     * Maps -s, -x and -r to "study", "except" and "reference"; any other option, a parser error or
     * a thrown exception makes it return false.
     */
    protected boolean parseArguments(String[] args, Properties arguments) {
        if (args == null) {
            return false;
        }

        boolean result = true;

        try {
            GetOpt opt = new GetOpt(args, "s:x:r:");
            String flag = null;

            while ((null != (flag = opt.getNextOption()))){
                if ("s".equals(flag)) {
                    arguments.setProperty("study", opt.getArgument());
                } else if ("x".equals(flag)) {
                    arguments.setProperty("except", opt.getArgument());
                } else if ("r".equals(flag)) {
                    arguments.setProperty("reference", opt.getArgument());
                } else {
                    result = false;
                }
            }
            if ((0 != opt.getError())) {
                result = false;
            }

        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    protected int runCommand(Properties arguments, int state, IMScriptContext scriptContext) {
        String studyId = arguments.getProperty("study");
        String reference = arguments.getProperty("reference");
        String exceptDeviceAlias = arguments.getProperty("except");

        // Missing study or reference is not treated as a failure: the task returns 0 without
        // touching any state.
        if (studyId == null || reference == null) {
            return 0;
        }

        try {
            StoreState storeState = new StoreState(studyId);
            storeState.load();

            Set<String> stagedDevices = storeState.getStagedDevices();
            if (exceptDeviceAlias != null) {
                // The excepted alias is taken out of the staged set before the loop, so that
                // device gets no child task.
                stagedDevices.remove(exceptDeviceAlias);
            }

            for (String device : stagedDevices) {
                // The child command is the QR_HOME path after convertPathForJavaTask, followed by
                // ".ClearArchiveRefOnPeer" and quoted -H, -s and -r values, and it runs as a
                // "class" task.
                scriptContext.createChildTask("QR_CLEAR_ARCHIVE_REF",
                        Helper.convertPathForJavaTask(IMEnvBase.getEnv("QR_HOME")) + ".ClearArchiveRefOnPeer -H \"" + device + "\" -s \"" + studyId + "\" -r \"" + reference + "\"",
                        "class");
            }

            // Runs only after a child task has been created for each remaining device; if an
            // earlier step throws, this removal is skipped and the task returns 1.
            ReferenceCounter.removeReference("STUDYDIR", studyId, reference);

        } catch (Throwable t) {
            Helper.ERRORLOG("ClearArchiveRef", "Error while clearing archive reference " + reference + " from " + studyId + " [" + Helper.throwable2String(t) + "]");
            return 1;
        }

        return 0;
    }

    @Override
    protected String getDisplayName(Properties arguments) {
        return "Removes archive_get reference from study after unsuccessful retrieve attempt";
    }

    @Override
    protected String getProperty(String name, Properties properties) {
        if ("1PST".equals(name)) {
            // Falls back to "Unknown study" when no study id is set.
            return properties.getProperty("study", "Unknown study");
        }
        return super.getProperty(name, properties);
    }

    protected String toPrintString(Properties arguments) {
        String studyId = arguments.getProperty("study");
        String reference = arguments.getProperty("reference");
        return "Remove " + reference + " reference from study " + studyId;
    }
}
