/*
 * Tests that TransactionManager's main deletes transactions older than a day. It also checks that
 * generateTransactionID returns ids starting with this server's id and an underscore, whose
 * numeric tail grows by one per call.
 */
package mellevex.dotcom;

import mellevex.TestSupport;
import mellevex.util.Helper;
import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * bin/run mellevex.dotcom.TransactionManager purges the transactions older than a day; the ids are
 * numbered per server.
 */
public class TransactionManagerTest
{
    @Test
    public void oldTransactionsArePurgedAndNewIdsNamedAfterTheServer() throws Exception
    {
        TestSupport.clear("Transaction");
        // Rows at 25 and 23 hours old sit on either side of the one-day limit, and only the older
        // one must be removed.
        GregorianCalendar old = new GregorianCalendar();
        old.add(GregorianCalendar.HOUR, -25);
        GregorianCalendar recent = new GregorianCalendar();
        recent.add(GregorianCalendar.HOUR, -23);
        TestSupport.sql("insert into Transaction (TRANSID, TRANSDATE, TRANSSTATE) values ('old', ?, 'Completed'), ('recent', ?, 'InProcess')",
            Helper.calcDayTimeStr(old), Helper.calcDayTimeStr(recent));
        TestSupport.runMain(TransactionManager.class);
        assertEquals("recent", TestSupport.rows("select TRANSID from Transaction").get(0)[0]);
        assertEquals(1, TestSupport.rows("select TRANSID from Transaction").size());

        String first = TransactionManager.generateTransactionID();
        String second = TransactionManager.generateTransactionID();
        assertTrue(first, first.startsWith(DotcomConfig.selfId() + "_"));
        // The number after the last underscore of the second id is the first's plus one.
        assertEquals(Long.parseLong(first.substring(first.lastIndexOf('_') + 1)) + 1, Long.parseLong(second.substring(second.lastIndexOf('_') + 1)));
    }
}
