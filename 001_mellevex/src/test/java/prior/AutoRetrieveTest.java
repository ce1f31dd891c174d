/*
 * Runs prior.AutoRetrieve against a real query/retrieve device and the archive table, then runs
 * the retrieve task it queued. Before the tests, three prior studies are indexed into a dcmqrscp
 * database, the device is registered in Target and Devserv, a CT-only rule file is written, and a
 * fourth prior goes into the Archive table. Each test adds a 2024 study for the same patient and
 * checks which tasks are queued. The device process and rule file are removed after all tests.
 */
package prior;

import archive.ArchiveTasksTest;
import mellevex.TestSupport;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * prior.AutoRetrieve for a new study whose patient has older studies on a query/retrieve device
 * (DCMTK's dcmqrscp on loopback) and in this server's EP archive, by the rules of
 * $CONF/priorRetrieve.cfg; and the retrieve task it queues ($QR_HOME/retrieve.sh) run as the task
 * daemon runs it.
 */
public class AutoRetrieveTest
{
    static final String ROOT = "1.2.14.9." + System.currentTimeMillis();
    static Process s_scp;

    /**
     * Builds the text dump of one DICOM object for patient PR14, with the series id formed from
     * the study id plus ".1".
     */
    static String dump(String study, String sop, String date, String modality)
    {
        return "(0002,0010) UI =LittleEndianExplicit\n(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + sop + "]\n"
            + "(0008,0020) DA [" + date + "]\n(0008,0060) CS [" + modality + "]\n(0010,0010) PN [Pri^Or]\n(0010,0020) LO [PR14]\n"
            + "(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + ".1]\n";
    }

    /**
     * Clears DotcomConfig's static s_config through reflection; it is called after the Target and
     * Devserv rows are replaced.
     */
    static void reloadDotcomConfig() throws Exception
    {
        Field config = DotcomConfig.class.getDeclaredField("s_config");
        config.setAccessible(true);
        config.set(null, null);
    }

    @BeforeClass
    public static void startDevice() throws Exception
    {
        File dir = new File(TestSupport.dir("TMP"), "priorqr");
        Helper.removeDirectoryRecursively(dir.getPath());
        new File(dir, "db").mkdirs();
        // Device priors: .11 is CT from 2022, .12 is MR from 2021 and .13 is CT from 2020.
        String[][] priors = {{".11", "20220101", "CT"}, {".12", "20210101", "MR"}, {".13", "20200101", "CT"}};
        for (String[] p : priors)
        {
            File f = mellevex.dicom.DicomParserTest.dcm(dir, ROOT + p[0] + ".1.1", dump(ROOT + p[0], ROOT + p[0] + ".1.1", p[1], p[2]));
            // dcmqridx must exit 0 for each file, so the device can answer for all three studies.
            assertEquals(0, Runtime.getRuntime().exec(new String[] {"dcmqridx", dir + "/db", f.getPath()}).waitFor());
        }
        int port = TestSupport.freePort();
        s_scp = TestSupport.qrScp(dir, "PRIORS", port);
        TestSupport.clear("Target", "Devserv");
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values ('priorqr', 'D', ?, ?, 'PRIORS')",
            InetAddress.getLoopbackAddress().getHostAddress(), port);
        // Both service rows tie the device to the 'priorqr' target inserted above.
        TestSupport.sql("insert into Devserv (DEVICE, SERVICE) values ('priorqr', 'QR_P'), ('priorqr', 'ARtv')");
        reloadDotcomConfig();
        // a CT study gets its two newest CT priors
        Helper.writeTextFile(TestSupport.dir("CONF") + "/priorRetrieve.cfg",
            "MatchingConditionCT=qf_MODY=CT\nMatchingCriteriaCT=qf_MODY=$$MODY$$\nMatchingNumCT=2\nGlobalNum=3\n");
        // the newest prior is in the EP archive here
        TestSupport.sql("delete from Dcstudy where PID='PR14'");
        TestSupport.sql("delete from Archive where PID='PR14'");
        // Prior .14, a 2023 CT study, is the newest one and is found in the archive rather than on
        // the device.
        TestSupport.sql("insert into Archive (STYIUID, PID, MODALITY, STYDATE, ARCHST, ARCHDIR) values (?, 'PR14', 'CT', '20230101', 0, '')",
            ROOT + ".14");
    }

    @AfterClass
    public static void stopDevice()
    {
        // Stops dcmqrscp and removes the rule file, so other tests run without them.
        s_scp.destroy();
        new File(IMEnvBase.getEnv("CONF"), "priorRetrieve.cfg").delete();
    }

    static String study(String s, String modality) throws Exception
    {
        // The 2024 date makes the new study newer than every prior.
        TestSupport.sql("insert into Dcstudy (STYIUID, FOLDER, PID, MODALITY, STYDATE) values (?, '', 'PR14', ?, '20240101')", s, modality);
        return s;
    }

    @Test
    public void thePriorsTheRulesPickAreRetrieved() throws Exception
    {
        String s = study(ROOT + ".1", "CT");

        assertEquals(0, ArchiveTasksTest.run(new AutoRetrieve(), "-s", s));
        List<String> tasks = ArchiveTasksTest.queued(ROOT);
        // MatchingNumCT=2 picks the two newest CT priors, .14 (2023, archive) and .11 (2022,
        // device). .13 is older and .12 is MR, so neither is picked. Each pick is queued by where
        // it lives.
        assertEquals(Arrays.asList("archive.Get -s \"" + ROOT + ".14\"",
            IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh \"priorqr\" \"" + ROOT + ".11\""), tasks);

        // Runs the queued retrieve script with -R.
        assertEquals(0, ArchiveTasksTest.sh(tasks.get(1), "-R"));
        String sop = ROOT + ".11.1.1";
        assertTrue(new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + ROOT + ".11/" + sop).isFile());
        ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", ROOT + ".11/" + sop);
        counter.load();
        // The retrieved object is expected to carry one dcreg reference and to queue a Dcreg task
        // for its study and file.
        assertEquals("{dcreg=1}", counter.copyReferrers().toString());
        assertEquals(Arrays.asList("cases.Dcreg -s \"" + ROOT + ".11\" -f \"" + sop + "\""), ArchiveTasksTest.queued(ROOT));
        // a study the device does not have
        assertEquals(125, ArchiveTasksTest.sh(IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh priorqr " + ROOT + ".19", "-R"));
    }

    @Test
    public void aStudyWhoseRulesPickNoneRetrievesNothing() throws Exception
    {
        // No rule names MR, so the MR prior on the device is not retrieved either.
        String s = study(ROOT + ".2", "MR");

        assertEquals(0, ArchiveTasksTest.run(new AutoRetrieve(), "-s", s));
        assertEquals(0, ArchiveTasksTest.queued(ROOT).size());
    }
}
