package mellevex.dotcom;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A peer server for the tests: a com.sun.net.httpserver on port 80 (where HttpSettings calls
 * peers) of a loopback address beside SERVERIP, answering pages as the peer's pages do. It keeps
 * the requests it got. Also sets up this server's side of the tree (Target rows, self.rec).
 */
public class Peer implements AutoCloseable
{
    public static final String HOST = IMEnvBase.getEnv("SERVERIP").replaceAll("\\.\\d+$", ".9");
    /** an address beside SERVERIP where nothing answers */
    public static final String DOWN = IMEnvBase.getEnv("SERVERIP").replaceAll("\\.\\d+$", ".8");

    public static class Request
    {
        public String path;
        public String query;
        public Headers headers;
        public Headers replyHeaders;
        public byte[] body;

        /** The parameters as a page reads them */
        public MultipartRequest params() throws IOException
        {
            ServletInputStream in = new ServletInputStream()
            {
                ByteArrayInputStream m_in = new ByteArrayInputStream(body);
                public int read() { return m_in.read(); }
                public boolean isFinished() { return m_in.available() == 0; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener l) { }
            };
            Map<String, String[]> form = new LinkedHashMap<String, String[]>();
            for (String pair : (new String(body, StandardCharsets.UTF_8) + "&" + query).split("&"))
                if (pair.indexOf('=') > 0)
                    form.merge(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                        new String[] {URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8)},
                        (a, b) -> new String[] {a[0], b[0]});
            return new MultipartRequest((HttpServletRequest) Proxy.newProxyInstance(Peer.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (o, m, args) ->
                    "getContentType".equals(m.getName()) ? headers.getFirst("Content-Type")
                    : "getInputStream".equals(m.getName()) ? in
                    : "getParameterMap".equals(m.getName()) ? form : null));
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private final HttpServer m_server;

    public Peer() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
    }

    /** Answers path with what page gives for the request; null answers 500. */
    public Peer page(String path, Function<Request, String> page)
    {
        m_server.createContext(path, ex ->
        {
            Request r = new Request();
            r.path = ex.getRequestURI().getPath();
            r.query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            r.headers = ex.getRequestHeaders();
            r.replyHeaders = ex.getResponseHeaders();
            r.body = ex.getRequestBody().readAllBytes();
            requests.add(r);
            String answer = page.apply(r);
            byte[] bytes = (answer == null ? "failed" : answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 500 : 200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        return this;
    }

    public void close()
    {
        m_server.stop(0);
    }

    /**
     * The peer's /dotcom/getconfig.jsp answer: its device (DB-only or not) with its parent and
     * children, as DotcomConfig.writeLocalConfig writes it.
     */
    public static String config(String id, boolean dbOnly, String parent, String... children) throws IOException
    {
        DotcomDevice dev = new DotcomDevice(id);
        dev.setParent(parent);
        for (String child : children)
            dev.setChild(child);
        if (dbOnly)
        {
            IMProperties mode = new IMProperties();
            mode.setProperty("ProcessMode", "Database");
            dev.m_processModeSettings = new DeviceProperties("ProcessModeSettings", mode);
        }
        Hashtable<String, Device> devices = new Hashtable<String, Device>();
        devices.put(id, dev);
        // its neighbours known by id only, as collect gives them from the local state
        for (String n : dev.getNeighbors())
        {
            DotcomDevice neighbour = new DotcomDevice(n);
            if (n.equals(parent))
                neighbour.setChild(id);
            else
                neighbour.setParent(id);
            devices.put(n, neighbour);
        }
        StringWriter out = new StringWriter();
        DotcomDevice.writeRemoteConfig(out, id, devices);
        return out.toString();
    }

    /**
     * This server's tree: the Target rows {id, type, host} and self.rec (null: none); the
     * configuration is forgotten and collected again on next use.
     */
    public static void tree(String selfRec, String[]... targets) throws Exception
    {
        TestSupport.clear("Target", "Devserv");
        for (String[] t : targets)
            TestSupport.sql("insert into Target (ID, TYPE, HOST) values (?, ?, ?)", (Object[]) t);
        File rec = new File(TestSupport.dir("CONF"), "self.rec");
        rec.delete();
        if (selfRec != null)
            java.nio.file.Files.writeString(rec.toPath(), selfRec);
        Field config = DotcomConfig.class.getDeclaredField("s_config");
        config.setAccessible(true);
        config.set(null, null);
        expire();
    }

    /** Makes the configuration old, so that the next use collects it again. */
    public static void expire() throws Exception
    {
        Field time = DotcomConfig.class.getDeclaredField("s_collectTime");
        time.setAccessible(true);
        time.setLong(null, 0);
    }
}
