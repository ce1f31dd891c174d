/*
 * Tests forwarding registered objects to devices played by DCMTK storescp processes. device starts
 * a receiver on a free port, adds its Target row and reloads the configuration. study lays out
 * images under DICOM_DATA with the "database" reference. forward drives ObjectForward in the
 * daemon's batch order: batchOpen, then run and cleanup for each object, then batchClose.
 * Assertions inspect what storescp wrote, the send-process logs found by sendmanLogs, and the
 * reference counters. After the class, stop ends the receivers and drops every fwdtest Target row.
 */
package cases;

import mellevex.TestSupport;
import mellevex.dcprocessing.SendMan;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.AfterClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Forwarding objects (cases.ObjectForward, cases.DcAutoForward) as the task daemon runs the tasks
 * on one worker thread: batchOpen, run and cleanup per object, batchClose. The receiving DICOM
 * device is DCMTK's storescp, started here on a free port; the send process is the one bin/env
 * names ($DICOM_HOME/bin/sendman).
 */
public class ObjectForwardTest
{
    static final String ROOT = "1.2.13." + System.currentTimeMillis();
    /**
     * The same string goes into each Target row's HOST and into the log line that sendmanLogs
     * matches, so the two agree.
     */
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Every receiver started by device is kept here so that stop can end it after the last test.
     */
    static final List<Process> s_receivers = new ArrayList<Process>();

    @AfterClass
    public static void stop() throws Exception
    {
        for (Process p : s_receivers)
        {
            p.destroy();
        }
        // Reloading after the delete keeps later test classes from seeing these devices in the
        // configuration.
        TestSupport.sql("delete from Target where ID like 'fwdtest%'");
        StudyRemovalTest.reloadDotcomConfig();
    }

    /** A device (Target row of the type) served by storescp on a free port; returns its folder. */
    static File device(String id, String type, String... options) throws Exception
    {
        // The nanoTime suffix gives each call a fresh folder for storescp's -od output.
        int port = TestSupport.freePort();
        File dir = new File(TestSupport.dir("TMP"), id + "." + System.nanoTime());
        dir.mkdirs();
        List<String> cmd = new ArrayList<String>(Arrays.asList("storescp", "-od", dir.getPath()));
        cmd.addAll(Arrays.asList(options));
        cmd.add(String.valueOf(port));
        // The log is written next to the folder (dir + ".log"), not inside it, so received.list()
        // counts only received objects.
        Process receiver = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir + ".log")).start();
        s_receivers.add(receiver);
        TestSupport.awaitListening(LOOPBACK, port, receiver, "storescp does not listen");
        TestSupport.sql("delete from Target where ID=?", id);
        // The AE title is the upper-cased id, e.g. FWDTESTPACS, and the port is the one storescp
        // was just seen listening on.
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values (?, ?, ?, ?, ?)", id, type, LOOPBACK, port, id.toUpperCase());
        StudyRemovalTest.reloadDotcomConfig();
        return dir;
    }

    /** A study of n images as registration leaves them (file and "database" reference). */
    static String study(String s, int n) throws Exception
    {
        for (int i = 1; i <= n; i++)
        {
            // Object i is file s.i with SOP UID s.i, and all objects share series s.1. Each gets
            // the "database" reference that registration would leave.
            DicomParserTest.dcm(new File(IMEnvBase.getEnv("DICOM_DATA"), s), s + "." + i, DicomParserTest.image(s, s + ".1", s + "." + i));
            assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/" + s + "." + i, "database"));
        }
        return s;
    }

    /** Runs the forwards of the objects 1..n in one batch; returns their results. */
    static List<Integer> forward(String s, int n, String host) throws Exception
    {
        // batchOpen and batchClose get the first object's arguments without -u. Each run gets job
        // id "J" + s, which a child device's log shows as JOBID.
        ObjectForward script = new ObjectForward();
        List<Integer> results = new ArrayList<Integer>();
        String[] first = {"-s", s, "-o", s + ".1", "-H", host};
        assertEquals(0, script.batchOpen(first, 0));
        for (int i = 1; i <= n; i++)
        {
            String[] args = {"-s", s, "-o", s + "." + i, "-H", host, "-u", "tester"};
            // Each forward first takes a "forward_<device>" reference. Successful cleanup removes
            // it (later assertions see only {database=1}), while a failed run keeps it.
            assertTrue(ReferenceCounter.addReference("OBJECTFILE", s + "/" + s + "." + i, "forward_" + host));
            int rc = script.run(args, 0, "J" + s, "1");
            if (rc == 0)
            {
                script.cleanup(args);
            }
            results.add(rc);
        }
        assertTrue(script.batchClose(first, 0));
        return results;
    }

    /** The logs of the send processes that sent to the port. */
    static List<String> sendmanLogs(String host) throws Exception
    {
        // The device's port comes from its Target row. The trailing space in the matched text
        // keeps port 104 from also matching the log of port 1040.
        String port = TestSupport.rows("select PORT from Target where ID=?", host).get(0)[0];
        List<String> logs = new ArrayList<String>();
        for (File f : new File(IMEnvBase.getEnv("TMP"), "sendman").listFiles())
        {
            String log = new String(Files.readAllBytes(f.toPath()));
            if (f.getName().contains(".log.") && log.contains("sendman for " + LOOPBACK + ":" + port + " "))
            {
                logs.add(log);
            }
        }
        return logs;
    }

    static int count(String text, String part)
    {
        // The number of occurrences is the number of parts minus one: "x< OBJECT: y< OBJECT: "
        // split with limit -1 gives 3 parts, so 2. The part is used as a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void aBatchGoesToTheDeviceThroughOneSendProcess() throws Exception
    {
        File received = device("fwdtestpacs", "D");
        String s = study(ROOT + ".1", 3);

        assertEquals(Arrays.asList(0, 0, 0), forward(s, 3, "fwdtestpacs"));

        assertEquals(3, received.list().length);
        // storescp names a received file by modality prefix and SOP UID, here "CT." + s.2.
        assertTrue(new File(received, "CT." + s + ".2").isFile());
        List<String> logs = sendmanLogs("fwdtestpacs");
        // One log with three OBJECT lines shows that the batch used one send process. A device of
        // type D gets no JOBID line.
        assertEquals(1, logs.size());
        assertEquals(3, count(logs.get(0), "< OBJECT: "));
        assertEquals(0, count(logs.get(0), "< JOBID: "));
        for (int i = 1; i <= 3; i++)
        {
            assertEquals("{database=1}", DcregTest.referrers("OBJECTFILE", s + "/" + s + "." + i).toString());
        }
    }

    @Test
    public void aDeviceThatAsksSoGetsNoPrivateElements() throws Exception
    {
        File received = device("fwdtestnoprivate", "D"), cfg = new File(IMEnvBase.getEnv("DICOM_VAR"), "devices/fwdtestnoprivate.cfg");
        cfg.getParentFile().mkdirs();
        // The device's config file under DICOM_VAR/devices, named by its id, is written before the
        // forward so that the send reads it.
        Files.write(cfg.toPath(), "REMOVE_PRIVATE_TAGS = YES\n".getBytes());
        String s = study(ROOT + ".5", 1);
        assertEquals(Arrays.asList(0), forward(s, 1, "fwdtestnoprivate"));
        String sent = dump(new File(received, "CT." + s + ".1")), kept = dump(new File(IMEnvBase.getEnv("DICOM_DATA"), s + "/" + s + ".1"));
        // The copy the device received has lost the private group f215, while the stored copy
        // still holds (f215,1102). Only the outgoing copy is changed.
        assertTrue(sent, sent.contains("Doe^John") && !sent.contains("(f215,"));
        assertTrue(kept, kept.contains("(f215,1102)"));
    }

    static String dump(File f) throws Exception
    {
        // Returns dcmdump's standard output as text; the error stream is not read.
        return new String(new ProcessBuilder("dcmdump", f.getPath()).start().getInputStream().readAllBytes());
    }

    @Test
    public void aRefusedSendIsRetriedAndAMissingObjectFails() throws Exception
    {
        File refusing = device("fwdtestrefuse", "D", "--refuse");
        String s = study(ROOT + ".2", 2);
        // Deleting object 2 makes its forward fail, giving -1 in the result list.
        new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + s + "/" + s + ".2").delete();

        // the device refuses the association: SEND_ERROR, a retry after the script's delay
        assertEquals(Arrays.asList(SendMan.SendResult.SEND_ERROR.getExitCode(), -1), forward(s, 2, "fwdtestrefuse"));
        // A positive retry delay for the first attempt shows that the daemon is told to retry.
        // Since cleanup ran only on success, object 1 keeps its forward reference beside
        // "database".
        assertTrue(new ObjectForward().getRetrySec(0) > 0);
        assertEquals(0, refusing.list().length);
        assertEquals("{database=1, forward_fwdtestrefuse=1}", DcregTest.referrers("OBJECTFILE", s + "/" + s + ".1").toString());
    }

    @Test
    public void aChildPeerGetsTheStudyStagedAndTheJob() throws Exception
    {
        // For a type C (child) device the forward also records the device in StagedDevices, gives
        // the STUDYDIR a "child_<id>" reference and sends the job id, which appears in the send
        // log as JOBID J + s.
        File received = device("fwdtestchild", "C");
        String s = study(ROOT + ".3", 1);

        assertEquals(Arrays.asList(0), forward(s, 1, "fwdtestchild"));

        assertEquals(1, received.list().length);
        StoreState state = new StoreState(s);
        state.load();
        assertEquals("fwdtestchild", state.getAttribute("StagedDevices"));
        assertEquals("{child_fwdtestchild=1}", DcregTest.referrers("STUDYDIR", s).toString());
        assertTrue(sendmanLogs("fwdtestchild").get(0).contains("< JOBID: J" + s + "\n"));
    }

    @Test
    public void autoForwardQueuesTheForwardsTheRulesSelect() throws Exception
    {
        // The rule file .info/fwdrules.<device id> holds "study". DcAutoForward queues one
        // ObjectForward per selected device, adds that forward's reference, and its cleanup drops
        // the "autofwd" reference. A file the study lacks (s.9) gives -1.
        String s = study(ROOT + ".4", 2);
        File info = new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + s + "/.info");
        info.mkdirs();
        Files.write(new File(info, "fwdrules.fwdtestrules").toPath(), "study\n".getBytes());
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", s + "/" + s + ".2", "autofwd"));

        String[] args = {"-s", s, "-f", s + ".2"};
        assertEquals(0, DcregTest.runTask(new DcAutoForward(), args));

        assertEquals(Arrays.asList("cases.ObjectForward -s \"" + s + "\" -o \"" + s + ".2\" -H \"fwdtestrules\""),
            StudyRemovalTest.runQueue(s));
        assertEquals("{database=1, forward_fwdtestrules=1}", DcregTest.referrers("OBJECTFILE", s + "/" + s + ".2").toString());
        assertEquals(-1, DcregTest.runTask(new DcAutoForward(), "-s", s, "-f", s + ".9"));
    }

    @Test
    public void autoForwardRetriedAfterAnUnreadableRuleQueuesEachForwardOnce() throws Exception
    {
        // Rules are files named fwdrules.<device id>. fwdtestlater starts out as a directory, so
        // reading it fails and the first run returns 1. Cleanup is then skipped and the "autofwd"
        // reference stays for the retry.
        String s = study(ROOT + ".5", 1);
        File info = new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + s + "/.info");
        info.mkdirs();
        Files.write(new File(info, "fwdrules.fwdtestrules").toPath(), "study\n".getBytes());
        File broken = new File(info, "fwdrules.fwdtestlater");
        assertTrue(broken.mkdir());
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", s + "/" + s + ".1", "autofwd"));

        String[] args = {"-s", s, "-f", s + ".1"};
        assertEquals(1, DcregTest.runTask(new DcAutoForward(), args));
        assertTrue(broken.delete());
        Files.write(broken.toPath(), "study\n".getBytes());
        assertEquals(0, DcregTest.runTask(new DcAutoForward(), args));

        // The queue is read only after both runs: the second run did not queue fwdtestrules again,
        // though the first run had already selected it.
        List<String> queued = StudyRemovalTest.runQueue(s);
        Collections.sort(queued);
        assertEquals(Arrays.asList("cases.ObjectForward -s \"" + s + "\" -o \"" + s + ".1\" -H \"fwdtestlater\"",
                                   "cases.ObjectForward -s \"" + s + "\" -o \"" + s + ".1\" -H \"fwdtestrules\""), queued);
    }
}
