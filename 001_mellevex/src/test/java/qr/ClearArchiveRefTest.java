/*
 * Tests clearing a retrieve's reference on a study, locally and on a peer. ClearArchiveRef is
 * expected to drop the local referrer and queue one ClearArchiveRefOnPeer task per staged peer
 * except the excluded one. ClearArchiveRefOnPeer is run against an HttpServer standing in for the
 * peer's page. That server captures the query it receives and returns a preset result line.
 */
package qr;

import archive.ArchiveTasksTest;
import com.sun.net.httpserver.HttpServer;
import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Clearing the reference a retrieve left on a study: here (qr.ClearArchiveRef) and on the peers
 * holding a copy (qr.ClearArchiveRefOnPeer, against a peer on this machine's port 80 answering
 * as its /qr/clearArchiveRef.jsp does).
 */
public class ClearArchiveRefTest
{
    static final String ROOT = "1.2.14.8." + System.currentTimeMillis();

    @Test
    public void clearArchiveRefAsksEachStagedPeerButTheExceptedOne() throws Exception
    {
        String s = ROOT + ".1";
        new File(IMEnvBase.getEnv("DICOM_DATA"), s).mkdirs();
        // Both peers are staged, and the excluded peerB should get no task.
        assertTrue(new StoreState(s).modify(new Vector<String>(Arrays.asList("--setstaged", "peerA", "--setstaged", "peerB"))));
        assertTrue(ReferenceCounter.createReference("STUDYDIR", s, s + ".1"));
        // Two referrers are created, so removing archive_qr_get is expected to leave only the s +
        // ".1" referrer.
        assertTrue(ReferenceCounter.createReference("STUDYDIR", s, "archive_qr_get"));

        assertEquals(0, ArchiveTasksTest.run(new ClearArchiveRef(), "-s", s, "-x", "peerB", "-r", "archive_qr_get"));
        assertEquals(Arrays.asList("qr.ClearArchiveRefOnPeer -H \"peerA\" -s \"" + s + "\" -r \"archive_qr_get\""), ArchiveTasksTest.queued(s));
        ReferenceCounter counter = new ReferenceCounter("STUDYDIR", s);
        counter.load();
        assertEquals("{" + s + ".1=1}", counter.copyReferrers().toString());
    }

    @Test
    public void clearArchiveRefOnPeerSucceedsWhenThePeersPageSaysOK() throws Exception
    {
        String host = IMEnvBase.getEnv("SERVERIP").replaceAll("\\.\\d+$", ".7");
        // answer[0] holds the body the page sends back; answer[1] holds the query string the page
        // received.
        final String[] answer = new String[2];
        HttpServer peer = HttpServer.create(new InetSocketAddress(host, 80), 0);
        peer.createContext("/qr/clearArchiveRef.jsp", ex -> {
            answer[1] = ex.getRequestURI().getRawQuery();
            byte[] body = answer[0].getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        peer.start();
        TestSupport.sql("insert into Target (ID, TYPE, HOST) values ('qrpeer', 'C', ?)", host);
        try
        {
            answer[0] = "#RESULT: OK\n";
            assertEquals(0, ArchiveTasksTest.run(new ClearArchiveRefOnPeer(), "-H", "qrpeer", "-s", ROOT + ".2", "-r", "archive_qr_get"));
            // The peer is expected to get the study as cStudy and the reference as cReference.
            assertEquals("cStudy=" + ROOT + ".2&cReference=archive_qr_get", answer[1]);
            answer[0] = "#RESULT: ERROR\n";
            // A "#RESULT: ERROR" answer is expected to make the task exit with 1.
            assertEquals(1, ArchiveTasksTest.run(new ClearArchiveRefOnPeer(), "-H", "qrpeer", "-s", ROOT + ".2", "-r", "archive_qr_get"));
        }
        finally
        {
            peer.stop(0);
            // Stops the server and removes the Target row even after a failed assertion.
            TestSupport.sql("delete from Target where ID='qrpeer'");
        }
    }
}
