/*
 * Runs every list action check over all owners and logs what the checks print. runCommand goes
 * through the entries of USERS_DATA in name order and hands each owner's filters folder to
 * checkOwner. checkOwner asks every registered action which files are its own and collects the
 * hits as sorted, de-duplicated "action, list, user" keys. It then runs each key once in a fresh
 * IMSession whose output is a LogWriter that turns printed lines into info log entries. For group
 * owners, members supplies the users from the access table. getRetrySec times the next run to the
 * full hour.
 */
package cases;

import mellevex.actions.DcAction;
import mellevex.actions.DcActionManager;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

/**
 * The check of the saved lists' actions (DcAction.checkAction), on every full hour: the task
 * daemon queues it when it starts (Taskd.HOURLY) and the task asks to run again at the next full
 * hour. Checked are the action files of the users' lists ($USERS_DATA/&lt;user&gt;/filters/
 * &lt;list&gt;.$SERVERIP.&lt;ext&gt;) and of the group lists, for each member of the group who has
 * his own (&lt;...&gt;.usr.&lt;user&gt;), or for every member when the group's list has the action.
 * What the actions tell their session goes to the log.
 * <pre>
 * java cases.CheckActions
 * </pre>
 */
public class CheckActions extends IMScript
{
    protected boolean parseArguments(String[] argv, Properties props)
    {
        // Only an empty or missing argument list is accepted, so any argument makes parsing fail.
        return argv == null || argv.length == 0;
    }

    protected String getDisplayName(Properties args)
    {
        return "List actions";
    }

    protected int runCommand(Properties props, int retry, IMScriptContext ctx)
    {
        // listFiles gives null when USERS_DATA is missing or not a readable folder, and then
        // nothing is checked.
        File[] owners = new File(IMEnvBase.getEnv("USERS_DATA")).listFiles();
        if (owners != null)
        {
            Arrays.sort(owners);
            for (File owner : owners)
            {
                // list() is null for an owner without a filters folder, and checkOwner then
                // returns at once.
                checkOwner(owner.getName(), new File(owner, "filters").list());
            }
        }
        return 1;
    }

    /** The action files of one owner's lists, each checked for its users. */
    static void checkOwner(String owner, String[] files)
    {
        if (files == null)
        {
            return;
        }
        // A leading "#" marks a group, and the rest is the group name, so "#ward" checks the
        // members of "ward".
        boolean group = owner.startsWith("#");
        TreeSet<String> users = group ? members(owner.substring(1)) : null;
        TreeSet<String> checks = new TreeSet<String>();
        for (String name : files)
        {
            // For "x.fwd.usr.joe", usr points at ".usr.", the part "x.fwd" goes to the actions,
            // and usr + 5 (the length of ".usr.") yields the member "joe".
            int usr = name.indexOf(".usr.");
            for (DcAction a : DcActionManager.getActions())
            {
                // A null result means the file is not this action's file, so the next action is
                // tried.
                String list = a.listNameOfActionFile(usr < 0 ? name : name.substring(0, usr));
                if (list == null)
                {
                    continue;
                }
                if (!group)
                {
                    // The parts are joined with line breaks so the TreeSet drops repeats of the
                    // same action, list and user and keeps them in order; the split below relies
                    // on names without line breaks.
                    checks.add(a.getName() + "\n" + list + "\n" + owner);
                }
                else if (usr >= 0)
                {
                    // a member's own (not its .add, .tmp ... files)
                    if (users.contains(name.substring(usr + 5)))
                    {
                        // A member's own file counts only while that user is still in the group.
                        checks.add(a.getName() + "\n" + list + "\n" + name.substring(usr + 5));
                    }
                }
                else
                {
                    // A group list file expands to every member, and repeats with a member's own
                    // file collapse in the set.
                    for (String user : users)
                    {
                        checks.add(a.getName() + "\n" + list + "\n" + user);
                    }
                }
            }
        }
        for (String check : checks)
        {
            String[] c = check.split("\n");
            DcAction a = DcActionManager.getActionForName(c[0]);
            // Each check gets its own session and writer, so output from one check never runs into
            // the next.
            IMSession s = new IMSession();
            LogWriter out = new LogWriter();
            s.out = out;
            s.regID = c[2];
            try
            {
                if (group)
                {
                    // Group lists are set up with the group name without its "#".
                    a.setGroupList(c[2], c[1], owner.substring(1));
                }
                else
                {
                    a.setList(c[2], c[1]);
                }
                a.checkAction(s);
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps one failing check from stopping the rest.
                Helper.ERRORLOG("checkActions", c[0] + " of " + owner + "/" + c[1] + ": " + Helper.throwable2String(t));
            }
            // Logs a last line the check printed without a line break.
            out.newLine();
        }
    }

    /** The users of the group. */
    static TreeSet<String> members(String group)
    {
        TreeSet<String> users = new TreeSet<String>();
        PreparedStatement ps = null;
        try
        {
            // The table name comes from the environment, while the group name is bound as a
            // parameter.
            ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("ACCESSTBL") + " where AGROUP=?");
            ps.setString(1, group);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                users.add(rs.getString(1));
            }
            ps.close();
        }
        catch (Exception e)
        {
            // After an error the set keeps the users read so far, possibly none, and the group's
            // lists are then checked for nobody.
            Helper.ERRORLOG("checkActions", "The users of the group " + group + ": " + Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(ps);
        }
        return users;
    }

    /** The seconds to the next full hour. */
    public int getRetrySec(int retryNum)
    {
        Calendar now = Calendar.getInstance();
        // At 14:25:10 this gives 3600 - 1500 - 10 = 2090 seconds, which is 15:00:00.
        return 3600 - now.get(Calendar.MINUTE) * 60 - now.get(Calendar.SECOND);
    }

    /** The output of a check: each line into the log, without its line break tags. */
    static class LogWriter extends JspWriter
    {
        /**
         * Collects the characters of the current line until a line break or newLine ends it.
         */
        private final StringBuilder m_line = new StringBuilder();

        LogWriter()
        {
            // Buffer size 0 with autoFlush, which matches getRemaining returning 0.
            super(0, true);
        }

        public void write(char[] b, int off, int len)
        {
            for (int i = off; i < off + len; i++)
            {
                if (b[i] == '\n')
                {
                    newLine();
                }
                else
                {
                    m_line.append(b[i]);
                }
            }
        }

        public void newLine()
        {
            // " - 3 objects of S compressed<BR>" becomes "- 3 objects of S compressed"; a line
            // that is blank after stripping BR tags is not logged.
            String line = m_line.toString().replaceAll("(?i)</?BR>", "").trim();
            m_line.setLength(0);
            if (line.length() > 0)
            {
                Helper.INFOLOG("checkActions: " + line);
            }
        }

        /**
         * A null String prints as "null", because String.valueOf is used for both the text and the
         * length.
         */
        public void print(String s) { write(String.valueOf(s).toCharArray(), 0, String.valueOf(s).length()); }
        public void print(boolean b) { print(String.valueOf(b)); }
        public void print(char c) { print(String.valueOf(c)); }
        public void print(int i) { print(String.valueOf(i)); }
        public void print(long l) { print(String.valueOf(l)); }
        public void print(float f) { print(String.valueOf(f)); }
        public void print(double d) { print(String.valueOf(d)); }
        public void print(char[] s) { print(String.valueOf(s)); }
        public void print(Object o) { print(String.valueOf(o)); }
        public void println() { newLine(); }
        public void println(boolean x) { print(x); newLine(); }
        public void println(char x) { print(x); newLine(); }
        public void println(int x) { print(x); newLine(); }
        public void println(long x) { print(x); newLine(); }
        public void println(float x) { print(x); newLine(); }
        public void println(double x) { print(x); newLine(); }
        public void println(char[] x) { print(x); newLine(); }
        public void println(String x) { print(x); newLine(); }
        public void println(Object x) { print(x); newLine(); }
        /**
         * Throws away the unfinished line without logging it.
         */
        public void clear() { m_line.setLength(0); }
        public void clearBuffer() { m_line.setLength(0); }
        /**
         * Does nothing, so an unfinished line stays buffered until a line break or close.
         */
        public void flush() { }
        public void close() { newLine(); }
        public int getRemaining() { return 0; }
    }
}
