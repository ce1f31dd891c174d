/*
 * Background worker that posts one file as the multipart form field "cFile" and returns the name
 * the server sends back. doInBackground builds a MultipartRequest, opens each connection through
 * getConnection with its Content-Type header, and follows redirects by posting the whole body
 * again to the new location. The response is read as ISO-8859-1 text, and progress is reported as
 * 0, 10, 90 and 100. The result is the text after a "FILE:" prefix; any other reply gives null,
 * and so does any failure, which is logged first.
 */
package ep.clients;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingWorker;

public class UploadTask extends SwingWorker<String, Void> {
  String m_url;
  String m_fileName;
  DebugFrame m_debug;

  public UploadTask(String url, String fileName, DebugFrame debug) {
    this.m_url = url;
    this.m_fileName = fileName;
    this.m_debug = debug;
  }

  /**
   * Copies every property into a request header; null properties give a bare connection.
   */
  private static URLConnection getConnection(URL url, Properties reqprops) throws IOException {
    HttpURLConnection urlc = null;

    urlc = (HttpURLConnection) url.openConnection();

    if (reqprops == null)
      return urlc;

    Enumeration<?> enu_pres = reqprops.propertyNames();
    while (enu_pres.hasMoreElements()) {
      String key = (String) enu_pres.nextElement();
      String prop = reqprops.getProperty(key);
      urlc.setRequestProperty(key, prop);
    }

    return urlc;
  }

  @Override
  protected String doInBackground() throws Exception {
    setProgress(0);
    MultipartRequest multi = new MultipartRequest();
    multi.addParam("cFile", m_fileName, 1);
    setProgress(10);

    URL httpurl = new URL(m_url);
    String content = "";
    int respCode = 0;
    int i;
    HttpURLConnection httpurlc = null;

    try {
      // I can reuse the content, no problem.
      Properties reqprops = new Properties();
      reqprops.setProperty("Content-Type", multi.getContentType());

      // At most 10 attempts; each redirect posts the full body again, and i reaches 10 only if
      // every attempt was redirected.
      for (i = 0; i < 10; i++) {
        httpurlc = (HttpURLConnection) getConnection(httpurl, reqprops);
        String location = null;

        try {
          httpurlc.setRequestMethod("POST");
          httpurlc.setDoOutput(true);
          // In fixed-length streaming mode the connection cannot resend the body itself, so a
          // redirect or auth challenge may surface as the HttpRetryException caught below.
          httpurlc.setFixedLengthStreamingMode(multi.getBodyLength());
          OutputStream out = httpurlc.getOutputStream();

          multi.writeMultipartBodyTo(out);
          out.close();
          setProgress(90);

          respCode = httpurlc.getResponseCode();
          location = httpurlc.getHeaderField("Location");

        } catch (HttpRetryException e) {
          respCode = e.responseCode();
          location = e.getLocation();
        }

        // Follow redirects.
        if (respCode / 100 == 3 && location != null) {
          httpurlc.disconnect();
          // Could handle the case of a redirection to an absolute domain name
          // to be the same site, and so remake URL objects accordingly if the
          // redirection is in fact local.

          if (location.startsWith("http://") || location.startsWith("https://")) {
            httpurl = new URL(location);
          } else {
            httpurl = new URL(httpurl, location);
          }
          continue;
        }

        // No more redirects
        break;
      }

      if (i >= 10)
        throw new ProtocolException("Server redirected too " + "many times (" + i + ")");

      // A non-200 status is only logged; for 4xx and 5xx statuses getInputStream throws, which
      // ends in the catch below and returns null.
      if (httpurlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
        m_debug.append("HTTP request returned " + httpurlc.getResponseCode() + " response code for " + httpurl);
      }

      InputStream in = httpurlc.getInputStream();
      byte[] bf = new byte[1024];
      int read = 0;
      // read returns -1 at end of stream, and ISO-8859-1 maps each byte to exactly one char.
      while ((read = in.read(bf)) > 0) {
        content += new String(bf, 0, read, "ISO-8859-1");
      }
      in.close();
      setProgress(100);
      httpurlc.disconnect();

    } catch (Throwable t) {
      if (httpurlc != null)
        httpurlc.disconnect();
      m_debug.append("Bu - An exception has been caught while" + " requesting " + httpurl + ": " + Helper.throwable2String(t));
      return null;
    }

    if (null != content) {
      // E.g. "FILE:abc.zip" gives "abc.zip"; any other body gives null.
      if (content.startsWith("FILE:")) {
        content = content.substring(5);
      } else {
        content = null;
      }
    }

    return content;
  }

}
