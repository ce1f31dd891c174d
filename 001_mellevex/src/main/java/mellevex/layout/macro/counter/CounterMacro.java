package mellevex.layout.macro.counter;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.Macro;

/**
 * Shows the number of the current record of the enclosing repeated block, counted from "start"
 * (default 1). If "content" is given, the Countable macros of the layout showing that data link
 * are told about this counter.
 */
public class CounterMacro extends Macro
{
    private int m_start = 1;

    public CounterMacro(LayoutPart parent)
    {
        super(parent);
    }

    public void checkProperties() throws IMException
    {
        try
        {
            m_start = Integer.parseInt(getProperty("start", "1"));
        }
        catch (NumberFormatException e)
        {
            throw new IMException("Invalid property \"start\" (" + getProperty("start") + ") in CounterMacro");
        }
    }

    public void init() throws IMException
    {
        String content = getProperty("content");
        if (content != null && getRoot() != null)
        {
            register(getRoot(), content);
        }
    }

    private void register(LayoutPart part, String content)
    {
        if (part instanceof Countable && ((Countable) part).isDataLink(content))
        {
            ((Countable) part).addCounter(this);
        }
        for (LayoutPart child : part.getChildren())
        {
            register(child, content);
        }
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff)
    {
        SourcePointer sp = getRepeatingType();
        if (sp == null)
        {
            return "" + m_start;
        }
        return "" + (ds.getRepeatPointer(sp) + m_start);
    }
}
