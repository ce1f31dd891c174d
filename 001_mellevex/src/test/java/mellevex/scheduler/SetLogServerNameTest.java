/*
 * Inserts two live log rows, one naming another server and one with none, plus one archived row.
 * It then runs SetLogServerName's main and expects every row to carry DotcomConfig.selfId().
 */
package mellevex.scheduler;

import mellevex.TestSupport;
import mellevex.dotcom.DotcomConfig;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * bin/run mellevex.scheduler.SetLogServerName: every scheduler log row, archived ones too, names
 * this server as its log server.
 */
public class SetLogServerNameTest
{
    @Test
    public void theLogRowsNameThisServer() throws Exception
    {
        TestSupport.clear("SchedulerLog", "SchedulerLogArchive");
        TestSupport.sql("insert into SchedulerLog (LOGACTION, LOGSERVER) values ('Created', 'old'), ('Arrived', null)");
        TestSupport.sql("insert into SchedulerLogArchive (LOGID, LOGACTION) values (7, 'Done')");
        TestSupport.runMain(SetLogServerName.class);
        String self = DotcomConfig.selfId();
        // group_concat joins both live rows, so two selfIds separated by a space means both rows
        // were set.
        assertEquals(self + " " + self, TestSupport.rows("select group_concat(LOGSERVER separator ' ') from SchedulerLog").get(0)[0]);
        assertEquals(self, TestSupport.rows("select LOGSERVER from SchedulerLogArchive").get(0)[0]);
    }
}
