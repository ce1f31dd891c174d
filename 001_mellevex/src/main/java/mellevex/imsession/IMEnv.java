package mellevex.imsession;

import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The installation's shared resources: the database connection, configuration files and the
 * localized messages.
 */
public class IMEnv
{
    /** The archive settings (Archive, ExternalStore, ...). */
    public static String ARCHIVE_CONF = IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg";

    /** The user interface settings (SkinName). */
    public static String GUI_CONF = IMEnvBase.getEnv("CONF") + "/gui.cfg";

    private static final Syslog LOGGER = new Syslog("mellevex", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private static Connection s_db;

    private static Properties s_messages;

    /**
     * The one shared auto-commit connection to the database at DB_URL (DB_USER, DB_PASSWORD);
     * reopened when it was closed.
     */
    public static synchronized Connection getDB() throws SQLException
    {
        if (s_db == null || s_db.isClosed())
        {
            s_db = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"), IMEnvBase.getEnv("DB_USER"),
                                               IMEnvBase.getEnv("DB_PASSWORD"));
            s_db.setAutoCommit(true);
        }
        return s_db;
    }

    public static void debugLog(String msg)
    {
        LOGGER.syslog(Syslog.LOG_DEBUG, String.valueOf(msg));
    }

    /** @return the key's value in the configuration file, or null */
    public static String getConfigProperty(String file, String key)
    {
        return getConfigProperty(file, key, null);
    }

    public static String getConfigProperty(String file, String key, String defaultValue)
    {
        return getConfigProperties(file).getProperty(key, defaultValue);
    }

    public static IMProperties getConfigProperties(String file)
    {
        IMProperties p = new IMProperties();
        p.recRead(file);
        return p;
    }

    /**
     * The shipped defaults of defaultFile, overridden entry by entry by the site's confFile.
     */
    public static Properties getConfigProperties(String confFile, String defaultFile)
    {
        IMProperties p = getConfigProperties(defaultFile);
        p.putAll(getConfigProperties(confFile));
        return p;
    }

    public static String getLocalMessage(String key)
    {
        return getLocalMessage(key, null);
    }

    /**
     * The user interface text of key (from messages.properties beside this class); each
     * ${NAME} in it is replaced by the value of NAME in vars.
     */
    public static synchronized String getLocalMessage(String key, Properties vars)
    {
        if (s_messages == null)
        {
            s_messages = new Properties();
            try (InputStream in = IMEnv.class.getResourceAsStream("messages.properties"))
            {
                s_messages.load(in);
            }
            catch (IOException | NullPointerException e)
            {
                debugLog("IMEnv.getLocalMessage: no messages: " + e);
            }
        }
        String text = s_messages.getProperty(key, key);
        if (vars != null)
        {
            for (String name : vars.stringPropertyNames())
            {
                text = text.replace("${" + name + "}", vars.getProperty(name));
            }
        }
        return text;
    }
}
