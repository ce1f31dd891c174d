package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.lists.GenericUserList;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * What a table shows: the fields (colids), the sort (entries "a_&lt;colid&gt;" ascending or
 * "d_&lt;colid&gt;" descending, most significant first), the filters (filter strings by colid),
 * the page (1-based) and the page size (0 or less: all rows on one page). Each has a default
 * that applies while the value itself is not set; a filter set to "" switches off its default.
 * <p>
 * Request parameters (readRequest): cFields (colids separated by ',' or given several times),
 * cSort_0, cSort_1 ..., qf_&lt;colid&gt; (of the colids asked for), cPage, cPageSize, cResultID.
 */
public class TableParams
{
    public static final int DEFAULT_PAGE_SIZE = 25;

    protected String[] m_fields;
    protected String[] m_defaultFields;
    protected String[] m_sort;
    protected String[] m_defaultSort;
    protected Properties m_filters;
    protected Properties m_defaultFilters;
    protected Integer m_pageSize;
    protected int m_defaultPageSize = DEFAULT_PAGE_SIZE;
    protected int m_page = 1;
    protected String m_resultID;

    public TableParams()
    {
    }

    /**
     * Takes the values the request sets.
     * @param filterFields the colids whose filters (qf_&lt;colid&gt;) are looked for
     */
    protected void readRequest(IMRequest req, Collection<String> filterFields)
    {
        if (req == null)
            return;
        String[] fields = req.getVals("cFields");
        if (fields != null)
        {
            List<String> list = new ArrayList<String>();
            for (String f : fields)
                for (String s : f.split("[,\\s]+"))
                    if (s.length() > 0)
                        list.add(s);
            m_fields = list.toArray(new String[0]);
        }
        List<String> sorts = new ArrayList<String>();
        for (int i = 0; ; i++)
        {
            String[] s = req.getVals("cSort_" + i);
            if (s == null || s.length == 0)
                break;
            if (s[0].length() > 2)
                sorts.add(s[0]);
        }
        if (!sorts.isEmpty())
            m_sort = sorts.toArray(new String[0]);
        Properties filters = new Properties();
        for (String colid : filterFields)
        {
            String[] v = req.getVals("qf_" + colid);
            if (v != null && v.length > 0)
                filters.setProperty(colid, v[0].trim());
        }
        if (!filters.isEmpty())
        {
            if (m_filters == null)
                m_filters = filters;
            else
                m_filters.putAll(filters);
        }
        try
        {
            m_page = Math.max(1, Integer.parseInt(req.getVal("cPage", "1")));
        }
        catch (NumberFormatException e)
        {
            m_page = 1;
        }
        try
        {
            String ps = req.getVal("cPageSize", null);
            if (ps != null && ps.length() > 0)
                m_pageSize = Integer.valueOf(ps.trim());
        }
        catch (NumberFormatException e)
        {
        }
        String id = req.getVal("cResultID", null);
        if (id != null && id.matches("[A-Za-z0-9_.]+"))
            m_resultID = id;
    }

    /** @return the fields shown, or null when neither they nor defaults are set */
    public String[] getFields()
    {
        return m_fields != null ? m_fields : m_defaultFields;
    }

    public void setFields(String[] fields)
    {
        m_fields = fields;
    }

    public void setDefaultFields(String[] fields)
    {
        m_defaultFields = fields;
    }

    /** @return the fields as the value of the cFields parameter ("" for none) */
    public String getFieldsParamsValue()
    {
        String[] fields = getFields();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /** @return the sort entries, or null */
    public String[] getSort()
    {
        return m_sort != null ? m_sort : m_defaultSort;
    }

    public void setSort(String[] sort)
    {
        m_sort = sort;
    }

    public void setDefaultSort(String[] sort)
    {
        m_defaultSort = sort;
    }

    /** @return a copy of the filters in force (never null; empty filters are left out) */
    public Properties getFilters()
    {
        Properties all = new Properties();
        if (m_defaultFilters != null)
            all.putAll(m_defaultFilters);
        if (m_filters != null)
            all.putAll(m_filters);
        Properties result = new Properties();
        for (Enumeration<?> e = all.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = all.getProperty(key);
            if (value != null && value.length() > 0)
                result.setProperty(key, value);
        }
        return result;
    }

    public void setFilters(Properties filters)
    {
        m_filters = filters == null ? null : (Properties) filters.clone();
    }

    public void setDefaultFilters(Properties filters)
    {
        m_defaultFilters = filters == null ? null : (Properties) filters.clone();
    }

    /** @return the page shown, 1 for the first */
    public int getPage()
    {
        return m_page;
    }

    public void setPage(int page)
    {
        m_page = Math.max(1, page);
    }

    /** @return rows per page; 0 or less: all rows */
    public int getPageSize()
    {
        return m_pageSize != null ? m_pageSize.intValue() : m_defaultPageSize;
    }

    public void setPageSize(int pageSize)
    {
        m_pageSize = Integer.valueOf(pageSize);
    }

    public void setDefaultPageSize(int pageSize)
    {
        m_defaultPageSize = pageSize;
    }

    /** @return the id of a cached result to reuse (cResultID), or null */
    public String getResultID()
    {
        return m_resultID;
    }

    public void setResultID(String resultID)
    {
        m_resultID = resultID;
    }

    /**
     * Fields a page shows by default: the "fields" entry of the default list of the page's list
     * type, the user's own first, then the system's (@system).
     *
     * @param page the page, e.g. "/cases/index.jsp"
     * @param user the user, or null for the system's default
     * @return the fields, or null if none are set
     */
    public static String[] getDefaultFields(String page, String user)
    {
        if (page == null)
            return null;
        LayoutDescriptor ld = LayoutDescriptor.getLD4Page(page);
        if (ld == null)
            return null;
        String[] owners = (user == null) ? new String[]{"@system"} : new String[]{user, "@system"};
        for (String owner : owners)
        {
            IMProperties p = new IMProperties();
            p.recRead(GenericUserList.getListFileName(ld.m_ilistType, owner, "default"));
            String[] fields = splitLines(p.getProperty("fields"));
            if (fields != null)
                return fields;
        }
        return null;
    }

    /** @return the non-empty lines of a value, or null if there are none */
    public static String[] splitLines(String value)
    {
        if (value == null)
            return null;
        List<String> list = new ArrayList<String>();
        for (String s : value.split("\n"))
            if (s.trim().length() > 0)
                list.add(s.trim());
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }
}
