/*
 * Wraps a settings object under a block name and carries it through the configuration text. Each
 * setting becomes one string field named after its key, and dcDeserialize refills the same object
 * from such a block.
 */
package mellevex.dotcom;

import mellevex.util.IMProperties;

import java.util.TreeSet;

/**
 * A named block of a device's settings (ArchiveSettings, ProcessModeSettings, HL7ServerSettings,
 * DICOMSettings, SchedulerSettings), serialised as one string field per setting.
 */
public class DeviceProperties
{
    private String m_name;
    private IMProperties m_properties;

    public DeviceProperties(String name, IMProperties properties)
    {
        m_name = name;
        m_properties = properties;
    }

    public IMProperties getProperties()
    {
        return m_properties;
    }

    public String getProperty(String key)
    {
        return m_properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue)
    {
        return m_properties.getProperty(key, defaultValue);
    }

    public DCField dcSerialize()
    {
        DCCompositeField serial = new DCCompositeField(m_name);
        // The TreeSet puts the keys in alphabetical order, so keys B and A are written as A, then
        // B.
        for (String key : new TreeSet<String>(m_properties.stringPropertyNames()))
        {
            serial.addSubField(new DCStringField(key, m_properties.getProperty(key)));
        }
        return serial;
    }

    void dcDeserialize(DCCompositeField serial) throws DCException
    {
        // Earlier settings are dropped, so only those in the text remain.
        m_properties.clear();
        DCField[] fields = serial.getSubFields();
        for (int i = 0; i < fields.length; i++)
        {
            // A composite sub-field makes getStringFrom throw a DCException. A field written as a
            // bare name has a null value and sets nothing.
            String value = Device.getStringFrom(fields[i]);
            if (value != null)
            {
                m_properties.setProperty(fields[i].getName(), value);
            }
        }
    }
}
