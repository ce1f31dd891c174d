package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart/form-data request, in both directions.
 * <p>
 * Incoming: built from an HttpServletRequest. Every text field becomes a parameter; every file
 * field is saved under $TMP and its parameter value is the path of the saved file. A request that
 * is not multipart gives its ordinary parameters, and isMultiPart() is false.
 * <p>
 * Outgoing: built empty, filled with addParam (kind 0: the value is the text, kind 1: the value is
 * the path of a file to attach) and sent as getMultipartBody() under getContentType(). An incoming
 * request can be changed with addOrReplaceParam and sent on the same way, its saved files attached
 * again.
 */
public class MultipartRequest
{
    private static final int TEXT = 0;
    private static final int FILE = 1;

    private static final String CRLF = "\r\n";
    private static final String MULTIPART = "multipart/form-data";

    private String m_boundary;
    private boolean m_isMultiPart = false;
    private Vector<String> m_names = new Vector<String>();
    private Vector<String> m_values = new Vector<String>();
    private Vector<Integer> m_kinds = new Vector<Integer>();
    // the name a file part is sent under; null means the name of the file at the value's path
    private Vector<String> m_fileNames = new Vector<String>();

    /**
     * An empty outgoing request with a random boundary.
     */
    public MultipartRequest()
    {
        m_boundary = "----MellevexBoundary" + Long.toHexString(new Random().nextLong());
    }

    /**
     * Reads the parameters of an incoming request. The body of a multipart request is read here,
     * and its file parts are saved under $TMP.
     */
    public MultipartRequest(HttpServletRequest request) throws IOException
    {
        this();
        String contentType = request.getContentType();
        String boundary = getBoundaryOf(contentType);
        if (null != contentType && contentType.toLowerCase().startsWith(MULTIPART) && null != boundary)
        {
            m_isMultiPart = true;
            String enc = request.getCharacterEncoding();
            parse(request.getInputStream(), boundary, Charset.forName(null == enc ? "UTF-8" : enc));
        }
        else
        {
            for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
            {
                for (String v : e.getValue())
                {
                    addParam(e.getKey(), v, TEXT);
                }
            }
        }
    }

    public boolean isMultiPart()
    {
        return m_isMultiPart;
    }

    public void setBoundary(String boundary)
    {
        m_boundary = boundary;
    }

    /**
     * The Content-Type header value for getMultipartBody(), boundary included (quoted when the
     * boundary holds characters a header parameter can't carry bare).
     */
    public String getContentType()
    {
        boolean quote = false;
        for (char c : m_boundary.toCharArray())
        {
            if ("()<>@,;:\\\"/[]?= ".indexOf(c) >= 0)
            {
                quote = true;
            }
        }
        return MULTIPART + "; boundary=" + (quote ? "\"" + m_boundary + "\"" : m_boundary);
    }

    /**
     * Adds one value; a name may have several.
     * @param kind 0: value is the text, 1: value is the path of a file to attach
     */
    public void addParam(String name, String value, int kind)
    {
        addParam(name, value, kind, null);
    }

    /**
     * Removes every value of name, then adds this one.
     */
    public void addOrReplaceParam(String name, String value, int kind)
    {
        for (int i = m_names.size() - 1; i >= 0; i--)
        {
            if (m_names.get(i).equals(name))
            {
                m_names.remove(i);
                m_values.remove(i);
                m_kinds.remove(i);
                m_fileNames.remove(i);
            }
        }
        addParam(name, value, kind);
    }

    /**
     * @return the first value of name (for a file field, the path of the saved file), or null
     */
    public String getParameter(String name)
    {
        int i = m_names.indexOf(name);
        return (i < 0) ? null : m_values.get(i);
    }

    /**
     * @return every value of name in the order given, or null when there is none
     */
    public String[] getParameterValues(String name)
    {
        Vector<String> vals = new Vector<String>();
        for (int i = 0; i < m_names.size(); i++)
        {
            if (m_names.get(i).equals(name))
            {
                vals.add(m_values.get(i));
            }
        }
        return vals.isEmpty() ? null : vals.toArray(new String[0]);
    }

    public Enumeration<String> getParameterNames()
    {
        return new Vector<String>(new LinkedHashSet<String>(m_names)).elements();
    }

    /**
     * The whole body: each parameter as a form-data part, file parts with the file's bytes.
     */
    public byte[] getMultipartBody() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x4000];
        for (int i = 0; i < m_names.size(); i++)
        {
            String header = "--" + m_boundary + CRLF + "Content-Disposition: form-data; name=\"" + m_names.get(i) + "\"";
            boolean isFile = (FILE == m_kinds.get(i));
            if (isFile)
            {
                String fileName = m_fileNames.get(i);
                if (null == fileName)
                {
                    fileName = new File(m_values.get(i)).getName();
                }
                header += "; filename=\"" + fileName + "\"" + CRLF + "Content-Type: application/octet-stream";
            }
            out.write((header + CRLF + CRLF).getBytes(StandardCharsets.UTF_8));
            if (isFile && m_values.get(i).length() > 0)
            {
                InputStream in = new FileInputStream(m_values.get(i));
                try
                {
                    int n;
                    while ((n = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            else if (!isFile)
            {
                out.write(m_values.get(i).getBytes(StandardCharsets.UTF_8));
            }
            out.write(CRLF.getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + m_boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private void addParam(String name, String value, int kind, String fileName)
    {
        m_names.add(name);
        // a null text value is sent as an empty field
        m_values.add(null == value ? "" : value);
        m_kinds.add(kind);
        m_fileNames.add(fileName);
    }

    /**
     * @return the boundary parameter of a Content-Type value, quotes removed, or null
     */
    private static String getBoundaryOf(String contentType)
    {
        if (null == contentType)
        {
            return null;
        }
        for (String p : contentType.split(";"))
        {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary="))
            {
                String b = p.substring(9).trim();
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\""))
                {
                    b = b.substring(1, b.length() - 1);
                }
                return b.length() > 0 ? b : null;
            }
        }
        return null;
    }

    /**
     * @return the value of the parameter key="value" (or key=value) in a header line, or null
     */
    private static String getHeaderParam(String header, String key)
    {
        for (String p : header.split(";"))
        {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key))
            {
                String v = p.substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private void parse(InputStream stream, String boundary, Charset cs) throws IOException
    {
        InputStream in = new BufferedInputStream(stream);
        byte[] delim = (CRLF + "--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the body starts with the boundary line itself, as if a CRLF came before it
        if (!copyUntil(in, delim, 2, null))
        {
            return;
        }
        while (true)
        {
            // after a boundary: "--" ends the body, CRLF starts the next part
            int c1 = in.read();
            int c2 = in.read();
            if (c1 != '\r' || c2 != '\n')
            {
                return;
            }
            String disposition = null;
            String line;
            while (null != (line = readLine(in, cs)) && line.length() > 0)
            {
                if (line.toLowerCase().startsWith("content-disposition:"))
                {
                    disposition = line.substring(20);
                }
            }
            if (null == line)
            {
                return;
            }
            String name = (null == disposition) ? null : getHeaderParam(disposition, "name");
            String fileName = (null == disposition) ? null : getHeaderParam(disposition, "filename");
            boolean ok;
            if (null == fileName)
            {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                ok = copyUntil(in, delim, 0, value);
                if (null != name)
                {
                    addParam(name, new String(value.toByteArray(), cs), TEXT);
                }
            }
            else if (fileName.length() == 0)
            {
                // a file field with no file chosen
                ok = copyUntil(in, delim, 0, null);
                if (null != name)
                {
                    addParam(name, "", FILE, "");
                }
            }
            else
            {
                fileName = new File(fileName.replace('\\', '/')).getName();
                File saved = createUploadFile(fileName);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(saved));
                try
                {
                    ok = copyUntil(in, delim, 0, out);
                }
                finally
                {
                    out.close();
                }
                Helper.DEBUG("MultipartRequest", "upload of " + name + " (" + fileName + ") saved as " + saved.getPath());
                if (null != name)
                {
                    addParam(name, saved.getPath(), FILE, fileName);
                }
            }
            if (!ok)
            {
                return;
            }
        }
    }

    /**
     * A new file under $TMP for an upload, its name ending with the uploaded file's name.
     */
    private static File createUploadFile(String fileName)
    {
        String tmp = IMEnvBase.getEnv("TMP");
        if (null == tmp)
        {
            tmp = System.getProperty("java.io.tmpdir");
        }
        new File(tmp).mkdirs();
        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(tmp, "upload." + System.currentTimeMillis() + "." + Helper.getCounter() + "." + safeName);
    }

    /**
     * Copies bytes to out (null: drops them) until delim has been read.
     * @param matched how many bytes of delim count as already read
     * @return false when the stream ended first
     */
    private static boolean copyUntil(InputStream in, byte[] delim, int matched, OutputStream out) throws IOException
    {
        int c;
        while (matched < delim.length)
        {
            if ((c = in.read()) < 0)
            {
                return false;
            }
            if (c == (delim[matched] & 0xff))
            {
                matched++;
                continue;
            }
            // delim starts with the only CR it holds, so a match can only restart at this byte
            if (null != out)
            {
                out.write(delim, 0, matched);
            }
            matched = 0;
            if (c == (delim[0] & 0xff))
            {
                matched = 1;
            }
            else if (null != out)
            {
                out.write(c);
            }
        }
        return true;
    }

    /**
     * @return one header line without its CRLF, or null at the end of the stream
     */
    private static String readLine(InputStream in, Charset cs) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0)
        {
            if (c == '\n')
            {
                byte[] b = line.toByteArray();
                int len = (b.length > 0 && b[b.length - 1] == '\r') ? b.length - 1 : b.length;
                return new String(b, 0, len, cs);
            }
            line.write(c);
        }
        return null;
    }
}
