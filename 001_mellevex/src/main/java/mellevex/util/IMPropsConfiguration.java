package mellevex.util;

import java.io.File;

/**
 * The entries of a site file over those of its shipped default file.
 */
public class IMPropsConfiguration implements Configuration
{
    private final File m_defaultFile;
    private final IMProperties m_properties = new IMProperties();

    public IMPropsConfiguration(File defaultFile)
    {
        m_defaultFile = defaultFile;
    }

    public boolean load(File f)
    {
        m_properties.recRead(m_defaultFile.getAbsolutePath());
        m_properties.recRead(f.getAbsolutePath());
        return true;
    }

    public IMProperties getProperties()
    {
        return m_properties;
    }
}
