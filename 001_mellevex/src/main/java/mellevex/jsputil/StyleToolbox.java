/*
 * Builds the stylesheet LINK tags for the user interface and lists the available skins. The skin
 * name lives in the GUI configuration file under SkinName, so it is shared by all sessions.
 * getStylePart always links the Default stylesheet, then appends the chosen skin's file from the
 * main directory and from the data directory when each exists. The main directory and URL carry
 * the product-type prefix; the data directory and URL do not.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class StyleToolbox
{
    private static final String SKINNAME = "SkinName";

    /**
     * The directory and its URL both carry the product-type prefix, so a file found on disk maps
     * to the matching URL.
     */
    private static String getMainDir()
    {
        return IMEnvBase.getEnv("MAIN_HOME") + "/Stylesheets" + 
                                               DicomSrvToolbox.getProductTypePrefix() + '/';
    }

    private static String getMainURL()
    {
        return "/main/Stylesheets" + DicomSrvToolbox.getProductTypePrefix() + '/';
    }

    private static String getDataDir()
    {
        return IMEnvBase.getEnv("MAIN_DATA")+"/Stylesheets/";
    }

    private static String getDataURL()
    {
        return "/main/data/Stylesheets/";
    }
    
    /**
     * The session argument is not read; the value is null when no skin is configured.
     */
    public static final String getSkinName (IMSession session)
    {
        return IMEnv.getConfigProperty (IMEnv.GUI_CONF, SKINNAME, null);
    }
    
    public static final void setSkinName (IMSession session, String sn)
    {
        // A null or empty name removes the key, after which getStylePart emits only the Default
        // link.
        if (null == sn || 0 == sn.length())
        {
            IMProperties.removeValueFromFile (IMEnv.GUI_CONF, SKINNAME);
        }
        else
        {
            IMProperties.setValueInFile (IMEnv.GUI_CONF, SKINNAME, sn);
        }
    }
    
    public static final String getStylePart(IMSession session, String styleName)
    {
        String skin = getSkinName (session);
        // Default is always linked first. Skin files come after it, so their rules win in the
        // cascade. A missing file leaves an HTML comment instead of a link.
        StringBuffer rs = new StringBuffer ("<LINK REL=StyleSheet HREF=\""+getMainURL()+"Default/" + styleName + ".css\" TYPE=\"text/css\">");
        if (null != skin)
        {
            File styleFile = new File(getMainDir() + skin + '/' + styleName + ".css");
            if (styleFile.exists())
            {
                rs.append ("\n<LINK REL=StyleSheet HREF=\""+getMainURL()+skin+'/' + styleName + ".css\" TYPE=\"text/css\">");
            }
            else
            {
                rs.append("\n<!--File " + styleFile.getAbsolutePath() + " does not exist, skipping.-->");
            }
            styleFile = new File(getDataDir() + skin + '/' + styleName + ".css");
            if (styleFile.exists())
            {
                rs.append ("\n<LINK REL=StyleSheet HREF=\""+getDataURL()+skin+'/' + styleName + ".css\" TYPE=\"text/css\">");
            }
            else
            {
                rs.append ("\n<!--File " + styleFile.getAbsolutePath() + " does not exist, skipping.-->");
            }
        }
        return rs.toString();
    }
    
    public static final String[] getAllSkins ()
    {   
        // Case-insensitive ordering also merges names that differ only in case.
        SortedSet<String> list = new TreeSet(new Comparator<String>()
        {
            public int compare (String s1, String s2)
            {   
                return s1.compareToIgnoreCase (s2);
            }
        });
        FilenameFilter fnf = new FilenameFilter()
        {
            public boolean accept (File d, String n)
            {
                if (n.startsWith("."))
                {
                    return false;
                }
                return true;
            }
        };
        list.addAll (Arrays.asList((new File(getMainDir())).list (fnf)));
        // "Default" is removed only after the main directory is listed, and before the data
        // directory is added. "CVS" is removed from the combined list.
        list.remove ("Default");
        // The data directory is optional; it is listed only when it exists.
        if ((new File(getDataDir())).isDirectory())
            list.addAll (Arrays.asList((new File(getDataDir())).list (fnf)));
        list.remove ("CVS");
        return (String []) list.toArray (new String[0]);
    }
}
