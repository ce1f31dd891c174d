package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The task daemon ("NewTaskd"). It picks up the task files that CreateTaskFile writes into
 * $TASKD_GLOBALQUEUE (format: see TaskObject), keeps them by priority and retry time, and runs
 * each on a named thread (TaskThread) within the thread limits of the resource file
 * (ResourceManager). A task file stays in .scheduled/ while it waits or runs; afterwards it is
 * deleted (result 0), moved to .retry/ with its next run time (result above 0) or to .failed/
 * (below 0). TaskdListener serves $JAVA_SERVER_PORT; TaskInfoObject is bound as "EradTaskInfo" in
 * the RMI registry on $RMIREGISTRY_PORT. The files are the truth: a file removed or moved by
 * another process (TaskToolbox) drops the task here.
 * Lock order: m_retryTree, then m_scheduledTrees.
 */
public class Taskd {
    static final String RESOURCE_FILE = "resources.conf";
    static final String[] FOLDERS = { ".scheduled", ".retry", ".failed", ".suspended" };
    static final long POLL_MSEC = 500;
    /** The tasks that run on every full hour (and ask for their retry at the next one). */
    static final String[] HOURLY = { "cases.CheckActions" };

    /** Tasks waiting for their retry time, earliest first. */
    static final TreeSet<TaskObject> m_retryTree = new TreeSet<TaskObject>(new Comparator<TaskObject>() {
        public int compare(TaskObject a, TaskObject b) {
            int c = Long.compare(a.getRetryTime(), b.getRetryTime());
            return c != 0 ? c : Long.compare(a.getSeq(), b.getSeq());
        }
    });

    /** Tasks ready to run: one first-in-first-out list per system priority, lowest first. */
    static final TreeMap<Integer, LinkedList<TaskObject>> m_scheduledTrees = new TreeMap<Integer, LinkedList<TaskObject>>();

    private static final Hashtable<String, TaskThread> m_threads = new Hashtable<String, TaskThread>();
    private static final HashMap<String, Integer> m_activeResources = new HashMap<String, Integer>();
    private static final Hashtable<String, JobIDTableObject> m_jobIDTable = new Hashtable<String, JobIDTableObject>();
    private static final HashMap<String, IMScript> m_scripts = new HashMap<String, IMScript>();
    private static volatile boolean m_stopped = false;
    private static volatile boolean m_started = false;
    private static int m_threadCounter = 0;
    private static TaskInfoObject m_taskInfo = null;
    private static Registry m_registry = null;

    public static void main(String[] args) {
        if (getQueue() == null) {
            Helper.ERRORLOG("NewTaskd", "TASKD_GLOBALQUEUE is not set");
            System.exit(1);
        }
        run();
        System.exit(0);
    }

    /** The daemon itself: returns when stopped and its running tasks are over. */
    static void run() {
        String queue = getQueue();
        for (String folder : FOLDERS) {
            new File(queue, folder).mkdirs();
        }
        try {
            ResourceManager.initFromFile(RESOURCE_FILE);
        } catch (Throwable t) {
            Helper.ERRORLOG("NewTaskd", "Cannot read " + RESOURCE_FILE + ": " + Helper.throwable2String(t));
        }
        m_started = true;
        queueHourly(queue);
        // Tasks left waiting or running by the previous daemon, and those waiting for a retry
        for (File f : listTaskFiles(new File(queue, ".scheduled"))) {
            pickUp(f);
        }
        for (File f : listTaskFiles(new File(queue, ".retry"))) {
            TaskObject task = TaskObject.read(f);
            if (task != null) {
                synchronized (m_retryTree) {
                    synchronized (m_scheduledTrees) {
                        registerJob(task);
                        m_retryTree.add(task);
                    }
                }
            }
        }
        startRmi();
        new Thread(new TaskdListener(), "TaskdListener").start();
        Helper.DEBUG("NewTaskd", "MAINLOG started on " + queue);

        while (!m_stopped) {
            try {
                poll();
            } catch (Throwable t) {
                Helper.ERRORLOG("NewTaskd", "MAINLOG poll: " + Helper.throwable2String(t));
            }
            try {
                Thread.sleep(POLL_MSEC);
            } catch (InterruptedException e) {
                break;
            }
        }
        Helper.DEBUG("NewTaskd", "MAINLOG stopping, waiting for " + m_threads.size() + " running task(s)");
        while (!m_threads.isEmpty()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        stopRmi();
        Helper.DEBUG("NewTaskd", "MAINLOG stopped");
    }

    /**
     * Puts each hourly task that has no task file waiting (new, scheduled, retry or suspended)
     * into .retry/, to run at the next full hour.
     */
    static void queueHourly(String queue) {
        for (String command : HOURLY) {
            boolean waiting = false;
            for (String folder : new String[] { "", ".scheduled", ".retry", ".suspended" }) {
                for (File f : listTaskFiles(new File(queue, folder))) {
                    String text = Helper.readTextFile(f.getPath());
                    waiting |= text != null && (text + "\n").startsWith(command + "\n");
                }
            }
            if (!waiting) {
                try {
                    long now = System.currentTimeMillis() / 1000;
                    GregorianCalendar hour = new GregorianCalendar();
                    hour.set(GregorianCalendar.MINUTE, 0);
                    hour.set(GregorianCalendar.SECOND, 0);
                    hour.set(GregorianCalendar.MILLISECOND, 0);
                    hour.add(GregorianCalendar.HOUR_OF_DAY, 1);
                    Helper.writeTextFile(queue + "/.retry/T" + now + ".000000.hourly." + command, command + "\nTYPE=class\nJOBID="
                        + CreateTaskFile.generateJobIDNative() + "\nSUBJOBID=1\nJOBINFO=#1USE=system#1JNA=" + command
                        + "\nRELPRIORITY=0\nCREATED=" + now + "\nRETRY=0\nRETRYTIME=" + hour.getTimeInMillis() / 1000 + "\n");
                } catch (Throwable t) {
                    Helper.ERRORLOG("NewTaskd", "Cannot queue " + command + ": " + Helper.throwable2String(t));
                }
            }
        }
    }

    static String getQueue() {
        return IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
    }

    /** True when the daemon runs in this VM. */
    static boolean isStarted() {
        return m_started && !m_stopped;
    }

    public static boolean isStopped() {
        return m_stopped;
    }

    public static void stop() {
        m_stopped = true;
    }

    /** The task files of a folder (not the hidden ones), oldest name first. */
    static List<File> listTaskFiles(File dir) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /** One round of the main loop: new files, due retries, old jobs, new threads. */
    static void poll() {
        for (File f : listTaskFiles(new File(getQueue()))) {
            pickUp(f);
        }
        long now = System.currentTimeMillis();
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                while (!m_retryTree.isEmpty() && m_retryTree.first().getRetryTime() <= now) {
                    TaskObject task = m_retryTree.pollFirst();
                    task.setRetryTime(0);
                    if (task.moveTo(".scheduled")) {
                        addScheduled(task);
                    } else {
                        taskOver(task);
                    }
                }
                Iterator<JobIDTableObject> jobs = m_jobIDTable.values().iterator();
                while (jobs.hasNext()) {
                    if (jobs.next().isOld()) {
                        jobs.remove();
                    }
                }
                if (!m_stopped) {
                    for (TaskObject task = takeStartable(null); task != null; task = takeStartable(null)) {
                        startThread(task);
                    }
                }
            }
        }
    }

    /**
     * Reads a task file from any queue folder, moves it to .scheduled/ and queues it to run now.
     * An unreadable file goes to .failed/.
     */
    static TaskObject pickUp(File f) {
        TaskObject task = TaskObject.read(f);
        if (task == null) {
            f.renameTo(new File(new File(getQueue(), ".failed"), f.getName()));
            return null;
        }
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                return queueNow(task) ? task : null;
            }
        }
    }

    /** Moves a task that is not in memory to .scheduled/ and queues it; the caller holds the locks. */
    private static boolean queueNow(TaskObject task) {
        task.setRetryTime(0);
        if (!task.moveTo(".scheduled")) {
            return false;
        }
        registerJob(task);
        addScheduled(task);
        Helper.DEBUG("NewTaskd", "MAINLOG scheduled " + task.getActFileName() + ": " + task.getCommand());
        return true;
    }

    private static void addScheduled(TaskObject task) {
        LinkedList<TaskObject> list = m_scheduledTrees.get(task.getPriority());
        if (list == null) {
            list = new LinkedList<TaskObject>();
            m_scheduledTrees.put(task.getPriority(), list);
        }
        list.add(task);
    }

    private static boolean removeScheduled(TaskObject task) {
        LinkedList<TaskObject> list = m_scheduledTrees.get(task.getPriority());
        if (list == null || !list.remove(task)) {
            return false;
        }
        if (list.isEmpty()) {
            m_scheduledTrees.remove(task.getPriority());
        }
        return true;
    }

    /**
     * Takes the first scheduled task whose resources have a free thread, counting its resources;
     * with a batchID, a task of that batch if there is one. Tasks whose file is gone are dropped.
     */
    private static TaskObject takeStartable(String batchID) {
        Iterator<Map.Entry<Integer, LinkedList<TaskObject>>> entries = m_scheduledTrees.entrySet().iterator();
        while (entries.hasNext()) {
            LinkedList<TaskObject> list = entries.next().getValue();
            Iterator<TaskObject> it = list.iterator();
            TaskObject found = null;
            while (it.hasNext() && found == null) {
                TaskObject task = it.next();
                if (!task.getFile().exists()) {
                    it.remove();
                    taskOver(task);
                } else if ((batchID == null || batchID.equals(task.getBatchID())) && canStart(task)) {
                    it.remove();
                    found = task;
                }
            }
            if (list.isEmpty()) {
                entries.remove();
            }
            if (found != null) {
                for (ResourceThreadObject rto : found.getResources()) {
                    Integer n = m_activeResources.get(rto.getName());
                    m_activeResources.put(rto.getName(), n == null ? 1 : n + 1);
                }
                found.setRunning(true);
                return found;
            }
        }
        return batchID == null ? null : takeStartable(null);
    }

    private static boolean canStart(TaskObject task) {
        for (ResourceThreadObject rto : task.getResources()) {
            Integer n = m_activeResources.get(rto.getName());
            if (rto.getMaxThreadNum() != ResourceManager.THREADNUM_UNDEFINED
                    && (n == null ? 0 : n) >= rto.getMaxThreadNum()) {
                return false;
            }
        }
        return true;
    }

    private static void releaseResources(TaskObject task) {
        for (ResourceThreadObject rto : task.getResources()) {
            Integer n = m_activeResources.get(rto.getName());
            if (n != null && n > 1) {
                m_activeResources.put(rto.getName(), n - 1);
            } else {
                m_activeResources.remove(rto.getName());
            }
        }
        task.setRunning(false);
    }

    private static void startThread(TaskObject task) {
        String name = "TaskThread-" + (++m_threadCounter);
        TaskThread tt = new TaskThread(task);
        tt.setName(name);
        m_threads.put(name, tt);
        Helper.DEBUG("NewTaskd", "MAINLOG starting " + name + " for " + task.getActFileName());
        new Thread(tt, name).start();
    }

    public static void removeThread(String name) {
        m_threads.remove(name);
    }

    /** Returns the script object of the class; one instance per class, shared by the threads. */
    public static IMScript getScript(String className) throws Exception {
        synchronized (m_scripts) {
            IMScript script = m_scripts.get(className);
            if (script == null) {
                script = (IMScript) Class.forName(className).getDeclaredConstructor().newInstance();
                m_scripts.put(className, script);
            }
            return script;
        }
    }

    /**
     * Disposes of the finished task by its result (0 delete, above 0 retry after retrySec
     * seconds, below 0 failed) and returns the next task for this thread, one of the same batch
     * if there is one, or null.
     */
    public static TaskObject getNewObjectForTask(TaskObject old, int result, int retrySec) {
        try {
            synchronized (m_retryTree) {
                synchronized (m_scheduledTrees) {
                    releaseResources(old);
                    if (result == 0) {
                        old.delete();
                        taskOver(old);
                    } else if (result > 0) {
                        old.setRetry(old.getRetry() + 1);
                        old.setRetryTime(System.currentTimeMillis() + retrySec * 1000L);
                        if (old.moveTo(".retry")) {
                            m_retryTree.add(old);
                        } else {
                            taskOver(old);
                        }
                        Helper.DEBUG("NewTaskd", "MAINLOG retry in " + retrySec + " s: " + old.getActFileName());
                    } else {
                        old.moveTo(".failed");
                        taskOver(old);
                        Helper.DEBUG("NewTaskd", "MAINLOG failed: " + old.getActFileName());
                    }
                    if (m_stopped) {
                        return null;
                    }
                    return takeStartable(old.getBatchID());
                }
            }
        } catch (Throwable t) {
            Helper.ERRORLOG("NewTaskd", "getNewObjectForTask: " + Helper.throwable2String(t));
            return null;
        }
    }

    /** Removes the queued duplicates that task stands for (TaskObject.collectAndRemoveDuplicates). */
    static void removeDuplicatesOf(TaskObject task) {
        List<TaskObject> queued = new ArrayList<TaskObject>(m_retryTree);
        for (LinkedList<TaskObject> list : m_scheduledTrees.values()) {
            queued.addAll(list);
        }
        for (TaskObject other : queued) {
            TaskDuplicate dup = other.getDuplicate();
            if (other != task && dup != null && task.getDuplicate().getDuplicateID().equals(dup.getDuplicateID())
                    && task.getScriptClassName().equals(other.getScriptClassName())
                    && dup.getPriority() >= task.getDuplicate().getPriority()) {
                if (!m_retryTree.remove(other)) {
                    removeScheduled(other);
                }
                other.delete();
                taskOver(other);
                Helper.DEBUG("NewTaskd", "MAINLOG " + other.getActFileName() + " collapsed into " + task.getActFileName());
            }
        }
    }

    // ----------------------------------------------------------------- jobs

    /** Enters the task into its job, and gives it the job's info and relative priority it lacks. */
    private static void registerJob(TaskObject task) {
        String jobID = task.getJobID();
        if (jobID == null || jobID.length() == 0) {
            return;
        }
        Properties info = parseJobInfo(task.getJobInfo());
        JobIDTableObject job = m_jobIDTable.get(jobID);
        if (job == null) {
            job = info.isEmpty() ? new JobIDTableObject(task.getRelPriority()) : new JobIDTableObject(info, task.getRelPriority());
            m_jobIDTable.put(jobID, job);
        } else {
            job.countTask();
            if (job.isTemporary() && !info.isEmpty()) {
                job.setJobInfo(info);
                job.setTemporary(false);
            }
        }
        if (info.isEmpty() && !job.getJobInfo().isEmpty()) {
            task.setJobInfo(formatJobInfo(job.getJobInfo()));
        }
        if (task.getRelPriority() == 0) {
            task.setRelPriority(job.getRelPriority());
        }
        String subjobID = task.getSubjobID();
        if (subjobID != null) {
            SubjobIDTableObject subjob = job.getSubjobObj(subjobID);
            if (subjob == null) {
                job.createNewSubjobObj(task);
            } else if (subjob.getRelPriority() != Integer.MAX_VALUE) {
                task.setRelPriority(subjob.getRelPriority());
            }
        }
    }

    private static void taskOver(TaskObject task) {
        JobIDTableObject job = task.getJobID() == null ? null : m_jobIDTable.get(task.getJobID());
        if (job != null) {
            job.taskOver();
        }
    }

    /** "#1USE=u#1JNA=n" (a space may separate the entries) to Properties. */
    static Properties parseJobInfo(String info) {
        Properties p = new Properties();
        if (info != null) {
            for (String entry : info.split("#")) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    p.setProperty(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                }
            }
        }
        return p;
    }

    /** Properties to "#1USE=u#1JNA=n", the form IMScriptContext.JobInfo writes. */
    static String formatJobInfo(Properties p) {
        StringBuffer buf = new StringBuffer();
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        keys.add("1USE");
        keys.add("1JNA");
        keys.addAll(new TreeSet<String>(p.stringPropertyNames()));
        for (String key : keys) {
            if (p.getProperty(key) != null) {
                buf.append('#').append(key).append('=').append(p.getProperty(key));
            }
        }
        return buf.toString();
    }

    /** The job info string of the job, "" if none. */
    public static String getJobInfo(String jobID) {
        JobIDTableObject job = jobID == null ? null : m_jobIDTable.get(jobID);
        return job == null ? "" : formatJobInfo(job.getJobInfo());
    }

    /** The relative priority of the job, "0" if none. */
    public static String getRelPriority(String jobID) {
        JobIDTableObject job = jobID == null ? null : m_jobIDTable.get(jobID);
        return job == null ? "0" : "" + job.getRelPriority();
    }

    // ----------------------------------------------------------------- RMI (TaskInfoObject)

    private static void startRmi() {
        try {
            if (System.getProperty("java.rmi.server.hostname") == null) {
                System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            }
            int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
            try {
                m_registry = LocateRegistry.createRegistry(port);
            } catch (RemoteException e) {
                // another process runs the registry
                m_registry = LocateRegistry.getRegistry("127.0.0.1", port);
            }
            m_taskInfo = new TaskInfoObject();
            m_registry.rebind("EradTaskInfo", UnicastRemoteObject.exportObject(m_taskInfo, 0));
        } catch (Throwable t) {
            Helper.ERRORLOG("NewTaskd remote interface", "Exception: " + Helper.throwable2String(t));
        }
    }

    private static void stopRmi() {
        if (m_taskInfo != null) {
            TaskInfoObject.stop();
            try {
                UnicastRemoteObject.unexportObject(m_taskInfo, true);
                UnicastRemoteObject.unexportObject(m_registry, true);
            } catch (Throwable t) {
                // not exported by this VM
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** jobID, subjobID and taskID select tasks; an empty one matches all, but not all three. */
    private static boolean matches(TaskObject task, String jobID, String subjobID, String taskID) {
        return !(isEmpty(jobID) && isEmpty(subjobID) && isEmpty(taskID))
                && (isEmpty(jobID) || jobID.equals(task.getJobID()))
                && (isEmpty(subjobID) || subjobID.equals(task.getSubjobID()))
                && (isEmpty(taskID) || taskID.equals(task.getTaskID()));
    }

    /** The waiting tasks (scheduled and retry); the caller holds the locks. */
    private static List<TaskObject> queuedTasks() {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        for (LinkedList<TaskObject> list : m_scheduledTrees.values()) {
            tasks.addAll(list);
        }
        tasks.addAll(m_retryTree);
        return tasks;
    }

    /** The tasks whose files lie in the given folders and are not in memory. */
    private static List<TaskObject> folderTasks(String... folders) {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        for (String folder : folders) {
            File dir = folder.length() == 0 ? new File(getQueue()) : new File(getQueue(), folder);
            for (File f : listTaskFiles(dir)) {
                TaskObject task = TaskObject.read(f);
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Writes the rows of the subType table ("Task" TASKTBL, "Subjob" SUBJOBTBL, else JOBTBL)
     * for the tasks of jobID (all if empty) whose queue name the queueFilter holds (all if empty
     * or a negation such as "!Empty", which the list's SQL filter on 1QUE applies):
     * the table is emptied, then one row per task, subjob or job, with the colids asked for,
     * the row ID (1TII, 1SII, 1JII), SYUI and 1QUE.
     */
    public static synchronized boolean writeInfo(String[] colids, String subType, String queueFilter, String jobID) {
        try {
            List<TaskObject> tasks = new ArrayList<TaskObject>();
            synchronized (m_retryTree) {
                synchronized (m_scheduledTrees) {
                    for (TaskThread tt : new ArrayList<TaskThread>(m_threads.values())) {
                        if (tt.getTaskObj() != null) {
                            tasks.add(tt.getTaskObj());
                        }
                    }
                    tasks.addAll(queuedTasks());
                }
            }
            tasks.addAll(folderTasks(".failed", ".suspended"));

            String table;
            String idColid;
            String groupBy;
            if ("Task".equals(subType)) {
                table = IMEnvBase.getEnv("TASKTBL");
                idColid = "1TII";
                groupBy = "1TID";
            } else if ("Subjob".equals(subType)) {
                table = IMEnvBase.getEnv("SUBJOBTBL");
                idColid = "1SII";
                groupBy = "1SID";
            } else {
                table = IMEnvBase.getEnv("JOBTBL");
                idColid = "1JII";
                groupBy = "1JID";
            }
            // Rows: one per task, or the first task of a subjob/job with its counts
            LinkedHashMap<String, Properties> rows = new LinkedHashMap<String, Properties>();
            HashMap<String, LinkedHashSet<String>> subjobs = new HashMap<String, LinkedHashSet<String>>();
            for (TaskObject task : tasks) {
                Properties info = task.getInfo();
                if ((!isEmpty(jobID) && !jobID.equals(task.getJobID()))
                        || (!isEmpty(queueFilter) && !queueFilter.startsWith("!") && !Arrays.asList(queueFilter.split(";")).contains(info.getProperty("1QUE")))) {
                    continue;
                }
                String key = "1SID".equals(groupBy) ? info.getProperty("1JID") + " " + info.getProperty("1SID") : info.getProperty(groupBy);
                Properties row = rows.get(key);
                if (row == null) {
                    row = info;
                    row.setProperty("1TNO", "0");
                    rows.put(key, row);
                    subjobs.put(key, new LinkedHashSet<String>());
                } else if (Integer.parseInt(info.getProperty("1PRI")) < Integer.parseInt(row.getProperty("1PRI"))) {
                    row.setProperty("1PRI", info.getProperty("1PRI"));
                }
                row.setProperty("1TNO", "" + (Integer.parseInt(row.getProperty("1TNO")) + 1));
                subjobs.get(key).add(info.getProperty("1SID"));
                row.setProperty("1SNO", "" + subjobs.get(key).size());
            }

            LinkedHashSet<String> cols = new LinkedHashSet<String>();
            cols.add(idColid);
            cols.add("SYUI");
            cols.add("1QUE");
            if (colids != null) {
                cols.addAll(Arrays.asList(colids));
            }
            // A date-time colid maps to two columns (date, time): its "yyyyMMdd_HHmmss" value is split
            StringBuffer names = new StringBuffer();
            StringBuffer marks = new StringBuffer();
            HashMap<String, Integer> widths = new HashMap<String, Integer>();
            for (String colid : cols) {
                String dbName = IMBaseFieldManager.staticGetDbName(colid);
                names.append(names.length() == 0 ? "" : ",").append(dbName == null ? colid : dbName);
                widths.put(colid, dbName == null ? 1 : dbName.split(",").length);
                for (int n = 0; n < widths.get(colid); n++) {
                    marks.append(marks.length() == 0 ? "?" : ",?");
                }
            }
            Connection db = IMEnv.getDB();
            PreparedStatement del = db.prepareStatement("DELETE FROM " + table);
            try {
                del.executeUpdate();
            } finally {
                del.close();
            }
            PreparedStatement ins = db.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
            int id = 0;
            try {
                for (Properties row : rows.values()) {
                    row.setProperty(idColid, "" + (++id));
                    int i = 0;
                    for (String colid : cols) {
                        String value = row.getProperty(colid);
                        String[] values = widths.get(colid) == 2 ? IMTypeDA_TM.parseDateTime(value) : new String[] { value };
                        for (String v : values) {
                            if (isEmpty(v)) {
                                ins.setNull(++i, Types.VARCHAR);
                            } else {
                                ins.setString(++i, v);
                            }
                        }
                    }
                    ins.executeUpdate();
                }
            } finally {
                ins.close();
            }
            Helper.DEBUG("NewTaskd", "writeInfo " + subType + ": " + id + " row(s) into " + table);
            return true;
        } catch (Throwable t) {
            Helper.ERRORLOG("NewTaskd.writeInfo", Helper.throwable2String(t));
            return false;
        }
    }

    /** Date-time of epoch milliseconds as the database stores it. */
    static String dateTime(long millis) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(millis);
        return Helper.calcDayTimeStr(gc);
    }

    /**
     * Sets the relative priority of the waiting tasks selected; without a taskID also of the
     * subjob, or without a subjobID of the job, so that their later tasks get it too.
     */
    public static boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) {
        boolean done = false;
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                JobIDTableObject job = isEmpty(jobID) ? null : m_jobIDTable.get(jobID);
                if (job != null && isEmpty(taskID)) {
                    if (isEmpty(subjobID)) {
                        job.setRelPriority(relPriority);
                        done = true;
                    } else if (job.getSubjobObj(subjobID) != null) {
                        job.getSubjobObj(subjobID).setRelPriority(relPriority);
                        done = true;
                    }
                }
                for (TaskObject task : queuedTasks()) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        boolean scheduled = removeScheduled(task);
                        boolean retry = !scheduled && m_retryTree.remove(task);
                        task.setRelPriority(relPriority);
                        task.moveTo(scheduled ? ".scheduled" : ".retry");
                        if (scheduled) {
                            addScheduled(task);
                        } else if (retry) {
                            m_retryTree.add(task);
                        }
                        done = true;
                    }
                }
            }
        }
        return done;
    }

    /** Moves the waiting tasks selected to .suspended/; running ones go on. */
    public static boolean suspend(String jobID, String subjobID, String taskID) {
        boolean done = false;
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                for (TaskObject task : queuedTasks()) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        if (!removeScheduled(task)) {
                            m_retryTree.remove(task);
                        }
                        task.moveTo(".suspended");
                        taskOver(task);
                        done = true;
                    }
                }
            }
        }
        return done;
    }

    public static boolean schedule(String jobID) {
        return schedule(jobID, null, null);
    }

    /** Runs the selected tasks of .retry/, .suspended/ and .failed/ now, with the retry count reset. */
    public static boolean schedule(String jobID, String subjobID, String taskID) {
        boolean done = false;
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                for (TaskObject task : new ArrayList<TaskObject>(m_retryTree)) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        m_retryTree.remove(task);
                        task.setRetry(0);
                        task.setRetryTime(0);
                        if (task.moveTo(".scheduled")) {
                            addScheduled(task);
                        } else {
                            taskOver(task);
                        }
                        done = true;
                    }
                }
                for (TaskObject task : folderTasks(".suspended", ".failed")) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        task.setRetry(0);
                        done |= queueNow(task);
                    }
                }
            }
        }
        return done;
    }

    public static boolean delete(String jobID) {
        return delete(jobID, null, null);
    }

    /** Deletes the selected waiting, failed and suspended tasks; running ones go on. */
    public static boolean delete(String jobID, String subjobID, String taskID) {
        boolean done = false;
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                for (TaskObject task : queuedTasks()) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        if (!removeScheduled(task)) {
                            m_retryTree.remove(task);
                        }
                        task.delete();
                        taskOver(task);
                        done = true;
                    }
                }
                for (TaskObject task : folderTasks("", ".failed", ".suspended")) {
                    if (matches(task, jobID, subjobID, taskID)) {
                        done |= task.delete();
                    }
                }
            }
        }
        return done;
    }
}
