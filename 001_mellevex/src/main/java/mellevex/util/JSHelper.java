package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Images and buttons drawn by the page scripts (getButton, getImage), so that the pages choose
 * their look and size.
 */
public class JSHelper
{
    /** A named button image, to be placed inside a link. */
    public static String getJsButton(IMSession s, String name, String alt)
    {
        return "<script language=\"JavaScript\">getButton(\"" + name + "\", \"" + Helper.htmlEncode(alt) + "\");</script>";
    }

    public static String getJsImage(IMSession s, String imagePath, String alt)
    {
        return getImage(imagePath, 0, 0, alt);
    }

    /** An image link that runs a script; jsHref is HTML as it is (callers add attributes after it). */
    public static String getJsButtonLink(IMSession s, String jsHref, String image, int width, int height, String alt)
    {
        return "<a href=\"javascript:" + jsHref + "\">" + getImage(image, width, height, alt) + "</a>";
    }

    /** An image link to a page. */
    public static String getJsButtonSLink(IMSession s, String url, String image, int width, int height, String alt)
    {
        return "<a href=\"" + Helper.htmlEncode(url) + "\">" + getImage(image, width, height, alt) + "</a>";
    }

    private static String getImage(String image, int width, int height, String alt)
    {
        String text = Helper.htmlEncode(alt);
        return "<script language=\"JavaScript\">getImage(\"" + image + "\", \"" + (width > 0 ? "" + width : "")
            + "\", \"" + (height > 0 ? "" + height : "") + "\", \" alt=\\\"" + text + "\\\" title=\\\"" + text + "\\\"\");</script>";
    }
}
