package mellevex.util;

import java.util.Enumeration;

/**
 * Splits a string at a delimiter character. Unlike java.util.StringTokenizer it returns the empty
 * tokens too: "Doe^^Jane" split at '^' gives "Doe", "" and "Jane". An empty string has no tokens.
 */
public class ValTokenizer implements Enumeration<Object>
{
    private final String m_value;
    private final char m_delimiter;
    private final boolean m_returnDelimiters;
    private int m_position = 0;
    private boolean m_delimiterNext = false;

    public ValTokenizer(String value, char delimiter)
    {
        this(value, delimiter, false);
    }

    /** @param returnDelimiters also returns each delimiter as a token of its own */
    public ValTokenizer(String value, char delimiter, boolean returnDelimiters)
    {
        m_value = value == null ? "" : value;
        m_delimiter = delimiter;
        m_returnDelimiters = returnDelimiters;
        m_position = m_value.length() == 0 ? 1 : 0;
    }

    public boolean hasMoreTokens()
    {
        return m_position <= m_value.length();
    }

    public String nextToken()
    {
        if (m_delimiterNext)
        {
            m_delimiterNext = false;
            return String.valueOf(m_delimiter);
        }
        int end = m_value.indexOf(m_delimiter, m_position);
        if (end < 0)
        {
            end = m_value.length();
        }
        String token = m_value.substring(m_position, end);
        m_position = end + 1;
        m_delimiterNext = m_returnDelimiters && end < m_value.length();
        return token;
    }

    public boolean hasMoreElements()
    {
        return hasMoreTokens() || m_delimiterNext;
    }

    public Object nextElement()
    {
        return nextToken();
    }
}
