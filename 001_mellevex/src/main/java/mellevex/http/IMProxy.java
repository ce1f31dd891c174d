package mellevex.http;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Opens the HTTP connections this server makes to its peers.
 */
public class IMProxy
{
    /**
     * @param port -1 for the scheme's default port
     * @param path the path on the server, query string included
     */
    public static URL createURL(String scheme, String host, int port, String path) throws MalformedURLException
    {
        return new URL(scheme, host, port, path);
    }

    /**
     * Opens a connection to url and sends the request: a GET when body is null, else a POST of
     * body (as UTF-8).
     * @param headers request headers, may be null
     */
    public static URLConnection openConnection(URL url, String body, Properties headers) throws IOException
    {
        return openConnection(url, (null == body) ? null : body.getBytes(StandardCharsets.UTF_8), headers, 0);
    }

    /**
     * Opens a connection to url and sends the request: a GET when body is null, else a POST of
     * body. A POST without a Content-Type header is sent as a form (application/x-www-form-urlencoded).
     * @param headers request headers, may be null
     * @param timeout connect and read timeout in ms, 0 for none
     */
    public static URLConnection openConnection(URL url, byte[] body, Properties headers, int timeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        // the peer's page knows this server by it (DotcomToolbox.getCallerDevice)
        if (null != IMEnvBase.getEnv("SERVERNAME"))
        {
            connection.setRequestProperty("IMServerID", IMEnvBase.getEnv("SERVERNAME"));
        }
        boolean hasContentType = false;
        if (null != headers)
        {
            for (Enumeration<?> e = headers.propertyNames(); e.hasMoreElements(); )
            {
                String key = (String) e.nextElement();
                connection.setRequestProperty(key, headers.getProperty(key));
                hasContentType |= "Content-Type".equalsIgnoreCase(key);
            }
        }
        if (null != body)
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (!hasContentType)
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }
            catch (IOException e)
            {
                connection.disconnect();
                throw e;
            }
        }
        else
        {
            connection.connect();
        }
        return connection;
    }
}
