package mellevex.http;

import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * One HTTP request to a page of a peer server. The reply's status goes into the response
 * Properties as HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE, next to its headers; a request
 * that can't be made leaves HTTP_RESPONSE_CODE out.
 */
public class IMRemoteHttpCommand
{
    public static final String HTTP_RESPONSE_CODE = "HTTP_RESPONSE_CODE";
    public static final String HTTP_RESPONSE_MESSAGE = "HTTP_RESPONSE_MESSAGE";

    private String m_scheme;
    private String m_host;
    private int m_port;
    private String m_path;
    private int m_timeout = 0;

    /**
     * @param port -1 for the scheme's default port
     * @param path the page's path, query string included
     */
    public IMRemoteHttpCommand(String scheme, String host, int port, String path)
    {
        m_scheme = scheme;
        m_host = host;
        m_port = port;
        m_path = path;
    }

    /**
     * @param timeout connect and read timeout in ms, 0 (the default) for none
     */
    public void setTimeout(int timeout)
    {
        m_timeout = timeout;
    }

    /**
     * Sends the request: a GET when body is null, else a POST of body (a form unless reqHeaders
     * gives another Content-Type).
     * @param reqHeaders request headers, may be null
     * @param rspHeaders receives the status and the reply's headers, may be null
     * @return the reply's body when the status is 2xx, else null
     */
    public String call(byte[] body, Properties reqHeaders, Properties rspHeaders)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Properties rsp = (null == rspHeaders) ? new Properties() : rspHeaders;
        if (!getToStream(out, body, reqHeaders, rsp))
        {
            return null;
        }
        return new String(out.toByteArray(), getCharset(rsp.getProperty("Content-Type")));
    }

    /**
     * Posts a multipart request, with its Content-Type.
     * @see #call(byte[], Properties, Properties)
     */
    public String call(MultipartRequest post, Properties reqHeaders, Properties rspHeaders)
    {
        Properties headers = new Properties();
        if (null != reqHeaders)
        {
            headers.putAll(reqHeaders);
        }
        headers.setProperty("Content-Type", post.getContentType());
        byte[] body;
        try
        {
            body = post.getMultipartBody();
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMRemoteHttpCommand.call", describe() + ": " + Helper.throwable2String(e));
            return null;
        }
        return call(body, headers, rspHeaders);
    }

    /**
     * Sends the request and writes the reply's body to os, then closes os.
     * @return true when the status is 2xx and the whole body was written
     */
    public boolean getToStream(OutputStream os, byte[] body, Properties reqHeaders, Properties rspHeaders)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) IMProxy.openConnection(
                    IMProxy.createURL(m_scheme, m_host, m_port, m_path), body, reqHeaders, m_timeout);
            int status = connection.getResponseCode();
            if (null != rspHeaders)
            {
                rspHeaders.setProperty(HTTP_RESPONSE_CODE, String.valueOf(status));
                String message = connection.getResponseMessage();
                rspHeaders.setProperty(HTTP_RESPONSE_MESSAGE, (null == message) ? "" : message);
                String key;
                for (int j = 1; null != (key = connection.getHeaderFieldKey(j)); j++)
                {
                    rspHeaders.setProperty(key, connection.getHeaderField(j));
                }
            }
            if (status < 200 || status > 299)
            {
                Helper.DEBUG("IMRemoteHttpCommand.getToStream", describe() + ": HTTP " + status);
                return false;
            }
            InputStream in = connection.getInputStream();
            try
            {
                byte[] buffer = new byte[0x4000];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    os.write(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }
            return true;
        }
        catch (Throwable t)
        {
            Helper.ERRORLOG("IMRemoteHttpCommand.getToStream", describe() + ": " + Helper.throwable2String(t));
            return false;
        }
        finally
        {
            try
            {
                os.close();
            }
            catch (IOException e)
            {
                // nothing more to do with it
            }
            if (null != connection)
            {
                connection.disconnect();
            }
        }
    }

    private String describe()
    {
        return m_scheme + "://" + m_host + (m_port < 0 ? "" : ":" + m_port) + m_path;
    }

    /**
     * @return the charset a Content-Type names, else UTF-8
     */
    private static Charset getCharset(String contentType)
    {
        if (null != contentType)
        {
            for (String p : contentType.split(";"))
            {
                p = p.trim();
                if (p.toLowerCase().startsWith("charset="))
                {
                    try
                    {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    }
                    catch (RuntimeException e)
                    {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
