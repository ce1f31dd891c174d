package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * A field holding other fields, in the order they were added. Written as a line "name{", the
 * sub-fields one level deeper, and a line "}".
 */
public class DCCompositeField extends DCField
{
    protected Vector<DCField> m_subFields = new Vector<DCField>();

    public DCCompositeField(String name)
    {
        super(name);
    }

    public void addSubField(DCField field)
    {
        m_subFields.add(field);
    }

    /**
     * @return the sub-fields in order; an empty array when there are none
     */
    public DCField[] getSubFields()
    {
        return m_subFields.toArray(new DCField[0]);
    }

    void write(Writer out, int level) throws IOException
    {
        indent(out, level);
        out.write(encode(m_name) + "{\n");
        for (DCField field : m_subFields)
        {
            field.write(out, level + 1);
        }
        indent(out, level);
        out.write("}\n");
    }
}
