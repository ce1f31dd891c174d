package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The parameters of a request, as the pages and the code read them. Values set with setProperty
 * hide the request's own. A request built without an HttpServletRequest (for tasks) holds only
 * the values set on it.
 * <p>
 * m_context is the "disposable context" the request carries in cDisposableContext: the query
 * string of the page to come back to. digUpVal also looks into it.
 */
public class IMRequest
{
    public String m_context;

    private HttpServletRequest m_request;
    private Map<String, String[]> m_props = new HashMap<String, String[]>();
    private Map<String, String[]> m_contextVals;

    public IMRequest()
    {
        m_context = null;
    }

    public IMRequest(HttpServletRequest request)
    {
        m_request = request;
        m_context = (null == request) ? null : request.getParameter("cDisposableContext");
    }

    /**
     * @return the first value of name, or "" when there is none
     */
    public String getVal(String name)
    {
        return getVal(name, "");
    }

    /**
     * @return the first value of name, or def when there is none
     */
    public String getVal(String name, String def)
    {
        String[] vals = getVals(name);
        return (null == vals || 0 == vals.length) ? def : vals[0];
    }

    /**
     * @return every value of name, or null when there is none
     */
    public String[] getVals(String name)
    {
        if (m_props.containsKey(name))
        {
            return m_props.get(name);
        }
        return (null == m_request) ? null : m_request.getParameterValues(name);
    }

    /**
     * Like getVal(name, def), but a name the request lacks is also looked up in the disposable
     * context.
     */
    public String digUpVal(String name, String def)
    {
        String[] vals = getVals(name);
        if (null == vals || 0 == vals.length)
        {
            vals = getContextVals().get(name);
        }
        return (null == vals || 0 == vals.length) ? def : vals[0];
    }

    public void setProperty(String name, String value)
    {
        setProperty(name, (null == value) ? null : new String[]{value});
    }

    /**
     * @param values null removes name (the request's own values show again)
     */
    public void setProperty(String name, String[] values)
    {
        if (null == values)
        {
            m_props.remove(name);
        }
        else
        {
            m_props.put(name, values);
        }
    }

    /**
     * The list the request is about: type cListType (default 0), and the list named by
     * cList_&lt;type&gt;, either "owner/name" or a name of the logged-in user's.
     */
    public ListDescriptor getListDescriptor()
    {
        int type = 0;
        try
        {
            type = Integer.parseInt(getVal("cListType", "0"));
        }
        catch (NumberFormatException e)
        {
            // type 0
        }
        String owner = getUser();
        String list = getVal("cList_" + type, null);
        if (null != list && list.indexOf('/') > 0)
        {
            owner = list.substring(0, list.indexOf('/'));
            list = list.substring(list.indexOf('/') + 1);
        }
        return new ListDescriptor(type, owner, list);
    }

    /**
     * @return the user logged in on the request's session, or null
     */
    private String getUser()
    {
        HttpSession session = (null == m_request) ? null : m_request.getSession(false);
        return (null == session) ? null : (String) session.getAttribute(IMSession.ATTR_REGID);
    }

    private Map<String, String[]> getContextVals()
    {
        if (null == m_contextVals)
        {
            m_contextVals = new HashMap<String, String[]>();
            if (null != m_context)
            {
                String query = m_context.substring(m_context.indexOf('?') + 1);
                for (String pair : query.split("&"))
                {
                    if (pair.length() == 0)
                    {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = Helper.URLDecode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = (eq < 0) ? "" : Helper.URLDecode(pair.substring(eq + 1));
                    String[] old = m_contextVals.get(name);
                    String[] vals = (null == old) ? new String[1] : Arrays.copyOf(old, old.length + 1);
                    vals[vals.length - 1] = value;
                    m_contextVals.put(name, vals);
                }
            }
        }
        return m_contextVals;
    }
}
