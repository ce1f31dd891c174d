package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Table parameters of a user's list: the defaults come from the list the request names (its
 * .rec file: "fields" and "sorts" one per line, "qf_&lt;colid&gt;" filters, "pagesize",
 * "expanded"), unless the request gives the fields (cFields) without naming a list; the values
 * come from the request. A user who is not an administrator (right A) only
 * sees the records passing the access filters set for him: "qf_&lt;colid&gt;" entries of
 * $USERS_DATA/&lt;user&gt;/access.rec, else of his group's $USERS_DATA/#&lt;group&gt;/access.rec
 * (getAccessFilterClause).
 */
public class WorklistTableParams extends TableParams
{
    protected String m_user;
    protected boolean m_isAdmin;
    protected boolean m_isViewer;
    protected boolean m_isExpanded = false;

    /** Parameters of a user, without a request. */
    public WorklistTableParams(String regID)
    {
        m_user = regID;
        String rights = getUserColumn(regID, "RIGHTS");
        m_isAdmin = rights != null && rights.indexOf('A') >= 0;
    }

    /**
     * @param session the session whose request gives the list and the parameters (may be null)
     * @param user the user whose lists are meant
     * @param isAdmin the user sees all records
     * @param isViewer the client is a viewer workstation
     */
    public WorklistTableParams(IMSession session, String user, boolean isAdmin, boolean isViewer)
    {
        m_user = user;
        m_isAdmin = isAdmin;
        m_isViewer = isViewer;
        if (session != null && session.imRequest != null)
        {
            ListDescriptor desc = session.imRequest.getListDescriptor();
            if (desc.getListOwner() == null)
                desc = new ListDescriptor(desc.getListType(), user, desc.getListName(), desc.getState());
            // a request giving the fields (links and forms of a list page) gives all its settings
            boolean explicit = session.imRequest.getVals("cFields") != null
                && session.imRequest.getVals("cList_" + desc.getListType()) == null;
            if (desc.getListOwner() != null && !explicit)
                loadDefaults(desc.getFileName());
            readRequest(session.imRequest, getFilterFields(session));
            String exp = session.imRequest.getVal("cExpanded", null);
            if (exp != null)
                m_isExpanded = "true".equals(exp);
        }
    }

    /**
     * @return the colids whose filters a request may hold: those of the fields table and those
     *         of the qf_ parameters of the HTTP request
     */
    public static Set<String> getFilterFields(IMSession session)
    {
        Set<String> colids = new LinkedHashSet<String>(Arrays.asList(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFields()));
        colids.add("RSRC");
        if (session != null && session.request != null)
        {
            for (Enumeration<String> e = session.request.getParameterNames(); e.hasMoreElements();)
            {
                String name = e.nextElement();
                if (name.startsWith("qf_") && name.length() > 3)
                    colids.add(name.substring(3));
            }
        }
        return colids;
    }

    /** Takes the defaults from a list file. */
    public void loadDefaults(String listFile)
    {
        IMProperties p = new IMProperties();
        p.recRead(listFile);
        String[] fields = splitLines(p.getProperty("fields"));
        if (fields != null)
            setDefaultFields(fields);
        String[] sorts = splitLines(p.getProperty("sorts"));
        if (sorts != null)
            setDefaultSort(sorts);
        Properties filters = new Properties();
        for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith("qf_") && key.length() > 3)
                filters.setProperty(key.substring(3), p.getProperty(key));
        }
        if (!filters.isEmpty())
            setDefaultFilters(filters);
        try
        {
            if (p.getProperty("pagesize") != null)
                setDefaultPageSize(Integer.parseInt(p.getProperty("pagesize").trim()));
        }
        catch (NumberFormatException e)
        {
        }
        m_isExpanded = "true".equals(p.getProperty("expanded"));
    }

    public String getUser()
    {
        return m_user;
    }

    public boolean isAdmin()
    {
        return m_isAdmin;
    }

    public boolean isViewer()
    {
        return m_isViewer;
    }

    /** @return true if the rows are to be shown with their sub-records (WorklistResult.expandRow) */
    public boolean isExpanded()
    {
        return m_isExpanded;
    }

    /** @return the access filters of the user (empty for an administrator) */
    public Properties getAccessFilters()
    {
        Properties filters = new Properties();
        if (m_isAdmin || m_user == null)
            return filters;
        String file = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/access.rec";
        if (!new File(file).exists())
        {
            String group = getUserColumn(m_user, "AGROUP");
            file = IMEnvBase.getEnv("USERS_DATA") + "/#" + group + "/access.rec";
        }
        IMProperties p = new IMProperties();
        p.recRead(file);
        for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith("qf_") && key.length() > 3 && p.getProperty(key).length() > 0)
                filters.setProperty(key.substring(3), p.getProperty(key));
        }
        return filters;
    }

    /** @return "" or the conditions of the access filters, each starting with " AND " */
    public String getAccessFilterClause()
    {
        Properties filters = getAccessFilters();
        if (filters.isEmpty())
            return "";
        return IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(filters, null);
    }

    private static String getUserColumn(String user, String column)
    {
        if (user == null)
            return null;
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + column + " from "
                + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
            try
            {
                ps.setString(1, user);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("WorklistTableParams", Helper.throwable2String(e));
            return null;
        }
    }
}
