package mellevex.imsession;

import mellevex.exception.IMException;
import mellevex.exception.IMLoginDisabledException;
import mellevex.http.IMRequest;
import mellevex.jsputil.LdapToolbox;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * What the code knows of one request and the user behind it. The pages build one per request
 * from the request, the response, the page's writer and the HttpSession; the login state
 * (regID, regGroup, regRights) and the maps sessionVariables and sessionStuff live in the
 * HttpSession, so every request of the session sees them. Tasks build one with new IMSession()
 * and set the fields they need.
 */
public class IMSession
{
    /** HttpSession attribute names of the login state */
    public static final String ATTR_REGID = "mellevex.regID";
    public static final String ATTR_REGGROUP = "mellevex.regGroup";
    public static final String ATTR_REGRIGHTS = "mellevex.regRights";
    public static final String ATTR_VARIABLES = "mellevex.sessionVariables";
    public static final String ATTR_STUFF = "mellevex.sessionStuff";
    /** cookie holding the last logged-in user, offered again on the login form after a timeout */
    public static final String TIMEOUT_COOKIE = "IMTimeoutID";

    public JspWriter out;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public IMRequest imRequest = new IMRequest();
    /** the user; null when nobody is logged in. System ids start with '#' or '@'. */
    public String regID;
    public String regGroup;
    /** the user's right letters */
    public String regRights = "";
    public Properties sessionVariables = new Properties();
    public Hashtable<String, Object> sessionStuff = new Hashtable<String, Object>();
    /** the request's cookies; "sessionid" is the id of the session */
    public Properties COOKIE = new Properties();
    /** scheme://host[:port] the request came to */
    public String httpx_host = "";
    /** the session id, null without a session */
    public String _sid;
    /** the user of a session that timed out, or null */
    public String timeoutID;
    /** the request came in over HTTPS */
    public boolean bSecure;
    public boolean bIsMSIE;

    private HttpSession m_httpSession;
    private MultipartRequest m_mpRequest;
    private Boolean m_isRegisteredViewer;

    public IMSession()
    {
    }

    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out, HttpSession session)
    {
        this.request = request;
        this.response = response;
        this.out = out;
        m_httpSession = session;
        imRequest = new IMRequest(request);
        bSecure = request.isSecure();
        String agent = request.getHeader("User-Agent");
        bIsMSIE = (null != agent) && (agent.indexOf("MSIE") >= 0 || agent.indexOf("Trident/") >= 0);
        String host = request.getHeader("Host");
        if (null == host)
        {
            host = request.getServerName() + ":" + request.getServerPort();
        }
        httpx_host = request.getScheme() + "://" + host;

        Cookie[] cookies = request.getCookies();
        if (null != cookies)
        {
            for (Cookie c : cookies)
            {
                COOKIE.setProperty(c.getName(), c.getValue());
            }
        }
        if (null != session)
        {
            _sid = session.getId();
            COOKIE.setProperty("sessionid", _sid);
            regID = (String) session.getAttribute(ATTR_REGID);
            regGroup = (String) session.getAttribute(ATTR_REGGROUP);
            String rights = (String) session.getAttribute(ATTR_REGRIGHTS);
            regRights = (null == rights) ? "" : rights;
            if (null == session.getAttribute(ATTR_VARIABLES))
            {
                session.setAttribute(ATTR_VARIABLES, sessionVariables);
                session.setAttribute(ATTR_STUFF, sessionStuff);
            }
            sessionVariables = (Properties) session.getAttribute(ATTR_VARIABLES);
            sessionStuff = (Hashtable<String, Object>) session.getAttribute(ATTR_STUFF);
        }
        if (null == regID && null != COOKIE.getProperty(TIMEOUT_COOKIE))
        {
            try
            {
                timeoutID = URLDecoder.decode(COOKIE.getProperty(TIMEOUT_COOKIE), "UTF-8");
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                timeoutID = null;
            }
        }
    }

    /**
     * Logs user in on this session. The password is checked against the access table (column
     * PASSWD, as Helper.encodePwd gives it); with USE_LDAP=true the directory checks it instead
     * (LdapToolbox.getUserInfo, which also writes the user's row). The user's group and rights
     * come from the access table. On success they are kept in the HttpSession, and the user's
     * folder $USERS_DATA/&lt;user&gt; is made if missing.
     * @return false when the user is unknown or the password is wrong
     * @throws IMLoginDisabledException while the file $LOGIN_DISABLED_FLAG exists
     */
    public boolean login(String user, String passwd) throws IMException, SQLException, NoSuchAlgorithmException
    {
        String flag = IMEnvBase.getEnv("LOGIN_DISABLED_FLAG");
        if (null != flag && new File(flag).exists())
        {
            throw new IMLoginDisabledException();
        }
        if (null == user || 0 == user.length() || null == passwd)
        {
            return false;
        }
        if (LdapToolbox.isLdap && LdapToolbox.getUserInfo(user, passwd).isEmpty())
        {
            Helper.DEBUG("IMSession.login", "LDAP refused " + user);
            return false;
        }
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select PASSWD, RIGHTS, AGROUP from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
        ResultSet rs = null;
        try
        {
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                Helper.DEBUG("IMSession.login", "unknown user " + user);
                return false;
            }
            if (!LdapToolbox.isLdap && !Helper.encodePwd(passwd).equals(rs.getString("PASSWD")))
            {
                Helper.DEBUG("IMSession.login", "wrong password for " + user);
                return false;
            }
            regID = user;
            regRights = (null == rs.getString("RIGHTS")) ? "" : rs.getString("RIGHTS");
            regGroup = rs.getString("AGROUP");
        }
        finally
        {
            if (null != rs)
            {
                rs.close();
            }
            ps.close();
        }
        timeoutID = null;
        // the user's settings, lists and acknowledgements go into his data folder
        new File(IMEnvBase.getEnv("USERS_DATA"), user).mkdirs();
        if (null != m_httpSession)
        {
            if (null != request)
            {
                _sid = request.changeSessionId();
                COOKIE.setProperty("sessionid", _sid);
            }
            m_httpSession.setAttribute(ATTR_REGID, regID);
            m_httpSession.setAttribute(ATTR_REGGROUP, (null == regGroup) ? "" : regGroup);
            m_httpSession.setAttribute(ATTR_REGRIGHTS, regRights);
        }
        if (null != response)
        {
            try
            {
                Cookie c = new Cookie(TIMEOUT_COOKIE, URLEncoder.encode(user, "UTF-8"));
                c.setPath("/");
                response.addCookie(c);
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always there
            }
        }
        return true;
    }

    /**
     * Ends the session: the user is logged out and nothing of the session is kept.
     */
    public void logout()
    {
        if (null != m_httpSession)
        {
            try
            {
                m_httpSession.invalidate();
            }
            catch (IllegalStateException e)
            {
                // already ended
            }
        }
        regID = null;
        regGroup = null;
        regRights = "";
        timeoutID = null;
        if (null != response)
        {
            Cookie c = new Cookie(TIMEOUT_COOKIE, "");
            c.setPath("/");
            c.setMaxAge(0);
            response.addCookie(c);
        }
    }

    /**
     * The request's parameters, a multipart body read (and its files saved) on the first call.
     * A session without a request gives an empty request.
     */
    public MultipartRequest getMpRequest() throws IOException
    {
        if (null == m_mpRequest)
        {
            m_mpRequest = (null == request) ? new MultipartRequest() : new MultipartRequest(request);
        }
        return m_mpRequest;
    }

    /**
     * @param right one right letter, e.g. "A" (admin)
     */
    public boolean hasRight(String right)
    {
        return null != regRights && null != right && regRights.indexOf(right) >= 0;
    }

    /**
     * @return the user whose settings and lists the session uses
     */
    public String getProfileUser()
    {
        return regID;
    }

    /**
     * @return the id of the client workstation (its address), or null without a request
     */
    public String getClientID()
    {
        return (null == request) ? null : request.getRemoteAddr();
    }

    /**
     * @return true when the client is a viewer workstation known to the cache table (rows with
     *         WSID = getClientID())
     */
    public boolean isRegisteredViewer()
    {
        if (null == m_isRegisteredViewer)
        {
            m_isRegisteredViewer = Boolean.FALSE;
            String client = getClientID();
            if (null != client)
            {
                try
                {
                    PreparedStatement ps = IMEnv.getDB().prepareStatement(
                            "select WSID from " + IMEnvBase.getEnv("CACHETBL") + " where WSID=? limit 1");
                    try
                    {
                        ps.setString(1, client);
                        ResultSet rs = ps.executeQuery();
                        try
                        {
                            m_isRegisteredViewer = rs.next();
                        }
                        finally
                        {
                            rs.close();
                        }
                    }
                    finally
                    {
                        ps.close();
                    }
                }
                catch (SQLException e)
                {
                    Helper.ERRORLOG("IMSession.isRegisteredViewer", Helper.throwable2String(e));
                }
            }
        }
        return m_isRegisteredViewer;
    }

    public boolean isNetscape()
    {
        String agent = (null == request) ? null : request.getHeader("User-Agent");
        return (null != agent)
                && (agent.indexOf("Netscape") >= 0 || (agent.startsWith("Mozilla/4") && agent.indexOf("compatible") < 0));
    }

    /**
     * @return the URL of the request, query string included; "" without a request
     */
    public String getDescribingURLString()
    {
        if (null == request)
        {
            return "";
        }
        String query = request.getQueryString();
        return request.getRequestURL() + ((null == query) ? "" : "?" + query);
    }

    /**
     * @return true for the system's own ids ("#..." and "@..."), which are no logged-in person
     */
    public static boolean isStatic(String regID)
    {
        return null != regID && (regID.startsWith("#") || regID.startsWith("@"));
    }
}
