package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * Person name filter string, as IMFilterPersonName builds it: one filter per name part, joined
 * by '^' in the stored order <code>[!]family^first^middle^prefix^suffix</code>. Each name part
 * is a list of alternatives (see IMFilterString); an empty name part puts no condition on it.
 * Example: <code>"Doe^J*;Ann</code> : family name starting with "Doe", first name starting with
 * "J" or containing "Ann".
 */
public class IMFilterPNString extends IMFilterString
{
    public static final int NAMEPARTS = 5;

    private IMFilterStringPart[][] m_nameParts = new IMFilterStringPart[NAMEPARTS][0];

    /**
     * A filter string is person name style when it holds the name part separator '^'.
     */
    public static boolean isFilterPNStyle(String filter)
    {
        return filter != null && filter.indexOf('^') != -1;
    }

    public void parseFilterString(String filter) throws IMException
    {
        String s = filter == null ? "" : filter.trim();
        m_negated = s.startsWith("!");
        if (m_negated)
            s = s.substring(1).trim();
        String[] pieces = s.split("\\^", -1);
        if (pieces.length > NAMEPARTS)
            throw new IMException("Person name filter with more than " + NAMEPARTS + " parts: " + filter);
        List<IMFilterStringPart> all = new ArrayList<IMFilterStringPart>();
        m_nameParts = new IMFilterStringPart[NAMEPARTS][0];
        for (int p = 0; p < pieces.length; p++)
        {
            m_nameParts[p] = parseParts(pieces[p].trim(), false);
            for (IMFilterStringPart part : m_nameParts[p])
                all.add(part);
        }
        m_parts = all.toArray(new IMFilterStringPart[0]);
    }

    public IMFilterStringPart[] getFilterStringParts(int namePart)
    {
        return m_nameParts[namePart];
    }

    /** True if the name part carries a condition. */
    public boolean isRestrictive(int namePart)
    {
        return m_nameParts[namePart].length > 0;
    }

    /** True if the condition on the name part can match nothing. */
    public boolean isFalse(int namePart)
    {
        if (!isRestrictive(namePart))
            return false;
        for (IMFilterStringPart part : m_nameParts[namePart])
            if (!part.isFalse())
                return false;
        return true;
    }

    private boolean acceptsEmpty(int namePart)
    {
        if (!isRestrictive(namePart))
            return true;
        for (IMFilterStringPart part : m_nameParts[namePart])
            if (part.matches(""))
                return true;
        return false;
    }

    private static final String NAMECHAR = "[^^\\\\]";

    private static String regexEncode(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '*')
                sb.append(NAMECHAR).append('*');
            else if (c == '?')
                sb.append(NAMECHAR);
            else
            {
                if ("\\^$.|+()[]{}".indexOf(c) != -1)
                    sb.append('\\');
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String componentRegex(int namePart)
    {
        if (!isRestrictive(namePart))
            return namePart == NAMEPARTS - 1 ? "[^\\\\]*" : NAMECHAR + "*";
        StringBuilder sb = new StringBuilder();
        for (IMFilterStringPart part : m_nameParts[namePart])
        {
            if (part.isFalse())
                continue;
            String t = part.isEmptyCondition() ? "" : regexEncode(part.getContent(true, false));
            String s = part.getContent(false, true);
            boolean start = s.startsWith("\""), end = s.length() > 1 && s.endsWith("\"");
            sb.append(sb.length() == 0 ? "" : "|").append(start ? "" : NAMECHAR + "*").append(t)
                .append(end ? "" : NAMECHAR + "*");
        }
        return "(" + sb + ")";
    }

    /** Regular expression for the name parts from namePart on (1..4), each led by '^'. */
    private String tailRegex(int namePart)
    {
        if (namePart >= NAMEPARTS)
            return "";
        String s = "\\^" + componentRegex(namePart) + tailRegex(namePart + 1);
        for (int p = namePart; p < NAMEPARTS; p++)
            if (!acceptsEmpty(p))
                return s;
        return "(" + s + ")?";
    }

    /**
     * SQL condition: a REGEXP over the stored name; for arrays, any of the '\'-separated names
     * may match. Missing trailing name parts count as empty.
     */
    public String getSQLClause(String column, boolean array)
    {
        if (!isInUse())
            return "1";
        String clause;
        boolean isFalse = false;
        for (int p = 0; p < NAMEPARTS; p++)
            isFalse |= isFalse(p);
        if (isFalse)
            clause = "0";
        else
        {
            String re = (array ? "(^|\\\\)" : "^") + componentRegex(0) + tailRegex(1) + (array ? "(\\\\|$)" : "$");
            clause = column + " REGEXP " + IMFilterStringPart.sqlLiteral(re);
        }
        return m_negated ? "NOT COALESCE((" + clause + "),0)" : "(" + clause + ")";
    }

    /**
     * DICOM query line (or value only) for the name: each name part with a single alternative is
     * asked for, other parts match anything ('*'); a negated filter asks for nothing particular.
     */
    public String getQRClause(String group, boolean valueOnly)
    {
        String value = "";
        if (!m_negated)
        {
            String[] comps = new String[NAMEPARTS];
            int last = -1;
            for (int p = 0; p < NAMEPARTS; p++)
            {
                comps[p] = "*";
                if (m_nameParts[p].length == 1 && m_nameParts[p][0].getQRValue().length() > 0)
                {
                    comps[p] = m_nameParts[p][0].getQRValue();
                    last = p;
                }
            }
            for (int p = 0; p <= last; p++)
                value += (p == 0 ? "" : "^") + comps[p];
        }
        return valueOnly ? value : "(" + group + ") PN [" + value + "]\n";
    }
}
