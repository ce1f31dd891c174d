/*
 * Starts the task daemon once for the class, on a thread in this VM, after emptying its queue
 * folders, and stops it at the end. Tests queue tasks through IMScriptContext.createChildTask.
 * They then poll the queue folders, the listener socket or the database until the expected state
 * appears, and each wait fails after 15 seconds. Probe is a class task whose static counters and
 * event list record what the daemon did with it. Its hold flag keeps tasks running while a test
 * inspects the daemon, and each test that sets hold clears it before waiting for its jobs to leave
 * the queue.
 */
package mellevex.taskd;

import cases.CommitmentSender;
import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.TasksResult;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The task daemon run in this VM on the queue under target/root: tasks queued as the program
 * queues them (IMScriptContext.createChildTask, createtaskfilejni.so), run, retried, failed,
 * the listener's commands and the task rows written over RMI.
 */
public class TaskdTest
{
    static Thread sm_daemon;

    /** A task that records its batch calls and, while hold is set, stays running (at most 5 s). */
    public static class Probe extends IMScript
    {
        /**
         * Each entry reads "<thread name> <open|close|run> <name>". The list is synchronized
         * because the daemon's worker threads add to it at the same time.
         */
        static final List<String> sm_events = Collections.synchronizedList(new ArrayList<String>());
        static final AtomicInteger sm_running = new AtomicInteger();
        /**
         * Holds the highest number of runCommand calls seen at once, updated with the count right
         * after it is incremented.
         */
        static final AtomicInteger sm_maxRunning = new AtomicInteger();
        /**
         * Declared volatile so the workers' polling loops see the test's change without other
         * synchronization.
         */
        static volatile boolean sm_hold = false;

        protected boolean parseArguments(String[] argv, Properties p)
        {
            // The arguments are a resource and a label: "System.NET.Devices:Lim l0" gives resource
            // "System.NET.Devices:Lim" and name "l0".
            p.setProperty("resource", argv[0]);
            p.setProperty("name", argv[1]);
            return true;
        }

        protected List<String> getResources(Properties p)
        {
            return new ArrayList<String>(Arrays.asList(p.getProperty("resource")));
        }

        protected int batchOpen(Properties p, int retry)
        {
            sm_events.add(Thread.currentThread().getName() + " open " + p.getProperty("name"));
            return 0;
        }

        protected boolean batchClose(Properties p, int retry)
        {
            sm_events.add(Thread.currentThread().getName() + " close " + p.getProperty("name"));
            return true;
        }

        protected int runCommand(Properties p, int retry, IMScriptContext ctx)
        {
            sm_maxRunning.accumulateAndGet(sm_running.incrementAndGet(), Math::max);
            sm_events.add(Thread.currentThread().getName() + " run " + p.getProperty("name"));
            // Even with hold set, a run ends after 5 s, so a test that never releases the hold
            // does not keep a worker busy for longer.
            long end = System.currentTimeMillis() + 5000;
            while (sm_hold && System.currentTimeMillis() < end)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the hold at once.
                    break;
                }
            }
            // Decremented before returning, so sm_running counts only the tasks still inside
            // runCommand.
            sm_running.decrementAndGet();
            return 0;
        }
    }

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // Empties the queue itself ("") and each sub-folder, so task files from earlier runs are
        // not picked up.
        for (String folder : new String[] { "", ".scheduled", ".retry", ".failed", ".suspended" })
        {
            for (File f : Taskd.listTaskFiles(new File(Taskd.getQueue(), folder)))
            {
                f.delete();
            }
        }
        sm_daemon = new Thread(Taskd::run);
        sm_daemon.start();
        // The daemon is ready once its listener answers "ping" with "OK". Connection errors before
        // that count as not yet ready.
        waitFor(() -> talk("ping").equals("OK"));
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        Taskd.stop();
        sm_daemon.join(10000);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Each wait allows 15 s, and an exception from the condition counts the same as false.
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            try
            {
                if (condition.call())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // not yet
            }
            // The deadline is checked only after a false or failing condition, so a condition that
            // turns true on the last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Queues the task in a new job, as the program's pages and tasks do; returns the job ID. */
    static String queue(String prioType, String command, String type)
    {
        // Each call makes a new context, so each task lands in its own job. The user "tester" and
        // the job name "TaskdTest" reappear in the task and job rows.
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("tester", "TaskdTest"));
        assertTrue(ctx.createChildTask(prioType, command, type));
        return ctx.getJobId();
    }

    /** The task file of the job (and subjob) in the queue folder, or null. */
    static File find(String folder, String jobID, String subjobID) throws Exception
    {
        for (File f : Taskd.listTaskFiles(new File(Taskd.getQueue(), folder)))
        {
            String text = new String(Files.readAllBytes(f.toPath()));
            // Keys are matched as whole lines between newlines, so JOBID 1 does not match JOBID
            // 12. A null subjob matches any subjob.
            if (text.contains("\nJOBID=" + jobID + "\n") && (subjobID == null || text.contains("\nSUBJOBID=" + subjobID + "\n")))
            {
                return f;
            }
        }
        return null;
    }

    static File waitIn(String folder, String jobID) throws Exception
    {
        waitFor(() -> find(folder, jobID, null) != null);
        // Searches again after the wait and returns the file it finds.
        return find(folder, jobID, null);
    }

    static void waitGone(String jobID) throws Exception
    {
        // Each folder gets its own 15 s wait; .suspended is not checked.
        for (String folder : new String[] { "", ".scheduled", ".retry", ".failed" })
        {
            waitFor(() -> find(folder, jobID, null) == null);
        }
    }

    static TaskObject waitRetry(String jobID, int retrySec) throws Exception
    {
        // now is taken before the file appears, so the 3 s tolerance also has to cover the time
        // the daemon takes to move the task.
        long now = System.currentTimeMillis();
        TaskObject task = TaskObject.read(waitIn(".retry", jobID));
        assertEquals(1, task.getRetry());
        assertEquals(now + retrySec * 1000L, task.getRetryTime(), 3000);
        return task;
    }

    /** Sends the lines to the listener and returns its answer lines, "|"-joined. */
    static String talk(String... lines) throws Exception
    {
        Socket s = new Socket("localhost", Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT")));
        try
        {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuffer answer = new StringBuffer();
            for (String line : lines)
            {
                out.println(line);
                // Reads answer lines until one starts with "OK" or "ERROR", or until the stream
                // ends. For example, a print command yields "Registering ..." followed by "OK 0".
                for (String r = in.readLine(); r != null; r = r.startsWith("OK") || r.startsWith("ERROR") ? null : in.readLine())
                {
                    // The lines from all commands are joined with "|", with no separator before
                    // the first.
                    answer.append(answer.length() == 0 ? "" : "|").append(r);
                }
            }
            return answer.toString();
        }
        finally
        {
            s.close();
        }
    }

    static File script(String name, String body) throws Exception
    {
        File f = new File(TestSupport.dir("TMP"), name);
        Helper.writeTextFile(f.getPath(), "#!/bin/sh\n" + body + "\n");
        // Marked executable so the daemon can start it directly.
        f.setExecutable(true);
        return f;
    }

    @Test
    public void classTaskRunsToSuccessAndItsFileGoes() throws Exception
    {
        // an address-like host needs no commitment child: the task ends with 0
        String job = queue("COMMITMENT_SENDER", "cases.CommitmentSender -f -s 1.2.4.1 -o o1 -H 127.0.0.1:104", "class");
        // waitGone passes only when the job's file is absent from every folder it checks, not only
        // from the main queue.
        waitGone(job);
    }

    @Test
    public void classTaskAskingForRetryWaitsInRetryAndFailureGoesToFailed() throws Exception
    {
        // without -H the script returns 125: retry after getRetrySec(0)
        String retry = queue("COMMITMENT_SENDER", "cases.CommitmentSender -f -s 1.2.4.2 -o o2", "class");
        // The expected retry time uses the same getRetrySec(0) that the task applies to its first
        // retry.
        TaskObject task = waitRetry(retry, new CommitmentSender().getRetrySec(0));
        assertEquals("cases.CommitmentSender", task.getScriptClassName());
        // an unknown option fails the parse: -1
        waitIn(".failed", queue("COMMITMENT_SENDER", "cases.CommitmentSender -x", "class"));
    }

    @Test
    public void classTaskQueuesAChildInItsJob() throws Exception
    {
        // Removes any child1 target left by an earlier run first.
        TestSupport.sql("delete from Target where ID='child1'");
        TestSupport.sql("insert into Target (ID, TYPE, HOST) values ('child1', 'C', '127.0.0.1')");
        // the child peer is down: the child waits for its retry
        IMNetScript.detachPeer("child1", 10);
        String job = queue("COMMITMENT_SENDER", "cases.CommitmentSender -f -s 1.2.4.3 -o o3 -H child1", "class");
        // The child is the job's subjob "2_1"; the test waits for this file, not the parent's.
        waitFor(() -> find(".retry", job, "2_1") != null);
        TaskObject child = TaskObject.read(find(".retry", job, "2_1"));
        assertEquals("cases.CommitChild", child.getScriptClassName());
        // The child carries the job info of its parent: the user and job name set in queue().
        assertEquals("#1USE=tester#1JNA=TaskdTest", child.getJobInfo());
        assertTrue(Arrays.asList(child.getScriptArguments()).containsAll(Arrays.asList("-f", "o3", "-s", "1.2.4.3", "-H", "child1")));
        assertEquals(30, child.getBasePriority());
        IMNetScript.attachPeer("child1");
        // Deleting the job also removes the waiting child, so waitGone can pass.
        assertTrue(Taskd.delete(job));
        waitGone(job);
        TestSupport.sql("delete from Target where ID='child1'");
    }

    @Test
    public void shTaskRunsThenCleansUp() throws Exception
    {
        File log = new File(TestSupport.dir("TMP"), "taskdtest-ok.log");
        log.delete();
        // Each call appends its first three arguments joined by "|", so the log lists every call
        // in order.
        File ok = script("taskdtest-ok.sh", "echo \"$1|$2|$3\" >> " + log + "\nexit 0");
        String job = queue("QR_RETRIEVE", ok + " 'a b' c", "sh");
        waitGone(job);
        // There are two calls, first with -R and then with -C, each followed by the task's
        // arguments; the quoted 'a b' stays a single argument.
        assertEquals("-R|a b|c\n-C|a b|c\n", Helper.readTextFile(log.getPath()));
    }

    @Test
    public void shExitCodesMapToRetryTimesOrFailure() throws Exception
    {
        File exit = script("taskdtest-exit.sh", "exit $2");
        // 1..90 minutes, 91..110 hours, 111..124 days
        waitRetry(queue("QR_RETRIEVE", exit + " 2", "sh"), 2 * 60);
        waitRetry(queue("QR_RETRIEVE", exit + " 95", "sh"), 5 * 3600);
        waitRetry(queue("QR_RETRIEVE", exit + " 112", "sh"), 2 * 86400);
        waitIn(".failed", queue("QR_RETRIEVE", exit + " 125", "sh"));
    }

    @Test
    public void listenerAnswersPingPrintAndRuns() throws Exception
    {
        assertEquals("OK", talk("ping"));
        // ping2 answers a bare OK. A print answers its output line and then "OK 0", and an unknown
        // class answers one ERROR line carrying the exception.
        assertEquals("OK|Registering 1.2.4.4/o4|OK 0|ERROR java.lang.ClassNotFoundException: no.Such",
            talk("ping2", "print cases.Dcreg -s 1.2.4.4 -f o4", "print no.Such"));
        // a run asking for a retry answers the retry seconds
        assertEquals("OK " + new CommitmentSender().getRetrySec(3), talk("3 cases.CommitmentSender -f -s 1.2.4.4 -o o4"));
    }

    @Test
    public void tasksResultHasTheDaemonWriteTaskAndJobRows() throws Exception
    {
        // Exit code 125 sends the task to .failed, and its task and job rows are checked below.
        String job = queue("QR_RETRIEVE", script("taskdtest-fail.sh", "exit 125") + " x", "sh");
        File failed = waitIn(".failed", job);
        for (String subType : new String[] { "Task", "Job" })
        {
            String[] fields = "Task".equals(subType) ? new String[] { "1TII", "1QUE", "1JID", "1TID", "1DAT", "1JNA", "1USE", "1TYP" }
                : new String[] { "1JII", "1QUE", "1JID", "1TNO", "1DAT", "1JNA" };
            TableDescriptor td = new TableDescriptor();
            TableParams tp = new TableParams();
            tp.setFields(fields);
            td.setTableParams(tp);
            // After the first row of each result has been read, the Task and Job tables hold the
            // rows checked below; m_success reports that the read worked.
            TasksResult result = new TasksResult(td, new DBLayoutDataSource(null, null, subType, fields[0], null), subType, job);
            result.next();
            assertTrue(result.m_success);
        }
        // dateTime puts the date in its first 8 characters and the time from index 9, matching
        // CRDATE and CRTIME.
        String created = Taskd.dateTime(TaskObject.read(failed).getCreated());
        List<String[]> rows = TestSupport.rows("select QUEUE, JOBID, TASKID, CRDATE, CRTIME, JOBNAME, TASKUSER, TASKTYPE from Task");
        assertEquals(1, rows.size());
        // TASKID is the name of the task file.
        assertEquals(Arrays.asList("Failed", job, failed.getName(), created.substring(0, 8), created.substring(9), "TaskdTest", "tester", "sh"),
            Arrays.asList(rows.get(0)));
        rows = TestSupport.rows("select QUEUE, JOBID, NUMTASKS, CRDATE, JOBNAME from Job");
        // NUMTASKS is 1 because the job holds only the failed task.
        assertEquals(Arrays.asList("Failed", job, "1", created.substring(0, 8), "TaskdTest"), Arrays.asList(rows.get(0)));
    }

    @Test
    public void resourceLimitsHoldTasksBack() throws Throwable
    {
        // System.NET.Devices.* allows 2 threads per device (resources.conf)
        List<String> names = new ArrayList<String>();
        // Lists the resources from the named one up to System, each with its maximum thread count.
        for (ResourceThreadObject rto : ResourceManager.getResourceThreadObjects("System.NET.Devices:Lim"))
        {
            names.add(rto.getName() + "=" + rto.getMaxThreadNum());
        }
        assertEquals(Arrays.asList("System.NET.Devices.Lim=2", "System.NET.Devices=-1", "System.NET=6", "System=8"), names);
        Probe.sm_maxRunning.set(0);
        // With hold set, the probes keep running, so a third one would show up in sm_running if
        // the limit let it start.
        Probe.sm_hold = true;
        String[] jobs = new String[3];
        for (int i = 0; i < 3; i++)
        {
            jobs[i] = queue("GET_OBJECT", Probe.class.getName() + " System.NET.Devices:Lim l" + i, "class");
        }
        waitFor(() -> Probe.sm_running.get() == 2);
        // Gives the daemon 1.2 s, well within Probe's 5 s hold, to start a third task if that were
        // allowed.
        Thread.sleep(1200);
        assertEquals(2, Probe.sm_running.get());
        Probe.sm_hold = false;
        for (String job : jobs)
        {
            waitGone(job);
        }
        // The peak stays at 2, so the limit held even while the first tasks finished and the third
        // one ran.
        assertEquals(2, Probe.sm_maxRunning.get());
    }

    @Test
    public void batchOpensAndClosesOnlyWhenTheBatchChanges() throws Exception
    {
        Probe.sm_events.clear();
        Probe.sm_hold = true;
        // Batch.* allows one thread per batch: a2 waits for a1 and runs next on its thread
        String a1 = queue("GET_OBJECT", Probe.class.getName() + " Batch.TA a1", "class");
        String a2 = queue("GET_OBJECT", Probe.class.getName() + " Batch.TA a2", "class");
        String b1 = queue("GET_OBJECT", Probe.class.getName() + " Batch.TB b1", "class");
        // a2 waits in .scheduled while a1 holds the TA batch and b1 runs on a second thread.
        waitFor(() -> Probe.sm_running.get() == 2 && find(".scheduled", a2, null) != null);
        Probe.sm_hold = false;
        for (String job : new String[] { a1, a2, b1 })
        {
            waitGone(job);
        }
        // Open, run, run, close on the TA thread, plus open, run, close on the TB thread, make 7
        // events.
        waitFor(() -> Probe.sm_events.size() == 7);
        List<String> events = new ArrayList<String>(Probe.sm_events);
        String threadA = events.stream().filter(e -> e.endsWith(" run a1")).findFirst().get().split(" ")[0];
        String threadB = events.stream().filter(e -> e.endsWith(" run b1")).findFirst().get().split(" ")[0];
        List<String> onA = new ArrayList<String>();
        List<String> onB = new ArrayList<String>();
        // Events not on a1's thread all go to onB, so a third thread would show up as extra
        // entries there.
        for (String e : events)
        {
            (e.startsWith(threadA + " ") ? onA : onB).add(e.substring(e.indexOf(' ') + 1));
        }
        // a2 reuses a1's open batch: there is no close between the two runs, only one close after
        // the last.
        assertEquals(Arrays.asList("open a1", "run a1", "run a2", "close a2"), onA);
        assertEquals(Arrays.asList("open b1", "run b1", "close b1"), onB);
        assertTrue(!threadA.equals(threadB));
    }

    /** The daemon's start queued the hourly check of the lists' actions once, for the next full hour. */
    @Test
    public void theHourlyCheckWaitsForTheNextFullHour() throws Exception
    {
        // Queuing the hourly task again must not add a second one, because exactly one is expected
        // below.
        Taskd.queueHourly(Taskd.getQueue());
        List<TaskObject> hourly = new ArrayList<TaskObject>();
        for (File f : Taskd.listTaskFiles(new File(Taskd.getQueue(), ".retry")))
        {
            if ("cases.CheckActions".equals(TaskObject.read(f).getCommand()))
            {
                hourly.add(TaskObject.read(f));
            }
        }
        assertEquals(1, hourly.size());
        long due = hourly.get(0).getRetryTime();
        // The due time is a whole number of hours since the epoch.
        assertEquals(0, due % 3600000);
        assertTrue(due > System.currentTimeMillis() && due <= System.currentTimeMillis() + 3600000);
    }

    @Test
    public void retryDelayGrowsByStepsUpToTheMaximum()
    {
        TestTask t = new TestTask();
        // From retry 4 to retry 5 the delay rises by 600 s. Retry 59 is 120 + 11*600 = 6720, and
        // retry 60 reaches 7200.
        assertEquals(120, t.getRetrySec(4));
        assertEquals(720, t.getRetrySec(5));
        assertEquals(6720, t.getRetrySec(59));
        assertEquals(7200, t.getRetrySec(60));
    }
}
