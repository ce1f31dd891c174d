package mellevex.util;

/**
 * An IMPropsConfigReader that hands out a copy of the merged entries, which the caller may
 * change.
 */
public class DualPropsConfigReader extends IMPropsConfigReader
{
    public DualPropsConfigReader(String siteFile, String defaultFile)
    {
        super(siteFile, defaultFile);
    }

    public IMProperties getProperties()
    {
        checkAndLoad();
        IMProperties copy = new IMProperties();
        copy.putAll(((IMPropsConfiguration) getConfiguration()).getProperties());
        return copy;
    }
}
