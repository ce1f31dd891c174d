/*
 * End-to-end test that starts the receiver script on a free port and adds a device row for the
 * sending AE. It sends three objects, one of them twice, with DCMTK's storescu, then polls the
 * receiver's log until every reception is logged. It checks the registration tasks the receiver
 * queued, runs each one with its parsed arguments through DcregTest.runTask, and checks the
 * studies, files and references. It also checks the prior-retrieval tasks that registration queues
 * in turn. The finally block stops the receiver and removes the device row even when an assertion
 * fails.
 */
package cases;

import archive.ArchiveTasksTest;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;
import mellevex.util.StoreState;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DICOM receiver (bin/dicomserver: storescp and its on-reception step) takes objects from a
 * device with storescu; the registration tasks it queues run as the task daemon runs them.
 */
public class DicomReceiverTest
{
    /**
     * A per-run root lets ArchiveTasksTest.queued pick out only the tasks queued for this run's
     * studies.
     */
    static final String ROOT = "1.2.22." + System.currentTimeMillis();

    @Test
    public void receivedObjectsAreRegisteredWithoutAHandStep() throws Exception
    {
        String a = ROOT + ".1", b = ROOT + ".2";
        File dir = new File(TestSupport.dir("TMP"), "receiver" + ROOT);
        File[] objects = {
            DicomParserTest.dcm(dir, "a1", DicomParserTest.image(a, a + ".1", a + ".1.1")),
            DicomParserTest.dcm(dir, "a2", DicomParserTest.image(a, a + ".2", a + ".2.1")),
            DicomParserTest.dcm(dir, "b1", DicomParserTest.image(b, b + ".1", b + ".1.1")) };
        int port = TestSupport.freePort();
        TestSupport.sql("delete from Target where ID='mod22'");
        // The queued tasks expect -H "mod22", which ties storescu's calling AE MOD22 to this row's
        // id.
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values ('mod22', 'D', '127.0.0.1', 104, 'MOD22')");
        File log = new File(dir, "receiver.log");
        // The script path is relative to CLASSES_HOME. Output and errors go to one log file, which
        // the wait loop reads.
        ProcessBuilder pb = new ProcessBuilder(IMEnvBase.getEnv("CLASSES_HOME") + "/../../../bin/dicomserver")
            .redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("DICOM_PORT", "" + port);
        Process receiver = pb.start();
        try
        {
            TestSupport.awaitListening("127.0.0.1", port, receiver, "no receiver on " + port);
            // the first object is sent twice
            String[] cmd = { "storescu", "-aet", "MOD22", "-aec", IMEnvBase.getEnv("DICOM_AE_TITLE"), "127.0.0.1", "" + port,
                objects[0].getPath(), objects[1].getPath(), objects[2].getPath(), objects[0].getPath() };
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
            // split with limit -1 keeps trailing empty parts, so the length is one more than the
            // number of "onreception:" markers. The loop ends once four markers appear, one per
            // sent object including the duplicate. It fails after 200 polls of 50 ms (10 s) and
            // shows the log as the message.
            for (int i = 0; Helper.readTextFile(log.getPath()).split("onreception:", -1).length < 5; i++)
            {
                assertTrue(Helper.readTextFile(log.getPath()), i < 200);
                Thread.sleep(50);
            }
        }
        finally
        {
            receiver.destroy();
            TestSupport.sql("delete from Target where ID='mod22'");
        }

        // Sorted because the tasks need not be queued in send order. The duplicate send of a.1.1
        // yields only three tasks.
        List<String> tasks = ArchiveTasksTest.queued(ROOT);
        tasks.sort(null);
        assertEquals(Arrays.asList(
            "cases.StorescpReg -s \"" + a + "\" -f \"" + a + ".1.1\" -H \"mod22\"",
            "cases.StorescpReg -s \"" + a + "\" -f \"" + a + ".2.1\" -H \"mod22\"",
            "cases.StorescpReg -s \"" + b + "\" -f \"" + b + ".1.1\" -H \"mod22\""), tasks);
        // Until the tasks run, the receiver's "storescp_reg" reference holds the file. After
        // registration it is held by "database".
        assertEquals("{storescp_reg=1}", DcregTest.referrers("OBJECTFILE", a + "/" + a + ".1.1").toString());
        for (String task : tasks)
        {
            // The first word of a parsed task is its class name, so subList(1, ...) passes only
            // the options to the script.
            List<String> args = new ArrayList<String>(IMScript.parseCommandLine(task));
            assertEquals(0, DcregTest.runTask(new StorescpReg(), args.subList(1, args.size()).toArray(new String[0])));
        }

        StoreState state = new StoreState(a);
        assertTrue(state.load());
        // Study a counts two objects despite the repeated send, and its SourceDevice is the device
        // id rather than the AE title.
        assertEquals("2 mod22", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", a).get(0)[0]
            + " " + state.getAttribute("SourceDevice"));
        assertEquals("1", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", b).get(0)[0]);
        assertTrue(new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + b + "/" + b + ".1.1").isFile());
        assertEquals("{database=1}", DcregTest.referrers("OBJECTFILE", a + "/" + a + ".1.1").toString());
        // the new studies' priors are looked for
        List<String> priors = ArchiveTasksTest.queued(ROOT);
        priors.sort(null);
        assertEquals(Arrays.asList("prior.AutoRetrieve -s \"" + a + "\"", "prior.AutoRetrieve -s \"" + b + "\""), priors);
    }
}
