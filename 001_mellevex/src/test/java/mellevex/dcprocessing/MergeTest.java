/*
 * Builds the merge screen for two received studies of one patient, then merges them and checks the
 * database, the files and the operations log. Each study gets its own LimitedSQLResult filtered on
 * its UID, and IMMergeResult combines the two into a table sorted by date. A MergeAction cell
 * prints a cPrimary radio button for each row. Merge.mergeStudies then keeps a as the primary and
 * merges b into it, and the test polls viewlog.sh until the merge entry appears.
 */
package mellevex.dcprocessing;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.IMLogsResult;
import mellevex.imtables.IMMergeResult;
import mellevex.imtables.LimitedSQLResult;
import mellevex.imtables.MergeAction;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.PageSession;
import mellevex.tables.Result;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.HoverTable;
import mellevex.scheduler.SchedulerInterface;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;
import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The merging screen as /cases/index.jsp (cOper=merge) shows it, the checked studies each a result
 * of their own merged by date with the primary's radio (MergeAction), and Merge.mergeStudies
 * applied: the primary keeps its UID, the other study's objects join it; the merging user is logged.
 */
public class MergeTest
{
    static final String ROOT = "1.2.20." + System.currentTimeMillis();

    @Test
    public void theOtherStudysObjectsJoinThePrimary() throws Exception
    {
        TestSupport.clear("Dcstudy", "Dcobject");
        String a = ROOT + ".1", b = ROOT + ".2";
        // Both studies come from AutoCorrectionTest.receive with the same patient P20 and one
        // object each, so a should hold two objects after the merge.
        AutoCorrectionTest.receive(b, "P20", "A2", 60);
        AutoCorrectionTest.receive(a, "P20", "A1", 60);
        // Dating b in 2023 puts it first under the a_DATE sort, ahead of a, whose date the output
        // is expected to show as 2024.
        TestSupport.sql("update Dcstudy set STYDATE='20230101' where STYIUID=?", b);
        IMFieldManager fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL"));

        PageSession p = new PageSession("doc", "Q");
        TableDescriptor td = new TableDescriptor("/cases/index.jsp", false, false, false, true);
        td.setFieldManager(fm);
        TableParams tp = new TableParams();
        tp.setFields(new String[]{"PAID", "DATE", "SYUI"});
        tp.setSort(new String[]{"a_DATE"});
        Result[] parts = new Result[2];
        for (int i = 0; i < 2; i++)
        {
            TableParams one = new TableParams();
            one.setFields(tp.getFields());
            Properties f = new Properties();
            f.setProperty("SYUI", "\"" + (i == 0 ? a : b) + "\"");
            one.setFilters(f);
            parts[i] = new LimitedSQLResult(fm, one, null, 1);
        }
        td.setTableParams(tp);
        td.addCell(new ActionCell(td, "SYUI", new Action[]{new MergeAction(td.getTableProperties(), null,
            new Hashtable<String, Vector<String>>(), true, new HoverTable(null))}), null);
        td.setResult(new IMMergeResult(parts, fm, tp, null));
        new Table(td).print(p.session);
        // The first row printed, b, carries the checked radio and a follows unchecked; (?s) lets
        // .* span the line breaks of the HTML.
        assertTrue(p.text(), p.text().matches("(?s).*NAME=\"cPrimary\" VALUE=\"" + b + "\" checked>.*P20.*2023"
            + ".*NAME=\"cPrimary\" VALUE=\"" + a + "\">.*P20.*2024.*"));

        // a is passed as the primary and b in the array of studies merged into it, with doc as the
        // user written to the log.
        assertTrue(new Merge().mergeStudies(a, new String[]{b}, fm, new Syslog("merge", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), "doc"));
        // a stays undeleted and counts two objects: its own and the one taken over from b.
        assertEquals("[no, 2]", java.util.Arrays.toString(TestSupport.rows("select Dcstudy_D, NUMOBJECTS from Dcstudy where STYIUID=?", a).get(0)));
        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", b).get(0)[0]);
        assertEquals(0, TestSupport.rows("select * from Dcobject where STYIUID=?", b).size());
        // its object references went with its rows, so that its folder is released
        assertFalse(new java.io.File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + b + "/" + b + ".1.1").exists());
        String moved = RepositoryHandler.getLocation(RepositoryHandler.DATA, a) + "/" + b + ".1.1";
        // The moved file keeps b's name inside a's data folder, but its Study Instance UID
        // (0020,000D) now reads a.
        assertTrue(Helper.runCommand(new String[]{"dcmdump", "-q", "+P", "0020,000d", moved}).contains("[" + a + "]"));

        // the merge and the other study's removal are logged under the user who merged
        String now = Helper.calcDayTimeStr(new GregorianCalendar()), log = "";
        // Log entries may appear late, so the log for a span around now is read up to 50 times,
        // 100 ms apart (about five seconds in all), until the merge line for a shows up.
        for (int i = 0; i < 50 && !log.contains(" merge STUDY 0 doc " + a); i++)
        {
            Thread.sleep(100);
            log = Helper.runCommand(new String[]{IMEnvBase.getEnv("LOG_HOME") + "/viewlog.sh", "-s", IMLogsResult.tailorDTString(
                SchedulerInterface.addToDateTime(now, -60)), "-e", IMLogsResult.tailorDTString(SchedulerInterface.addToDateTime(now, 60))});
        }
        assertTrue(log, log.contains(" delete STUDY 0 doc " + b + " ") && log.contains(" merge STUDY 0 doc " + a + " "));
    }
}
