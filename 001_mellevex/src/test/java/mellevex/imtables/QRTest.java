/*
 * Tests query/retrieve results against a local DICOM query server that is built once for the
 * class. startScp writes three study dumps, converts and indexes them, starts the server on a free
 * port and registers it in Target as device 'qrdev'; stopScp ends the process. Each test builds a
 * TableDescriptor from a field manager, table params and a result, then either prints it through
 * Table into a PageSession and matches the page text, or walks the result with next and getValue.
 * The archive tests add a Devserv row so that ArchivesResult mixes the device's studies with local
 * Archive or Dcstudy rows, each tagged in RSRC with its source. All tests depend on the server
 * process and the Target row that startScp leaves in place.
 */
package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.BatchHeader;
import mellevex.tables.CheckboxAction;
import mellevex.tables.LinkAction;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A study query of a query/retrieve device ($QR_HOME/find.sh, DCMTK findscu) against DCMTK's
 * dcmqrscp on loopback, serving two studies made with dump2dcm (it starts in well under a
 * second).
 */
public class QRTest
{
    /**
     * The server started for the whole class; it stays null if startScp fails before assigning it,
     * which stopScp checks.
     */
    static Process s_scp;

    /**
     * Merges stderr into stdout and reads all of it before waiting, so a chatty tool cannot stall
     * on a full pipe; a non-zero exit fails the test with the command and its output as the
     * message.
     */
    static void run(String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
    }

    @BeforeClass
    public static void startScp() throws Exception
    {
        // The directory is deleted and rebuilt on each run, so the index holds only the three
        // studies made below.
        File dir = new File(TestSupport.dir("TMP"), "qrscp");
        Helper.runCommand(new String[]{"rm", "-rf", dir.getPath()});
        new File(dir, "db").mkdirs();
        // Each entry holds the study number, patient name, patient ID, study date, study time and
        // modality; the number gives study UID 1.2.3.4.n and accession ACCn, and only the first
        // two names match the Qr* filter used later.
        String[][] studies = {{"1", "Qr^Alice", "Q1", "20240201", "101500", "OT"}, {"2", "Qr^Bert", "Q2", "20240202", "090000", "MR"},
            {"3", "Xy^Carl", "Q3", "20240203", "080000", "CT"}};
        for (String[] s : studies)
        {
            String uid = "1.2.3.4." + s[0];
            // The dump2dcm text format has one element per line (tag, VR, value); the series UID
            // is the study UID plus ".1" and the instance UID adds another ".1".
            Helper.writeTextFile(dir + "/" + s[0] + ".dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [" + uid + ".1.1]\n(0008,0020) DA [" + s[3] + "]\n(0008,0030) TM [" + s[4] + "]\n"
                + "(0008,0050) SH [ACC" + s[0] + "]\n(0008,0060) CS [" + s[5] + "]\n(0010,0010) PN [" + s[1] + "]\n"
                + "(0010,0020) LO [" + s[2] + "]\n(0020,000d) UI [" + uid + "]\n(0020,000e) UI [" + uid + ".1]\n");
            // Each dump becomes a DICOM file, which dcmqridx then adds to the db index that the
            // server answers from.
            run("dump2dcm", dir + "/" + s[0] + ".dump", dir + "/" + s[0] + ".dcm");
            run("dcmqridx", dir + "/db", dir + "/" + s[0] + ".dcm");
        }
        // The same port is passed to the server and written to the Target row, so the device entry
        // points at this server.
        int port = TestSupport.freePort();
        s_scp = TestSupport.qrScp(dir, "ARCH", port);
        TestSupport.clear("Target");
        ArchivesTest.forgetPeers();
        // AE 'ARCH' matches the AE title the server was started with; type 'D' marks the row as a
        // device.
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values ('qrdev', 'D', '127.0.0.1', ?, 'ARCH')", port);
    }

    @AfterClass
    public static void stopScp()
    {
        if (s_scp != null)
            s_scp.destroy();
    }

    @Test
    public void queryOfADeviceListsItsStudies() throws Exception
    {
        // Request parameters after user and rights: four columns, a descending sort on DATE and a
        // Qr* name filter, so the third study drops out and the later-dated one comes first.
        PageSession p = new PageSession("doc", "I", "cFields", "PANM,PAID,DATE,MODY", "cSort_0", "d_DATE", "qf_PANM", "Qr*");
        IMSession s = p.session;
        TableDescriptor td = new TableDescriptor("/qr/index.jsp");
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "QR"));
        td.setTableParams(new WorklistTableParams(s, "doc", true, false));
        // With a limit of 0 this result returns both matches and reports itself complete, as the
        // assertions below check.
        QRResult r = new QRResult(td, "qrdev", null, null, 0);
        td.setResult(r);
        new Table(td).print(s);
        String page = p.text();
        // Names print as "Last, First" and dates as month/day/year; the pager counts 2 rows.
        assertTrue(page, page.matches("(?s).*Qr, Bert.*Q2.*02/02/2024 09:00:00.*MR.*Qr, Alice.*Page 1 of 1 \\(2\\).*"));
        assertTrue(r.isComplete());
        // a limit of 1: the first response, and the result marked incomplete
        r = new QRResult(td, "qrdev", null, null, 1);
        assertTrue(r.next());
        assertFalse(r.next());
        assertFalse(r.isComplete());
        // RSRC for a device row is the device ID, '@', then this installation's ID.
        assertEquals("qrdev@" + mellevex.dotcom.DotcomConfig.selfId(), r.getValue("RSRC"));
    }

    @Test
    public void archivesMergeLocalAndDeviceStudiesOncePerStudy() throws Exception
    {
        TestSupport.clear("Archive", "Devserv", "Dcstudy");
        // With qrdev listed under service QR_P in Devserv, ArchivesResult here also returns the
        // device's studies.
        TestSupport.sql("insert into Devserv (DEVICE, SERVICE) values ('qrdev', 'QR_P')");
        // 1.2.3.4.2 is in the local archive too: the local row wins
        TestSupport.sql("insert into Archive (STYIUID, PNAME, PID, STYDATE, ARCHST) values"
            + " ('1.2.3.4.2', 'Qr^Bert', 'L2', '20240202', 1), ('9.1', 'Loc^Al', 'L1', '20240205', 1)");
        // No name filter and an ascending sort on PANM, so all three device studies and both local
        // rows come back in name order.
        PageSession p = new PageSession("doc", "I", "cFields", "PANM,PAID", "cSort_0", "a_PANM");
        TableDescriptor td = new TableDescriptor("/archive/index.jsp");
        td.setFieldManager(new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES));
        td.setTableParams(new WorklistTableParams(p.session, "doc", true, false));
        ArchivesResult r = new ArchivesResult(td, null);
        String self = mellevex.dotcom.DotcomConfig.selfId();
        StringBuffer rows = new StringBuffer();
        while (r.next())
            rows.append(r.getValue("PANM")).append(' ').append(r.getValue("PAID")).append(' ').append(r.getValue("RSRC")).append('\n');
        assertEquals("Loc^Al L1 " + self + "\nQr^Alice Q1 qrdev@" + self + "\nQr^Bert L2 " + self + "\n"
            + "Xy^Carl Q3 qrdev@" + self + "\n", rows.toString());
        // 4 = 2 local rows + 3 device studies − 1 study that is in both places and is counted
        // once.
        assertEquals(4, r.countAll());
        assertTrue(r.isComplete());
    }

    /** The worklist's search of one source (qf_RSRC) as /cases/index.jsp joins it: its studies, checked as "RSRC SYUI". */
    @Test
    public void worklistSearchOfOneDevice() throws Exception
    {
        TestSupport.clear("Archive", "Devserv", "Dcstudy");
        // The local study 9.1 also matches Qr*, but the qf_RSRC filter set below limits the rows
        // to the device, so it is absent and the pager shows 2.
        TestSupport.sql("insert into Devserv (DEVICE, SERVICE) values ('qrdev', 'QR_P')");
        TestSupport.sql("insert into Archive (STYIUID, PNAME, PID, STYDATE, ARCHST) values ('9.1', 'Qr^Al', 'L1', '20240205', 1)");
        String dev = "qrdev@" + mellevex.dotcom.DotcomConfig.selfId();
        PageSession p = new PageSession("doc", "I", "cFields", "PANM,PAID", "cSort_0", "a_PANM", "qf_PANM", "Qr*", "qf_RSRC", dev);
        TableDescriptor td = new TableDescriptor("/cases/index.jsp");
        td.setFieldManager(new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES));
        td.setTableParams(new WorklistTableParams(p.session, "doc", false, false));
        // The checkbox and retrieve link take their values from "RSRC SYUI"; in the link '@'
        // appears URL-encoded as %40, and the batch header adds the comboWriteBatch menu.
        td.addCell(new ActionCell(td, "SYUI", new Action[]{new ArchiveCheckbox(td.getTableProperties()),
            new ArchiveAction(td, "SYUI", "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$")}), new BatchHeader(td, new Action[]{
            new ComboAction(td, ComboAction.TYPE_BATCH, "I", new Properties())}));
        td.setResult(new ArchivesResult(td, null));
        new Table(td).print(p.session);
        String page = p.text();
        assertTrue(page, page.matches("(?s).*comboWriteBatch.*value=\"" + dev + " 1.2.3.4.1\">.*cDevStudy=qrdev%40.*Qr, Alice"
            + ".*value=\"" + dev + " 1.2.3.4.2\">.*Qr, Bert.*Page 1 of 1 \\(2\\).*"));
    }

    /** A study's relevant studies as /cases/relevant.jsp shows them: the others here, then those of the device to retrieve. */
    @Test
    public void relevantStudiesHereAndOnTheDevice() throws Exception
    {
        TestSupport.clear("Archive", "Devserv", "Dcstudy");
        // The device gets both QR_P and ARtv services, so its studies appear as retrievable
        // relevant studies.
        TestSupport.sql("insert into Devserv (DEVICE, SERVICE) values ('qrdev', 'QR_P'), ('qrdev', 'ARtv')");
        // 5.1 is the current study, 5.2 an older study with the same patient ID, and 5.3 belongs
        // to another patient.
        TestSupport.sql("insert into Dcstudy (STYIUID, FOLDER, PNAME, PID, STYDATE) values ('5.1', '', 'Qr^Alice', 'Q1', '20240301'),"
            + " ('5.2', '', 'Qr^Alice', 'Q1', '20240101'), ('5.3', '', 'Xy^Carl', 'Q3', '20240101')");
        PageSession p = new PageSession("doc", "EQ", "cStudy", "5.1");
        TableParams tp = PriorToolbox.createTableParams(p.session);
        tp.setFields(new String[]{"PANM", "PAID", "DATE", "RSRC"});
        TableDescriptor td = new TableDescriptor("/cases/relevant.jsp", false, false, false, true);
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL")));
        td.setTableParams(tp);
        Action[] slots = {new LinkAction(td, "SYUI", "/cases/index.jsp?qf_SYUI=$$SYUI$$", "view", null),
            new ArchiveAction(td, "SYUI", "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$"), new LinkAction(td, "SYUI", "f", "folder", null),
            new LinkAction(td, "SYUI", "/cases/index.jsp?cOper=merge&cStudy=5.1&cStudy=$$SYUI$$", "merge", null)};
        td.addCell(new ActionCell(td, "SYUI", new Action[]{new CheckboxAction(td.getTableProperties(), "SYUI", "cStudy", null),
            new RelevantAction(td.getTableProperties(), slots, new String[]{"-", "-", "-", "-"})}),
            new RelevantBatch(td, new Action[]{new ComboAction(td, ComboAction.TYPE_BATCH, "EQ", new Properties())}));
        // Relevant studies of 5.1 under these table params, with SYUI, SSUI, NIMG and RSRC fetched
        // beyond the shown columns.
        td.setResult(PriorToolbox.getPriorResult(p.session, "5.1", tp, 0, new String[]{"SYUI", "SSUI", "NIMG", "RSRC"}, false));
        new Table(td).print(p.session);
        String page = p.text();
        // newest first: the device's study with its retrieve icon, then the other study here with its view and merge links
        assertTrue(page, page.matches("(?s).*comboWriteBatch.*semNotLockable.*cDevStudy=qrdev%40[^+]*\\+1.2.3.4.1.*Qr, Alice.*02/01/2024"
            + ".*semUnlocked.*qf_SYUI=5.2.*cStudy=5.2\">merge.*Qr, Alice.*01/01/2024.*</TABLE>.*"));
        // The page must not contain the current study as a value, the other patient's study, or
        // the device study whose patient ID differs from Q1.
        assertFalse(page, page.contains("5.1\"") || page.contains("5.3") || page.contains("1.2.3.4.2"));
        // as on the page: the batch menu under the Batch image, no filter box
        assertFalse(page, page.contains("name=\"qf_"));
    }
}
