package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * A field holding one string, which may be null. Written as "name=value", or as "name" alone for
 * null.
 */
public class DCStringField extends DCField
{
    private String m_value;

    public DCStringField(String name, String value)
    {
        super(name);
        m_value = value;
    }

    public String getValue()
    {
        return m_value;
    }

    void write(Writer out, int level) throws IOException
    {
        indent(out, level);
        out.write(encode(m_name));
        if (m_value != null)
        {
            out.write("=" + encode(m_value));
        }
        out.write("\n");
    }
}
