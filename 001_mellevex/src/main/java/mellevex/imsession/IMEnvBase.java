package mellevex.imsession;

/**
 * The installation's environment: every directory, table name and setting the code reads.
 * A name comes from the process environment, else from the Java system property of that name.
 */
public class IMEnvBase
{
    /**
     * @return the value of name, or null when it is set nowhere. Never throws: it runs in
     *         static initializers.
     */
    public static String getEnv(String name)
    {
        try
        {
            String value = System.getenv(name);
            return value != null ? value : System.getProperty(name);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
}
