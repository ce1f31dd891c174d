package mellevex.jsputil;

import mellevex.dotcom.ProliferateFileTraversal;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Dotcom helpers for the pages and the per-user files.
 */
public class DotcomToolbox
{
    /**
     * Sends a file under $USERS_DATA, or its removal when it no longer exists, to every other
     * server of the dotcom tree (ProliferateFileTraversal). A server that can't be reached is
     * logged and skipped.
     */
    public static void proliferateFile(String path)
    {
        try
        {
            String result = new ProliferateFileTraversal(path).doAndCall(new IMSession());
            Helper.DEBUG("DotcomToolbox.proliferateFile", path + ": " + result);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("DotcomToolbox.proliferateFile", "Sending " + path + " to the peers failed: " + Helper.throwable2String(e));
        }
    }
}
