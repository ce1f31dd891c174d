package mellevex.filters;

/**
 * Filter of a field chosen from the values of an enumerated or flag type.
 */
public class IMFilterSearchSelect extends IMFilter
{
    public IMFilterSearchSelect(int mode)
    {
        super(mode);
    }
}
