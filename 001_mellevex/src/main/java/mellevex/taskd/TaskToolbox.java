package mellevex.taskd;

import mellevex.util.Helper;

import java.io.File;

/**
 * Deletes or reschedules a queued task by its file name, from the daemon's VM (through Taskd,
 * keeping its memory in step) or from any other (on the queue files, which the daemon follows).
 */
public class TaskToolbox {

    /** The task file of that name in the queue or one of the given folders, or null. */
    private static File findTaskFile(String taskFileName, String... folders) {
        for (String folder : folders) {
            File dir = folder.length() == 0 ? new File(Taskd.getQueue()) : new File(Taskd.getQueue(), folder);
            File f = new File(dir, taskFileName);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** Deletes the waiting, failed or suspended task; true if it was there. */
    public static boolean deleteVMIndependent(String taskFileName) {
        if (Taskd.isStarted()) {
            return Taskd.delete(null, null, taskFileName);
        }
        File f = findTaskFile(taskFileName, "", ".scheduled", ".retry", ".failed", ".suspended");
        Helper.DEBUG("TaskToolbox", "Deleting task file " + f);
        return f != null && f.delete();
    }

    /**
     * Runs the retry, failed or suspended task again now, with its retry count reset; true if
     * it was there or is already scheduled.
     */
    public static boolean scheduleVMIndependent(String taskFileName) throws Exception {
        if (Taskd.isStarted()) {
            return Taskd.schedule(null, null, taskFileName)
                    || findTaskFile(taskFileName, "", ".scheduled") != null;
        }
        if (findTaskFile(taskFileName, "", ".scheduled") != null) {
            return true;
        }
        File f = findTaskFile(taskFileName, ".retry", ".failed", ".suspended");
        TaskObject task = f == null ? null : TaskObject.read(f);
        if (task == null) {
            return false;
        }
        // Back into the queue itself, where the daemon picks it up as new
        task.setRetry(0);
        task.setRetryTime(0);
        Helper.DEBUG("TaskToolbox", "Rescheduling task file " + f);
        return task.moveTo("");
    }
}
