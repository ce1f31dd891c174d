package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the flag types: each character of a value is one flag, out of enumValues().
 * A filter is <code>[!]flags[;flags...]</code>: a value passes an alternative when it holds
 * every flag of it (case counts); <code>Empty</code> asks for no flag.
 */
public abstract class IMTypeFlag extends IMType
{
    /** The flags, in the order they are offered. */
    public abstract String[] enumValues();

    /**
     * One checkbox per flag, named &lt;name&gt;_r (name is "qi_&lt;field&gt;"); jsMode: the JavaScript
     * checking the boxes of form f.
     */
    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        String v = value == null ? "" : value;
        if (jsMode)
            return "for (i = 0; i < f.elements.length; i++)\n  if (f.elements[i].name == '" + name + "_r')\n"
                + "    f.elements[i].checked = ('" + jsConvert(v) + "'.indexOf(f.elements[i].value) != -1);\n";
        StringBuilder sb = new StringBuilder();
        for (String flag : enumValues())
            sb.append("<INPUT type=\"checkbox\" name=\"" + name + "_r\" value=\"" + Helper.htmlEncode(flag) + "\""
                + (v.indexOf(flag) == -1 ? "" : " CHECKED") + "> " + Helper.htmlEncode(displayText(flag)) + "\n");
        return sb.toString();
    }

    /** The flags of the parts, in enumValues() order. */
    public String convertInput(Properties parts)
    {
        StringBuilder all = new StringBuilder();
        for (Enumeration<?> e = parts.propertyNames(); e.hasMoreElements();)
            all.append(parts.getProperty((String) e.nextElement()));
        StringBuilder sb = new StringBuilder();
        for (String flag : enumValues())
            if (all.indexOf(flag) != -1)
                sb.append(flag);
        return sb.toString();
    }

    /** The checked flags of qi_&lt;name&gt;_r. */
    public String convertNewValue(HttpServletRequest request, String name)
    {
        Properties p = new Properties();
        String[] values = request.getParameterValues("qi_" + name + "_r");
        for (int i = 0; values != null && i < values.length; i++)
            p.setProperty("r" + i, values[i]);
        return convertInput(p);
    }

    public IMFilter getFilter(int mode)
    {
        return new IMFilterSearchSelect(mode);
    }

    private static String[] alternatives(String filter)
    {
        String f = filter == null ? "" : filter.trim();
        return (f.startsWith("!") ? f.substring(1) : f).split(";");
    }

    public String filterSQLClauseAND(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilFlag ]";
        StringBuilder sb = new StringBuilder();
        for (String alt : alternatives(filter))
        {
            alt = alt.trim();
            if (alt.length() == 0)
                continue;
            sb.append(sb.length() == 0 ? "(" : " OR (");
            if (IMFilterStringPart.EMPTY.equals(alt))
                sb.append(column + " IS NULL OR " + column + "=''");
            for (int i = 0; !IMFilterStringPart.EMPTY.equals(alt) && i < alt.length(); i++)
                sb.append(i == 0 ? "" : " AND ").append("LOCATE(BINARY " + IMFilterStringPart.sqlLiteral(alt.substring(i, i + 1))
                    + "," + column + ")>0");
            sb.append(")");
        }
        if (sb.length() == 0)
            return "1";
        return filter.trim().startsWith("!") ? "NOT COALESCE((" + sb + "),0)" : "(" + sb + ")";
    }

    public boolean isMatching(String filter, String value, boolean desc)
    {
        boolean negated = filter != null && filter.trim().startsWith("!");
        boolean inUse = false, ok = false;
        for (String alt : alternatives(filter))
        {
            if (alt.trim().length() == 0)
                continue;
            inUse = true;
            ok |= isMatching1(alt.trim(), value, desc);
        }
        if (!inUse)
            return true;
        if (value == null)
            return negated ^ desc;
        return ok ^ negated;
    }

    /** True if the value holds every flag of the word ("Empty": no flag). */
    public boolean isMatching1(String word, String value, boolean desc)
    {
        if (value == null)
            return desc;
        if (IMFilterStringPart.EMPTY.equals(word))
            return value.length() == 0;
        for (int i = 0; i < word.length(); i++)
            if (value.indexOf(word.charAt(i)) == -1)
                return false;
        return true;
    }
}
