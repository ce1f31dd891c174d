package mellevex.util;

import java.io.File;

/**
 * Keeps the Configuration of one file and loads it again when the file changed.
 */
public abstract class ConfigReader
{
    protected final File m_file;
    private Configuration m_configuration = null;
    private long m_lastModified = -1;

    public ConfigReader(String file)
    {
        m_file = new File(file);
    }

    protected abstract Configuration createNewConfiguration();

    /** Loads the configuration when it was not loaded yet or the file changed since. */
    public synchronized void checkAndLoad()
    {
        long modified = m_file.lastModified();
        if (m_configuration == null || modified != m_lastModified)
        {
            Configuration c = createNewConfiguration();
            c.load(m_file);
            m_configuration = c;
            m_lastModified = modified;
        }
    }

    public synchronized Configuration getConfiguration()
    {
        if (m_configuration == null)
        {
            checkAndLoad();
        }
        return m_configuration;
    }
}
