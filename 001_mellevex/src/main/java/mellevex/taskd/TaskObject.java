package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;
import mellevex.types.enumeration.IMTypequ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * One queued task, read from its task file (written by createtaskfilejni.so or by Taskd).
 * The file is text. Its first line is the command: "<pkg>.<Class> args" for a "class" task,
 * "/path/x.sh args" for a "sh" task, quoted as IMScript.parseCommandLine reads it. The other
 * lines are KEY=value: TYPE (class|sh), PRIORITY (priority type, e.g. DCREG), DELTA (DELTA_*),
 * JOBID, SUBJOBID, JOBINFO (#1USE=u#1JNA=n), RELPRIORITY, CREATED (epoch seconds), RETRY (runs
 * that asked for a retry) and RETRYTIME (epoch seconds of the next run).
 * The file name is the task ID. It lies in $TASKD_GLOBALQUEUE while new, then in its .scheduled/
 * (waiting or running), .retry/, .failed/ or .suspended/ folder.
 */
public class TaskObject {
    /** Priority types and DELTA_* names to numbers; a lower system priority runs first. */
    static final String PRIORITY_FILE = "priorities.conf";
    static final int DEFAULT_PRIORITY = 50;
    private static IMProperties sm_priorities = null;
    private static long sm_seq = 0;

    private File m_file;
    private final String m_command;
    private final LinkedHashMap<String, String> m_fields;
    private final long m_seq;
    private String m_type;
    private String m_scriptName;
    private String[] m_args;
    private List<String> m_resourceNames = new ArrayList<String>();
    private List<ResourceThreadObject> m_resources = new ArrayList<ResourceThreadObject>();
    private String m_batchID = null;
    private TaskDuplicate m_duplicate = null;
    private String m_subjobName;
    private String m_study = "";
    private String m_peer = "";
    private boolean m_running = false;

    private TaskObject(File file, String command, LinkedHashMap<String, String> fields) {
        m_file = file;
        m_command = command;
        m_fields = fields;
        synchronized (TaskObject.class) {
            m_seq = ++sm_seq;
        }
    }

    /**
     * Reads a task file. Returns null when it can't be read or holds no command.
     */
    static TaskObject read(File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Helper.ERRORLOG("NewTaskd.TaskObject", "Cannot read task file " + file + ": " + e);
            return null;
        }
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || lines[0].trim().length() == 0) {
            Helper.ERRORLOG("NewTaskd.TaskObject", "No command in task file " + file);
            return null;
        }
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                fields.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1));
            }
        }
        TaskObject task = new TaskObject(file, lines[0].trim(), fields);
        task.init();
        return task;
    }

    /** Splits the command and asks the script for its resources, duplicate ID and names. */
    private void init() {
        Vector<String> words = IMScript.parseCommandLine(m_command);
        m_scriptName = words.isEmpty() ? null : words.get(0);
        m_args = words.isEmpty() ? new String[0] : words.subList(1, words.size()).toArray(new String[0]);
        m_type = getField("TYPE");
        if (m_type == null || m_type.length() == 0) {
            m_type = (m_scriptName != null && m_scriptName.indexOf('/') != -1) ? "sh" : "class";
        }
        List<String> resources = null;
        m_subjobName = m_scriptName == null ? "" : new File(m_scriptName).getName();
        if ("class".equals(m_type) && m_scriptName != null) {
            try {
                IMScript script = Taskd.getScript(m_scriptName);
                resources = script.getResources(m_args);
                m_duplicate = script.getDuplicateID(m_args);
                m_subjobName = script.getDisplayName(m_args);
                m_study = script.getProperty("1PST", m_args);
                m_peer = script.getProperty("1PPE", m_args);
            } catch (Throwable t) {
                Helper.ERRORLOG("NewTaskd.TaskObject", "Script " + m_scriptName + " of " + m_file + ": " + Helper.throwable2String(t));
            }
        }
        if (resources == null || resources.isEmpty()) {
            resources = new ArrayList<String>();
            resources.add("System");
        }
        // An entry may name several resources separated by whitespace
        Map<String, ResourceThreadObject> merged = new LinkedHashMap<String, ResourceThreadObject>();
        for (String entry : resources) {
            if (entry == null) {
                continue;
            }
            for (String name : entry.trim().split("\\s+")) {
                if (name.length() == 0) {
                    continue;
                }
                m_resourceNames.add(name);
                if (m_batchID == null && name.startsWith("Batch.")) {
                    m_batchID = name;
                }
                try {
                    for (ResourceThreadObject rto : ResourceManager.getResourceThreadObjects(name)) {
                        if (!merged.containsKey(rto.getName())) {
                            merged.put(rto.getName(), rto);
                        }
                    }
                } catch (Throwable t) {
                    Helper.ERRORLOG("NewTaskd.TaskObject", "Resource " + name + ": " + t);
                }
            }
        }
        m_resources.addAll(merged.values());
    }

    String getField(String key) {
        return m_fields.get(key);
    }

    void setField(String key, String value) {
        if (value == null) {
            m_fields.remove(key);
        } else {
            m_fields.put(key, value.replace('\n', ' ').replace('\r', ' '));
        }
    }

    private int getIntField(String key, int def) {
        try {
            return Integer.parseInt(getField(key).trim());
        } catch (Throwable t) {
            return def;
        }
    }

    private long getLongField(String key, long def) {
        try {
            return Long.parseLong(getField(key).trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /** The number of a priority type or DELTA_* name from priorities.conf ($CONF, else $TASKD_HOME). */
    static synchronized int getPriorityValue(String name, int def) {
        if (name == null || name.length() == 0) {
            return def;
        }
        if (sm_priorities == null) {
            sm_priorities = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + PRIORITY_FILE,
                    IMEnvBase.getEnv("TASKD_HOME") + "/" + PRIORITY_FILE).getProperties();
        }
        try {
            return Integer.parseInt(sm_priorities.getProperty(name).trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /** The task ID: the file name. */
    public String getTaskID() {
        return m_file.getName();
    }

    public String getScriptClassName() {
        return m_scriptName;
    }

    public String getActFileName() {
        return m_file.getPath();
    }

    File getFile() {
        return m_file;
    }

    public String getCommand() {
        return m_command;
    }

    /** "class" or "sh" */
    public String getType() {
        return m_type;
    }

    public String[] getScriptArguments() {
        return m_args.clone();
    }

    public int getRetry() {
        return getIntField("RETRY", 0);
    }

    void setRetry(int retry) {
        setField("RETRY", "" + retry);
    }

    /** Epoch milliseconds of the next run, 0 when none is set. */
    long getRetryTime() {
        return getLongField("RETRYTIME", 0) * 1000;
    }

    void setRetryTime(long millis) {
        setField("RETRYTIME", millis <= 0 ? null : "" + (millis / 1000));
    }

    /** Epoch milliseconds of the creation. */
    long getCreated() {
        return getLongField("CREATED", m_file.lastModified() / 1000) * 1000;
    }

    public String getJobID() {
        return getField("JOBID");
    }

    public String getSubjobID() {
        return getField("SUBJOBID");
    }

    public String getSubjobName() {
        return m_subjobName;
    }

    String getJobInfo() {
        String info = getField("JOBINFO");
        return info == null ? "" : info;
    }

    void setJobInfo(String info) {
        setField("JOBINFO", info);
    }

    int getRelPriority() {
        return getIntField("RELPRIORITY", 0);
    }

    void setRelPriority(int relPriority) {
        setField("RELPRIORITY", "" + relPriority);
    }

    /** The priority of the type plus its DELTA_* */
    int getBasePriority() {
        return getPriorityValue(getField("PRIORITY"), DEFAULT_PRIORITY) + getPriorityValue(getField("DELTA"), 0);
    }

    /** The system priority: base plus relative; lower runs first. */
    int getPriority() {
        return getBasePriority() + getRelPriority();
    }

    long getSeq() {
        return m_seq;
    }

    public String getBatchID() {
        return m_batchID;
    }

    public List<String> getOrigResourceNames() {
        return m_resourceNames;
    }

    List<ResourceThreadObject> getResources() {
        return m_resources;
    }

    TaskDuplicate getDuplicate() {
        return m_duplicate;
    }

    String getStudy() {
        return m_study;
    }

    String getPeer() {
        return m_peer;
    }

    boolean isRunning() {
        return m_running;
    }

    void setRunning(boolean running) {
        m_running = running;
    }

    /** The queue the file is in, as the queue type (IMTypequ) names it. */
    String getQueueName() {
        String dir = m_file.getParentFile().getName();
        if (!dir.startsWith(".")) {
            return IMTypequ.NOTSCHEDULED;
        }
        if (m_running) {
            return IMTypequ.RUNNING;
        }
        return ".retry".equals(dir) ? IMTypequ.RETRY : ".failed".equals(dir) ? IMTypequ.FAILED
            : ".suspended".equals(dir) ? IMTypequ.SUSPENDED : IMTypequ.SCHEDULED;
    }

    /**
     * Removes the queued tasks this one stands for (same script and duplicate ID, and a
     * duplicate priority not lower than this one's). The caller holds the Taskd locks.
     */
    public void collectAndRemoveDuplicates() {
        if (m_duplicate != null && m_duplicate.getDuplicateID() != null) {
            Taskd.removeDuplicatesOf(this);
        }
    }

    /**
     * Runs the sh task's script with flag (-O batch open, -R run, -C cleanup, -L batch close)
     * before its arguments. A script without the execute bit runs through /bin/sh.
     */
    public RunCommandResult runShellscript(String flag) {
        File script = new File(m_scriptName);
        List<String> cmd = new ArrayList<String>();
        if (!script.canExecute()) {
            cmd.add("/bin/sh");
        }
        cmd.add(m_scriptName);
        cmd.add(flag);
        for (String a : m_args) {
            cmd.add(a);
        }
        RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        Helper.DEBUG("NewTaskd.TaskObject", "Shellscript " + cmd + " : " + result);
        return result;
    }

    /** Writes the task to file through a hidden temporary file beside it. */
    void writeTo(File file) throws IOException {
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        Writer wr = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
        try {
            wr.write(m_command + "\n");
            for (Map.Entry<String, String> e : m_fields.entrySet()) {
                wr.write(e.getKey() + "=" + e.getValue() + "\n");
            }
        } finally {
            wr.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp + " to " + file);
        }
    }

    /**
     * Moves the task file into the queue folder sub ("" for the queue itself), rewritten with the
     * current fields. Returns false when the file is gone or can't be written.
     */
    boolean moveTo(String sub) {
        File dir = sub.length() == 0 ? new File(Taskd.getQueue()) : new File(Taskd.getQueue(), sub);
        File dest = new File(dir, getTaskID());
        if (!m_file.exists()) {
            return false;
        }
        try {
            writeTo(dest);
        } catch (IOException e) {
            Helper.ERRORLOG("NewTaskd.TaskObject", "Cannot move " + m_file + " to " + dir + ": " + e);
            return false;
        }
        if (!dest.equals(m_file)) {
            m_file.delete();
        }
        m_file = dest;
        return true;
    }

    boolean delete() {
        return m_file.delete();
    }

    /** The row values by colid, as TasksFieldManager names them. */
    Properties getInfo() {
        Properties p = new Properties();
        Properties jobInfo = Taskd.parseJobInfo(getJobInfo());
        p.setProperty("1QUE", getQueueName());
        p.setProperty("1JID", str(getJobID()));
        p.setProperty("1SID", str(getSubjobID()));
        p.setProperty("1PRI", "" + getPriority());
        p.setProperty("1TID", getTaskID());
        p.setProperty("1DAT", Taskd.dateTime(getCreated()));
        p.setProperty("1JNA", jobInfo.getProperty("1JNA", ""));
        p.setProperty("1SCN", str(m_scriptName));
        p.setProperty("1COM", m_command);
        p.setProperty("1SNA", str(m_subjobName));
        p.setProperty("1TYP", m_type);
        p.setProperty("1BPR", "" + getBasePriority());
        p.setProperty("1RPR", "" + getRelPriority());
        p.setProperty("1RET", "" + getRetry());
        p.setProperty("1RTI", getRetryTime() > 0 ? Taskd.dateTime(getRetryTime()) : "");
        p.setProperty("1RES", String.join(" ", m_resourceNames));
        p.setProperty("1PPE", str(m_peer));
        p.setProperty("1PST", str(m_study));
        p.setProperty("1USE", jobInfo.getProperty("1USE", ""));
        // the join column to the study table holds only a study the script named
        p.setProperty("SYUI", "Unknown study".equals(m_study) ? "" : str(m_study));
        return p;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
