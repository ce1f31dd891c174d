package mellevex.http.tabs;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspWriter;

/**
 * The page header of a session (kept in sessionStuff under "tabbean") and the licence checks.
 * <p>
 * No licence key exists for this installation, so every licence check answers "not licensed".
 */
public class TabBean
{
    /**
     * Writes the header bar at the top of a page.
     * @param color the bar's background colour
     * @param bare true for pages shown before login (no user part)
     */
    public void writeHeader(IMSession session, String color, boolean bare) throws IOException
    {
        JspWriter out = session.out;
        out.println("<TABLE width=\"100%\" cellspacing=0 cellpadding=4 bgcolor=\"" + color + "\"><TR>");
        String server = IMEnvBase.getEnv("SERVERNAME");
        out.println("<TD align=left><B>" + Helper.htmlEncode(null == server ? "" : server) + "</B></TD>");
        if (!bare && null != session.regID)
        {
            out.println("<TD align=right>" + Helper.htmlEncode(session.regID)
                    + "&nbsp;&nbsp;<A href=\"/main/signoff.jsp\">Sign off</A></TD>");
        }
        out.println("</TR></TABLE>");
    }

    /**
     * @param license the licence bit asked for (e.g. 128 Notify, 4096 Fax)
     * @return false: no licence is installed
     */
    public static boolean hasLicense(int license)
    {
        return false;
    }

    /**
     * @return false: no licence is installed
     */
    public static boolean hasSchedulerLicense()
    {
        return false;
    }

    /**
     * Checks the installation's licence.
     * @param session the session asking, may be null
     * @param force check again rather than use an earlier answer
     * @throws IMException always: no licence is installed
     */
    public static void checkLicense(IMSession session, boolean force) throws IMException
    {
        throw new IMException("No licence is installed");
    }

    /**
     * @return the number of devices configured in the Target table (0 when it can't be read)
     */
    public static int getDeviceCount()
    {
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from " + IMEnvBase.getEnv("TARGETTBL"));
            try
            {
                ResultSet rs = ps.executeQuery();
                int count = rs.next() ? rs.getInt(1) : 0;
                rs.close();
                return count;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("TabBean.getDeviceCount", Helper.throwable2String(e));
            return 0;
        }
    }
}
