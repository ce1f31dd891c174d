package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

/**
 * The outermost field of a configuration text. Both ends are this program: save writes the text
 * (DotcomDevice.writeRemoteConfig behind /dotcom/getconfig.jsp) and parseFrom reads it back
 * (DotcomDevice.getRemoteConfig). One field per line, leading spaces ignored:
 * <pre>
 * RemoteConfig{
 *   DeviceId=B
 *   DeviceTable{
 *     DotcomDevice{
 *       Id=B
 *       ...
 *     }
 *   }
 * }
 * </pre>
 * "name{" opens a composite field and "}" closes it; "name=value" is a string field, "name" alone
 * a string field holding null. Names and values are URL-encoded (UTF-8).
 */
public class DCRoot extends DCCompositeField
{
    public DCRoot(String name)
    {
        super(name);
    }

    public void save(Writer out) throws IOException
    {
        write(out, 0);
    }

    /**
     * Replaces the sub-fields with those of text, whose outermost field must carry this root's
     * name. Blank lines (e.g. around a page's output) are skipped.
     */
    public void parseFrom(String text) throws DCException
    {
        if (text == null)
        {
            throw new DCException("No text to parse for " + m_name);
        }
        m_subFields.clear();
        Stack<DCCompositeField> open = new Stack<DCCompositeField>();
        boolean done = false;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() == 0)
            {
                continue;
            }
            if (done)
            {
                throw new DCException("Text after the end of " + m_name + " at line " + (i + 1));
            }
            if (open.isEmpty())
            {
                if (!line.equals(encode(m_name) + "{"))
                {
                    throw new DCException("Expected " + m_name + " at line " + (i + 1) + ": " + line);
                }
                open.push(this);
            }
            else if ("}".equals(line))
            {
                open.pop();
                done = open.isEmpty();
            }
            else if (line.endsWith("{"))
            {
                DCCompositeField field = new DCCompositeField(decode(line.substring(0, line.length() - 1)));
                open.peek().addSubField(field);
                open.push(field);
            }
            else
            {
                int eq = line.indexOf('=');
                DCField field = (eq < 0) ? new DCStringField(decode(line), null) :
                    new DCStringField(decode(line.substring(0, eq)), decode(line.substring(eq + 1)));
                open.peek().addSubField(field);
            }
        }
        if (!done)
        {
            throw new DCException("Incomplete " + m_name);
        }
    }
}
