package mellevex.jsputil;

/**
 * Helpers of the DICOM server pages.
 */
public class DicomSrvToolbox
{
    /**
     * The suffix of the product's own folders (e.g. Stylesheets&lt;prefix&gt;). This installation
     * is the one product type, whose folders carry no suffix.
     */
    public static String getProductTypePrefix()
    {
        return "";
    }
}
