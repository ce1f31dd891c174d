package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.IMProperties;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents one java script (task), which will be run from taskd.
 * The methods of this class will be called by taskd. Several methods can be
 * implemented or overridden depending on what the script does.
 *
 */
abstract public class IMScript {

    /** The maximum number of retries allowed for taskd. Got from the $TASKD_RC configuration file.
     * Default is -1 (unlimited retry).
     */
    static int defaultMaxRetryNum = -1;
    /** The maximum time of delay for taskd. Got from the $TASKD_RC configuration file.
     * Default is 7200 sec
     */
    static int defaultMaxDelaySec = 7200;
    /** The first time of delay for taskd. Got from the $TASKD_RC configuration file.
     * Default is 120 sec
     */
    static int defaultFirstDelaySec = 120;
    /** The time of delay increase for taskd.
     * Got from the $TASKD_RC configuration file.
     * Default is 600 sec
     */
    static int defaultIncreaseDelaySec = 600;
    /** The step count of delay increase for taskd.
     * Got from the $TASKD_RC configuration file.
     * Default is 5
     */
    static int defaultIncreaseDelayStep = 5;

    /** Static initializer for {@link IMScript}.
     * @see #initIMScript()
     */
    static {
        // Runs once when the class is initialized, so later edits to the configuration take effect
        // only if initIMScript is called again.
        initIMScript();
    }

    /** Static initializer for {@link IMScript}.
     * If $HOME is set, reads parameters from the configuration file named by $TASKD_RC:<br>
     * DEFAULT_MAX_RETRY_NUM : for defaultMaxRetryNum<br>
     * DEFAULT_MAX_DELAY_SEC : for defaultMaxDelaySec<br>
     * DEFAULT_FIRST_DELAY_SEC : for defaultFirstDelaySec<br>
     * DEFAULT_INCREASE_DELAY_SEC : for defaultIncreaseDelaySec<br>
     * DEFAULT_INCREASE_DELAY_STEP : for defaultIncreaseDelayStep<br>
     */
    protected static void initIMScript() {
        // Without HOME set, the configuration file is never read and all the defaults above stay
        // in force.
        if (IMEnvBase.getEnv("HOME")!=null) {
            String confFileName = IMEnvBase.getEnv("TASKD_RC");
            if (confFileName != null) {
                IMProperties taskd_conf = new IMProperties();
                taskd_conf.recRead(confFileName);

                // Each key is parsed on its own. A missing key makes parseInt throw, and that or a
                // non-numeric value keeps the default for that key only.
                try { defaultMaxRetryNum = Integer.parseInt(taskd_conf.getProperty("DEFAULT_MAX_RETRY_NUM")); } catch (Throwable th) {}
                try { defaultMaxDelaySec = Integer.parseInt(taskd_conf.getProperty("DEFAULT_MAX_DELAY_SEC")); } catch (Throwable th) {}
                try { defaultFirstDelaySec = Integer.parseInt(taskd_conf.getProperty("DEFAULT_FIRST_DELAY_SEC")); } catch (Throwable th) {}
                try { defaultIncreaseDelaySec = Integer.parseInt(taskd_conf.getProperty("DEFAULT_INCREASE_DELAY_SEC")); } catch (Throwable th) {}
                try { defaultIncreaseDelayStep = Integer.parseInt(taskd_conf.getProperty("DEFAULT_INCREASE_DELAY_STEP")); } catch (Throwable th) {}
            } 
        }
    }

    /**
     * This method splits the command line to args. The standard expects: "four score and seven years ago"
     * (without the double qootes) split to array with six elements four, score, and, seven, years, ago.
     * Single or double quotes group words, a backslash escapes the next character.
     */
    static public Vector<String> parseCommandLine(String command) {
        // A null command gives null, not an empty vector; callers must tell these apart.
        if (command == null)
            return null;

        Vector<String> ret = new Vector(16);
        String cur = "";

        // A space can never be a quote character, so it serves as the marker for being outside
        // quotes.
        char openingQuote = ' '; // behaves as no quoting if == ' '

        // Set by a quote pair or an escape, so that "" or a lone escaped character still produces
        // an argument even though cur is empty.
        boolean added_empty = false;
        boolean escape = false;
        // as long as we encounter non space we're ok to add empty one
        // after the first quote we can add one space

        try {
            for (int s = 0; s < command.length(); s++) {
                char c = command.charAt(s);
                // The escaped character is taken literally, including a space, a quote or a
                // backslash. A trailing backslash is dropped.
                if (escape) {
                    cur += c;
                    escape = false;
                    added_empty = true;
                }
                else if (c == '\\') {
                    escape = true;

                }
                else if (c == ' ') { // space
                    if (openingQuote != ' ') // inside quote
                        cur += ' ';
                    else { // outside quote
                        // Runs of spaces collapse, and an empty argument appears only when it was
                        // quoted. For example, a "" b gives [a, "", b], while a then two spaces
                        // then b gives [a, b].
                        if (cur.length() > 0 || added_empty)
                            ret.add(cur);
                        cur = "";
                        added_empty = false;
                    }
                }
                else if (c == openingQuote) {
                    added_empty = true;
                    openingQuote = ' ';

                }
                else if ((c == '\'' || c == '\"') && openingQuote == ' ') {
                    openingQuote = c;

                }
                else { // char
                    cur += c;
                }

            }
            // An unterminated quote leaves the rest of the line, spaces included, as the last
            // argument.
            if (cur.length() > 0 || added_empty)
                ret.add(cur);
        }
        catch (Throwable th) {} // ignore, if we couldn't parse the end then so be it
        return ret;
    }

    /**
     * Returns the display name of this base task.
     * The taskd may use it to display the current tasks.
     */
    protected String getDisplayName(Properties args) {
        return "Unknown base task";
    }

    /**
     * Returns the user facing display name of this base task.
     * The taskd may use it to display the current tasks.
     */
    final public String getDisplayName(String[] argv) {
        Properties props = new Properties();
        // The parseArguments result is ignored here and in the other String[] wrappers except run,
        // so the Properties overload may see partly filled properties.
        parseArguments(argv, props);
        return getDisplayName(props);
    }

    /**
     * This method should return a list of resources this task depends on.
     * It is used by the multithreaded taskd scheduler.
     * The default behavior is to return a list with one element ("System").
     *@param args the parameters of the task.
     */
    protected List<String> getResources(Properties args) {
        // A new list is built on every call, so the caller may modify it.
        List<String> resourceList = new ArrayList<String>();
        resourceList.add("System");
        return resourceList;
    }

    /**
     * This method should return a list of resources this task depends on.
     * It is used by the multithreaded taskd scheduler.
     * The default behavior is to return a list with one element ("System").
     *@param argv the parameters of the task.
     */
    final public List<String> getResources(String[] argv) {
        Properties props = new Properties();
        parseArguments(argv, props);
        return getResources(props);
    }

    /**
     * This method should return the property list given by the string variable.
     * There is two built in variables of BaseTask: "1PST" and "1PPE".
     * If the string is "1PST" should return the name of the study, if the string is "1PPE"
     * then should return the name of the peer.
     * Note, that if a studyoid(the wildcard #1PST) was included among the parameters of the task,
     * then the getProperty of the superclass will return it. But if it was not included
     * among the parameters of the task, then this method should return it.
     * The same rules apply to peers (wildcard #1PPE).
     *@param args the command lines parameters of the program.
     */
    protected String getProperty(String variable, Properties args) {
        if ("1PST".equals(variable)) {
            return "Unknown study";
        }
        else if ("1PPE".equals(variable)) {
            return "Unknown peer";
        }
        // An unknown variable yields an empty string, never null.
        return "";
    }

    /**
     * This method should return the property list given by the string variable.
     * There is two built in variables of BaseTask: "1PST" and "1PPE".
     * If the string is "1PST" should return the name of the study, if the string is "1PPE"
     * then should return the name of the peer.
     * Note, that if a studyoid(the wildcard #1PST) was included among the parameters of the task,
     * then the getProperty of the superclass will return it. But if it was not included
     * among the parameters of the task, then this method should return it.
     * The same rules apply to peers (wildcard #1PPE).
     *@param variable the string token of the variable
     *@param argv the command lines parameters of the program.
     */
    final public String getProperty(String variable, String[] argv) {
        Properties props = new Properties();
        parseArguments(argv, props);
        return getProperty(variable, props);
    }

    /**
     * This method return the time intervall given in seconds, when the
     * taskd should try again to run the program after the new attempt.
     * @param retryNum the number of attempts made so far to the current task.
     * @return the seconds between retries. If it returns -1 then the taskd will not
     * reschedules this task.
     */
    public int getRetrySec(int retryNum) {
        // a positive maximum limits the number of retries
        if (defaultMaxRetryNum > 0 && retryNum >= defaultMaxRetryNum)
            return -1;

        // defaultMaxDelaySec caps the result, and is returned if the formula throws, that is, when
        // defaultIncreaseDelayStep is 0. With the defaults, retries 0 to 4 wait 120 s, 5 to 9 wait
        // 720 s and 10 to 14 wait 1320 s, and 7200 s from retry 60 on.
        int sec = defaultMaxDelaySec;
        try {
            sec = Math.min(defaultMaxDelaySec, defaultFirstDelaySec 
                + (retryNum/defaultIncreaseDelayStep)*defaultIncreaseDelaySec);
        }
        catch (Throwable th) {}
        return sec;
    }

    /**
     * Should return the message which will be displayed on the Today page or on a popup.
     *@param args the command lines parameters of the program.
     *@param importance the importance of the message
     *@param taskstatus the status of the task: 0 indicates that it just has
     *been started, 1 means that it has been aborted, and 2 means that the
     *script has just finished and the task can be deleted.
     */
    protected DrWatson getWatsonMessage(Properties args, int importance, int taskstatus) {
        // null means that no message is shown.
        return null;
    }

    /**
     * Should return the message which will be displayed on the Today page or on a popup.
     *@param importance the importance of the message
     *@param taskstatus the status of the task: 0 indicates that it just has
     *been started, 1 means that it has been aborted, and 2 means that the
     *script has just finished and the task can be deleted.
     */
    final public DrWatson getWatsonMessage(String[] argv, int importance, int taskstatus) {
        Properties props = new Properties();
        parseArguments(argv, props);
        return getWatsonMessage(props, importance, taskstatus);
    }

    /**
     * Should clean up allocated files. It will be called after the task has finished.
     * @param args the command line arguments of the program as a properties object
     */
    protected void cleanup(Properties args) {
    }

    /**
     * Should clean up allocated files. It will be called after the task has finished.
     * @param argv the command line arguments of the program as a string array
     */
    final public void cleanup(String[] argv) {
        Properties props = new Properties();
        parseArguments(argv, props);
        cleanup(props);
    }

    /**
     * Returns the name of the java task with the command line parameters.
     *@param args the command line parameters of the script.
     */
    protected String toPrintString(Properties args) {
        return "Unknown java task";
    }

    /**
     * Returns the name of the java task with the command line parameters.
     * args is the command line parameters of the script.
     */
    final public String toPrintString(String[] args) {
        Properties props = new Properties();
        parseArguments(args, props);
        return toPrintString(props);
    }

    /**
     * This method prints the task with line parameters to the writer wr.
     *@param wr the PrintWriter on which the output will go.
     *@param args the command lines parameters of the program.
     */
    private final void printTask(PrintWriter wr, String[] args) {
        wr.println(toPrintString(args));
    }

    /**
     * This method prints the task with line parameters to the OutputStream os.
     *@param os the OutputStream on which the output will go.
     *@param args the command lines parameters of the program.
     */
    final public void print(OutputStream os, String[] args) {
        // Autoflush makes each println flush. The stream is not closed here, so it stays open for
        // the caller.
        printTask(new PrintWriter(os, true), args);
    }

    /**
     * This method prints the task with line parameters to the Writer wr.
     *@param wr the Writer on which the output will go.
     *@param args the command lines parameters of the program.
     */
    final public void print(Writer wr, String[] args) {
        printTask(new PrintWriter(wr, true), args);
    }

    /**
     * Fills args from argv and returns false when argv cannot be parsed. Only run acts on false.
     */
    protected abstract boolean parseArguments(String[] argv, Properties args);

    /**
     * This method runs the script.
     * @param props the properties object representing the command line parameters of the program.
     * @param taskid The task ID.
     * @param ctx The script context.
     * Returns -1 if some error occured, 0 if the command ran sucessfully.
     */
    protected abstract int runCommand(Properties props, int taskid, IMScriptContext ctx);

    /**
     * This method runs the script. It takes the following parameters:
     * @param argv a String array representing the command line parameters of the program.
     * @param taskid the task number that taskd sent to this program. This is a unique number within the session of taskd.
     * @param jobid The job ID
     * @param subjobid The sub job ID
     * Returns -1 if some error occured, 0 if the command ran sucessfully.
     * @see mellevex.taskd.Taskd
     */
    public int run(String[] argv, int taskid, String jobid, String subjobid) {
        Properties props = new Properties();
        if (!parseArguments(argv, props)) {
            // On a parse failure, runCommand is never called.
            return -1;
        }
        
        // Each run gets a new context, so child numbering starts again per run.
        return runCommand(props, taskid, new IMScriptContext(jobid, subjobid));
    }

    /**
     * Called by Taskd at start of batch processing.
     *@param props the command lines parameters of the program.
     *@param start the number of this call within the batch.
     */
    protected int batchOpen(Properties props, int start) {
        return 0;
    }

    /**
     * Called by Taskd at start of batch processing.
     *@param argv the command lines parameters of the program.
     *@param start the number of this call within the batch.
     */
    final public int batchOpen(String[] argv, int start) {
        Properties props = new Properties();
        parseArguments(argv, props);

        return batchOpen(props, start);
    }

    /**
     * Called by Taskd at end of batch processing
     *@param props the command lines parameters of the program.
     *@param start the number of this batch.
     */
    protected boolean batchClose(Properties props, int start) {
        return true;
    }

    /**
     * Called by Taskd at end of batch processing
     *@param argv the command lines parameters of the program.
     *@param start the number of this batch.
     */
    final public boolean batchClose(String[] argv, int start) {
        Properties props = new Properties();
        parseArguments(argv, props);
        return batchClose(props, start);
    }

    /**
     * Returns the criteria with which the task can be collapsed,
     * or null if the script is not {@link Collapsible}.
     */
    final public TaskDuplicate getDuplicateID(String[] argv) {

        // Arguments are parsed only for Collapsible scripts; otherwise the result is null without
        // parsing.
        if (this instanceof Collapsible) {
            Collapsible cthis = (Collapsible) this;
            Properties props = new Properties();
            parseArguments(argv, props);
            return cthis.getDuplicateID(props);
        }
        else {
            return null;
        }
    }
}
