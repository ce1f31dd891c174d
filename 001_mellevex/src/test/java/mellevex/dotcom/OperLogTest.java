package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMLogsFieldManager;
import mellevex.imtables.IMLogsResult;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import org.junit.After;
import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The operator log list (IMLogsResult): the OperLogEntry lines that syslog routes to
 * /var/log/mellevex.log (the shipped rsyslog rule, see .ci/run), read by $LOG_HOME/viewlog.sh
 * here and on the child B (/dotcom/traverse.jsp), merged by time.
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
            sb.append(r.getValue("ACTN")).append(' ').append(r.getValue("SYUI")).append(' ').append(r.getValue("USID")).append('\n');
        return sb.toString();
    }

    @Test
    public void anOperatorLogLineIsListedWithThoseOfTheChild() throws Exception
    {
        String study = "1.2.22.9." + System.currentTimeMillis();
        String t = SchedulerInterface.addToDateTime(Helper.calcDayTimeStr(new GregorianCalendar()), -60);
        String bLine = t.substring(0, 4) + " " + IMLogsResult.prpMonths.getProperty(t.substring(4, 6)) + " " + t.substring(6, 8)
            + " " + IMLogsResult.tailorDTString(t).substring(11) + " hostB ObjectForward fwd OBJECT 0 tester " + study + " - CT - - -";
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "obsolete");
        entry.setField(OperLogEntry.FIELD.USER, "admin");
        entry.setField(OperLogEntry.FIELD.STUDY, study);
        entry.log(new Syslog("OperLogTest", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), 6);

        try (Peer b = DotcomTraversalTest.child(false, "DEVICE=B\nSTARTTIME=19700101_000000\n" + bLine + "\n"))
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
            assertEquals("fwd " + study + " tester\nobsolete " + study + " admin\n", rows);
            assertEquals("/dotcom/traverse.jsp", b.requests.get(b.requests.size() - 1).path);
        }
    }
}
