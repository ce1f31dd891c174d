/*
 * Tests the peer's handling of study flags. The tree gets two Target rows, A typed P and C typed
 * C, and the study is marked as owned by A and staged on C. StudyAttributes.applyAttributes is
 * then called with A as the sender. The flags must land in the study's StoreState, and only when
 * cRecursive is set is a SetStudyAttribute task queued in the taskd global queue, for C alone.
 * tearDown empties the tree again.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.StoreState;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The peer's side of the study attributes (/cases/setStudyAttribute.jsp): the flags sent are set
 * in the study's state and, recursively, go on to the study's other devices but the sender.
 */
public class StudyAttributesTest
{
    /**
     * The current millis make the UID unique per run, so state files and queued tasks from earlier
     * runs cannot match.
     */
    final String m_study = "1.2.13." + System.currentTimeMillis();

    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    /**
     * Collects the first line of each queued task file whose text starts with the
     * SetStudyAttribute command for this study and device; directories read as "", so they never
     * match, and "" as the result means no such task.
     */
    String queued(String device) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (File f : new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles())
        {
            String task = f.isFile() ? Helper.readTextFile(f.getPath()) : "";
            if (task.startsWith("cases.SetStudyAttribute -s \"" + m_study + "\" -H \"" + device + "\""))
                sb.append(task.substring(0, task.indexOf('\n'))).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void theFlagsSentAreSetAndGoOnToTheOtherDevices() throws Exception
    {
        // Both targets point at Peer.DOWN, where nothing answers, so no flag can be delivered
        // directly.
        Peer.tree(null, new String[] {"A", "P", Peer.DOWN}, new String[] {"C", "C", Peer.DOWN});
        // Owner A and staged C give the study two devices: C to go on to, and A, which is excluded
        // as the sender.
        assertTrue(new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--setowner", "A", "--setstaged", "C"))));
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("study", new String[] {m_study});
        params.put("cDontEdit", new String[] {"yes"});
        params.put("cDerived", new String[] {"no"});
        params.put("cSourceDevice", new String[] {"mod1"});
        // The stored attribute names drop the leading "c" of the parameters (cDontEdit becomes
        // DontEdit), and the owner stays A.
        assertTrue(StudyAttributes.applyAttributes(params, "A"));
        StoreState state = new StoreState(m_study);
        state.load();
        assertEquals("yes no mod1 A", state.getAttribute("DontEdit") + " " + state.getAttribute("Derived") + " "
            + state.getAttribute("SourceDevice") + " " + state.getOwnerDevice());
        assertEquals("", queued("C"));

        // Only with cRecursive does the second call queue a task, with -f, for C; none is queued
        // for A, the sender passed as the second argument.
        params.put("cRecursive", new String[] {"true"});
        assertTrue(StudyAttributes.applyAttributes(params, "A"));
        assertEquals("cases.SetStudyAttribute -s \"" + m_study + "\" -H \"C\" -f\n", queued("C"));
        assertEquals("", queued("A"));
    }
}
