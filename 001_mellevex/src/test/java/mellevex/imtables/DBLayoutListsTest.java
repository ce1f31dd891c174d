/*
 * Prints the scheduler log list and the task daemon's job, subjob and task lists through Table and
 * checks their rows as plain text. rows pulls each BgRow row's X0 cells out of the HTML and adds
 * the page line. table builds a descriptor from the layout type's default field manager and
 * worklist parameters. logs and tasks each print one page for the given request parameters. The
 * log test installs views and rereads the field definitions before inserting rows. The task test
 * writes suspended task files, starts bin/taskd and waits for its RMI registry entry before
 * asking.
 */
package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The lists of DB layouts as their pages join them: the logs (/imadmin/logs.jsp, current and
 * archived, with a calculated column) and the job, subjob and task lists of the task daemon.
 */
public class DBLayoutListsTest
{
    /** The cells of the list's rows, each row's cells joined by '|', then the page line. */
    static List<String> rows(String page)
    {
        List<String> rows = new ArrayList<String>();
        // Only rows with class BgRow are taken, so header and other table rows are skipped.
        Matcher row = Pattern.compile("(?s)<TR class=BgRow[^>]*>(.*?)</TR>").matcher(page);
        while (row.find())
        {
            // Each cell becomes its text followed by '|', then any tags left inside are stripped.
            // A row of three cells therefore reads 'a|b|c|'.
            rows.add(row.group(1).replaceAll("(?s)\\s*<TD class=\"X0\" >(.*?)</TD>\\s*", "$1|").replaceAll("<[^>]+>", ""));
        }
        Matcher count = Pattern.compile("Page \\d+ of \\d+ \\(\\d+\\)").matcher(page);
        // Without a page line, the whole page is added instead, so a failing assertion shows what
        // was printed.
        rows.add(count.find() ? count.group() : page);
        return rows;
    }

    static TableDescriptor table(IMSession s, String page, String layoutType)
    {
        TableDescriptor td = new TableDescriptor(page);
        td.setFieldManager(DBLayoutFactory.getDefaultFieldManager(s, layoutType));
        TableParams tp = new WorklistTableParams(s, s.getProfileUser(), true, s.isRegisteredViewer());
        td.setTableParams(tp);
        return td;
    }

    static String logs(String... params) throws Exception
    {
        PageSession p = new PageSession("admin", "A", params);
        TableDescriptor td = table(p.session, "/imadmin/logs.jsp", "schLog");
        td.setResult(new DBLogsResult(td, p.session, new String[]{"0LOI", "0LED"}, true));
        new Table(td).print(p.session);
        return p.text();
    }

    @Test
    public void logsListCurrentAndArchivedEntries() throws Exception
    {
        TestSupport.clear("SchedulerLog", "SchedulerLogArchive", "SchedulerOrder");
        // installed as the setup does it, and the program's fields read again as at its start
        TestSupport.runMain(cases.SqlUserFieldsAndCopiedTables.class);
        TestSupport.runMain(cases.SqlViews.class);
        // Rereads FIELDSTBL and TYPESTBL into the shared default field manager after the install,
        // so the fields the install added are known to the lists below.
        IMBaseFieldManager.DEFAULTFIELDMANAGER.initFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"));
        TestSupport.sql("insert into SchedulerOrder (ORDERID, ORDERACCNO) values (1, 'ACC1'), (2, 'ACC2')");
        // Row 9 logs the TIME table with no order and no state, so its account and state cells
        // print as &nbsp;.
        TestSupport.sql("insert into SchedulerLog (LOGID, LOGEVENTDATE, LOGEVENTTIME, LOGSTATE, ORDERID, LOGACTION, LOGTABLE) values "
            + "(1, '20240105', '101500', 0, 1, 'created', 'SchedulerOrder'), (2, '20240106', '090000', 100, 2, 'final', 'SchedulerOrder'),"
            + "(9, '20240107', '000000', NULL, NULL, 'tick', 'TIME')");
        // Archived entries join the current ones in the same list, which gives four rows in all.
        TestSupport.sql("insert into SchedulerLogArchive (LOGID, LOGEVENTDATE, LOGEVENTTIME, LOGSTATE, ORDERID, LOGACTION, LOGTABLE) values "
            + "(3, '20230101', '080000', -80, 1, 'old', 'SchedulerOrder')");
        File calc = new File(TestSupport.dir("DATA"), "calculated_fields/schLog");
        calc.mkdirs();
        // The calculated field x9A subtracts 0LED, the entry's time, from the current date-time,
        // and prints the result as an interval.
        Helper.writeTextFile(calc + "/x9A.exp", "sub(curdatetime(), 0LED)");

        String page = logs("cFields", "0LID,0LED,0LAC,0ZAN,0LST", "cSort_0", "d_0LED");
        // Sorted by 0LED descending. LOGSTATE 0, 100 and -80 print as Unviewed, Final and Ordered.
        assertEquals("[9|01/07/2024 00:00:00|tick|&nbsp;|&nbsp;|, 2|01/06/2024 09:00:00|final|ACC2|Final|, "
            + "1|01/05/2024 10:15:00|created|ACC1|Unviewed|, 3|01/01/2023 08:00:00|old|ACC1|Ordered|, Page 1 of 1 (4)]", rows(page).toString());
        // a filter on a joined table; time entries of the date range stay
        page = logs("cFields", "0LID", "cSort_0", "a_0LID", "qf_0ZAN", "ACC1", "qf_0LED", "20240101-20241231");
        // Entry 3 is ACC1 but falls outside 2024, so it drops out. Entry 9 has no account but
        // still stays.
        assertEquals("[1|, 9|, Page 1 of 1 (2)]", rows(page).toString());
        // the calculated column: the time since the entry (an interval), the oldest first
        page = logs("cFields", "0LID,x9A", "cSort_0", "d_x9A");
        List<String> r = rows(page);
        assertEquals(r.toString(), "Page 1 of 1 (4)", r.get(4));
        // A descending interval puts the oldest entry, 3 from 2023, first and the newest, 9, last.
        // The day count is checked only as 3 to 5 digits because it grows with today's date.
        assertTrue(r.toString(), r.get(0).matches("3\\|\\d{3,5} days, \\d\\d:\\d\\d:\\d\\d\\|") && r.get(3).startsWith("9|"));
        // no fields of its own: its layout's default ones (the system's default list), fetched
        assertEquals("[01/05/2024 10:15:00|&nbsp;|created|Unviewed|ACC1|, 01/06/2024 09:00:00|&nbsp;|final|Final|ACC2|, "
            + "01/01/2023 08:00:00|&nbsp;|old|Ordered|ACC1|, 01/07/2024 00:00:00|&nbsp;|tick|&nbsp;|&nbsp;|, Page 1 of 1 (4)]",
            rows(logs("cSort_0", "a_0LID")).toString());
    }

    static String tasks(String layoutType, String subType, String page, String jobID, String... params) throws Exception
    {
        PageSession p = new PageSession("admin", "A", params);
        TableDescriptor td = table(p.session, page, layoutType);
        TasksResult result = new TasksResult(td, DBLayoutFactory.getDefaultDBLDS(p.session, layoutType), subType, jobID);
        td.setResult(result);
        new Table(td).print(p.session);
        // m_success must be true after printing, so a failed query to the daemon fails the test
        // rather than showing an empty list.
        assertTrue(result.m_success);
        return p.text();
    }

    static boolean bound(int port)
    {
        try
        {
            // The daemon counts as up once its registry lists EradTaskInfo. Any exception, such as
            // one thrown before the registry exists, means not yet.
            return java.util.Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", port).list()).contains("EradTaskInfo");
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void jobSubjobAndTaskListsOfTheRunningDaemon() throws Exception
    {
        File suspended = new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"), ".suspended");
        suspended.mkdirs();
        // Each task has an id, job, subjob, user and job name. LT1 and LT2 share job LJ1, each in
        // its own subjob.
        String[][] tasks = {{"LT1", "LJ1", "S1", "doc", "Forward"}, {"LT2", "LJ1", "S2", "doc", "Forward"}, {"LT3", "LJ2", "S3", "ann", "Archive"}};
        for (String[] t : tasks)
        {
            // Each file holds the command line, then TYPE, JOBID, SUBJOBID, JOBINFO with the user
            // and job name fields, and CREATED in epoch seconds.
            Helper.writeTextFile(suspended + "/" + t[0], "/bin/true " + t[0] + "\nTYPE=sh\nJOBID=" + t[1] + "\nSUBJOBID=" + t[2]
                + "\nJOBINFO=#1USE=" + t[3] + "#1JNA=" + t[4] + "\nCREATED=1700000000\n");
        }
        // The script path is relative to the working directory. Its output goes to TMP/taskd.out
        // for when startup fails.
        Process daemon = new ProcessBuilder(new File("../bin/taskd").getAbsolutePath()).redirectErrorStream(true)
            .redirectOutput(new File(TestSupport.dir("TMP"), "taskd.out")).start();
        try
        {
            int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
            for (int i = 0; !bound(port); i++)
            {
                // Polls every 100 ms and gives up after 150 tries, about 15 seconds.
                assertTrue("the daemon did not start", i < 150);
                Thread.sleep(100);
            }
            String page = tasks("job", "Job", "/imadmin/jobs.jsp", null, "cFields", "1JID,1JNA,1SNO,1TNO,1USE", "cSort_0", "a_1JID", "qf_1JID", "LJ*");
            // 1SNO and 1TNO count subjobs and tasks: two and two for LJ1, one and one for LJ2.
            assertEquals("[LJ1|Forward|2|2|doc|, LJ2|Archive|1|1|ann|, Page 1 of 1 (2)]", rows(page).toString());
            // The task count links to the subjob list filtered on the job and a non-empty queue,
            // the same parameters the next request uses.
            assertTrue(page, page.contains("<A href=\"/imadmin/subjobs.jsp?qf_1JID=LJ1&qf_1QUE=!Empty\">2</A>"));
            // the job list's link to the subjobs
            page = tasks("subjob", "Subjob", "/imadmin/subjobs.jsp", null, "cFields", "1SID,1JID,1TNO", "cSort_0", "a_1SID", "qf_1JID", "LJ1",
                "qf_1QUE", "!Empty");
            assertEquals("[S1|LJ1|1|, S2|LJ1|1|, Page 1 of 1 (2)]", rows(page).toString());
            page = tasks("task", "Task", "/imadmin/tasksnew.jsp", "LJ2", "cFields", "1TID,1QUE,1COM,1USE");
            assertEquals("[LT3|Suspended|/bin/true LT3|ann|, Page 1 of 1 (1)]", rows(page).toString());
            page = tasks("task", "Task", "/imadmin/tasksnew.jsp", "LJ2");
            // Without cFields, the task layout's default columns are shown, including the creation
            // time printed from CREATED.
            assertEquals("[LT3|Archive|Suspended|/bin/true LT3|0|&nbsp;|ann|11/14/2023 22:13:20|, Page 1 of 1 (1)]", rows(page).toString());
        }
        finally
        {
            // Waits for the daemon to end before deleting the task files. The files are removed
            // even when an assertion failed.
            daemon.destroy();
            daemon.waitFor();
            for (String[] t : tasks)
            {
                new File(suspended, t[0]).delete();
            }
        }
    }
}
