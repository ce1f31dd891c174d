package mellevex.jsputil;

import mellevex.dotcom.ProliferateFileTraversal;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Dotcom helpers for the pages and the per-user files.
 */
public class DotcomToolbox
{
    /** The request header naming the calling server (its SERVERNAME, the ID our Target table gives it) */
    public static final String CALLER_HEADER = "IMServerID";

    /**
     * Sends a file under $USERS_DATA, or its removal when it no longer exists, to every other
     * server of the dotcom tree (ProliferateFileTraversal). A server that can't be reached is
     * logged and skipped.
     */
    public static void proliferateFile(String path)
    {
        try
        {
            String result = new ProliferateFileTraversal(path).doAndCall(new IMSession());
            Helper.DEBUG("DotcomToolbox.proliferateFile", path + ": " + result);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("DotcomToolbox.proliferateFile", "Sending " + path + " to the peers failed: " + Helper.throwable2String(e));
        }
    }

    /**
     * @return the peer (the ID of a P or C row of the Target table) a page's request comes from:
     * the one the IMServerID header names, else the one at the request's source address; null when
     * it is none of them
     */
    public static String getCallerDevice(IMSession s) throws SQLException
    {
        String[] keys = {s.request.getHeader(CALLER_HEADER), s.request.getRemoteAddr()};
        String[] columns = {"ID", "HOST"};
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == null)
            {
                continue;
            }
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("TARGETTBL")
                + " where " + columns[i] + "=? and (TYPE='P' or TYPE='C')");
            ps.setString(1, keys[i]);
            ResultSet rs = ps.executeQuery();
            String id = rs.next() ? rs.getString(1) : null;
            ps.close();
            if (id != null)
            {
                return id;
            }
        }
        return null;
    }

    /**
     * /cases/lockstudy.jsp: the lock operation cOp (IMLock.localLock's) on the study cStudy for
     * the user of the IMUserID header and the session of IMSessionID, as IMLock.lockStudy of a
     * peer asks for it (mellevex.util.Proxy). The results go back as the reply's IM... headers.
     * @return the IMLock result (OK, FAILED, UNEDITABLE)
     */
    public static String lockStudy(IMSession s)
    {
        if (s.request.getHeader("IMUserID") != null)
        {
            s.regID = s.request.getHeader("IMUserID");
        }
        if (s.request.getHeader("IMSessionID") != null)
        {
            s.COOKIE.setProperty("sessionid", s.request.getHeader("IMSessionID"));
        }
        Properties result = new Properties();
        IMLock.lockStudy(s, s.request.getParameter("cStudy"), s.request.getParameter("cOp"), result);
        for (Enumeration<?> e = result.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            if (key.startsWith("IM"))
            {
                s.response.setHeader(key, result.getProperty(key));
            }
        }
        return result.getProperty("IMLock", "OK");
    }

    /**
     * /dotcom/getArchives.jsp: writes the archives list (ArchivesResult.writeFor) a peer asks for
     * (RemoteLimitedResult): cMode, cFields, cSort_&lt;n&gt; and qf_&lt;colid&gt; as there, cPeer
     * the asking server, which is no source here.
     */
    public static void writeArchives(IMSession s, Writer out) throws Exception
    {
        TableParams params = new TableParams();
        params.setFields(s.request.getParameter("cFields").split(","));
        List<String> sort = new ArrayList<String>();
        for (int i = 0; s.request.getParameter("cSort_" + i) != null; i++)
        {
            sort.add(s.request.getParameter("cSort_" + i));
        }
        params.setSort(sort.toArray(new String[0]));
        Properties filters = new Properties();
        for (Enumeration<String> e = s.request.getParameterNames(); e.hasMoreElements(); )
        {
            String name = e.nextElement();
            if (name.startsWith("qf_"))
            {
                filters.setProperty(name.substring(3), s.request.getParameter(name));
            }
        }
        params.setFilters(filters);
        params.setPageSize(0);
        String mode = s.request.getParameter("cMode");
        TableDescriptor descriptor = new TableDescriptor();
        descriptor.setFieldManager(new ArchivesFieldManager(mode == null ? ArchivesFieldManager.ALL_ARCHIVES : Integer.parseInt(mode)));
        descriptor.setTableParams(params);
        new ArchivesResult(descriptor, s.request.getParameter("cPeer")).writeFor(out);
    }
}
