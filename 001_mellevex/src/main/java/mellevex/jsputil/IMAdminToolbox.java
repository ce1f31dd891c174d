package mellevex.jsputil;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * User administration: the users are the rows of the access table ($ACCESSTBL: ID, AGROUP,
 * RIGHTS, userName, PASSWD), their settings, lists and folders are under $USERS_DATA/&lt;ID&gt;.
 */
public class IMAdminToolbox
{
    /** @return true if the table has a user with this ID */
    public static boolean existUser(String user, String table) throws IMUserAdminException
    {
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + table + " where ID=?");
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            boolean exists = rs.next();
            ps.close();
            return exists;
        }
        catch (SQLException e)
        {
            throw new IMUserAdminException("The user " + user + " can't be looked up: " + e.getMessage());
        }
    }

    /**
     * Removes a user: his folders (their studies are removed from them), his settings and lists,
     * and his row of the access table.
     * @param session the session doing it (its regID is the initiating user)
     */
    public static void deleteUser(IMSession session, String user) throws SQLException
    {
        if (user == null || user.length() == 0 || user.indexOf('/') >= 0 || user.startsWith("."))
            throw new SQLException("Invalid user: " + user);
        List<String> folders = FolderToolbox.getFolders(user);
        for (String folder : folders)
            FolderToolbox.deleteFolder(session, folder, session.regID);
        File dir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user);
        if (dir.exists())
            Helper.removeDirectoryRecursively(dir.getPath());
        PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
        ps.setString(1, user);
        ps.executeUpdate();
        ps.close();
        Helper.INFOLOG("user " + user + " deleted by " + session.regID);
    }

    /** @return true if the user has at least one of the rights (letters) */
    public static boolean hasRightForUser(String user, String rights) throws SQLException
    {
        String userRights = getUserColumn(user, "RIGHTS");
        if (userRights == null || rights == null)
            return false;
        for (int i = 0; i < rights.length(); i++)
            if (userRights.indexOf(rights.charAt(i)) >= 0)
                return true;
        return false;
    }

    /** @return the user's group, or "" */
    public static String getUserGroup(String user)
    {
        try
        {
            String group = getUserColumn(user, "AGROUP");
            return group == null ? "" : group;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("IMAdminToolbox.getUserGroup", Helper.throwable2String(e));
            return "";
        }
    }

    private static String getUserColumn(String user, String column) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + column + " from "
            + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
        ps.setString(1, user);
        ResultSet rs = ps.executeQuery();
        String value = rs.next() ? rs.getString(1) : null;
        ps.close();
        return value;
    }
}
