/*
 * Tests that register DICOM files left by the receiver. Each test places a file in its study
 * folder under STUDY_DATA, with the receiver's OBJECTFILE reference, and runs the registration
 * task through runTask. Assertions then read the database rows, the file's new place under
 * DICOM_DATA and the reference counters through referrers. Every study UID starts with ROOT, so
 * rows from earlier runs on the same database do not change the counts.
 */
package cases;

import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.dicom.RegisterException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registering received DICOM files (cases.Dcreg, cases.StorescpReg), run as the task daemon runs
 * the tasks the DICOM receiver queues.
 */
public class DcregTest
{
    /**
     * The millisecond suffix gives each run its own study UIDs, so row counts such as the three
     * Dcobject rows below see only this run's objects.
     */
    static final String ROOT = "1.2.6." + System.currentTimeMillis();

    /** Stores the file where the DICOM receiver puts it and adds the receiver's reference. */
    static void receive(String referrer, String study, String file, String dump) throws Exception
    {
        // Writes the dump as a DICOM file in the study's folder under STUDY_DATA. The reference
        // key "study/file" follows that folder layout.
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), study), file, dump);
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + file, referrer));
    }

    /** Runs the task as TaskThread does: run, then cleanup after success. */
    static int runTask(IMScript script, String... args)
    {
        int
            rc = script.run(args, 0, "1", "1");

        // Cleanup runs only on rc 0, so a failed task keeps its state. In
        // aFileThatIsNotDicomFails, for example, the "dcreg" reference on the file stays in place.
        if (rc == 0)
            script.cleanup(args);
        return rc;
    }

    /**
     * Loads the counter for the type and id and returns a copy of its referrer map. Tests compare
     * its toString, such as "{database=1}", which shows that exactly one referrer holds one count.
     */
    static Map<String, Integer> referrers(String type, String id) throws Exception
    {
        ReferenceCounter
            counter = new ReferenceCounter(type, id);

        counter.load();
        return counter.copyReferrers();
    }

    @Test
    public void registersReceivedObjectsIntoTheirStudies() throws Exception
    {
        String
            a = ROOT + ".1",
            b = ROOT + ".2";

        // Study a gets images in two series (.1 and .2) and a report whose file name has the
        // "PbR." prefix. Study b gets a single image, so its counts stay separate from a's.
        receive("dcreg", a, a + ".1.1", DicomParserTest.image(a, a + ".1", a + ".1.1"));
        receive("dcreg", a, a + ".2.1", DicomParserTest.image(a, a + ".2", a + ".2.1"));
        receive("dcreg", a, "PbR." + a + ".9.1", DicomParserTest.report(a, a + ".9"));
        receive("dcreg", b, b + ".1.1", DicomParserTest.image(b, b + ".1", b + ".1.1"));
        for (String f : new String[] { a + ".1.1", a + ".2.1", "PbR." + a + ".9.1" })
            assertEquals(0, runTask(new Dcreg(), "-s", a, "-f", f));
        assertEquals(0, runTask(new Dcreg(), "-s", b, "-f", b + ".1.1"));

        List<String[]>
            study = TestSupport.rows("select NUMSERIES, NUMOBJECTS, NUMIMAGES, PNAME, MODALITY, MAINST, MINSOPIUID"
                                     + " from Dcstudy where STYIUID=? and FOLDER=''", a);

        assertEquals(1, study.size());
        // Three series (.1, .2, .9) and three objects, of which the two images count in NUMIMAGES.
        // MINSOPIUID is the smallest object UID, a.1.1.
        assertEquals(Arrays.asList("3", "3", "2", "Doe^John", "CT", "100", a + ".1.1"), Arrays.asList(study.get(0)));
        assertEquals(3, TestSupport.rows("select * from Dcobject where STYIUID=? and DIRTY=1", a).size());
        assertEquals(2, TestSupport.rows("select * from Dcreport where SRCSTUDY=?", a).size());
        assertEquals("1", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", b).get(0)[0]);

        // Registration moves the file from STUDY_DATA to DICOM_DATA, and the object's reference
        // passes from the receiver ("dcreg") to "database".
        assertTrue(new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + a + "/" + a + ".2.1").isFile());
        assertFalse(new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + a + "/" + a + ".2.1").exists());
        assertEquals("{database=1}", referrers("OBJECTFILE", a + "/" + a + ".2.1").toString());
        assertEquals("{database=1}", referrers("STUDYDB", a).toString());
        assertEquals(3, referrers("STUDYDIR", a).size());
    }

    @Test
    public void aFileThatIsNotDicomFails() throws Exception
    {
        String
            s = ROOT + ".4";
        File
            dir = new File(IMEnvBase.getEnv("STUDY_DATA"), s);

        dir.mkdirs();
        Helper.writeTextFile(dir + "/x", "not DICOM\n");
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/x", "dcreg"));

        // A non-DICOM file gives NOT_DICOM, a missing file gives NO_FILE, and a call without -f
        // gives -3. None of them adds Dcobject rows, and since cleanup is skipped the receiver's
        // reference on x stays.
        assertEquals(RegisterException.NOT_DICOM, runTask(new Dcreg(), "-s", s, "-f", "x"));
        assertEquals(RegisterException.NO_FILE, runTask(new Dcreg(), "-s", s, "-f", "y"));
        assertEquals(-3, runTask(new Dcreg(), "-s", s));
        assertEquals(0, TestSupport.rows("select * from Dcobject where STYIUID=?", s).size());
        assertEquals("{dcreg=1}", referrers("OBJECTFILE", s + "/x").toString());
    }

    @Test
    public void storescpRegRegistersAFileInTheStudyFolder() throws Exception
    {
        String
            s = ROOT + ".3",
            f = s + ".1.1";

        DicomParserTest.dcm(new File(IMEnvBase.getEnv("DICOM_DATA"), s), f, DicomParserTest.image(s, s + ".1", f));
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/" + f, "storescp_reg"));

        // StorescpReg takes a file already under DICOM_DATA. The device named by -H is recorded as
        // SourceDevice in the study's store state.
        assertEquals(0, runTask(new StorescpReg(), "-e", "-f", f, "-s", s, "-H", "MOD1"));
        assertEquals(f, TestSupport.rows("select SOPIUID from Dcobject where STYIUID=? and FNAME=?", s, f).get(0)[0]);
        assertEquals("{database=1}", referrers("OBJECTFILE", s + "/" + f).toString());

        StoreState
            state = new StoreState(s);

        assertTrue(state.load());
        assertEquals("MOD1", state.getAttribute("SourceDevice"));
    }
}
