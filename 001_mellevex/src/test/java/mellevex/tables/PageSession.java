/*
 * Builds an IMSession for tests without a servlet container. The request and HTTP session are
 * dynamic proxies over plain maps, and everything the session prints goes through a JspWriter
 * subclass into a StringWriter that text() returns. Request parameters come from name/value pairs,
 * and the session attributes hold the user and rights, so the IMSession sees a logged-in user.
 * Only the methods named in each proxy's switch give values; any other call gets null.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * For the tests: an IMSession as a list page makes it, over a request with the given parameters
 * and a logged-in user, writing the page into a StringWriter (text()).
 */
public class PageSession
{
    /**
     * Collects the page output; read it with text() after the code under test has printed.
     */
    public final StringWriter page = new StringWriter();
    public final IMSession session;

    /** @param params name, value, name, value ... (a name given twice gets both values) */
    public PageSession(String user, String rights, String... params)
    {
        final Map<String, String[]> values = new HashMap<String, String[]>();
        // Walks the pairs. A trailing name with no value is ignored, because i+1 must fall inside
        // the array.
        for (int i = 0; i + 1 < params.length; i += 2)
        {
            String[] old = values.get(params[i]);
            // A repeated name grows its array by one: ("a","1","a","2") gives a -> {"1","2"}.
            String[] v = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
            v[v.length - 1] = params[i + 1];
            values.put(params[i], v);
        }
        final Map<String, Object> attrs = new HashMap<String, Object>();
        // A one-element array so the request's lambda can change the ID that the session's getId
        // returns.
        final String[] sid = { "sid1" };
        attrs.put(IMSession.ATTR_REGID, user);
        attrs.put(IMSession.ATTR_REGRIGHTS, rights);
        final HttpSession hs = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{HttpSession.class}, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getAttribute": return attrs.get(a[0]);
                    case "setAttribute": attrs.put((String) a[0], a[1]); return null;
                    case "getId": return sid[0];
                    default: return null;
                }
            });
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getParameterValues": return values.get(a[0]);
                    // Gives the first of several values, or null for a name that was never passed.
                    case "getParameter": return values.containsKey(a[0]) ? values.get(a[0])[0] : null;
                    case "getParameterNames": return Collections.enumeration(values.keySet());
                    case "getParameterMap": return values;
                    case "getSession": return hs;
                    // Counts up from the number after "sid": "sid1" becomes "sid2", which getId
                    // then returns.
                    case "changeSessionId": sid[0] = "sid" + (Integer.parseInt(sid[0].substring(3)) + 1); return sid[0];
                    case "getScheme": return "http";
                    case "getServerName": return "127.0.0.1";
                    // A method with a primitive result needs its own case, as here. A proxy
                    // handler that returns null for a primitive result throws
                    // NullPointerException.
                    case "isSecure": return false;
                    case "getServerPort": return 80;
                    default: return null;
                }
            });
        session = new IMSession(req, (HttpServletResponse) null, new Writer(page), hs);
    }

    public String text()
    {
        return page.toString();
    }

    /** A JspWriter writing straight into a StringWriter. */
    static class Writer extends JspWriter
    {
        private final StringWriter m_out;

        Writer(StringWriter out)
        {
            // A buffer size of 0 with autoflush, which matches getRemaining's 0. Output is never
            // held back, so clear, clearBuffer and flush have nothing to do.
            super(0, true);
            m_out = out;
        }

        public void write(char[] b, int off, int len) { m_out.write(b, off, len); }
        public void newLine() { m_out.write('\n'); }
        public void print(boolean b) { m_out.write(String.valueOf(b)); }
        public void print(char c) { m_out.write(c); }
        public void print(int i) { m_out.write(String.valueOf(i)); }
        public void print(long l) { m_out.write(String.valueOf(l)); }
        public void print(float f) { m_out.write(String.valueOf(f)); }
        public void print(double d) { m_out.write(String.valueOf(d)); }
        public void print(char[] s) { m_out.write(s, 0, s.length); }
        /**
         * String.valueOf makes a null string print as "null".
         */
        public void print(String s) { m_out.write(String.valueOf(s)); }
        public void print(Object o) { m_out.write(String.valueOf(o)); }
        public void println() { newLine(); }
        public void println(boolean x) { print(x); newLine(); }
        public void println(char x) { print(x); newLine(); }
        public void println(int x) { print(x); newLine(); }
        public void println(long x) { print(x); newLine(); }
        public void println(float x) { print(x); newLine(); }
        public void println(double x) { print(x); newLine(); }
        public void println(char[] x) { print(x); newLine(); }
        public void println(String x) { print(x); newLine(); }
        public void println(Object x) { print(x); newLine(); }
        public void clear() { }
        public void clearBuffer() { }
        public void flush() { }
        public void close() { }
        public int getRemaining() { return 0; }
    }
}
