package mellevex.util;

import java.io.File;

/**
 * Settings loaded from one file by a ConfigReader.
 */
public interface Configuration
{
    /** @return whether the settings could be loaded */
    boolean load(File f);
}
