package mellevex.util;

/**
 * Command line options in getopt style: optstring lists the option letters, a letter followed
 * by ':' takes an argument ("-s uid" or "-suid"); letters without arguments may be combined
 * ("-rf"). Options end at "--" or at the first word that is not an option; the words after them
 * are the parameters. An unknown option or a missing argument ends the options with an error.
 */
public class GetOpt
{
    private final String[] m_args;
    private final String m_optstring;
    private int m_index = 0;
    private int m_charIndex = 0;
    private String m_argument = null;
    private int m_error = 0;

    public GetOpt(String[] args, String optstring)
    {
        m_args = args == null ? new String[0] : args;
        m_optstring = optstring;
    }

    /** @return the next option letter, or null at the end of the options or on an error */
    public String getNextOption()
    {
        m_argument = null;
        if (m_error != 0)
        {
            return null;
        }
        if (m_charIndex == 0)
        {
            if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() < 2)
            {
                return null;
            }
            if ("--".equals(m_args[m_index]))
            {
                m_index++;
                return null;
            }
            m_charIndex = 1;
        }
        String word = m_args[m_index];
        char letter = word.charAt(m_charIndex++);
        int pos = letter == ':' ? -1 : m_optstring.indexOf(letter);
        if (pos < 0)
        {
            m_error = 1;
            return null;
        }
        if (pos + 1 < m_optstring.length() && m_optstring.charAt(pos + 1) == ':')
        {
            if (m_charIndex < word.length())
            {
                m_argument = word.substring(m_charIndex);
            }
            else if (m_index + 1 < m_args.length)
            {
                m_argument = m_args[++m_index];
            }
            else
            {
                m_error = 2;
                return null;
            }
            m_charIndex = word.length();
        }
        if (m_charIndex >= word.length())
        {
            m_index++;
            m_charIndex = 0;
        }
        return String.valueOf(letter);
    }

    /** The argument of the option getNextOption returned last, or null. */
    public String getArgument()
    {
        return m_argument;
    }

    /** 0 when the options parsed; 1 for an unknown option, 2 for a missing argument. */
    public int getError()
    {
        return m_error;
    }

    /** The next word after the options, or null. */
    public String getNextParameter()
    {
        if (m_charIndex != 0)
        {
            m_index++;
            m_charIndex = 0;
        }
        return m_index < m_args.length ? m_args[m_index++] : null;
    }
}
