package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.util.Properties;

/**
 * DICOM network settings of a device: $DICOM_VAR/devices/&lt;id&gt;.cfg read over this system's
 * $DICOM_VAR/pb-scp.cfg (the same overlay SendMan uses for sendman), or, for a null id, this
 * system's pb-scp.cfg alone (SystemConfig). Keys: RECEIVE_TIMEOUT, SEND_TIMEOUT,
 * CONNECTION_TIMEOUT (seconds, 0 = none), EMPTY_MATCHING, CASE_INSENSITIVE (true/false),
 * PREFERRED_TS (transfer syntax UID), QUERY_RETRIEVE_LIMIT (most results of one query, 0 = no
 * limit).
 */
public class DeviceConfig
{
    int m_receiveTimeout;
    int m_sendTimeout;
    int m_connectionTimeout;
    int m_emptyMatching;
    int m_caseInsensitive;
    String m_preferredTS;
    int m_queryRetrieveLimit;

    public DeviceConfig(String deviceId)
    {
        this(deviceId, true);
    }

    /**
     * @param deviceId the device, null for this system
     * @param overSystem read the device's file over this system's settings; false: the device's
     * file alone
     */
    public DeviceConfig(String deviceId, boolean overSystem)
    {
        IMProperties settings = new IMProperties();
        if (deviceId == null || overSystem)
        {
            settings.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");
        }
        if (deviceId != null)
        {
            IMProperties own = new IMProperties();
            own.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + deviceId + ".cfg");
            settings.putAll(own);
        }
        getSettingsFromWithDefault(settings);
    }

    /**
     * Takes each setting from settings, or its default where settings lacks it or holds no valid
     * value.
     */
    protected void getSettingsFromWithDefault(Properties settings)
    {
        m_receiveTimeout = getIntValue(settings, "RECEIVE_TIMEOUT", 0);
        m_sendTimeout = getIntValue(settings, "SEND_TIMEOUT", 0);
        m_connectionTimeout = getIntValue(settings, "CONNECTION_TIMEOUT", 0);
        m_emptyMatching = getDcBoolValue(settings, "EMPTY_MATCHING", 1);
        m_caseInsensitive = getDcBoolValue(settings, "CASE_INSENSITIVE", 0);
        m_preferredTS = getStringValue(settings, "PREFERRED_TS", "1.2.840.10008.1.2");
        m_queryRetrieveLimit = getIntValue(settings, "QUERY_RETRIEVE_LIMIT", 0);
    }

    /**
     * Puts every setting into settings, under the keys getSettingsFromWithDefault reads.
     */
    protected void fillSettings(Properties settings)
    {
        setIntValue(settings, "RECEIVE_TIMEOUT", m_receiveTimeout);
        setIntValue(settings, "SEND_TIMEOUT", m_sendTimeout);
        setIntValue(settings, "CONNECTION_TIMEOUT", m_connectionTimeout);
        setDcBoolValue(settings, "EMPTY_MATCHING", m_emptyMatching);
        setDcBoolValue(settings, "CASE_INSENSITIVE", m_caseInsensitive);
        setStringValue(settings, "PREFERRED_TS", m_preferredTS);
        setIntValue(settings, "QUERY_RETRIEVE_LIMIT", m_queryRetrieveLimit);
    }

    protected int getIntValue(Properties settings, String key, int defaultValue)
    {
        try
        {
            return Integer.parseInt(settings.getProperty(key).trim());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    protected String getStringValue(Properties settings, String key, String defaultValue)
    {
        return settings.getProperty(key, defaultValue);
    }

    /**
     * A flag stored as true/false (yes/no); other states as their number (e.g. PROMISCUOUS_MODE
     * 2, disabled).
     * @return 1 for true, 0 for false, the number stored, or defaultValue
     */
    protected int getDcBoolValue(Properties settings, String key, int defaultValue)
    {
        String value = settings.getProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value))
        {
            return 1;
        }
        if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value))
        {
            return 0;
        }
        return getIntValue(settings, key, defaultValue);
    }

    protected void setIntValue(Properties settings, String key, int value)
    {
        settings.setProperty(key, Integer.toString(value));
    }

    protected void setStringValue(Properties settings, String key, String value)
    {
        if (value == null)
        {
            settings.remove(key);
        }
        else
        {
            settings.setProperty(key, value);
        }
    }

    protected void setDcBoolValue(Properties settings, String key, int value)
    {
        settings.setProperty(key, (value == 1) ? "true" : (value == 0) ? "false" : Integer.toString(value));
    }

    public int getReceiveTimeout()
    {
        return m_receiveTimeout;
    }

    public int getSendTimeout()
    {
        return m_sendTimeout;
    }

    public int getConnectionTimeout()
    {
        return m_connectionTimeout;
    }

    /**
     * @return 1 when an empty query key matches every value
     */
    public int getEmptyMatching()
    {
        return m_emptyMatching;
    }

    /**
     * @return 1 when queries match regardless of case
     */
    public int getCaseInsensitive()
    {
        return m_caseInsensitive;
    }

    public String getPreferredTS()
    {
        return m_preferredTS;
    }

    /**
     * @return the most results one query of this device gives; 0: no limit
     */
    public int getQueryRetrieveLimit()
    {
        return m_queryRetrieveLimit;
    }

    /**
     * Checks that value can serve as a device id (a file name under $DICOM_VAR/devices and an entry
     * name of the Q/R configuration): letters, digits, '.', '_' and '-'.
     * @param column the name the value is reported under
     * @return value without surrounding blanks
     */
    public static String convert2ID(String value, String column) throws IMException
    {
        String id = (value == null) ? "" : value.trim();
        if (id.length() == 0 || !id.matches("[A-Za-z0-9._-]+") || ".".equals(id) || "..".equals(id))
        {
            throw new IMException("Invalid " + column + ": '" + value + "'");
        }
        return id;
    }

    /**
     * Checks that value is a DICOM AE title: at most 16 characters, no backslash or control
     * character, not only blanks (unless allowEmpty).
     * @param column the name the value is reported under
     * @return value without surrounding blanks
     */
    public static String convert2AE(String value, String column, boolean allowEmpty) throws IMException
    {
        String ae = (value == null) ? "" : value.trim();
        boolean valid = (ae.length() > 0 || allowEmpty) && ae.length() <= 16;
        for (int i = 0; valid && i < ae.length(); i++)
        {
            char c = ae.charAt(i);
            valid = (c >= ' ') && (c != '\\') && (c < 127);
        }
        if (!valid)
        {
            throw new IMException("Invalid " + column + ": '" + value + "'");
        }
        return ae;
    }
}
