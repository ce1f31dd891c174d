/*
 * Checks that a multipart post survives a full round trip. The post is built with a text and a
 * file parameter, parsed back through IMSession, then rebuilt with one field changed and parsed
 * again. The request helper stands in for the servlet container, handing the generated content
 * type and body to the parser through a dynamic proxy. Going out, the file parameter holds a local
 * path; coming back, it holds the path of a saved temp copy.
 */
package mellevex.util;

import mellevex.TestSupport;
import mellevex.imsession.IMSession;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A multipart post built as a peer sends it (dotcom, ArchiveChecker), read by a page through
 * IMSession.getMpRequest (the file saved under $TMP), changed and sent on again.
 */
public class MultipartRequestTest
{
    @Test
    public void roundTripOfTextAndFile() throws Exception
    {
        // Filling with (byte) i wraps every 256, so i=256 gives 0 again and every byte value, CR
        // and LF included, appears in the file.
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        // Puts the 11 bytes of a CR LF, "--xyz", CR LF, "--" sequence at offset 300; "xyz" is only
        // a prefix of the real boundary, so the parser must not end the part there.
        System.arraycopy("\r\n--xyz\r\n--".getBytes("ISO-8859-1"), 0, data, 300, 11);
        File file = new File(TestSupport.dir("TMP"), "part.bin");
        Files.write(file.toPath(), data);

        MultipartRequest post = new MultipartRequest();
        post.setBoundary("xyzBOUNDARY");
        post.addParam("cText", "line 1\r\nline 2 \u00e9", 0);
        post.addParam("bundle", file.getPath(), 1);

        // getMpRequest parses the body the proxy request serves, with the content type (and so the
        // boundary) the post itself produced.
        MultipartRequest in = new IMSession(request(post.getContentType(), post.getMultipartBody()), null, null, null).getMpRequest();
        assertTrue(in.isMultiPart());
        assertEquals("line 1\r\nline 2 \u00e9", in.getParameter("cText"));
        // Names are expected in the order they were added, not sorted.
        assertEquals("[cText, bundle]", Collections.list(in.getParameterNames()).toString());
        File saved = new File(in.getParameter("bundle"));
        assertEquals(TestSupport.dir("TMP").getAbsoluteFile(), saved.getParentFile().getAbsoluteFile());
        // The saved copy keeps the uploaded name as its suffix after an "upload." prefix and some
        // middle part.
        assertTrue(saved.getName(), saved.getName().startsWith("upload.") && saved.getName().endsWith(".part.bin"));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        // sent on with a changed field: the saved file goes again, under its uploaded name
        in.addOrReplaceParam("cText", "changed", 0);
        byte[] body = in.getMultipartBody();
        // The resend names the file by its original upload name, not by the temp name it was saved
        // under.
        assertTrue(new String(body, "ISO-8859-1").contains("filename=\"part.bin\""));
        MultipartRequest again = new MultipartRequest(request(in.getContentType(), body));
        assertEquals("changed", again.getParameter("cText"));
        assertArrayEquals(data, Files.readAllBytes(new File(again.getParameter("bundle")).toPath()));
    }

    /**
     * Answers four methods with fixed values and all others with null; an unlisted method with a
     * primitive return type would throw NullPointerException when the proxy's null is unboxed.
     */
    private static HttpServletRequest request(String contentType, byte[] body)
    {
        ByteArrayInputStream bytes = new ByteArrayInputStream(body);
        ServletInputStream stream = new ServletInputStream()
        {
            public int read() { return bytes.read(); }
            // Reports finished once the ByteArrayInputStream has no bytes left.
            public boolean isFinished() { return bytes.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(MultipartRequestTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getContentType": return contentType;
                    case "getInputStream": return stream;
                    case "getServerPort": return 80;
                    case "isSecure": return false;
                    default: return null;
                }
            });
    }
}
