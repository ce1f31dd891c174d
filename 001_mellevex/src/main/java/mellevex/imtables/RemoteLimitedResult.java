package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Rows of a peer's archives list, asked for over HTTP: a POST to PAGE on the peer with cPeer (this
 * server, which the peer leaves out of its own sources), cMode (the archives mode), cLimit,
 * cFields, cSort_&lt;n&gt; and qf_&lt;colid&gt;. The peer answers as ArchivesResult.writeFor
 * writes: a line "&amp;ISCOMPLETE=true|false", then a line per row "&amp;&lt;colid&gt;=&lt;URL-encoded
 * value&gt;...". A peer that can't be reached gives no rows and an incomplete result.
 */
public class RemoteLimitedResult extends Result implements Limited
{
    public static final String PAGE = "/dotcom/getArchives.jsp";

    protected String m_peer;
    protected int m_limit;
    protected boolean m_isComplete = false;
    protected List<Properties> m_rows;
    protected int m_current = -1;
    protected HttpSettings m_settings;

    /**
     * Reads the peer's address (its Target row); a peer without one gives no rows.
     */
    public RemoteLimitedResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields,
        String peerId, int limit) throws SQLException
    {
        super(fieldManager, tableParams, requiredFields);
        m_peer = peerId;
        m_limit = limit;
        try
        {
            m_settings = new HttpSettings(peerId);
        }
        catch (IMException e)
        {
            DEBUG("RemoteLimitedResult: " + e.getMessage());
        }
    }

    /** @return the form body asking the peer for the rows */
    protected String createRequestBody()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("cPeer=").append(Helper.URLEncode(DotcomConfig.selfId()));
        if (m_fieldManager instanceof ArchivesFieldManager)
            sb.append("&cMode=").append(((ArchivesFieldManager) m_fieldManager).getMode());
        sb.append("&cLimit=").append(m_limit);
        String[] fields = getFields(m_tableParams.getFields());
        StringBuffer f = new StringBuffer();
        for (String s : fields)
            f.append(f.length() == 0 ? "" : ",").append(s);
        sb.append("&cFields=").append(Helper.URLEncode(f.toString()));
        String[] sort = m_tableParams.getSort();
        for (int i = 0; sort != null && i < sort.length; i++)
            sb.append("&cSort_").append(i).append('=').append(Helper.URLEncode(sort[i]));
        Properties filters = m_tableParams.getFilters();
        for (Enumeration<?> e = filters.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            sb.append("&qf_").append(Helper.URLEncode(key)).append('=').append(Helper.URLEncode(filters.getProperty(key)));
        }
        sb.append("&cPageSize=0");
        return sb.toString();
    }

    protected boolean generateResult()
    {
        m_rows = new ArrayList<Properties>();
        String page = (m_settings == null) ? null : Dotcom.getURL(m_settings, PAGE, createRequestBody(), null, null);
        if (page == null)
        {
            DEBUG("RemoteLimitedResult: peer " + m_peer + " did not answer");
            m_numOfResult = 0;
            return true;
        }
        parse(page);
        m_numOfResult = m_rows.size();
        return true;
    }

    /** Reads the rows and the completeness of a peer's answer. */
    protected void parse(String page)
    {
        for (String line : page.split("\r?\n"))
        {
            if (!line.startsWith("&"))
                continue;
            Properties row = new Properties();
            for (String pair : line.substring(1).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    row.setProperty(pair.substring(0, eq), Helper.URLDecode(pair.substring(eq + 1)));
            }
            if (row.containsKey("ISCOMPLETE") && row.size() == 1)
                m_isComplete = "true".equals(row.getProperty("ISCOMPLETE"));
            else
                m_rows.add(row);
        }
    }

    protected boolean nextRow()
    {
        if (m_rows == null || m_current + 1 >= m_rows.size())
            return false;
        m_current++;
        return true;
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        if (m_rows == null || m_current < 0 || m_current >= m_rows.size())
            return defaultValue;
        String v = m_rows.get(m_current).getProperty(fieldName);
        return (v == null || v.length() == 0) ? defaultValue : v;
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = getFieldValue(fieldName, null);
        return v == null ? null : new String[]{v};
    }

    /** @return the source of the row (its RSRC), else the peer */
    public String getRecordSource()
    {
        return getFieldValue("RSRC", m_peer);
    }

    public String[] getIDFields()
    {
        return new String[]{"SYUI"};
    }

    public boolean isComplete()
    {
        return m_isComplete;
    }

    public int getLimit()
    {
        return m_limit;
    }

    public boolean isPostLimit()
    {
        return false;
    }
}
