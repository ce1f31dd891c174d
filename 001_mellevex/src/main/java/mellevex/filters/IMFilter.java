package mellevex.filters;

/**
 * The filter of one list field, as a field type hands it out (IMType.getFilter). The mode is the
 * field manager's filter mode (0, -10, -20 ...) the filter was asked for.
 */
public abstract class IMFilter
{
    /** Signs shown before a filter, indexed by IMFilterString.getStatusCode(): plain, negated. */
    public static final String[] CBSIGNS = { "", "NOT " };

    protected final int m_mode;

    protected IMFilter(int mode)
    {
        m_mode = mode;
    }
}
