/*
 * Tests the tasks that change a study on a peer, using an in-process HttpServer on loopback port
 * 80 as the peer. Its handler records each request as "path caller body" in s_requests, where the
 * caller is the IMServerID header. It answers with the text set in s_answers for that path, or 404
 * with an empty body when none is set. request sets an answer, runs a task through
 * StudyRemovalTest.run and returns the one request the peer saw. Other tests call the page-side
 * methods, CommitChild.commitObject and SetStudyPrp.changeStudyProperty, directly and check store
 * state, reference counters and Transaction rows.
 */
package cases;

import com.sun.net.httpserver.HttpServer;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The tasks that change a study on a peer, run as the task daemon runs them against a peer on
 * this machine (port 80, as peers are called) that answers as its page does; and the pages' own
 * work (the Java the pages call) on this server.
 */
public class PeerTasksTest
{
    static final String ROOT = "1.2.13.9." + System.currentTimeMillis();
    static final String PEER = "peertest1";
    static HttpServer s_peer;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread clears
     * and reads them.
     */
    static final List<String> s_requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed by request path; an answer stays set for later requests to the same page.
     */
    static final Map<String, String> s_answers = new HashMap<String, String>();

    @BeforeClass
    public static void startPeer() throws Exception
    {
        // A backlog of 0 leaves the connection queue length to the system default.
        s_peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        s_peer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The IMServerID header carries the calling server's name, which self() reads from
            // SERVERNAME for the expected strings.
            s_requests.add(path + " " + exchange.getRequestHeaders().getFirst("IMServerID") + " "
                + new String(exchange.getRequestBody().readAllBytes()));
            String answer = s_answers.get(path);
            byte[] body = (answer == null ? "" : answer).getBytes();
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s_peer.start();
        TestSupport.sql("delete from Target where ID like 'peertest%'");
        // The peer row has type C, host loopback and no PORT; peers are reached on port 80.
        TestSupport.sql("insert into Target (ID, TYPE, HOST) values (?, 'C', ?)", PEER, InetAddress.getLoopbackAddress().getHostAddress());
        StudyRemovalTest.reloadDotcomConfig();
    }

    @AfterClass
    public static void stopPeer() throws Exception
    {
        s_peer.stop(0);
        TestSupport.sql("delete from Target where ID like 'peertest%'");
        StudyRemovalTest.reloadDotcomConfig();
    }

    /** The request the peer got last ("path caller body"), after answering the page with answer. */
    static String request(String page, String answer, int result, IMScript script, String... args)
    {
        s_answers.put(page, answer);
        // Clearing first lets the size check prove that the task made exactly one request.
        s_requests.clear();
        assertEquals(result, StudyRemovalTest.run(script, args));
        assertEquals(1, s_requests.size());
        return s_requests.get(0);
    }

    /** A study folder with its state and the object file a. */
    static String study(String s, String... flags) throws Exception
    {
        File dir = StudyRemovalTest.dir(s);
        dir.mkdirs();
        Files.write(new File(dir, "a").toPath(), "a".getBytes());
        // The flags, e.g. "--owner yes --setstaged <peer>", are handed to StudyRemovalTest.modify
        // to set the study's state.
        StudyRemovalTest.modify(s, flags);
        return s;
    }

    static StoreState state(String s) throws Exception
    {
        StoreState state = new StoreState(s);
        state.load();
        return state;
    }

    static String self()
    {
        return IMEnvBase.getEnv("SERVERNAME");
    }

    @Test
    public void aStudyReceivedFromThePeerIsOwnedByThePeer() throws Exception
    {
        String s = ROOT + ".9", f = s + ".1";
        DcregTest.receive("storescp_reg", s, f, DicomParserTest.image(s, s + ".1", f));
        // Registering a study sent by a type C device makes that device the owner: OwnerDevice is
        // the peer and StudyOwner is "no".
        assertEquals(0, DcregTest.runTask(new StorescpReg(), "-f", f, "-s", s, "-H", PEER));
        StoreState state = new StoreState(s);
        state.load();
        assertEquals(Arrays.asList(PEER, "no"), Arrays.asList(state.getAttribute("OwnerDevice"), state.getAttribute("StudyOwner")));
    }

    @Test
    public void commitChildAsksThePeerToCommit() throws Exception
    {
        // CommitChild posts cStudy, cObject and cTransactionID. A "true" answer gives 0 and
        // "false" gives 1.
        assertEquals("/cases/commit.jsp " + self() + " cStudy=1.2.3&cObject=a&cTransactionID=T1",
            request("/cases/commit.jsp", "true", 0, new CommitChild(), "-f", "a", "-s", "1.2.3", "-H", PEER, "-t", "T1"));
        request("/cases/commit.jsp", "false", 1, new CommitChild(), "-f", "a", "-s", "1.2.3", "-H", PEER);
    }

    @Test
    public void setStudyPrpChangesTheStudyOnThePeerAndUnlocksIt() throws Exception
    {
        String s = study(ROOT + ".1", "--owner", "yes", "--setstaged", PEER);
        File lock = new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + s);
        // The study's lock file is LOCK_VAR/r_<study>.
        Files.write(lock.toPath(), new byte[0]);

        // A "false" answer gives 1 and leaves the lock. The "true" answer in the next call gives
        // 0, removes the lock (the call passes -u) and sets StudyOwner to "no".
        request("/cases/changestudyprp.jsp", "false", 1, new SetStudyPrp(), "-s", s, "-o", "removereference", "-H", PEER, "-u");
        assertTrue(lock.exists());
        assertEquals("/cases/changestudyprp.jsp " + self() + " study=" + s + "&oper=removereference",
            request("/cases/changestudyprp.jsp", "true", 0, new SetStudyPrp(), "-s", s, "-o", "removereference", "-H", PEER, "-u"));
        assertFalse(lock.exists());
        assertEquals("no", state(s).getAttribute("StudyOwner"));
    }

    @Test
    public void stealOwnershipTakesTheStudyFromItsOwner() throws Exception
    {
        String s = study(ROOT + ".2", "--setowner", PEER);

        // After a refusal, ownership is unchanged. After acceptance (oper=passownership), this
        // server owns the study, OwnerDevice is the literal "NULL" and the former owner is listed
        // in StagedDevices.
        request("/cases/changestudyprp.jsp", "false", 1, new StealOwnership(), "-s", s);
        assertEquals(PEER, state(s).getAttribute("OwnerDevice"));
        assertEquals("no", state(s).getAttribute("StudyOwner"));
        assertEquals("/cases/changestudyprp.jsp " + self() + " study=" + s + "&oper=passownership",
            request("/cases/changestudyprp.jsp", "true", 0, new StealOwnership(), "-s", s));
        assertEquals("yes", state(s).getAttribute("StudyOwner"));
        assertEquals("NULL", state(s).getAttribute("OwnerDevice"));
        assertEquals(PEER, state(s).getAttribute("StagedDevices"));
    }

    @Test
    public void removeFilesFromPeerWantsResultOk() throws Exception
    {
        // Each file goes as its own cFile parameter, and cUser comes from -u. The result is 0 when
        // the answer has a "#RESULT: OK" line, even after other lines. "#RESULT: FAILED" gives 1.
        assertEquals("/cases/removeFiles.jsp " + self() + " cStudy=1.2.3&cUser=tester&cFile=a&cFile=PbR.b",
            request("/cases/removeFiles.jsp", "x\n#RESULT: OK\n", 0, new RemoveFilesFromPeer(), "-s", "1.2.3", "-u", "tester", "-H", PEER, "a", "PbR.b"));
        request("/cases/removeFiles.jsp", "#RESULT: FAILED\n", 1, new RemoveFilesFromPeer(), "-s", "1.2.3", "-H", PEER, "a");
    }

    @Test
    public void setStudyAttributeSendsTheChangedFlagsOnce() throws Exception
    {
        String s = study(ROOT + ".3", "--owner", "yes", "--setstaged", PEER);
        // DontEdit is set straight in the study's storestate.rec, so the call with -f sends it as
        // cDontEdit=yes with cRecursive=true.
        IMProperties.setValueInFile(StudyRemovalTest.dir(s) + "/.info/storestate.rec", "DontEdit", "yes");

        assertEquals("/cases/setStudyAttribute.jsp " + self() + " study=" + s + "&cDontEdit=yes&cRecursive=true",
            request("/cases/setStudyAttribute.jsp", "true", 0, new SetStudyAttribute(), "-s", s, "-H", PEER, "-f"));
        // the peer has them: nothing more to send
        s_requests.clear();
        assertEquals(0, StudyRemovalTest.run(new SetStudyAttribute(), "-s", s, "-H", PEER));
        assertEquals(0, s_requests.size());
    }

    @Test
    public void commitmentSenderQueuesTheCommitmentToThePeerWhenDue() throws Exception
    {
        // The study is owned here and archived at "qr@" plus this server's id.
        String s = study(ROOT + ".4", "--owner", "yes", "--archive", "qr@" + DotcomConfig.selfId());

        assertEquals(0, StudyRemovalTest.run(new CommitmentSender(), "-s", s, "-o", "a", "-H", PEER));
        assertEquals(0, StudyRemovalTest.runQueue(s).size());
        // Without -f nothing is queued. With -f exactly one CommitChild is queued, whose
        // transaction id begins with SERVERNAME and "_".
        assertEquals(0, StudyRemovalTest.run(new CommitmentSender(), "-f", "-s", s, "-o", "a", "-H", PEER));
        List<String> queued = StudyRemovalTest.runQueue(s);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0), queued.get(0).startsWith("cases.CommitChild -f \"a\" -s \"" + s + "\" -H \"" + PEER + "\" -t \"" + self() + "_"));
    }

    @Test
    public void commitPageCommitsAnObjectHeldHere() throws Exception
    {
        String s = study(ROOT + ".5", "--owner", "yes");
        // A parent device row is added for the duration of this test, under the id that the
        // "commit_peertestparent" reference names; finally removes it again.
        TestSupport.sql("insert into Target (ID, TYPE, HOST) values ('peertestparent', 'P', ?)", InetAddress.getLoopbackAddress().getHostAddress());
        StudyRemovalTest.reloadDotcomConfig();
        try
        {
            assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/a", "commit_peertestparent"));
            assertTrue(ReferenceCounter.addReference("OBJECTFILE", s + "/a", "database"));
            String t = ROOT + ".t";

            // Committing the object a held here returns "true" and drops the parent's commit
            // reference, leaving only "database". The absent object b returns "false".
            assertEquals("true", CommitChild.commitObject(s, "a", t + "1"));
            assertEquals("{database=1}", DcregTest.referrers("OBJECTFILE", s + "/a").toString());
            assertEquals("false", CommitChild.commitObject(s, "b", t + "2"));
            new File(StudyRemovalTest.dir(s), "a").delete();
            // the same transaction again: its answer
            assertEquals("true", CommitChild.commitObject(s, "a", t + "1"));
            assertEquals("false", CommitChild.commitObject(s, "a", t + "3"));
            // Rows in TRANSID order t1, t2, t3: only t1 is Completed with its answer; the other
            // two stay InProcess with no answer, shown as "null" by ifnull.
            assertEquals(Arrays.asList("Completed true", "InProcess null", "InProcess null"),
                Arrays.asList(TestSupport.rows("select concat(TRANSSTATE, ' ', ifnull(TRANSANSWER, 'null')) from Transaction where TRANSID like ? order by TRANSID", t + "%")
                    .stream().map(r -> r[0]).toArray()));
        }
        finally
        {
            TestSupport.sql("delete from Target where ID='peertestparent'");
            StudyRemovalTest.reloadDotcomConfig();
        }
    }

    @Test
    public void changeStudyPrpPageDoesWhatThePeerAsks() throws Exception
    {
        String s = study(ROOT + ".6", "--owner", "yes", "--setstaged", PEER);
        assertTrue(ReferenceCounter.createReference("STUDYDIR", s, "a"));
        assertTrue(ReferenceCounter.addReference("STUDYDIR", s, "child_" + PEER));
        // A script context whose job info names user "tester", as the page passes it.
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("tester", "test"));

        // removereference empties StagedDevices and drops the peer's "child_" STUDYDIR reference,
        // leaving "a". passownership makes the peer the owner. An unknown operation, a missing
        // study or a null peer each return false.
        assertTrue(SetStudyPrp.changeStudyProperty(s, "removereference", PEER, ctx));
        assertEquals("", state(s).getAttribute("StagedDevices"));
        assertEquals("{a=1}", DcregTest.referrers("STUDYDIR", s).toString());
        assertTrue(SetStudyPrp.changeStudyProperty(s, "passownership", PEER, ctx));
        assertEquals(PEER, state(s).getAttribute("OwnerDevice"));
        assertEquals("no", state(s).getAttribute("StudyOwner"));
        assertFalse(SetStudyPrp.changeStudyProperty(s, "nosuchoper", PEER, ctx));
        assertFalse(SetStudyPrp.changeStudyProperty(ROOT + ".none", "passownership", PEER, ctx));
        assertFalse(SetStudyPrp.changeStudyProperty(s, "passownership", null, ctx));
    }
}
