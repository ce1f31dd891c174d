/*
 * Compiles the client's UploadTask and CompressTask from the sibling source tree into a temporary
 * directory and loads them through a class loader of their own. It runs them against a loopback
 * HttpServer whose "/iface/upload.jsp" context hands each request to UploadToolbox.receiveUpload.
 * start sets the three static fields that the tests need, and stop ends the server after them.
 * request wraps an exchange as a servlet request, and answer writes the reply. The tests check the
 * stored upload's bytes and name, which names getUpload accepts, and that registerStudy queues one
 * Dcreg task per DICOM object, which the test then runs itself.
 */
package mellevex.jsputil;

import cases.Dcreg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RunnableFuture;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.tools.ToolProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The upload applets' workers (ep.clients.UploadTask, CompressTask, compiled from 002_clients)
 * against the upload page's Java (/iface/upload.jsp: UploadToolbox.receiveUpload) on a loopback
 * web server, then the uploaded study registered as /iface/uploadstudy.jsp does it.
 */
public class UploadToolboxTest
{
    static HttpServer sm_server;
    static ClassLoader sm_clients;
    static String sm_base;

    @BeforeClass
    public static void start() throws Exception
    {
        File classes = new File(TestSupport.dir("TMP"), "clients");
        String src = "../002_clients/src/main/java";
        // javac returns 0 on success; with -sourcepath it also compiles the classes that the two
        // tasks refer to, such as DebugFrame, which runWorker loads.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "11", "-d", classes.getPath(),
            "-sourcepath", src, src + "/ep/clients/UploadTask.java", src + "/ep/clients/CompressTask.java"));
        // The parent is the test's loader, so any class not found in the compiled directory is
        // taken from the test classpath.
        sm_clients = new URLClassLoader(new URL[]{classes.toURI().toURL()}, UploadToolboxTest.class.getClassLoader());

        // Port 0 lets the system choose a free port; sm_base is then built from the port actually
        // bound.
        sm_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets a new IMSession over the proxy request with its other three arguments
        // null, and the string returned by receiveUpload becomes the 200 body.
        sm_server.createContext("/iface/upload.jsp", ex -> answer(ex, 200,
            UploadToolbox.receiveUpload(new IMSession(request(ex), null, null, null))));
        // the page has moved: the task posts the whole body again to the new place
        sm_server.createContext("/moved", ex ->
        {
            // The body is read in full and dropped, so the 302 is sent only after the client has
            // sent everything.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Location", "/iface/upload.jsp");
            answer(ex, 302, "");
        });
        sm_server.start();
        sm_base = "http://127.0.0.1:" + sm_server.getAddress().getPort();
    }

    @AfterClass
    public static void stop()
    {
        sm_server.stop(0);
    }

    static void answer(HttpExchange ex, int code, String body) throws java.io.IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // For an empty body, as with the 302, -1 tells HttpServer that no body follows, where 0
        // would start a chunked body.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static HttpServletRequest request(HttpExchange ex)
    {
        InputStream in = ex.getRequestBody();
        ServletInputStream stream = new ServletInputStream()
        {
            public int read() throws java.io.IOException { return in.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        // Only four request methods have answers; every other one returns null, so receiveUpload
        // gets by with the content type, the body stream, port 80 and a non-secure connection.
        return (HttpServletRequest) Proxy.newProxyInstance(UploadToolboxTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getContentType": return ex.getRequestHeaders().getFirst("Content-Type");
                    case "getInputStream": return stream;
                    case "getServerPort": return 80;
                    case "isSecure": return false;
                    default: return null;
                }
            });
    }

    /** Runs the applet's worker class with its constructor's arguments, as its execute() would. */
    static Object runWorker(String name, Object... args) throws Exception
    {
        Class<?> c = sm_clients.loadClass("ep.clients." + name);
        // The worker is built with its two strings and a null DebugFrame; as a RunnableFuture,
        // run() executes it on this thread and get() returns its result or throws the failure
        // wrapped in an ExecutionException.
        RunnableFuture<?> task = (RunnableFuture<?>) c.getConstructor(String.class, String.class, sm_clients.loadClass("ep.clients.DebugFrame"))
            .newInstance(args[0], args[1], null);
        task.run();
        return task.get();
    }

    @Test
    public void fileUploaderSendsTheDicomdirToTheUploadPage() throws Exception
    {
        // nanoTime gives each run a fresh directory, so a DICOMDIR from an earlier run is never
        // uploaded.
        File dicomdir = new File(TestSupport.dir("TMP"), "cd." + System.nanoTime() + "/DICOMDIR");
        dicomdir.getParentFile().mkdirs();
        byte[] content = new byte[100000];
        // The fixed seed makes the 100000 bytes the same on every run.
        new java.util.Random(1).nextBytes(content);
        Files.write(dicomdir.toPath(), content);

        // The upload starts at "/moved", so the name returned shows that the task followed the 302
        // and posted the whole body again.
        String name = (String) runWorker("UploadTask", sm_base + "/moved", dicomdir.getPath());

        assertTrue(name, name.startsWith("upload.") && name.endsWith(".DICOMDIR"));
        assertArrayEquals(content, Files.readAllBytes(UploadToolbox.getUpload(name).toPath()));
        // only an upload's name in $TMP names a file for the pages
        assertNull(UploadToolbox.getUpload("upload.x/../../" + dicomdir.getParentFile().getName() + "/DICOMDIR"));
        // A bare file name without the "upload." form gives null as well.
        assertNull(UploadToolbox.getUpload(dicomdir.getName()));
    }

    @Test
    public void studyUploaderZipsUploadsAndTheObjectsAreRegistered() throws Exception
    {
        String s = "1.2.7." + System.currentTimeMillis();
        File dir = new File(TestSupport.dir("TMP"), "study." + System.nanoTime());
        DicomParserTest.dcm(dir, "IM1", DicomParserTest.image(s, s + ".1", s + ".1.1"));
        DicomParserTest.dcm(dir, "IM2", DicomParserTest.image(s, s + ".2", s + ".2.1"));
        // A text file and an empty subdirectory are placed beside the two images; registerStudy
        // still reports only the two DICOM objects.
        Helper.writeTextFile(dir + "/README.TXT", "not DICOM\n");
        new File(dir, "SUBDIR").mkdir();

        // CompressTask writes "__tmp__.zip" into the study directory itself, which is the path
        // that UploadTask then sends.
        runWorker("CompressTask", dir.getPath(), "__tmp__.zip");
        String name = (String) runWorker("UploadTask", sm_base + "/iface/upload.jsp", dir + "/__tmp__.zip");
        List<String> objects = UploadToolbox.registerStudy(new PageSession("doc", "A").session, UploadToolbox.getUpload(name));

        // The TreeSet sorts the names and drops duplicates, so the order in which the objects were
        // registered does not matter.
        assertEquals(Arrays.asList(s + "/" + s + ".1.1", s + "/" + s + ".2.1"), new ArrayList<String>(new java.util.TreeSet<String>(objects)));
        // Once registered, the upload's name no longer resolves to a file.
        assertNull(UploadToolbox.getUpload(name));
        // queued as the DICOM receiver queues a received object; run as the task daemon runs it
        int queued = 0;
        for (File f : new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles())
        {
            String cmd = f.isFile() ? Helper.readTextFile(f.getPath()).split("\n")[0] : "";
            if (cmd.startsWith("cases.Dcreg -s " + s + " "))
            {
                assertTrue(new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + s, cmd.split(" ")[4]).isFile());
                Dcreg task = new Dcreg();
                // substring(12) drops "cases.Dcreg " (11 characters and a space), leaving the
                // arguments that begin with "-s".
                String[] args = cmd.substring(12).split(" ");
                assertEquals(0, task.run(args, 0, "1", "1"));
                task.cleanup(args);
                f.delete();
                queued++;
            }
        }
        // One task per image: the README and the subdirectory queue nothing.
        assertEquals(2, queued);
        assertEquals("2", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", s).get(0)[0]);
        assertEquals(2, TestSupport.rows("select * from Dcobject where STYIUID=?", s).size());
        assertFalse(new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + s + "/" + s + ".1.1").exists());
    }
}
