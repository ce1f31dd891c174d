package mellevex.imtables;

import java.util.Properties;

/**
 * Turns filters into a DICOM query: one line "(gggg,eeee) VR [value]" per filtered field with a
 * DICOM tag.
 */
public interface DCMFilter
{
    String getDicomQuery(Properties filters);
}
