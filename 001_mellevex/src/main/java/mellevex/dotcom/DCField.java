package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One named field of the text in which dotcom servers hand each other their configuration (see
 * DCRoot for the format).
 */
public abstract class DCField
{
    protected String m_name;

    protected DCField(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Writes this field as lines, indented by two spaces per level.
     */
    abstract void write(Writer out, int level) throws IOException;

    /**
     * Names and values are URL-encoded, so that none holds a line break, a space, '=', '{' or '}'.
     */
    static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String decode(String s) throws DCException
    {
        try
        {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            throw new DCException("Invalid encoding: " + s);
        }
    }

    static void indent(Writer out, int level) throws IOException
    {
        for (int i = 0; i < level; i++)
        {
            out.write("  ");
        }
    }
}
