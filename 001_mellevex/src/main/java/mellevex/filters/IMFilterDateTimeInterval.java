package mellevex.filters;

/**
 * Filter of a time interval field: a range of seconds "from:to".
 */
public class IMFilterDateTimeInterval extends IMFilter
{
    public IMFilterDateTimeInterval(int mode)
    {
        super(mode);
    }
}
