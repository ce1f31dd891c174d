package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.util.Arrays;

/**
 * The attachments (scanned or uploaded files) of records: the file &lt;name&gt; of the record
 * &lt;id&gt; of the attachment type &lt;type&gt; is $DATA/attachment/&lt;type&gt;/&lt;id&gt;/&lt;name&gt;;
 * an attachment of several pages is a directory holding the pages. Settings in
 * $CONF/attachment.cfg: ScanTargetType (jpg or pdf, default jpg), Printer (the server printer's
 * name shown on the print buttons, default "Server").
 */
public class AttachmentManager
{
    private static final String[] IMAGEEXTENSIONS = {"jpg", "jpeg", "gif", "png", "bmp", "tif", "tiff"};

    private static String getConfig(String key, String def)
    {
        return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/attachment.cfg", key, def);
    }

    /** @return the directory holding all attachments */
    public static String getDirRoot()
    {
        return IMEnvBase.getEnv("DATA") + "/attachment";
    }

    /** @return the file type scans are stored in by default: "jpg" or "pdf" */
    public static String getScanTargetType()
    {
        return getConfig("ScanTargetType", "jpg");
    }

    /** @return the text after "Print on" of the server print button */
    public static String getPrinterInfoOnButton(IMSession session)
    {
        return " " + getConfig("Printer", "Server");
    }

    /** @return the name without its extension ("report.tif" gives "report") */
    public static String getNameWithoutExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') && dot > 0 ? name.substring(0, dot) : name;
    }

    private static String getExtension(String path)
    {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase() : "";
    }

    /** @param path relative to getDirRoot() */
    public static boolean isImage(String path)
    {
        return Arrays.asList(IMAGEEXTENSIONS).contains(getExtension(path)) && !isMultiple(path);
    }

    public static boolean isPdf(String path)
    {
        return "pdf".equals(getExtension(path)) && !isMultiple(path);
    }

    /** @return true if the attachment has several pages (is a directory) */
    public static boolean isMultiple(String path)
    {
        return new File(getDirRoot(), path).isDirectory();
    }

    public static boolean isMultiple(String type, String id, String name)
    {
        return isMultiple(getRelativeFileName(type, id, name));
    }

    public static boolean isMultipleGeneric(String type, String id, String file)
    {
        return isMultiple(getRelativeFileNameGeneric(type, id, file));
    }

    /** @return the path of the attachment relative to getDirRoot() */
    public static String getRelativeFileName(String type, String id, String name)
    {
        return type + "/" + id + "/" + name;
    }

    public static String getRelativeFileNameGeneric(String type, String id, String file)
    {
        return getRelativeFileName(type, id, file);
    }

    /** @return the attachment's file, null if it does not exist */
    public static File getFile(String type, String id, String name)
    {
        File f = new File(getDirRoot(), getRelativeFileName(type, id, name));
        return f.exists() ? f : null;
    }

    /** @return the names of all attachments of the record, sorted; null if there are none */
    public static String[] getNamesGeneric(String type, String id)
    {
        String[] names = new File(getDirRoot() + "/" + type + "/" + id).list();
        if (names == null || names.length == 0)
        {
            return null;
        }
        Arrays.sort(names);
        return names;
    }
}
