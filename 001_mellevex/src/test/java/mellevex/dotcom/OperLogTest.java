package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMLogsFieldManager;
import mellevex.imtables.IMLogsResult;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import org.junit.After;
import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The operator log list (IMLogsResult): the OperLogEntry lines that syslog routes to
 * /var/log/mellevex.log (the shipped rsyslog rule, see .ci/run), read by $LOG_HOME/viewlog.sh
 * here and on the child B (/dotcom/traverse.jsp), merged by time (B's as its clock correction
 * tells), their fields decoded; the links of its page.
 */
public class OperLogTest
{
    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    static String rows(IMLogsResult r)
    {
        StringBuilder sb = new StringBuilder();
        while (r.next())
            sb.append(r.getValue("ACTN")).append(' ').append(r.getValue("SYUI")).append(' ').append(r.getValue("USID"))
                .append(' ').append(r.getValue("Message")).append(' ').append(r.getValue("LocalTime")).append('\n');
        return sb.toString();
    }

    @Test
    public void anOperatorLogLineIsListedWithThoseOfTheChild() throws Exception
    {
        String study = "1.2.22.9." + System.currentTimeMillis();
        String t = SchedulerInterface.addToDateTime(Helper.calcDayTimeStr(new GregorianCalendar()), -60);
        String bLine = t.substring(0, 4) + " " + IMLogsResult.prpMonths.getProperty(t.substring(4, 6)) + " " + t.substring(6, 8)
            + " " + IMLogsResult.tailorDTString(t).substring(11) + " hostB ObjectForward fwd OBJECT 0 tester " + study + " - CT - - sent%20to%20C";
        // B's clock is an hour ahead: its line is listed at the time here, with its own local time
        String stamp = bLine.replaceFirst(" ObjectForward .*", " taskd timestamp OTHER 0 - " + DotcomConfig.selfId() + " - - 3600 - -");
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "obsolete");
        entry.setField(OperLogEntry.FIELD.USER, "admin");
        entry.setField(OperLogEntry.FIELD.STUDY, study);
        entry.setField(OperLogEntry.FIELD.MESSAGE, "obsolete on 100%");
        entry.log(new Syslog("OperLogTest", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), 6);

        try (Peer b = DotcomTraversalTest.child(false, "DEVICE=B\nSTARTTIME=19700101_000000\n" + stamp + "\n" + bLine + "\n"))
        {
            TableParams tp = new TableParams();
            tp.setFields(new IMLogsFieldManager().getFields());
            Properties filter = new Properties();
            filter.setProperty("SYUI", study);
            tp.setFilters(filter);
            String rows = "";
            for (int i = 0; i < 50 && !rows.contains("obsolete " + study); i++)
            {
                Thread.sleep(100);
                rows = rows(new IMLogsResult(new IMLogsFieldManager(), tp, tp.getFields(), new IMSession()));
            }
            assertTrue(rows, rows.matches("fwd " + study + " tester sent to C " + t + "\nobsolete " + study
                + " admin obsolete on 100% \\d{8}_\\d{6}\n"));
            assertEquals("/dotcom/traverse.jsp", b.requests.get(b.requests.size() - 1).path);

            // the sort and page links of its page (one row a page) stay in the operator log
            PageSession p = new PageSession("admin", "A");
            TableDescriptor td = new TableDescriptor("/imadmin/logs.jsp?cOperLog=true");
            td.setFieldManager(new IMLogsFieldManager());
            tp.setPageSize(1);
            td.setTableParams(tp);
            td.setResult(new IMLogsResult(td.getFieldManager(), tp, tp.getFields(), p.session));
            new Table(td).print(p.session);
            assertTrue(p.text(), p.text().contains("href=\"/imadmin/logs.jsp?cOperLog=true&amp;cPage=2&amp;cPageSize=1&amp;"));
            assertTrue(p.text(), p.text().contains("href=\"/imadmin/logs.jsp?cOperLog=true&amp;cPage=1&amp;cPageSize=1&amp;cFields="));
        }
    }
}
