/*
 * Runs a fake send process on a UNIX domain socket in a thread and drives SendMan.SendProcess
 * against it. It checks which SendResult each reply text gives and what request text each
 * sendObject writes. For each entry of replies, the thread reads one request up to an ENDCMD line,
 * records it with its lines joined by '|', and writes the reply in its pieces; after the empty
 * last reply it stops and closes the socket. A second test shows that SendMan creates no process
 * for a device without a Target row.
 */
package mellevex.dcprocessing;

import mellevex.TestSupport;
import org.junit.Test;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The socket protocol SendMan speaks with its send process: the test answers on the UNIX socket as
 * sendman does, a reply also in pieces.
 */
public class SendManTest
{
    @Test
    public void requestsAndTheirRepliesMapToTheResults() throws Exception
    {
        // The nano time keeps the socket path apart from those of earlier runs.
        File path = new File(TestSupport.dir("TMP"), "sendmantest." + System.nanoTime());
        AFUNIXServerSocket server = AFUNIXServerSocket.newInstance();
        server.bind(AFUNIXSocketAddress.of(path));
        // The first reply is split inside OK-APPLY, so the client has to keep reading until the
        // newline to get SEND_OK_APPLY.
        String[][] replies = {{"RESULT: OK-AP", "PLY\n"}, {"RESULT: FAILED\n"}, {"RESULT: BUSY\n"}, {"READY\n"}, {}};
        List<String> requests = new ArrayList<String>();
        Thread sendman = new Thread(() -> {
            try (Socket s = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                for (String[] reply : replies)
                {
                    StringBuilder request = new StringBuilder();
                    for (String line; !"ENDCMD".equals(line = in.readLine()); )
                    {
                        request.append(line).append('|');
                    }
                    requests.add(request.toString());
                    for (String part : reply)
                    {
                        out.write(part.getBytes());
                        out.flush();
                        // The pause lets each piece arrive on its own.
                        Thread.sleep(50);
                    }
                }
            }
            catch (Exception e)
            {
                // A failure is put into requests so the final comparison shows it.
                requests.add(e.toString());
            }
        });
        sendman.start();

        SendMan.SendProcess proc = new SendMan(path.getParent()).new SendProcess("dev", path.getPath());
        assertTrue(proc.connectUnix());
        assertEquals(SendMan.SendResult.SEND_OK_APPLY, proc.sendObject("/s/a", "/s/PbR.a", "J1"));
        assertEquals(SendMan.SendResult.SEND_FAILED, proc.sendObject("/s/b", null, null));
        // BUSY maps to SEND_ERROR and READY to SEND_SOCKET.
        assertEquals(SendMan.SendResult.SEND_ERROR, proc.sendObject("/s/c", null, null));
        assertEquals(SendMan.SendResult.SEND_SOCKET, proc.sendObject("/s/d", null, null));
        // the send process ends: end of stream
        assertEquals(SendMan.SendResult.SEND_SOCKET, proc.sendObject("/s/e", null, null));
        // A null object gives SEND_FAILED without writing anything, since only five requests reach
        // the socket.
        assertEquals(SendMan.SendResult.SEND_FAILED, proc.sendObject(null, null, null));
        sendman.join();
        server.close();

        assertEquals(Arrays.asList("CMD|JOBID: J1|OBJECT: /s/a|PBR: /s/PbR.a|", "CMD|OBJECT: /s/b|", "CMD|OBJECT: /s/c|",
            "CMD|OBJECT: /s/d|", "CMD|OBJECT: /s/e|"), requests);
    }

    @Test
    public void noSendProcessWithoutItsDevice() throws Exception
    {
        SendMan sm = new SendMan(new File(TestSupport.dir("TMP"), "sendman").getPath());
        // no Target row: no send process
        assertFalse(sm.createProcess("w1", "sendmantest-nodevice"));
        // Without a process for w1, the send reports SEND_ERROR.
        assertEquals(SendMan.SendResult.SEND_ERROR, sm.sendObject("w1", "/s/a", null, null));
    }
}
