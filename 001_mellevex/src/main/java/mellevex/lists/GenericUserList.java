package mellevex.lists;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.DotcomToolbox;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The saved lists of users and groups. A list is a file
 * $USERS_DATA/&lt;owner&gt;/filters[.&lt;type&gt;]/&lt;name&gt;.rec (IMType.getFilterDirectoryName)
 * of the owner (a user, "#group" or "@system"), holding the settings of a list page: "fields"
 * and "sorts" (one per line), "qf_&lt;colid&gt;" filters, "pagesize", "expanded" and the list's
 * properties (e.g. cCompoundLists, cContainerLists). "default" is the owner's default list.
 */
public class GenericUserList
{
    public static final String DEFAULT_LIST = "default";

    /** Names of the list types, by type (the list types of LayoutDescriptor). */
    public static final String[] LIST_TYPE_GUI_NAMES = {
        "Studies", "Other", "Patients", "Orders", "Facilities", "Devices", "Procedures", "Insurers",
        "Referrers", "Logs", "ICD9 codes", "Tasks", "Subjobs", "Jobs", "Device categories" };

    /** List properties saveSimple keeps besides the table settings. */
    private static final String[] LIST_PROPERTIES = { "cCompoundLists", "cContainerLists" };

    /** @return the page showing lists of the type */
    public static String getPrimaryPage(int listType)
    {
        LayoutDescriptor ld = LayoutDescriptor.getLD4ListType(listType);
        if (ld == null || ld.m_lpages.isEmpty())
            return "/cases/index.jsp";
        return ld.m_lpages.get(0);
    }

    /** @return the file of a list */
    public static String getListFileName(int listType, String owner, String list)
    {
        checkName(owner);
        checkName(list);
        return IMType.getFilterDirectoryName(listType, owner) + "/" + list + ".rec";
    }

    private static void checkName(String name)
    {
        if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)
            || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
            throw new RuntimeException("Invalid user or list name: " + name);
    }

    private static IMProperties read(int listType, String owner, String list)
    {
        IMProperties p = new IMProperties();
        p.recRead(getListFileName(listType, owner, list));
        return p;
    }

    /** @return a property of a list, or "" */
    public static String getProperty(int listType, String owner, String list, String key)
    {
        if (owner == null || "".equals(owner) || list == null || "".equals(list))
            return "";
        return read(listType, owner, list).getProperty(key, "");
    }

    /** @return true if the list is made of other lists (cCompoundLists) */
    public static boolean isCompound(int listType, String owner, String list)
    {
        return getProperty(listType, owner, list, "cCompoundLists").length() > 0;
    }

    /** @return true for a saved list other than the default one */
    public static boolean isDeletable(int listType, String owner, String list)
    {
        if (owner == null || list == null || "".equals(list) || DEFAULT_LIST.equals(list))
            return false;
        return new File(getListFileName(listType, owner, list)).exists();
    }

    /**
     * Stores the settings of a list page the request gives (cFields, cSort_&lt;n&gt;,
     * qf_&lt;colid&gt;, cPageSize, cExpanded and the list properties) in the list file, and hands
     * the file to the other servers.
     */
    public static void saveSimple(IMRequest req, String fileName)
    {
        IMProperties p = new IMProperties();
        p.recRead(fileName);
        String[] fields = req.getVals("cFields");
        if (fields != null)
        {
            StringBuffer sb = new StringBuffer();
            for (String f : fields)
                for (String s : f.split("[,\\s]+"))
                    if (s.length() > 0)
                        sb.append(sb.length() == 0 ? "" : "\n").append(s);
            setOrRemove(p, "fields", sb.toString());
        }
        if (req.getVals("cSort_0") != null)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; req.getVals("cSort_" + i) != null; i++)
                if (req.getVal("cSort_" + i).length() > 2)
                    sb.append(sb.length() == 0 ? "" : "\n").append(req.getVal("cSort_" + i));
            setOrRemove(p, "sorts", sb.toString());
        }
        for (String colid : WorklistTableParams.getFilterFields(null))
            if (req.getVals("qf_" + colid) != null)
                setOrRemove(p, "qf_" + colid, req.getVal("qf_" + colid).trim());
        if (req.getVals("cPageSize") != null)
            setOrRemove(p, "pagesize", req.getVal("cPageSize").trim());
        if (req.getVals("cExpanded") != null)
            setOrRemove(p, "expanded", req.getVal("cExpanded").trim());
        for (String key : LIST_PROPERTIES)
            if (req.getVals(key) != null)
                setOrRemove(p, key, String.join("\n", req.getVals(key)));
        new File(fileName).getAbsoluteFile().getParentFile().mkdirs();
        p.recWrite(fileName);
        proliferateFile(fileName);
    }

    private static void setOrRemove(IMProperties p, String key, String value)
    {
        if (value == null || value.length() == 0)
            p.remove(key);
        else
            p.setProperty(key, value);
    }

    /** Hands a file under $USERS_DATA (lists, settings) to the other servers. */
    public static void proliferateFile(String fileName)
    {
        DotcomToolbox.proliferateFile(fileName);
    }

    /**
     * @return the number of records the list shows (all pages)
     * @throws IMGeneralException if the list does not exist or can't be run
     */
    public static int countListElements(IMSession session, ListDescriptor desc) throws IMGeneralException
    {
        String file = desc.getFileName();
        if (!desc.isStateDefault() && !new File(file).exists())
            throw new IMGeneralException("The list " + desc.getListName() + " does not exist.", "cases", "List", null);
        WorklistTableParams tp = new WorklistTableParams(desc.getListOwner());
        tp.loadDefaults(file);
        tp.setPageSize(0);
        TableDescriptor td = new TableDescriptor(getPrimaryPage(desc.getListType()));
        td.setTableParams(tp);
        if (desc.getListType() == 0)
        {
            td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
                IMEnvBase.getEnv("STUDYTBL")));
            WorklistResult res = new WorklistResult(null, td, false);
            try
            {
                return res.countAll();
            }
            finally
            {
                res.close();
            }
        }
        LayoutDescriptor ld = LayoutDescriptor.getLD4ListType(desc.getListType());
        if (ld == null)
            throw new IMGeneralException("Unknown list type " + desc.getListType(), "cases", "List", null);
        try
        {
            DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(session, ld.m_slayoutType);
            td.setFieldManager(DBLayoutFactory.getDefaultFieldManager(session, ld.m_slayoutType));
            DBLDSWrapperNatSqlResult res = new DBLDSWrapperNatSqlResult(td, ds);
            return res.countAll();
        }
        catch (Exception e)
        {
            throw new IMGeneralException("The list " + desc.getListName() + " can't be run: " + e.getMessage(), "cases", "List", null);
        }
    }
}
