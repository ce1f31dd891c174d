package mellevex.util;

import javax.servlet.jsp.JspWriter;
import java.io.IOException;

/**
 * Writes HTML lines that start with a prefix and the current indentation.
 */
public class IndentedWriter
{
    private final JspWriter m_out;
    private final String m_prefix;
    private String m_indent = "";

    public IndentedWriter(JspWriter out, String prefix)
    {
        m_out = out;
        m_prefix = prefix;
    }

    /** Starts a new line with s. */
    public void print(String s) throws IOException
    {
        m_out.print(m_prefix + m_indent + s);
    }

    /** Writes s as a whole line. */
    public void println(String s) throws IOException
    {
        m_out.println(m_prefix + m_indent + s);
    }

    /** Continues the current line. */
    public void contPrint(String s) throws IOException
    {
        m_out.print(s);
    }

    /** Ends the current line with s. */
    public void contPrintln(String s) throws IOException
    {
        m_out.println(s);
    }

    public void indent()
    {
        m_indent += "  ";
    }

    public void unIndent()
    {
        if (m_indent.length() >= 2)
        {
            m_indent = m_indent.substring(2);
        }
    }
}
