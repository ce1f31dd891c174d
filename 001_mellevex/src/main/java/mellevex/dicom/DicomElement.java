package mellevex.dicom;

/**
 * One element of a DICOM item: its tag, VR and value. An element equals any DicomTag with the
 * same group and element (the value does not count), so a bare tag finds it in a DicomItem.
 */
public class DicomElement extends DicomTag
{
    String
        m_vr,
        m_value;

    /**
     * An element without VR and value, used to look up the element of this tag.
     */
    public DicomElement(DicomTag tag)
    {
        this(tag, null, null);
    }

    public DicomElement(DicomTag tag, String vr, String value)
    {
        super(tag.getGroup(), tag.getElement());
        m_vr = vr;
        m_value = value;
    }

    /**
     * @return the value ("" for an empty one), or null for a sequence or a lookup element
     */
    public String getValue()
    {
        return m_value;
    }
}
