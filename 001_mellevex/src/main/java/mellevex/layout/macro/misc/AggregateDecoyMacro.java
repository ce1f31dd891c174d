/*
 * Resolves its "content" property into a field pointer in checkProperties, which must run before
 * getHtml since that is where m_field is set. When rendered it reads that field through the data
 * source and emits nothing. It reports the field as a contained aggregate only when the field has
 * an aggregate function.
 */
package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the field (or aggregate) of its "content" without showing it, so that other macros can
 * aggregate it by this macro's id (e.g. "sum[{decoy1}]").
 */
public class AggregateDecoyMacro extends Macro
{
    private FieldPointer m_field;

    public AggregateDecoyMacro(LayoutPart parent)
    {
        super(parent);
    }

    public void checkProperties() throws IMException
    {
        String content = getProperty("content");
        if (content == null)
        {
            throw new IMException("Required property \"content\" missing in AggregateDecoyMacro" + (getID() == null ? "" : " " + getID()) + "!");
        }
        m_field = new FieldPointer(this, content);
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff)
    {
        // The result is discarded: the read is done for the data source, and the macro renders an
        // empty string.
        ds.getValue(m_field);
        return "";
    }

    public Set<StrictFieldPointer> getContainedAggregates()
    {
        Set<StrictFieldPointer> aggregates = new HashSet<StrictFieldPointer>();
        // The set is empty until checkProperties has set m_field, and also when the content names
        // no aggregate function.
        if (m_field != null && m_field.m_sAggregateFunction != null)
        {
            // The strict wrapper makes this entry unequal to the same aggregate held by another
            // macro.
            aggregates.add(new StrictFieldPointer(m_field));
        }
        return aggregates;
    }
}
