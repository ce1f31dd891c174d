package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a prefix (mode 1) or equal it (any other mode).
 */
public class FilterNames implements FilenameFilter
{
    private final String m_prefix;
    private final int m_mode;

    public FilterNames(String prefix, int mode)
    {
        m_prefix = prefix;
        m_mode = mode;
    }

    public boolean accept(File dir, String name)
    {
        return m_mode == 1 ? name.startsWith(m_prefix) : name.equals(m_prefix);
    }
}
