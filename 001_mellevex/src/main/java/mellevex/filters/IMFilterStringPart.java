package mellevex.filters;

import java.util.regex.Pattern;

/**
 * One alternative of a filter string (the text between two ';').
 * <ul>
 * <li><code>Doe</code> : the value contains "Doe"</li>
 * <li><code>"Doe</code> : the value starts with "Doe"; <code>Doe"</code> : it ends with "Doe";
 *     <code>"Doe"</code> : it is exactly "Doe"</li>
 * <li><code>*</code> stands for any characters, <code>?</code> for one character</li>
 * <li><code>Empty</code> (or <code>""</code>) : the value is empty; <code>False</code> : nothing matches</li>
 * </ul>
 * Comparisons ignore case, as the database does.
 */
public class IMFilterStringPart
{
    public static final String EMPTY = "Empty";
    public static final String FALSE = "False";

    private final String m_raw;
    private final String m_text;
    private final boolean m_start;
    private final boolean m_end;
    private final boolean m_false;

    public IMFilterStringPart(String raw)
    {
        this(raw, false);
    }

    /**
     * @param whole true if the part always covers the whole value (anchored at both ends)
     */
    public IMFilterStringPart(String raw, boolean whole)
    {
        m_raw = raw == null ? "" : raw.trim();
        String text = m_raw;
        boolean start = whole, end = whole;
        if (text.startsWith("\""))
        {
            start = true;
            text = text.substring(1);
        }
        if (text.endsWith("\"") && (text.length() > 0))
        {
            end = true;
            text = text.substring(0, text.length() - 1);
        }
        if (EMPTY.equals(m_raw))
        {
            text = "";
            start = end = true;
        }
        m_false = FALSE.equals(m_raw);
        m_text = text;
        m_start = start;
        m_end = end;
    }

    /** True if this part can match no value. */
    public boolean isFalse()
    {
        return m_false;
    }

    /** True if this part asks for an empty value. */
    public boolean isEmptyCondition()
    {
        return !m_false && m_start && m_end && m_text.length() == 0;
    }

    /** True if this part covers the whole value and holds no wildcard. */
    public boolean isExact()
    {
        return !m_false && m_start && m_end && m_text.indexOf('*') == -1 && m_text.indexOf('?') == -1;
    }

    /**
     * @param unquoted true: the searched text alone (without anchoring quotes; "" for Empty)
     * @param forMatching (when not unquoted) true: the normalised word, as IMType.isMatching1 reads it;
     *                    false: the part as written
     */
    public String getContent(boolean unquoted, boolean forMatching)
    {
        if (unquoted)
            return m_text;
        if (!forMatching)
            return m_raw;
        if (m_false)
            return FALSE;
        return (m_start ? "\"" : "") + m_text + (m_end ? "\"" : "");
    }

    /**
     * Tests a value (null counts as empty).
     */
    public boolean matches(String value)
    {
        if (m_false)
            return false;
        if (value == null)
            value = "";
        if (isEmptyCondition())
            return value.length() == 0;
        StringBuilder re = new StringBuilder(m_start ? "" : ".*");
        StringBuilder lit = new StringBuilder();
        for (char c : m_text.toCharArray())
        {
            if (c == '*' || c == '?')
            {
                re.append(Pattern.quote(lit.toString())).append(c == '*' ? ".*" : ".");
                lit.setLength(0);
            }
            else
                lit.append(c);
        }
        re.append(Pattern.quote(lit.toString())).append(m_end ? "" : ".*");
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
            .matcher(value).matches();
    }

    /**
     * SQL condition on a column. For array values (several values joined by '\') the anchors apply
     * to each single value.
     */
    public String getSQLClause(String column, boolean array)
    {
        if (m_false)
            return "0";
        if (isEmptyCondition())
            return "(" + column + " IS NULL OR " + column + "='')";
        String p = likeEncode(m_text);
        String any = m_start ? "" : "%";
        String anyEnd = m_end ? "" : "%";
        String clause = column + " LIKE " + sqlLiteral(any + p + anyEnd);
        if (array && m_start)
            clause += " OR " + column + " LIKE " + sqlLiteral("%\\\\" + p + anyEnd);
        if (array && m_end)
            clause += " OR " + column + " LIKE " + sqlLiteral(any + p + "\\\\%");
        if (array && m_start && m_end)
            clause += " OR " + column + " LIKE " + sqlLiteral("%\\\\" + p + "\\\\%");
        return "(" + clause + ")";
    }

    /**
     * DICOM query value of this part: '*' and '?' are DICOM wildcards too. Empty asks for nothing
     * particular (universal matching), as DICOM cannot ask for an empty value.
     */
    public String getQRValue()
    {
        if (isEmptyCondition() || m_false)
            return "";
        String v = ((m_start ? "" : "*") + m_text + (m_end ? "" : "*")).replaceAll("\\*+", "*");
        return "*".equals(v) ? "" : v;
    }

    /** LIKE pattern text: the wildcards become % and _, other LIKE characters are escaped. */
    static String likeEncode(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '*')
                sb.append('%');
            else if (c == '?')
                sb.append('_');
            else
            {
                if (c == '%' || c == '_' || c == '\\')
                    sb.append('\\');
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A quoted SQL string literal. */
    public static String sqlLiteral(String s)
    {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
