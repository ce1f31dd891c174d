/*
 * Extends a device interface with an AE title, a protocol and a set of service names. Serialising
 * writes the base fields first, then AE, Protocol and a composite "Services" field with one
 * "Service" string field per service. Because the set is a TreeSet, it keeps each service once, in
 * alphabetical order, so adding a duplicate changes nothing.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.TreeSet;

/**
 * A DICOM interface of a device: its AE title, protocol (TARGETTBL.PROTOCOL, 'S' for TLS) and the
 * services it offers (DEVSERVTBL.SERVICE, e.g. QR_P, ARtv).
 */
public class DicomInterface extends DeviceInterface
{
    protected String m_ae;
    protected String m_protocol;
    protected Set<String> m_services = new TreeSet<String>();

    /**
     * Setting the name here makes dcSerialize emit a DicomInterface field, which
     * createDCSerializableObjectFrom maps back to this class.
     */
    DicomInterface()
    {
        m_dcName = "DicomInterface";
    }

    public DicomInterface(String id, String devId, String hostname, String host, int port, String ae, String protocol)
    {
        super(id, devId, hostname, host, port);
        m_dcName = "DicomInterface";
        m_ae = ae;
        m_protocol = protocol;
    }

    public void addService(String service)
    {
        m_services.add(service);
    }

    public boolean hasService(String service)
    {
        return m_services.contains(service);
    }

    protected void dcSerialize(DCCompositeField serial)
    {
        // The base fields come first, so the text holds Id through Port before AE.
        super.dcSerialize(serial);
        serial.addSubField(new DCStringField("AE", m_ae));
        serial.addSubField(new DCStringField("Protocol", m_protocol));
        DCCompositeField services = new DCCompositeField("Services");
        for (String service : m_services)
        {
            services.addSubField(new DCStringField("Service", service));
        }
        serial.addSubField(services);
    }

    protected void dcDeserialize(DCCompositeField serial) throws DCException
    {
        // The base reads Id through Port from these same sub-fields and skips AE, Protocol and
        // Services as unknown. The loop below, in turn, skips the base names.
        super.dcDeserialize(serial);
        m_ae = null;
        m_protocol = null;
        // A fresh set replaces the old one, so no services survive from earlier state.
        m_services = new TreeSet<String>();
        DCField[] fields = serial.getSubFields();
        for (int i = 0; i < fields.length; i++)
        {
            String name = fields[i].getName();
            if ("AE".equals(name))
            {
                m_ae = Device.getStringFrom(fields[i]);
            }
            else if ("Protocol".equals(name))
            {
                m_protocol = Device.getStringFrom(fields[i]);
            }
            else if ("Services".equals(name))
            {
                // Services must be a composite field, otherwise a DCException is thrown. The names
                // of its sub-fields are not checked; only their values are taken.
                DCField[] services = Device.getSubFieldsFrom(fields[i]);
                for (int j = 0; j < services.length; j++)
                {
                    m_services.add(Device.getStringFrom(services[j]));
                }
            }
        }
    }

    public void print(Writer output) throws IOException
    {
        // The services print in set order, for example [ARtv, QR_P].
        output.write(m_dcName + " " + m_id + " of " + m_devId + ": " + m_ae + "@" + m_hostname + " (" + m_host + ":" + m_port
            + ", protocol " + m_protocol + ") services " + m_services + "\n");
    }
}
