package mellevex.scheduler;

import mellevex.TestSupport;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The task mellevex.scheduler.UpdateScheduler -f file, run as the task daemon runs it: no
 * scheduler licence exists, so it fails and leaves the orders as they are.
 */
public class UpdateSchedulerTest
{
    @Test
    public void isRefusedWithoutTheSchedulerLicence() throws Exception
    {
        TestSupport.clear("SchedulerOrder", "SchedulerLog");
        TestSupport.sql("insert into SchedulerOrder (ORDERID, ORDERSTATE, ORDERACCNO) values (5, 10, 'A5')");
        File rec = new File(TestSupport.dir("TMP"), "updatescheduler.rec");
        for (String status : new String[] { "Final", "DELETED" })
        {
            Helper.writeTextFile(rec.getPath(), "SchedulerOrderNumber=5\nStatus=" + status + "\nStudyDate=20240105\nStudyTime=101500\n");
            assertEquals(-1, new UpdateScheduler().run(new String[] { "-f", rec.getPath() }, 0, "1", "1"));
        }
        assertEquals("[10, null]", Arrays.toString(TestSupport.rows("select ORDERSTATE, ORDSTYDATE from SchedulerOrder where ORDERID=5").get(0)));
        assertEquals(0, TestSupport.rows("select * from SchedulerLog").size());
    }
}
