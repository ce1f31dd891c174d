package mellevex.filters;

import mellevex.types.string.IMTypePN;

/**
 * Filter of a person name field, one condition per name part; it is written as an
 * IMFilterPNString.
 */
public class IMFilterPersonName extends IMFilter
{
    public IMFilterPersonName(int mode)
    {
        super(mode);
    }

    /**
     * Name of a name part (0 family, 1 first, 2 middle, 3 prefix, 4 suffix), as IMTypePN names it.
     */
    public static String getNamePartNameDB(int namePart)
    {
        return IMTypePN.NAMEPARTS[namePart];
    }
}
