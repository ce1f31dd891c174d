/*
 * Tests study sync between this server and its DB-only parent P. StudySynchronizerTask pushes a
 * study's Dcstudy and Dcobject rows to P's syncStudy page, and StudySynchronizer.storeRows stores
 * such a push as P would. setUp builds a tree whose only Target is P at Peer.HOST and starts a
 * Peer answering getconfig (P DB-only, with this server as child) and syncStudy (m_answer). It
 * also inserts one study with two objects: .1 dirty and .2 clean. Because both sides share one
 * database, store can first delete the study's rows, so that whatever remains was written from the
 * push alone.
 */
package mellevex.dotcom;

import archive.ArchiveTasksTest;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Study sync: this server pushes a study's rows to its DB-only parent P (the task
 * StudySynchronizer queues), and the parent's side (/dotcom/syncStudy.jsp) stores them. Both
 * sides use this server's database: the rows are removed between the push and the store.
 */
public class StudySynchronizerTest
{
    /**
     * This server's id, named as P's child in the config P sends back.
     */
    static final String SELF = DotcomConfig.selfId();

    final String m_study = "1.2.11." + System.currentTimeMillis();
    Peer m_parent;
    /**
     * The body of P's syncStudy answer; null makes the Peer answer 500, and the tests change it to
     * make a push fail.
     */
    String m_answer = "OK";

    @Before
    public void setUp() throws Exception
    {
        Peer.tree(null, new String[] {"P", "P", Peer.HOST});
        String config = Peer.config("P", true, null, SELF);
        m_parent = new Peer().page("/dotcom/getconfig.jsp", r -> config).page("/dotcom/syncStudy.jsp", r -> m_answer);
        // The quote, backslash, comma and double quotes in the patient name must come through the
        // push and store unchanged: the first test compares the whole study row before and after.
        TestSupport.sql("insert into Dcstudy (STYIUID, FOLDER, PNAME, STYDESC, NUMOBJECTS) values (?, '', ?, null, 2)",
            m_study, "O'Brien\\Jo,\"hn\"");
        // Only object .1 is dirty, so a plain push carries one Dcobject row.
        TestSupport.sql("insert into Dcobject (STYIUID, SOPIUID, FNAME, IMGNUM, DIRTY) values (?, ?, ?, 1, 1), (?, ?, ?, 2, 0)",
            m_study, m_study + ".1", m_study + ".1", m_study, m_study + ".2", m_study + ".2");
    }

    @After
    public void tearDown() throws Exception
    {
        m_parent.close();
        Peer.tree(null);
    }

    /**
     * Returns 0 when the push succeeded and 1 when it failed, as the tests show.
     */
    int runTask(String... args)
    {
        return new StudySynchronizerTask().run(args, 0, "1", "1");
    }

    List<String[]> study() throws Exception
    {
        return TestSupport.rows("select FOLDER, PNAME, STYDESC, NUMOBJECTS from Dcstudy where STYIUID=?", m_study);
    }

    List<String[]> objects() throws Exception
    {
        return TestSupport.rows("select FNAME, IMGNUM, DIRTY from Dcobject where STYIUID=? order by FNAME", m_study);
    }

    /** The parent's side: the pushed request stored into a database without the study's rows */
    void store(boolean clear) throws Exception
    {
        // The last request P received is the push being stored.
        MultipartRequest pushed = m_parent.requests.get(m_parent.requests.size() - 1).params();
        if (clear)
        {
            TestSupport.sql("delete from Dcstudy where STYIUID=?", m_study);
            TestSupport.sql("delete from Dcobject where STYIUID=?", m_study);
        }
        // C1 is the sending device and becomes the study's owner on the storing side.
        StudySynchronizer.storeRows(pushed, "C1");
    }

    @Test
    public void theDirtyObjectsArePushedToTheDbOnlyParentAndStoredThere() throws Exception
    {
        List<String[]> study = study();
        assertEquals(0, runTask("-s", m_study));
        // A successful push clears DIRTY on both objects.
        assertEquals("0 0", objects().get(0)[2] + " " + objects().get(1)[2]);
        MultipartRequest pushed = m_parent.requests.get(m_parent.requests.size() - 1).params();
        assertEquals(m_study, pushed.getParameter("cStudy"));
        assertNull(pushed.getParameter("cForced"));
        // One Dcobject row is sent: the dirty object .1.
        assertEquals("Dcobject 1", pushed.getParameter("cTableName1") + " " + pushed.getParameter("cTableRows1"));

        store(true);
        // Stored into a database without the study, the study row comes back equal to the
        // original, but only object .1 returns, with DIRTY 1 as it was pushed.
        assertEquals(Arrays.asList(study.get(0)), Arrays.asList(study().get(0)));
        assertEquals(1, objects().size());
        assertEquals(Arrays.asList(m_study + ".1", "1", "1"), Arrays.asList(objects().get(0)));
        StoreState state = new StoreState(m_study);
        state.load();
        assertEquals("C1 Database", state.getOwnerDevice() + " " + state.getAttribute("ProcessMode"));
    }

    @Test
    public void aNewStudyReceivedHereHasItsPriorsRetrievedThroughTheDbOnlyParent() throws Exception
    {
        String s = m_study + ".9", f = s + ".1";
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), s), f, DicomParserTest.image(s, s + ".1", f));
        // Registering a newly received study leaves a doAutoRetrieve marker and queues the sync
        // task for it.
        assertEquals(0, new cases.StorescpReg().run(new String[] {"-s", s, "-f", f}, 0, "1", "1"));
        File marker = new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + s + "/.info/doAutoRetrieve");
        assertTrue(marker.isFile());
        assertEquals(Arrays.asList("mellevex.dotcom.StudySynchronizerTask -s\"" + s + "\""), ArchiveTasksTest.queued(s));

        assertEquals(0, runTask("-s", s));
        // The marker is sent as cAutoRetrieve=true and removed once the push succeeds.
        assertEquals("true", m_parent.requests.get(m_parent.requests.size() - 1).params().getParameter("cAutoRetrieve"));
        assertFalse(marker.exists());
    }

    @Test
    public void aForcedPushReplacesAllTheStudysRowsOnTheParent() throws Exception
    {
        assertEquals(0, runTask("-f", "-s", m_study));
        assertEquals("yes", m_parent.requests.get(m_parent.requests.size() - 1).params().getParameter("cForced"));
        // Local rows are changed after the forced push. Object IMGNUM becomes 7 and a 'gone'
        // object is added. Storing without clearing must put back exactly the two pushed objects,
        // with .2 again at IMGNUM 2.
        TestSupport.sql("update Dcobject set IMGNUM=7 where STYIUID=?", m_study);
        TestSupport.sql("insert into Dcobject (STYIUID, SOPIUID, FNAME) values (?, 'gone', 'gone')", m_study);
        store(false);
        assertEquals(1, study().size());
        assertEquals(2, objects().size());
        assertEquals(Arrays.asList(m_study + ".2", "2", "0"), Arrays.asList(objects().get(1)));
    }

    @Test
    public void aFailedPushIsRetriedWithTheObjectsDirtyAgain() throws Exception
    {
        // A 500 answer and a 200 answer of "FAILED" both count as failure: the task returns 1 and
        // object .1 stays dirty for the retry.
        m_answer = null;
        assertEquals(1, runTask("-s", m_study));
        assertEquals("1 0", objects().get(0)[2] + " " + objects().get(1)[2]);
        m_answer = "FAILED";
        assertEquals(1, runTask("-s", m_study));
        assertEquals("1 0", objects().get(0)[2] + " " + objects().get(1)[2]);
    }
}
