package mellevex.util;

import java.io.File;

/**
 * Reads a site file (e.g. under $CONF) over its shipped default file; the site's entries win.
 * Reloads when the site file changed.
 */
public class IMPropsConfigReader extends ConfigReader
{
    protected final File m_defaultFile;

    public IMPropsConfigReader(String siteFile, String defaultFile)
    {
        super(siteFile);
        m_defaultFile = new File(defaultFile);
    }

    protected Configuration createNewConfiguration()
    {
        return new IMPropsConfiguration(m_defaultFile);
    }
}
