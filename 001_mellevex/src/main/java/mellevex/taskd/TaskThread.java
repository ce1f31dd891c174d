/*
 * Runs scheduled tasks one after another on a single thread. It starts with the TaskObject it is
 * built with and, after each run, asks Taskd for the next task until none is returned. A task is
 * either a Java script loaded through Taskd.getScript or a shell script run with a flag for each
 * step. Both kinds keep the same order: batch open when a new batch starts, then run, then cleanup
 * on success or a retry delay on a positive result, and batch close when the next task leaves the
 * batch. The last opened batch ID is kept across loop turns, so consecutive tasks of one batch
 * share a single open and close.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/** Main task runner class of Taskd */
public class TaskThread implements Runnable {
    /**
     * The task being run. After each run it is replaced by what Taskd.getNewObjectForTask returns,
     * and null ends the loop.
     */
    private TaskObject m_taskObj;
    /**
     * Batch ID from the most recent turn whose batch open succeeded or was not needed, or null
     * when no batch is open. It is compared with the next task's batch ID to decide whether to
     * skip batch open and whether to run batch close.
     */
    private String m_oldBatchID;
    // Name of this runner, used when it is removed from Taskd
    private String m_name;

    public TaskThread(TaskObject taskObj) {
        m_taskObj = taskObj;
        m_oldBatchID = null;
        m_name = "uninited";
    }

    public String getName() {
        return m_name;
    }

    public void setName(String m_name) {
        this.m_name = m_name;
    }

    public TaskObject getTaskObj() {
        return m_taskObj;
    }

    public void setTaskObj(TaskObject m_taskObj) {
        this.m_taskObj = m_taskObj;
    }

    /**
     * removeThread is called only when the loop ends normally.
     */
    public void run() {

        // This line is outside the try, so a runner built with a null task throws here before
        // anything else.
        Helper.DEBUG("TaskThread.run", "Object ID: " + m_taskObj.getTaskID());
        try {
            for (;;) {

                // Becomes true only after getNewObjectForTask returns null.
                if (m_taskObj == null) {
                    break;
                }

                String scriptClassName = m_taskObj.getScriptClassName();

                // A missing script class name ends this thread at once, and no result for the task
                // is passed to Taskd.
                if (scriptClassName == null) {
                    Helper.ERRORLOG("TaskThread.run", "ERROR: getScriptClassName() == null");
                    break;
                }

                Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(),
                        "Runs script, filename: " + m_taskObj.getActFileName());
                Helper.DEBUG("NewTaskd, THREAD NAME: " + this.getName());

                // Collect and remove the duplicates of the current task
                synchronized (Taskd.m_retryTree) {
                    // Locks are taken retry tree first, then scheduled trees; other code that
                    // holds both must take them in the same order, or the two can deadlock.
                    synchronized (Taskd.m_scheduledTrees) {
                        m_taskObj.collectAndRemoveDuplicates();
                    }
                }

                // -1 remains the result if the Java script cannot be loaded, or if the shell run
                // throws or returns null. retryTime stays 0 unless a positive result maps to a
                // delay.
                int runResult = -1;
                int retryTime = 0;

                // Check, if belongs to batch...
                String batchID = m_taskObj.getBatchID();

                // Is the current task belongs to the current batch?
                // If not (or there is no current batch),
                // batchOpen still have do to be run later...
                boolean isInSameBatch = (batchID != null && m_oldBatchID != null && batchID.equals(m_oldBatchID));

                // The batch open result is different from 0 and the task will not run
                int batchOpenResult = 0;
                // Object for java scripts
                IMScript javaRunScript = null;

                // If the script cannot be loaded, every step in this branch is skipped and the
                // task is reported with -1 and no retry time.
                if ("class".equals(m_taskObj.getType())) {
                    // Java task
                    Helper.DEBUG("NewTaskd", "Java task");
                    try {

                        // run
                        javaRunScript = Taskd.getScript(m_taskObj.getScriptClassName());

                        // batchOpen
                        if (!isInSameBatch && batchID != null) {
                            Helper.DEBUG("NewTaskd", "Batch open will run");
                            try {
                                // Batch open runs only when the task has a batch ID that differs
                                // from the one last opened here. A nonzero result, or -1 if it
                                // throws, replaces the run result, and the run itself is skipped.
                                batchOpenResult = javaRunScript.batchOpen(m_taskObj.getScriptArguments(), m_taskObj.getRetry());
                                Helper.DEBUG("NewTaskd", "MAINLOG batchOpen ended for: " + m_taskObj.getActFileName() + "result: " + batchOpenResult);
                            } catch (Throwable t) {
                                batchOpenResult = -1;
                                Helper.ERRORLOG("NewTaskd - batchopen.run", "UNHANDLED EXCEPTION: " + Helper.toString(t));
                            }
                        }

                        Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), " JAVA run starts for " + m_taskObj.getActFileName());
                        if (batchOpenResult != 0) {
                            // Result is batchfailure
                            runResult = batchOpenResult;
                            Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
                        } else {
                            // Running run
                            try {
                                // Exceptions from the script become -1, the same code used for a
                                // failed batch open that throws.
                                runResult = javaRunScript.run(m_taskObj.getScriptArguments(), m_taskObj.getRetry(), m_taskObj.getJobID(), m_taskObj.getSubjobID());
                            } // Protection from uncaughted exceptions from scripts
                            catch (Throwable t) {
                                Helper.ERRORLOG("NewTaskd - IMScript.run", "UNHANDLED EXCEPTION: " + Helper.toString(t));
                                runResult = -1;
                            }
                        }
                        retryTime = 0;
                        Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), " JAVA run ends for " + m_taskObj.getActFileName() + ", Result: " + runResult);

                        // DrWatson
                        try {
                            // Called for every outcome, including a skipped run. Its failures are
                            // only logged, so cleanup and the retry lookup still happen.
                            DrWatson watson = javaRunScript.getWatsonMessage(m_taskObj.getScriptArguments(), m_taskObj.getRetry(), runResult);
                            if (watson != null) {
                                watson.CheckAndSend();
                            }
                        } catch (Throwable t) {
                            Helper.ERRORLOG("NewTaskd - thread.run", "DRWATSON PROBLEM: " + Helper.toString(t));
                        }

                        // cleanup, getRetrySec
                        if (runResult == 0) {
                            try {
                                // Cleanup runs only after a zero result; a positive result instead
                                // asks the script for a retry delay keyed by the current retry
                                // count.
                                javaRunScript.cleanup(m_taskObj.getScriptArguments());
                            } catch (Throwable t) {
                                Helper.ERRORLOG("NewTaskd - thread.run", "UNHANDLED CLEANUP EXCEPTION: " + Helper.toString(t));
                            }
                        } else if (runResult > 0) {
                            try {
                                retryTime = javaRunScript.getRetrySec(m_taskObj.getRetry());
                                // A negative delay turns the result into -1, so Taskd receives the
                                // same code as for a script exception.
                                if (retryTime < 0) {
                                    runResult = -1;
                                }
                            } catch (Throwable t) {
                                // If getRetrySec throws, retryTime stays 0 while runResult stays
                                // positive.
                                Helper.ERRORLOG("NewTaskd - thread.run", "UNHANDLED GETRETRYSEC EXCEPTION: " + Helper.toString(t));
                            }
                        }
                    } catch (Throwable t) {
                        Helper.ERRORLOG("NewTaskd - Thread.run", "COULDN'T GET SCRIPT EXCEPTION: " + Helper.toString(t));
                    }
                } else if ("sh".equals(m_taskObj.getType())) {
                    // .sh task
                    // batchOpen
                    if (!isInSameBatch && batchID != null) {
                        Helper.DEBUG("NewTaskd", "MAINLOG batchOpen runs for: " + m_taskObj.getActFileName());
                        try {
                            // -O is the shell batch open step. Its exit code is used like the Java
                            // batch open result, and a throw, including one from a null result,
                            // counts as -1.
                            batchOpenResult = m_taskObj.runShellscript("-O").getExitCode();
                            Helper.DEBUG("NewTaskd", "MAINLOG batchOpen result: " + batchOpenResult);
                        } catch (Throwable t) {
                            batchOpenResult = -1;
                            Helper.ERRORLOG("NewTaskd - Thread.run", "BATCHOPEN EXCEPTION: " + Helper.toString(t));
                        }
                    }

                    // run
                    if (batchOpenResult != 0) {
                        // Result is batchfailure
                        runResult = batchOpenResult;
                        Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
                    } else {
                        try {
                            // -R runs the task itself; a null result leaves runResult at -1.
                            RunCommandResult temp = m_taskObj.runShellscript("-R");
                            if (temp != null) {
                                runResult = temp.getExitCode();
                                Helper.DEBUG("NewTaskd", "MAINLOG .sh task runs, result: " + runResult);
                            } else {
                                Helper.ERRORLOG("NewTaskd", "MAINLOG .sh task runs, result is null! task name: " + m_taskObj.getActFileName());
                            }
                        } catch (Throwable t) {
                            Helper.ERRORLOG("NewTaskd - Shellscript.run", "EXCEPTION: " + Helper.toString(t));
                        }
                    }
                    retryTime = 0;
                    // Map the exit code to a retry time
                    if (runResult > 255) {
                        // Values above 255 are divided by 256, for example 768 becomes 3.
                        runResult = runResult / 256;
                    }
                    // Anything above 124 becomes -1, so 124 is the largest code that still yields
                    // a delay.
                    if (runResult > 124) {
                        runResult = -1;
                    }
                    // 111 to 124 count days: 113 gives (113 - 110) * 86400 = 259200 seconds.
                    if (runResult > 110) {
                        retryTime = (runResult - 110) * 86400;
                    } else if (runResult > 90) {
                        // 91 to 110 count hours: 95 gives (95 - 90) * 3600 = 18000 seconds.
                        retryTime = (runResult - 90) * 3600;
                    } else if (runResult > 0) {
                        // 1 to 90 count minutes: 30 gives 1800 seconds. Zero and negative results
                        // keep a retryTime of 0.
                        retryTime = runResult * 60;
                    }

                    // cleanup
                    if (runResult == 0) {
                        try {
                            // -C cleanup runs only after exit code 0, and its result is ignored.
                            m_taskObj.runShellscript("-C");
                        } catch (Throwable t) {
                            Helper.ERRORLOG("NewTaskd - Thread.run", "SHELLSCRIPT CLEANUP EXCEPTION: " + Helper.toString(t));
                        }
                    }
                }

                // Kept because batch close below needs the finished task's type and arguments,
                // while m_taskObj is replaced on the next line.
                TaskObject oldTaskObj = m_taskObj;
                // If batchOpen is ok, then we have batchID
                if (batchOpenResult == 0) {
                    // so set the old batchID, if batchOpens result is correct
                    m_oldBatchID = batchID;
                } else {
                    // Otherwise batchopen still have to be run
                    m_oldBatchID = null;
                }
                // Passes the result and retry delay to Taskd, which returns the next task for this
                // same thread, or null when none is left.
                m_taskObj = Taskd.getNewObjectForTask(m_taskObj, runResult, retryTime);

                // There is no more object in the queue...
                if (m_taskObj == null) {
                    Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "No new object, thread is killed");
                } else {
                    Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "Got new object: " + m_taskObj.getActFileName());
                }

                // Isn't the new task of a new batch?
                boolean isnotInBatch = (m_taskObj == null);
                // Stays empty when there is no next task. A next task without a batch ID makes it
                // null, which also counts as leaving the batch.
                String newBatchID = "";

                // There is a next task
                if (!isnotInBatch) {
                    newBatchID = m_taskObj.getBatchID();
                }

                // The batch is over: either batchClose is needed, or the task has ended
                isnotInBatch = isnotInBatch || (newBatchID == null || m_oldBatchID == null || !newBatchID.equals(m_oldBatchID));

                // When we are not in a batch then batchClose methods
                if (isnotInBatch && m_oldBatchID != null) {
                    // Batch close uses the finished task's arguments and retry count. For Java it
                    // reuses the script loaded in this turn. Example: tasks A and B in batch X,
                    // then C with no batch: batch open runs before A only, and batch close runs
                    // after B.
                    if ("class".equals(oldTaskObj.getType()) && javaRunScript != null) {
                        // batchClose
                        try {
                            Helper.DEBUG("NewTaskd", "MAINLOG batchClose runs for: " + oldTaskObj.getActFileName());
                            javaRunScript.batchClose(oldTaskObj.getScriptArguments(), oldTaskObj.getRetry());
                            Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");
                        } catch (Throwable t) {
                            Helper.ERRORLOG("NewTaskd - Thread.run", "JAVA BATCHCLOSE EXCEPTION: " + Helper.toString(t));
                        }
                    } else if ("sh".equals(oldTaskObj.getType())) {
                        // batchClose
                        Helper.DEBUG("NewTaskd", "MAINLOG batchClose runs for: " + oldTaskObj.getActFileName());
                        try {
                            // -L is the shell batch close step, and its exit code is ignored.
                            oldTaskObj.runShellscript("-L");
                            Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");
                        } catch (Throwable t) {
                            Helper.ERRORLOG("NewTaskd - Thread.run", "SHELLSCRIPT BATCHCLOSE EXCEPTION: " + Helper.toString(t));
                        }
                    }
                }
            }
            // Reached once no next task is returned, and also after the break for a missing script
            // class name.
            Taskd.removeThread(this.getName());
            Helper.DEBUG("NewTaskd, MAINLOG Thread " + this.getName(), " was removed");
        } catch (Throwable t) {
            // Any other Throwable is only logged, and removeThread is then skipped.
            Helper.ERRORLOG("TaskThread.run", "EXCEPTION: " + Helper.toString(t));
        }
    }
}
