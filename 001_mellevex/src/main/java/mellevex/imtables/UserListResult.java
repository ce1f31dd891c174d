/*
 * Lists the saved list files of one list type as table rows. generateResult asks getOwners whose
 * lists to show, reads each owner's filter directory for .rec files and builds one row per file,
 * keeping the rows that pass the owner and name filters. nextRow then moves the m_current cursor
 * through m_rows, and getFieldValue reads from the current row, so both give nothing until
 * generateResult has run. An administrator's owners come from the user data directory; anyone else
 * gets his own name plus his group from the access table.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.lists.GenericUserList;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The saved lists of a list type a user may use: his own, those of his group ("#group") and,
 * for an administrator, those of all users and groups. A row per list: LUSR (owner), LLST (name)
 * and LITM ("#": the number of records is counted when shown, IMTypeLITM). The filters apply
 * to these fields; the rows are sorted by owner and name.
 */
public class UserListResult extends Result
{
    protected final int m_listType;
    protected final String m_user;
    protected final boolean m_isAdmin;
    protected List<Properties> m_rows;
    /**
     * Index into m_rows; -1 is before the first row, so the first nextRow moves to 0.
     */
    protected int m_current = -1;

    public UserListResult(FieldManager fieldManager, TableParams tableParams, int listType, String user, boolean isAdmin)
    {
        super(fieldManager, tableParams, null);
        m_listType = listType;
        m_user = user;
        m_isAdmin = isAdmin;
    }

    public int getListType()
    {
        return m_listType;
    }

    /** @return the owners whose lists are listed */
    protected List<String> getOwners()
    {
        List<String> owners = new ArrayList<String>();
        if (m_isAdmin)
        {
            // File.list gives null when the directory is missing, and then an administrator sees
            // no owners; each entry not starting with '.' becomes an owner.
            String[] dirs = new File(IMEnvBase.getEnv("USERS_DATA")).list();
            if (dirs != null)
            {
                java.util.Arrays.sort(dirs, String.CASE_INSENSITIVE_ORDER);
                for (String d : dirs)
                    if (!d.startsWith("."))
                        owners.add(d);
            }
            return owners;
        }
        // The user's own lists come first; his group is added as "#" plus AGROUP only when that
        // column is non-empty, and on an SQL error he gets his own lists alone.
        owners.add(m_user);
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement("select AGROUP from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
            ps.setString(1, m_user);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null && rs.getString(1).length() > 0)
                owners.add("#" + rs.getString(1));
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("UserListResult.getOwners", Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(ps);
        }
        return owners;
    }

    protected boolean generateResult()
    {
        m_rows = new ArrayList<Properties>();
        Properties filters = m_tableParams.getFilters();
        for (String owner : getOwners())
        {
            // An owner without a directory for this list type is skipped.
            String[] files = new File(IMType.getFilterDirectoryName(m_listType, owner)).list();
            if (files == null)
                continue;
            java.util.Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            for (String f : files)
            {
                // Only visible .rec files are listed, and the default list is left out.
                if (!f.endsWith(".rec") || f.startsWith(".") || f.equals(GenericUserList.DEFAULT_LIST + ".rec"))
                    continue;
                Properties row = new Properties();
                row.setProperty("LUSR", owner);
                // The name drops the ".rec" suffix, e.g. "urgent.rec" gives "urgent".
                row.setProperty("LLST", f.substring(0, f.length() - 4));
                row.setProperty("LITM", "#");
                if (passes(row, filters))
                    m_rows.add(row);
            }
        }
        m_numOfResult = m_rows.size();
        return true;
    }

    private boolean passes(Properties row, Properties filters)
    {
        // Only LUSR and LLST are filtered; an empty filter passes every row, and without a field
        // manager the type is looked up with no VR.
        for (String key : new String[]{"LUSR", "LLST"})
        {
            String filter = filters.getProperty(key);
            if (filter != null && filter.length() > 0
                && !IMType.getTypeFor(key, m_fieldManager == null ? null : m_fieldManager.getVR(key)).isMatching(filter, row.getProperty(key), false))
                return false;
        }
        return true;
    }

    protected boolean nextRow()
    {
        // With 3 rows and m_current at 2, m_current + 1 is 3, so this returns false and the cursor
        // stays on the last row.
        if (m_rows == null || m_current + 1 >= m_rows.size())
            return false;
        m_current++;
        return true;
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        if (m_rows == null || m_current < 0 || m_current >= m_rows.size())
            return defaultValue;
        // A field the row lacks gives the default; LITM is always "#".
        return m_rows.get(m_current).getProperty(fieldName, defaultValue);
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = getFieldValue(fieldName, null);
        return v == null ? null : new String[]{v};
    }

    public String[] getIDFields()
    {
        // The owner and the name together identify a list, since owners may use the same name.
        return new String[]{"LUSR", "LLST"};
    }
}
