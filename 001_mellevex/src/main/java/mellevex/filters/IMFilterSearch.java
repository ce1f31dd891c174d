package mellevex.filters;

/**
 * Free text filter of a field (see IMFilterString for the filter syntax).
 */
public class IMFilterSearch extends IMFilter
{
    public IMFilterSearch(int mode)
    {
        super(mode);
    }
}
