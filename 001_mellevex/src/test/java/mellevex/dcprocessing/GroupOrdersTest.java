/*
 * Tests grouping and ungrouping one patient's orders through GroupOrders, against a Dcstudy table
 * reset before each test. setUp inserts four orders (MAINST -1) in groups G1, G2 (two rows) and
 * G4, plus row s5 with MAINST 0 in G4, and opens a session for user doc. group() reads one row's
 * PSTYIUID back, so the tests can compare group UIDs before and after each call.
 */
package mellevex.dcprocessing;

import mellevex.TestSupport;
import mellevex.imsession.IMSession;
import mellevex.tables.PageSession;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Grouping the orders of one patient under one order group UID (PSTYIUID), and ungrouping them
 * with new UIDs from $UTILS_HOME/bin/createUID, each order edited under its study lock.
 */
public class GroupOrdersTest
{
    IMSession m_session;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy");
        // Each triple is STYIUID, PSTYIUID, MAINST; s5 is the only row with MAINST 0, which makes
        // G4 the group that holds a received study.
        String[][] rows = { { "g1", "G1", "-1" }, { "g2", "G2", "-1" }, { "g3", "G2", "-1" }, { "g4", "G4", "-1" }, { "s5", "G4", "0" } };
        for (String[] r : rows)
        {
            TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, PSTYIUID, MAINST, PNAME, PID) values (?, ?, ?, ?, 'Moe^Dan', 'P400')",
                r[0], r[0], r[1], r[2]);
        }
        m_session = new PageSession("doc", "AEI").session;
    }

    static String group(String uid) throws Exception
    {
        return TestSupport.rows("select PSTYIUID from Dcstudy where STYIUID=?", uid).get(0)[0];
    }

    @Test
    public void ordersAreGroupedUnderTheFirstGroup() throws Exception
    {
        // The first named group is kept: g1 together with g2 and g3 from G2 gives three rows under
        // G1.
        assertTrue(GroupOrders.groupOrders(m_session, new String[] { "G1", "G2" }));
        assertEquals(3, TestSupport.rows("select * from Dcstudy where PSTYIUID='G1'").size());
        // a group holding a received study is not regrouped
        assertFalse(GroupOrders.groupOrders(m_session, new String[] { "G1", "G4" }));
        assertEquals("G4", group("g4"));
        // the study locks were given back
        assertTrue(GroupOrders.groupOrders(m_session, new String[] { "G2", "G1" }));
        assertEquals(3, TestSupport.rows("select * from Dcstudy where PSTYIUID='G2'").size());
    }

    @Test
    public void ungroupedOrdersGetNewGroupUIDs() throws Exception
    {
        assertTrue(GroupOrders.ungroupOrders(m_session, new String[] { "g2", "g3" }, false));
        String a = group("g2"), b = group("g3");
        // Each ungrouped order gets a UID of its own, checked here as 2.25. followed by 1 to 39
        // digits, and the two must differ.
        assertTrue(a + " " + b, a.matches("2\\.25\\.[0-9]{1,39}") && b.matches("2\\.25\\.[0-9]{1,39}") && !a.equals(b));

        // With the last argument true, the three orders share one new UID, which differs from g2's
        // earlier UID and from G1.
        assertTrue(GroupOrders.ungroupOrders(m_session, new String[] { "g1", "g2", "g3" }, true));
        List<String[]> groups = TestSupport.rows("select distinct PSTYIUID from Dcstudy where STYIUID in ('g1', 'g2', 'g3')");
        assertEquals(1, groups.size());
        assertFalse(groups.get(0)[0].equals(a) || groups.get(0)[0].equals("G1"));
        // The set includes s5, the received study, and the call reports false.
        assertFalse(GroupOrders.ungroupOrders(m_session, new String[] { "g4", "s5" }, true));
    }
}
