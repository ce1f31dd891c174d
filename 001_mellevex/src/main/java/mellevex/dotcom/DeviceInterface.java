/*
 * Describes how one device is reached and converts that to and from a composite field of the
 * configuration text. dcSerialize writes Id, DeviceId, HostName, Host and Port as string fields
 * under the name in m_dcName. Device.createDCSerializableObjectFrom builds an instance with the
 * no-argument constructor and then calls dcDeserialize. Subclasses extend both hooks and add their
 * own fields after these.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * How a device is reached: a row of the target table (id), the device it belongs to, its host
 * name, host address and port.
 */
public class DeviceInterface
{
    /**
     * Written as the composite field's name. A subclass overwrites it so that the reader rebuilds
     * the matching class.
     */
    protected String m_dcName = "DeviceInterface";
    protected String m_id;
    protected String m_devId;
    protected String m_hostname;
    protected String m_host;
    protected int m_port;

    /**
     * Package-private, for the deserialising path, which fills every field afterwards through
     * dcDeserialize.
     */
    DeviceInterface()
    {
    }

    public DeviceInterface(String id, String devId, String hostname, String host, int port)
    {
        m_id = id;
        m_devId = devId;
        m_hostname = hostname;
        m_host = host;
        m_port = port;
    }

    /**
     * @return the id of the device this interface belongs to
     */
    public String getDevice()
    {
        return m_devId;
    }

    public DCField dcSerialize()
    {
        DCCompositeField serial = new DCCompositeField(m_dcName);
        dcSerialize(serial);
        return serial;
    }

    protected void dcSerialize(DCCompositeField serial)
    {
        serial.addSubField(new DCStringField("Id", m_id));
        serial.addSubField(new DCStringField("DeviceId", m_devId));
        serial.addSubField(new DCStringField("HostName", m_hostname));
        serial.addSubField(new DCStringField("Host", m_host));
        // The port travels as decimal text, so 104 is written as "104".
        serial.addSubField(new DCStringField("Port", Integer.toString(m_port)));
    }

    protected void dcDeserialize(DCCompositeField serial) throws DCException
    {
        // The reset makes fields missing from the text come out as null, and the port as 0,
        // instead of keeping earlier values.
        m_id = null;
        m_devId = null;
        m_hostname = null;
        m_host = null;
        m_port = 0;
        DCField[] fields = serial.getSubFields();
        // Unknown names are skipped. If a name occurs twice, the later value wins.
        for (int i = 0; i < fields.length; i++)
        {
            String name = fields[i].getName();
            if ("Id".equals(name))
            {
                m_id = Device.getStringFrom(fields[i]);
            }
            else if ("DeviceId".equals(name))
            {
                m_devId = Device.getStringFrom(fields[i]);
            }
            else if ("HostName".equals(name))
            {
                m_hostname = Device.getStringFrom(fields[i]);
            }
            else if ("Host".equals(name))
            {
                m_host = Device.getStringFrom(fields[i]);
            }
            else if ("Port".equals(name))
            {
                try
                {
                    // A non-number such as "abc", or a bare "Port" line with a null value, makes
                    // parseInt throw NumberFormatException, which is turned into a DCException.
                    m_port = Integer.parseInt(Device.getStringFrom(fields[i]));
                }
                catch (NumberFormatException e)
                {
                    throw new DCException("Invalid port in " + serial.getName() + ": " + Device.getStringFrom(fields[i]));
                }
            }
        }
    }

    public void print(Writer output) throws IOException
    {
        output.write(m_dcName + " " + m_id + " of " + m_devId + ": " + m_hostname + " (" + m_host + ":" + m_port + ")\n");
    }
}
