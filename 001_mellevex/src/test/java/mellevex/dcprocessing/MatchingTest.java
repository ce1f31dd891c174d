/*
 * Tests Matching, which finds the orders for a study record, or the study for a set of order
 * records, by the rules in a matching config file. setUp loads five studies (MAINST 0) and five
 * orders (MAINST -1). record() turns a row into Properties holding STYIUID and only the non-null
 * PID, ACCNO and PNAME. The first test names a file that does not exist, so the shipped rules
 * apply. The second writes site rules, including a line with an unknown column, then rewrites the
 * file to check that it is read again.
 */
package mellevex.dcprocessing;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.Syslog;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The matching rules (matching.cfg): tried in order, a rule applying only to records with a value
 * in each of its columns, and only worklist rows counting.
 */
public class MatchingTest
{
    static final Syslog LOG = new Syslog("matchingtest", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy");
        // Values follow the insert below: STYIUID, MAINST, PID, ACCNO, PNAME, FOLDER, Dcstudy_D;
        // s4 is in a folder, s5 is flagged deleted, and o3 has no accession number.
        Object[][] rows = {
            { "s1", 0, "P1", "A1", "Doe^Ann", "", "no" }, { "s2", 0, "P2", "A2", "Roe^Bob", "", "no" },
            { "s3", 0, "P2", "A3", "Roe^Bob", "", "no" }, { "s4", 0, "P4", "A4", "Poe^Cid", "doc/f", "no" },
            { "s5", 0, "P5", "A5", "Moe^Dan", "", "yes" },
            { "o1", -1, "P1", "A1", "Doe^Ann", "", "no" }, { "o2", -1, "P1", "A1", "Doe^Ann", "", "no" },
            { "o3", -1, "P2", null, "Roe^Bob", "", "no" }, { "o4", -1, "P4", "A4", "Poe^Cid", "", "no" },
            { "o5", -1, "P5", "A5", "Moe^Dan", "", "no" } };
        for (Object[] r : rows)
        {
            TestSupport.sql("insert into Dcstudy (STYIUID, MAINST, PID, ACCNO, PNAME, FOLDER, Dcstudy_D) values (?,?,?,?,?,?,?)", r);
        }
    }

    static Properties record(String uid) throws Exception
    {
        Properties p = new Properties();
        String[] r = TestSupport.rows("select PID, ACCNO, PNAME from Dcstudy where STYIUID=?", uid).get(0);
        p.setProperty("STYIUID", uid);
        String[] cols = { "PID", "ACCNO", "PNAME" };
        for (int i = 0; i < cols.length; i++)
        {
            // A null column is left out rather than set, since Properties rejects null values;
            // this is how o3's record ends up without ACCNO.
            if (r[i] != null)
            {
                p.setProperty(cols[i], r[i]);
            }
        }
        return p;
    }

    @Test
    public void theShippedRulesMatchOnPatientAndAccessionNumber() throws Exception
    {
        Matching m = new Matching(TestSupport.dir("TMP") + "/no-such-matching.cfg");
        assertEquals(Arrays.asList("o1", "o2"), Arrays.asList(m.getMatchingOrders(record("s1"), "Dcstudy", LOG)));
        assertEquals("s1", m.getMatchingStudy(new Properties[] { record("o1"), record("o2") }, "Dcstudy", LOG));
        // an order without accession number, a study in a folder, a deleted study: no match
        assertNull(m.getMatchingStudy(new Properties[] { record("o3") }, "Dcstudy", LOG));
        assertNull(m.getMatchingStudy(new Properties[] { record("o4") }, "Dcstudy", LOG));
        assertNull(m.getMatchingStudy(new Properties[] { record("o5") }, "Dcstudy", LOG));
        // No order carries s2's accession number A2, and o3, which shares its patient, has none,
        // so the result is null rather than an empty array.
        assertNull(m.getMatchingOrders(record("s2"), "Dcstudy", LOG));
    }

    @Test
    public void theSitesRulesAreTriedInOrder() throws Exception
    {
        File cfg = new File(TestSupport.dir("TMP"), "matching.cfg." + System.nanoTime());
        Helper.writeTextFile(cfg.getPath(), "# site rules\nACCNO  # first\nPID, bad-column\nPID,PNAME\n");
        Matching m = new Matching(cfg.getPath());
        // o3 has no accession number: the next rule decides, and finds two studies
        assertNull(m.getMatchingStudy(new Properties[] { record("o3") }, "Dcstudy", LOG));
        // Under the PID,PNAME rule, s2 (P2, Roe^Bob) finds the single order o3, although o3 alone
        // gives no single study, since s2 and s3 both fit it.
        assertEquals(Arrays.asList("o3"), Arrays.asList(m.getMatchingOrders(record("s2"), "Dcstudy", LOG)));
        assertEquals(Arrays.asList("o1", "o2"), Arrays.asList(m.getMatchingOrders(record("s1"), "Dcstudy", LOG)));

        // the changed file is read again
        Helper.writeTextFile(cfg.getPath(), "ACCNO\n");
        // The modification time is pushed two seconds ahead so that it differs from the time seen
        // at the first read, even if the rewrite happens within the same timestamp.
        cfg.setLastModified(cfg.lastModified() + 2000);
        // With ACCNO as the only rule, s2's A2 matches no order.
        assertNull(m.getMatchingOrders(record("s2"), "Dcstudy", LOG));
    }
}
