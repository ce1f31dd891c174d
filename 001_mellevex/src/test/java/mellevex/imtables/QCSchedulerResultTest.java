package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableDescriptor;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The scheduler quality check list (the page behind the scheduler licence check): received
 * studies without an order number, each classified by the scheduler orders of its accession
 * number (=ORM).
 */
public class QCSchedulerResultTest
{
    @Test
    public void studiesAreClassifiedByTheirSchedulerOrders() throws Exception
    {
        TestSupport.clear("Dcstudy", "SchedulerOrder");
        TestSupport.sql("insert into SchedulerOrder (ORDERID, ORDERSTATE, ORDERACCNO) values (1, 10, 'A2'), (2, 10, 'A2'),"
            + " (3, 10, 'A3'), (4, 10, 'A4'), (5, 10, 'A5'), (6, -35, 'A1')");
        String[][] rows = { { "q1", "0", "A1", null }, { "q2", "0", "A2", null }, { "q3", "0", "A3", null },
            { "q4", "0", "A4", null }, { "q5", "0", "A5", null }, { "q6", "0", "A6", "7" },
            { "x4", "0", "A9", "4" }, { "o5", "-1", "A5", "5" } };
        for (String[] r : rows)
        {
            TestSupport.sql("insert into Dcstudy (STYIUID, MAINST, ACCNO, ORDERNUM, PNAME) values (?, ?, ?, ?, 'Doe^Ann')", (Object[]) r);
        }
        TableDescriptor td = new TableDescriptor("/cases/qcscheduler.jsp");
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL")));
        WorklistTableParams tp = new WorklistTableParams("boss");
        tp.setDefaultFields(new String[] { "SYUI", "ACCN" });
        tp.setDefaultSort(new String[] { "a_SYUI" });
        td.setTableParams(tp);
        QCSchedulerResult r = new QCSchedulerResult(td);
        td.setResult(r);
        List<String> found = new ArrayList<String>();
        while (r.next())
        {
            found.add(r.getValue("SYUI") + "=" + r.getValue("=ORM"));
        }
        // none (the cancelled order doesn't count), several, one no study has, one of another
        // study; q5's order is only held by an order row, so q5 is left out
        assertEquals("[q1=1, q2=2, q3=3, q4=4]", found.toString());
    }
}
