package mellevex.dotcom;

import mellevex.util.IMProperties;

/**
 * A device known to this server (a row of the target table or a device a peer names), and the
 * base of DotcomDevice. It serialises to a composite field named after its kind (m_dcName), which
 * createDCSerializableObjectFrom turns back into an object of that kind.
 */
public class Device
{
    protected String m_id;
    protected String m_dcName;

    protected Device()
    {
        m_dcName = "Device";
    }

    public Device(String id)
    {
        m_id = id;
        m_dcName = "Device";
    }

    public String getId()
    {
        return m_id;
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
    }

    protected void dcDeserialize(DCCompositeField serial) throws DCException
    {
        m_id = null;
        DCField[] fields = serial.getSubFields();
        for (int i = 0; i < fields.length; i++)
        {
            if ("Id".equals(fields[i].getName()))
            {
                m_id = getStringFrom(fields[i]);
            }
        }
        if (m_id == null)
        {
            throw new DCException("No Id in " + serial.getName());
        }
    }

    static String getStringFrom(DCField field) throws DCException
    {
        if (!(field instanceof DCStringField))
        {
            throw new DCException("Field " + field.getName() + " is not a string field");
        }
        return ((DCStringField) field).getValue();
    }

    static DCField[] getSubFieldsFrom(DCField field) throws DCException
    {
        if (!(field instanceof DCCompositeField))
        {
            throw new DCException("Field " + field.getName() + " is not a composite field");
        }
        return ((DCCompositeField) field).getSubFields();
    }

    /**
     * Builds the object a composite field describes, chosen by the field's name: Device,
     * DotcomDevice, DeviceInterface, DicomInterface, or one of the settings blocks of DotcomDevice
     * (DeviceProperties).
     */
    static Object createDCSerializableObjectFrom(DCField field) throws DCException
    {
        String name = field.getName();
        if (!(field instanceof DCCompositeField))
        {
            throw new DCException("Field " + name + " is not a composite field");
        }
        DCCompositeField serial = (DCCompositeField) field;
        if ("Device".equals(name) || "DotcomDevice".equals(name))
        {
            Device dev = "Device".equals(name) ? new Device() : new DotcomDevice();
            dev.m_dcName = name;
            dev.dcDeserialize(serial);
            return dev;
        }
        if ("DeviceInterface".equals(name) || "DicomInterface".equals(name))
        {
            DeviceInterface interf = "DeviceInterface".equals(name) ? new DeviceInterface() : new DicomInterface();
            interf.dcDeserialize(serial);
            return interf;
        }
        if ("ArchiveSettings".equals(name) || "ProcessModeSettings".equals(name) ||
            "HL7ServerSettings".equals(name) || "DICOMSettings".equals(name) ||
            "SchedulerSettings".equals(name))
        {
            DeviceProperties props = new DeviceProperties(name, new IMProperties());
            props.dcDeserialize(serial);
            return props;
        }
        throw new DCException("Unknown kind of field: " + name);
    }
}
