package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Column type of RSRC, the source a listed study comes from: a server of the Dotcom tree (its id)
 * or a query/retrieve device "device@serverId" of this server.
 */
public class IMTypeRSRC extends IMTypeEnum
{
    public String[] enumValues()
    {
        return enumValues(null);
    }

    /**
     * The sources for the mode of an ArchivesFieldManager (any other field manager: all sources):
     * this server, its parent and children (unless QR_ARCHIVES), and the devices offering
     * query/retrieve (QR_P; with AUTORETRIEVES also ARtv) unless EP_ARCHIVES.
     */
    public String[] enumValues(IMFieldManager fieldManager)
    {
        int mode = fieldManager instanceof ArchivesFieldManager ? ((ArchivesFieldManager) fieldManager).getMode()
            : ArchivesFieldManager.ALL_ARCHIVES;
        List<String> sources = new ArrayList<String>();
        DotcomConfig dc = DotcomConfig.getConfig();
        String self = dc == null ? "" : dc.getSelfId();
        if (dc != null && mode != ArchivesFieldManager.QR_ARCHIVES)
        {
            sources.add(self);
            try
            {
                String parent = DotcomConfig.selfParent();
                if (parent != null && parent.length() > 0)
                    sources.add(parent);
                String[] children = DotcomConfig.selfChildren();
                for (int i = 0; children != null && i < children.length; i++)
                    sources.add(children[i]);
            }
            catch (IMException e)
            {
                Helper.ERRORLOG("IMTypeRSRC.enumValues", Helper.throwable2String(e));
            }
        }
        if (mode != ArchivesFieldManager.EP_ARCHIVES)
        {
            String table = IMEnvBase.getEnv("DEVSERVTBL");
            String query = mode == ArchivesFieldManager.AUTORETRIEVES
                ? "select distinct a.DEVICE as DEVICE from " + table + " as a, " + table + " as b "
                  + "where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'"
                : "select distinct DEVICE from " + table + " where SERVICE='QR_P'";
            try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(query))
            {
                while (rs.next())
                    sources.add(rs.getString("DEVICE") + "@" + self);
            }
            catch (Exception e)
            {
                Helper.ERRORLOG("IMTypeRSRC.enumValues", Helper.throwable2String(e));
            }
        }
        return sources.toArray(new String[0]);
    }
}
