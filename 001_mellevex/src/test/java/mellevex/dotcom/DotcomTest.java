/*
 * Checks the Dotcom calls that reach peer servers. These are a select answered by the parent
 * instead of the local database, finding the peer a study belongs to and locking the study there,
 * the lock page's side for a study owned here, and how a page finds which peer called it. page
 * fakes a servlet request and response with dynamic proxies so the page code runs without a
 * container. lockPage plays a peer's HTTP server on port 80 of Peer.HOST.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.IMLock;
import mellevex.util.StoreState;
import org.junit.After;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Dotcom's proxy query to the parent (executeSelect), the proxy of a study owned by a peer
 * (getProxyID) and locking it there (/cases/lockstudy.jsp), and how the peer pages know their
 * caller.
 */
public class DotcomTest
{
    static final String SELF = DotcomConfig.selfId();

    /**
     * The time stamp gives each run its own study, so state left by earlier runs doesn't
     * interfere.
     */
    final String m_study = "1.2.14." + System.currentTimeMillis();
    /**
     * A TreeMap keeps header names sorted, which the string comparison of the reply headers relies
     * on.
     */
    final Map<String, String> m_reply = new TreeMap<String, String>();

    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    /** A page's session: its request's headers and parameters, its reply headers in m_reply */
    IMSession page(String remoteAddr, String... headersAndParams)
    {
        IMSession is = new IMSession();
        is.request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (o, m, a) ->
            {
                // Pairs are a name then its value, looked up for getHeader and getParameter alike;
                // a is null for methods without arguments.
                for (int i = 0; a != null && i < headersAndParams.length; i += 2)
                    if (headersAndParams[i].equals(a[0]) && (m.getName().equals("getHeader") || m.getName().equals("getParameter")))
                        return headersAndParams[i + 1];
                // Any other call returns null, except getRemoteAddr.
                return m.getName().equals("getRemoteAddr") ? remoteAddr : null;
            });
        // Only setHeader is recorded; every other response call returns null.
        is.response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (o, m, a) -> m.getName().equals("setHeader") ? m_reply.put((String) a[0], (String) a[1]) : null);
        return is;
    }

    @Test
    public void aQueryGoesToTheParentWhenThereIsOne() throws Exception
    {
        Peer.tree(null, new String[] {"P", "P", Peer.HOST});
        String config = Peer.config("P", true, null, SELF);
        // The parent's /q answers two rows, one per line, as URL-encoded &name=value pairs.
        try (Peer p = new Peer().page("/dotcom/getconfig.jsp", r -> config).page("/q", r -> "&A=1&B=x%20y\n&A=2\n"))
        {
            Properties[] rows = Dotcom.executeSelect(page(null), "select 'here' as L", "/q?x=1", null, false);
            assertEquals("[{A=1, B=x y}, {A=2}]", Arrays.toString(rows));
            // The part of the path after '?' goes to the parent as its query.
            assertEquals("x=1", p.requests.get(p.requests.size() - 1).query);
        }
        Peer.tree(null);
        // Without a parent, the same call runs the SQL locally.
        assertEquals("[{L=here}]", Arrays.toString(Dotcom.executeSelect(page(null), "select 'here' as L", "/q?x=1", null, false)));
    }

    /**
     * B: its lockstudy.jsp answers with the lock's reply headers (their names kept as Jetty keeps
     * them), any other page with 500; it keeps the requests.
     */
    static void lockPage(ServerSocket server, List<String> requests)
    {
        new Thread(() ->
        {
            while (!server.isClosed())
            {
                try (Socket s = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder request = new StringBuilder();
                    int length = 0;
                    // Header lines are read up to the blank line, and the body length comes from
                    // Content-Length, whose prefix is 15 characters long.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); request.append(line).append('\n'))
                        if (line.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                    // The body is read as that many characters and kept after the headers.
                    for (int i = 0; i < length; i++)
                        request.append((char) in.read());
                    requests.add(request.toString());
                    // Only a POST to /cases/lockstudy.jsp gets 200 with IMLock and IMLockID
                    // headers; anything else gets 500.
                    s.getOutputStream().write(((request.indexOf("POST /cases/lockstudy.jsp ") == 0 ? "HTTP/1.1 200 OK\r\nIMLock: OK\r\nIMLockID: L1\r\n"
                        : "HTTP/1.1 500 Error\r\n") + "Content-Length: 2\r\nConnection: close\r\n\r\nOK").getBytes(StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        }).start();
    }

    @Test
    public void aStudyOwnedByTheChildIsLockedThere() throws Exception
    {
        Peer.tree(null, new String[] {"B", "C", Peer.HOST});
        // The study's state names B as its owner.
        new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--setowner", "B")));
        List<String> requests = new CopyOnWriteArrayList<String>();
        try (ServerSocket b = new ServerSocket(80, 10, InetAddress.getByName(Peer.HOST)))
        {
            lockPage(b, requests);
            IMSession is = new IMSession();
            is.regID = "u1";
            assertEquals("B", Dotcom.getProxyID(is, m_study, false));
            Properties result = new Properties();
            // The lock is done at B, and L1 is the IMLockID that B answered with.
            assertEquals("L1", IMLock.lockStudy(is, m_study, "Lock", result));
            String lock = requests.get(requests.size() - 1);
            // The forwarded request carries the user and this server's id as headers, and the
            // study and operation as the form body.
            assertTrue(lock, lock.startsWith("POST /cases/lockstudy.jsp ") && lock.endsWith("\ncStudy=" + m_study + "&cOp=Lock")
                && lock.contains("\nIMUserID: u1\n") && lock.contains("\nIMServerID: " + SELF + "\n"));
        }
        new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--removedevice", "B")));
        try
        {
            // With B removed from the study and peers still configured, the owner can't be
            // decided, so getProxyID throws.
            Dotcom.getProxyID(new IMSession(), m_study, false);
            fail("the owner of the study is unknown, and there are peers");
        }
        catch (IMException e)
        {
            // expected
        }
        new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--owner", "yes")));
        // Once the study is owned here, no proxy is needed and null comes back.
        assertNull(Dotcom.getProxyID(new IMSession(), m_study, false));
    }

    /** lockstudy.jsp: a peer locks a study owned here; the results go back as reply headers */
    @Test
    public void theLockPageLocksAStudyOwnedHere() throws Exception
    {
        Peer.tree(null);
        new StoreState(m_study).modify(new Vector<String>(Arrays.asList("--owner", "yes")));
        assertEquals("OK", DotcomToolbox.lockStudy(page(null, "IMUserID", "u1", "cStudy", m_study, "cOp", "Lock", "IMLockID", "L7")));
        // The lock id given by the caller is echoed as the reply's IMLockID.
        assertEquals("{IMLock=OK, IMLockID=L7}", m_reply.toString());
        m_reply.clear();
        assertEquals("FAILED", DotcomToolbox.lockStudy(page(null, "IMUserID", "u2", "cStudy", m_study, "cOp", "Lock")));
        // A second user is refused, and the reply names u1 as the holder.
        assertEquals("FAILED u1", m_reply.get("IMLock") + " " + m_reply.get("IMLockerID"));
    }

    @Test
    public void thePagesKnowTheirCallingPeer() throws Exception
    {
        Peer.tree(null, new String[] {"B", "C", Peer.HOST}, new String[] {"D", "D", Peer.DOWN});
        // B is recognised by its IMServerID header even from another address, or by the address of
        // its host.
        assertEquals("B", DotcomToolbox.getCallerDevice(page(Peer.DOWN, "IMServerID", "B")));
        assertEquals("B", DotcomToolbox.getCallerDevice(page(Peer.HOST)));
        // D, of type D, is never taken as the caller, neither by its address nor by its id.
        assertNull(DotcomToolbox.getCallerDevice(page(Peer.DOWN)));
        assertNull(DotcomToolbox.getCallerDevice(page(Peer.DOWN, "IMServerID", "D")));
    }
}
