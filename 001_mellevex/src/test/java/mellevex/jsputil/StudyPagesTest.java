/*
 * Tests deleting checked studies from the worklist and looking up a study field, against rows and
 * study folders that setUp rebuilds before each test. setUp empties the study, object and access
 * tables, adds the admin-rights user "boss", and receives three objects through
 * FolderOperTest.receive: an image and a report for study A, and an image for study B. Each test
 * then drives OperToolbox and StudyToolbox on those studies. It checks the outcome in the Dcstudy
 * and Dcobject rows, in the study's reference counter, or in the files of the task queue
 * directory.
 */
package mellevex.jsputil;

import cases.RmStudy;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.PageSession;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The study jobs of the worklist page (/cases/index.jsp) and of /cases/displayLongValue.jsp as
 * they join OperToolbox and StudyToolbox: deleting checked studies (the summary, the studies
 * that can't be deleted, a partial delete by rule, the whole study) and a study's whole value.
 */
public class StudyPagesTest
{
    /**
     * The current time in the root UID makes each run's study UIDs differ from those left by
     * earlier runs; ROOT + ".3" is never received, so it names a study that does not exist.
     */
    static final String ROOT = "1.2.12.9" + System.currentTimeMillis();
    static final String A = ROOT + ".1";
    static final String B = ROOT + ".2";

    @Before
    public void setUp() throws Exception
    {
        // Emptying the tables first keeps rows from earlier tests out of the object lists and
        // deletion flags checked below.
        TestSupport.clear("Dcstudy", "Dcobject", "Access");
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('boss', 'AD', '')");
        FolderOperTest.receive(A, A + ".1.1", DicomParserTest.image(A, A + ".1", A + ".1.1"));
        // The report's file name begins with "PbR.", and it is the one object that the "!report"
        // rule below leaves in place.
        FolderOperTest.receive(A, "PbR." + A + ".9.1", DicomParserTest.report(A, A + ".9"));
        FolderOperTest.receive(B, B + ".1.1", DicomParserTest.image(B, B + ".1", B + ".1.1"));
    }

    /**
     * Returns the study's object file names from Dcobject, sorted and joined by single spaces; a
     * study with no objects gives "".
     */
    static String objects(String study) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        for (String[] r : TestSupport.rows("select FNAME from Dcobject where STYIUID=? order by FNAME", study))
            sb.append(r[0]).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void checkedStudiesAreShownThenDeletedButThoseKept() throws Exception
    {
        IMSession s = new PageSession("boss", "AD").session;
        // Setting DontDelete=yes in B's storestate.rec is what makes canDeleteStudy(B) false and
        // keeps deleteStudies from touching B below.
        IMProperties.setValueInFile(StudyToolbox.getStudyDir(B) + "/.info/storestate.rec", "DontDelete", "yes");
        assertTrue(OperToolbox.canDeleteStudy(A));
        assertFalse(OperToolbox.canDeleteStudy(B));
        assertFalse(OperToolbox.canDeleteStudy(ROOT + ".3"));
        assertFalse(OperToolbox.isOrder(A));

        // The InfoTable gives the log strings and the HTML table for the studies checked on the
        // page; each table cell pads the name with &nbsp;.
        OperToolbox.InfoTable info = OperToolbox.getPatientNames(new String[] { A }, s);
        assertEquals("Doe, John", info.getLogPatientNames());
        assertEquals("CT", info.getLogModalities());
        assertTrue(info.getStudiesTable(), info.getStudiesTable().contains("&nbsp;Doe, John&nbsp;"));

        // all but the reports, then the whole study
        StudyToolbox.deleteStudies(new String[] { A }, "boss", false, Arrays.asList("!report"), false);
        // After the partial delete only the report remains, so the rule list removes every object
        // except those it names.
        assertEquals("PbR." + A + ".9.1", objects(A));
        // With no rules the whole study goes: its Dcstudy row stays but is flagged "yes", and the
        // STUDYDB counter no longer has the "database" referrer.
        StudyToolbox.deleteStudies(new String[] { A }, "boss", false, null, false);
        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", A).get(0)[0]);
        ReferenceCounter db = new ReferenceCounter("STUDYDB", A);
        db.load();
        assertFalse(db.copyReferrers().containsKey("database"));

        // the study kept stays as it was
        StudyToolbox.deleteStudies(new String[] { B }, "boss", false, null, false);
        // B, marked DontDelete, keeps its "no" flag and its image after the same call.
        assertEquals("no", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", B).get(0)[0]);
        assertEquals(B + ".1.1", objects(B));
    }

    /** An order deleted from the worklist is cancelled by $IFACE_HOME/processorder.sh: it queues the order's removal. */
    @Test
    public void aDeletedOrderIsCancelled() throws Exception
    {
        String c = ROOT + ".4";
        FolderOperTest.receive(c, c + ".1.1", DicomParserTest.image(c, c + ".1", c + ".1.1"));
        // The empty .info/order file and the MAINST update set study c up as an order before
        // isDeletableOrders is asked.
        new File(StudyToolbox.getStudyDir(c) + "/.info/order").createNewFile();
        TestSupport.sql("update Dcstudy set MAINST=-80 where STYIUID=?", c);
        assertTrue(OperToolbox.isDeletableOrders(new String[] { c }));
        StudyToolbox.deleteStudies(new String[] { c }, "boss", false, null, false);
        List<String> tasks = new ArrayList<String>();
        // Each queued file that names c yields its first line, the command; the file is deleted so
        // that later runs do not find it again.
        for (File f : new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles())
        {
            if (f.isFile() && Helper.readTextFile(f.getPath()).contains(c))
            {
                tasks.add(Helper.readTextFile(f.getPath()).split("\n")[0]);
                f.delete();
            }
        }
        assertEquals(Arrays.asList("cases.RmStudy -s \"" + c + "\" -u \"boss\""), tasks);
        // parseCommandLine splits the quoted command into words; dropping the first word, the
        // class name, leaves "-s", c, "-u", "boss" for RmStudy.run.
        List<String> args = IMScript.parseCommandLine(tasks.get(0));
        assertEquals(0, new RmStudy().run(args.subList(1, args.size()).toArray(new String[0]), 0, "1", "1"));
        // The study is flagged deleted only once the queued RmStudy has run and returned 0.
        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", c).get(0)[0]);
    }

    @Test
    public void longValueOfAStudyField() throws Exception
    {
        IMSession s = new PageSession("boss", "AD").session;
        // The value comes back as stored, with "^" between name parts; for an unknown study the
        // call returns null, not an empty result.
        assertEquals("Doe^John", StudyToolbox.getStudyProperties(A, new String[] { "PANM" }, s).getProperty("PANM"));
        assertEquals(null, StudyToolbox.getStudyProperties(ROOT + ".3", new String[] { "PANM" }, s));
    }
}
