package mellevex.types.string;

import mellevex.types.IMType;

/**
 * The plain string type, also the type of an empty or unknown VR. Its filters search inside the
 * values: a filter word matches a value containing it, unless quotes anchor it at the start or
 * the end (see IMFilterStringPart).
 */
public class IMTypeString extends IMType
{
    protected boolean isWholeValueFilter()
    {
        return false;
    }
}
