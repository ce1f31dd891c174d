package mellevex.layout.macro;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.counter.CounterMacro;

/**
 * A macro whose value a CounterMacro may count.
 */
public interface Countable
{
    /**
     * @return whether the macro shows the given data link (its "content")
     */
    boolean isDataLink(String dataLink);

    void addCounter(CounterMacro counter);

    String getValue(LayoutDataSource datasource, String format);

    String getText(LayoutDataSource datasource, String format);
}
