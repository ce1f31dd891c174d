package cases;

import mellevex.dotcom.Peer;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The task SET_STUDY_ATTRIBUTES (StudyAttributes.synchronizeAttributes queues it): the study's
 * flags that changed since the last push go to the peer's /cases/setStudyAttribute.jsp.
 */
public class SetStudyAttributeTest
{
    /**
     * The millisecond suffix gives each run its own study UID, so stored state from earlier runs
     * is not picked up.
     */
    final String m_study = "1.2.12." + System.currentTimeMillis();
    /**
     * The body the peer page returns; setting it to "false" makes the peer refuse the next push,
     * after which runTask returns 1.
     */
    String m_answer = "true";

    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    int runTask()
    {
        // Runs the task for m_study against host B; it returns 0 after a push the peer accepts or
        // when there is nothing to push.
        return new SetStudyAttribute().run(new String[] {"-s", m_study, "-H", "B"}, 0, "1", "1");
    }

    @Test
    public void theChangedFlagsArePushedToThePeer() throws Exception
    {
        // Host B, which the task is given with -H, must be in the peer list for the push to reach
        // the page.
        Peer.tree(null, new String[] {"B", "C", Peer.HOST});
        assertTrue(new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--owner", "yes", "--dontedit", "yes",
            "--retrieved", "yes", "--archive", "qr@X"))));
        try (Peer b = new Peer().page("/cases/setStudyAttribute.jsp", r -> m_answer))
        {
            assertEquals(0, runTask());
            // Only changed flags are sent, in the order Retrieved, DontEdit, ArchiveDevice,
            // followed by cRecursive=true; --owner is set but never sent.
            assertEquals("study=" + m_study + "&cRetrieved=yes&cDontEdit=yes&cArchiveDevice=qr@X&cRecursive=true",
                new String(b.requests.get(0).body, StandardCharsets.UTF_8));
            IMProperties pushed = new IMProperties();
            // prp.B under the study's .info folder holds the values last pushed to B;
            // peerDontEdit=yes shows the push was recorded.
            pushed.recRead(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/.info/prp.B");
            assertEquals("yes", pushed.getProperty("peerDontEdit"));

            // Nothing changed since the push, so this run sends no request and the count stays at
            // 1.
            assertEquals(0, runTask());
            assertEquals(1, b.requests.size());

            m_answer = "false";
            assertTrue(new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--dontedit", "no"))));
            // The peer answers false, so the task returns 1; the body carries only cDontEdit=no,
            // and prp.B keeps yes because the push was refused.
            assertEquals(1, runTask());
            assertEquals("study=" + m_study + "&cDontEdit=no&cRecursive=true", new String(b.requests.get(1).body, StandardCharsets.UTF_8));
            pushed.recRead(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/.info/prp.B");
            assertEquals("yes", pushed.getProperty("peerDontEdit"));
        }
    }

    /** FromQR goes as Retrieved; once pushed it is not pushed again with a later change */
    @Test
    public void fromQRIsPushedAsRetrievedOnce() throws Exception
    {
        Peer.tree(null, new String[] {"B", "C", Peer.HOST});
        assertTrue(new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--owner", "yes", "--dontedit", "yes"))));
        File rec = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/.info/storestate.rec");
        // FromQR is appended to storestate.rec directly rather than through modify, and it is sent
        // as cRetrieved=yes.
        Files.writeString(rec.toPath(), Files.readString(rec.toPath()) + "FromQR = yes\n");
        try (Peer b = new Peer().page("/cases/setStudyAttribute.jsp", r -> m_answer))
        {
            assertEquals(0, runTask());
            assertEquals("study=" + m_study + "&cRetrieved=yes&cDontEdit=yes&cRecursive=true",
                new String(b.requests.get(0).body, StandardCharsets.UTF_8));
            StoreState state = new StoreState(m_study);
            state.load();
            assertTrue(state.modify(new Vector<String>(Arrays.asList("--dontedit", "no"))));
            // After the later DontEdit change, only cDontEdit is sent and cRetrieved is not
            // repeated; a third run with no change sends nothing, leaving two requests.
            assertEquals(0, runTask());
            assertEquals("study=" + m_study + "&cDontEdit=no&cRecursive=true", new String(b.requests.get(1).body, StandardCharsets.UTF_8));
            assertEquals(0, runTask());
            assertEquals(2, b.requests.size());
        }
    }
}
