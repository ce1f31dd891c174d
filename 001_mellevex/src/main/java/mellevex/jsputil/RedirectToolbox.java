package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.sql.SQLException;

/**
 * Where the pages of a database-only server send the browser for the data of a study.
 */
public class RedirectToolbox
{
    /**
     * The address of the closest server holding the data of a study: of the neighbours the study
     * state names (the owner device, then the staged devices), the first that is not a
     * database-only server, else the first database-only one (it redirects further on).
     *
     * @param session the request's session
     * @param study the study instance UID
     * @return "&lt;scheme&gt;://&lt;host&gt;" of that server (as IMSession.httpx_host), or null
     *         when no neighbour holds the study
     */
    public static String getClosestRedirectForStudy(IMSession session, String study) throws IMException, SQLException
    {
        StoreState state = new StoreState(study);
        state.load();
        DotcomConfig config = DotcomConfig.getConfig();
        if (config == null)
        {
            return null;
        }
        DotcomDevice self = config.getDevice(config.getSelfId());
        String dbOnly = null;
        for (String id : state.getDotcomDevices())
        {
            DotcomDevice dev = config.getDevice(id);
            if (self == null || !(self.isChild(id) || self.isParent(id)))
            {
                continue;
            }
            if (dev != null && dev.isDbOnly())
            {
                if (dbOnly == null)
                {
                    dbOnly = id;
                }
                continue;
            }
            String url = getServerURL(id);
            if (url != null)
            {
                return url;
            }
        }
        return (dbOnly == null) ? null : getServerURL(dbOnly);
    }

    /** "&lt;scheme&gt;://&lt;host&gt;" of a neighbour, or null when the target table has no row for it */
    static String getServerURL(String id) throws SQLException
    {
        try
        {
            HttpSettings settings = new HttpSettings(id);
            return settings.getScheme() + "://" + settings.getHost();
        }
        catch (IMException e)
        {
            Helper.DEBUG("RedirectToolbox.getServerURL", Helper.throwable2String(e));
            return null;
        }
    }
}
