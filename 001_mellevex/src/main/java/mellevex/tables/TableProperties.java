package mellevex.tables;

import java.util.Properties;

/**
 * Look of a table: images of the header (keys image.&lt;name&gt;, imageWidth.&lt;name&gt;,
 * imageHeight.&lt;name&gt;), the row background and extra properties such as "idPrefix" (prefix
 * of the cell ids). Missing keys are looked up in the defaults.
 */
public class TableProperties
{
    /** Folder of the images of the image tags. */
    public static final String ART_DIR = "/imadmin/art/";

    private static final Properties BUILTIN = new Properties();
    static
    {
        BUILTIN.setProperty("imageWidth", "16");
        BUILTIN.setProperty("imageHeight", "16");
    }

    protected Properties m_properties;

    public TableProperties()
    {
        this(null, null);
    }

    public TableProperties(Properties props)
    {
        this(props, null);
    }

    public TableProperties(Properties props, Properties defaults)
    {
        Properties base = new Properties(BUILTIN);
        if (defaults != null)
            base.putAll(defaults);
        m_properties = new Properties(base);
        if (props != null)
            m_properties.putAll(props);
    }

    /** @return the property, or null */
    public String getExtraProperty(String key)
    {
        return m_properties.getProperty(key);
    }

    public void setExtraProperty(String key, String value)
    {
        m_properties.setProperty(key, value);
    }

    /** @return the image name (for getImage) of a header image */
    public String getImage(String name)
    {
        return m_properties.getProperty("image." + name, name);
    }

    public int getImageWidth(String name)
    {
        return getInt("imageWidth." + name, getInt("imageWidth", 16));
    }

    public int getImageHeight(String name)
    {
        return getInt("imageHeight." + name, getInt("imageHeight", 16));
    }

    /** @return the attributes of an IMG tag of a header image: src, width and height */
    public String getImageTagContent(String name)
    {
        String image = getImage(name);
        if (image.indexOf('.') < 0)
            image += ".gif";
        if (!image.startsWith("/"))
            image = ART_DIR + image;
        return "src=\"" + image + "\" width=" + getImageWidth(name) + " height=" + getImageHeight(name);
    }

    /**
     * @param td the descriptor whose result stands on the row
     * @return the style class of the row's background, or null for the default one
     */
    public String getRowBgColorStyle(TableDescriptor td)
    {
        return null;
    }

    private int getInt(String key, int def)
    {
        try
        {
            return Integer.parseInt(m_properties.getProperty(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }
}
