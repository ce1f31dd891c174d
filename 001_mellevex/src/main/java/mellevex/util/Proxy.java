package mellevex.util;

import mellevex.dotcom.HttpSettings;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMSession;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Runs a page of a peer server (a row of the Target table) on behalf of a session.
 * <p>
 * Wire format: the query is posted as a form to the peer's page; the request carries the
 * session's user and session id in the headers IMUserID and IMSessionID, and its lock id (if it
 * has one) in IMLockID. The page answers with its text body; the results a caller checks come
 * back as reply headers whose names start with "IM" (e.g. IMLock, IMLockID, IMLockOwner).
 */
public class Proxy
{
    /**
     * Posts query to path on the device.
     * @param result receives the reply's "IM..." headers
     * @return the reply's body, or null when the request failed or the status was not 2xx
     */
    public static String issueProxyURL(IMSession s, String deviceId, String path, String query, Properties result)
    {
        Properties rsp = new Properties();
        String body = issue(s, deviceId, path, query, rsp);
        copyResults(rsp, result);
        return body;
    }

    /**
     * Posts query to path on the device, like issueProxyURL.
     * @param result receives the reply's "IM..." headers
     * @return true when the peer answered with status 200
     */
    public static boolean issueAndCheckProxyURL(IMSession s, String deviceId, String path, String query, Properties result)
    {
        Properties rsp = new Properties();
        String body = issue(s, deviceId, path, query, rsp);
        copyResults(rsp, result);
        return null != body && "200".equals(rsp.getProperty(IMRemoteHttpCommand.HTTP_RESPONSE_CODE));
    }

    private static String issue(IMSession s, String deviceId, String path, String query, Properties rsp)
    {
        try
        {
            HttpSettings rem = new HttpSettings(deviceId);
            Properties headers = new Properties();
            if (null != s)
            {
                if (null != s.regID)
                {
                    headers.setProperty("IMUserID", s.regID);
                }
                if (null != s.COOKIE && null != s.COOKIE.getProperty("sessionid"))
                {
                    headers.setProperty("IMSessionID", s.COOKIE.getProperty("sessionid"));
                }
                String lockId = IMLock.getLockIDFromIS(s);
                if (null != lockId)
                {
                    headers.setProperty("IMLockID", lockId);
                }
            }
            IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(rem.getScheme(), rem.getHost(), rem.getPort(), path);
            String body = cmd.call((null == query ? "" : query).getBytes(StandardCharsets.UTF_8), headers, rsp);
            Helper.DEBUG("Proxy.issue", deviceId + path + "?" + query + " -> " + rsp.getProperty(IMRemoteHttpCommand.HTTP_RESPONSE_CODE));
            return body;
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("Proxy.issue", deviceId + path + ": " + Helper.throwable2String(e));
            return null;
        }
    }

    private static void copyResults(Properties rsp, Properties result)
    {
        if (null == result)
        {
            return;
        }
        for (Enumeration<?> e = rsp.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            if (key.startsWith("IM"))
            {
                result.setProperty(key, rsp.getProperty(key));
            }
        }
    }
}
