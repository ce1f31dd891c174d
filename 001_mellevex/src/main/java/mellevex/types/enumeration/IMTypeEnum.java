package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import java.io.IOException;
import java.util.Properties;

/**
 * Base of the types whose values come from a fixed list. Filters compare whole values, given as
 * stored or as shown.
 */
public abstract class IMTypeEnum extends IMType
{
    /** The values, in the order they are offered. */
    public abstract String[] enumValues();

    /** A select of the values (qe_&lt;field&gt;), shown by displayText. */
    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        String[] values = enumValues();
        String[] displays = new String[values.length];
        for (int i = 0; i < values.length; i++)
            displays[i] = displayText(values[i]);
        String change = inputAttributes(properties).trim();
        return inputSelect(name.startsWith("qi_") ? name.substring(3) : name, value, values, displays,
                           change.length() == 0 ? null : change, jsMode, true);
    }

    /** The value is compared as the list shows it (displayText) or as it is stored. */
    protected String filterSQLEqualsClause(String column, String value)
    {
        for (String v : enumValues())
            if (displayText(v).equalsIgnoreCase(value))
                return super.filterSQLEqualsClause(column, v);
        return super.filterSQLEqualsClause(column, value);
    }

    public IMFilter getFilter(int mode)
    {
        return new IMFilterSearchSelect(mode);
    }
}
