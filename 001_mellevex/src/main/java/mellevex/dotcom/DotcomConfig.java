package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

/**
 * The tree of dotcom servers as this server sees it. This server's id is $SERVERNAME, the id its
 * peers' target tables give it. Its parent and children are the P and C rows of the target
 * table; DotcomDevice.collect adds their devices from their /dotcom/getconfig.jsp answers.
 * <p>
 * The configuration is collected on first use and again when it is older than REFRESH_MS. When a
 * peer can't be reached, the last collected configuration stays in use; before any, the local one
 * (neighbours known by id only, without their settings).
 */
public class DotcomConfig
{
    static final long REFRESH_MS = 60 * 1000;

    private static DotcomConfig s_config = null;
    private static long s_collectTime = 0;

    private final String m_selfId;
    private final boolean m_collected;
    private final Hashtable<String, Device> m_devices = new Hashtable<String, Device>();

    /**
     * @param remote true: with the peers' configurations; false: from the local state only
     */
    DotcomConfig(String selfId, boolean remote) throws SQLException, IOException, IMException
    {
        m_selfId = selfId;
        m_collected = remote;
        DotcomDevice self = new DotcomDevice(selfId);
        m_devices.put(selfId, self);
        boolean complete = self.collect(selfId, m_devices, remote);
        // a peer's copy of this device must not stand in for it
        m_devices.put(selfId, self);
        if (!complete)
        {
            throw new IMException("A peer's configuration does not contain the peer itself");
        }
    }

    /**
     * @return the configuration, or null when no self id is set or even the local state can't be
     * read
     */
    public static synchronized DotcomConfig getConfig()
    {
        String selfId = selfId();
        if (selfId == null)
        {
            return null;
        }
        long now = System.currentTimeMillis();
        if (s_config != null && selfId.equals(s_config.m_selfId) && now - s_collectTime < REFRESH_MS)
        {
            return s_config;
        }
        s_collectTime = now;
        try
        {
            s_config = new DotcomConfig(selfId, true);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("DotcomConfig.getConfig", "Collecting the dotcom configuration failed: " + Helper.throwable2String(e));
            if (s_config == null || !selfId.equals(s_config.m_selfId))
            {
                try
                {
                    s_config = new DotcomConfig(selfId, false);
                }
                catch (Exception e2)
                {
                    Helper.ERRORLOG("DotcomConfig.getConfig", "No local dotcom configuration: " + Helper.throwable2String(e2));
                    s_config = null;
                }
            }
        }
        return s_config;
    }

    /**
     * Writes this server's configuration as /dotcom/getconfig.jsp answers it: from the local
     * state only, so that two peers collecting each other's configuration don't wait for each
     * other.
     */
    public static void writeLocalConfig(Writer out) throws SQLException, IOException, IMException
    {
        DotcomConfig local = new DotcomConfig(selfId(), false);
        DotcomDevice.writeRemoteConfig(out, local.m_selfId, local.m_devices);
    }

    public static String selfId()
    {
        return IMEnvBase.getEnv("SERVERNAME");
    }

    public static DotcomDevice selfDevice() throws IMException
    {
        DotcomConfig config = getConfig();
        if (config == null)
        {
            throw new IMException("No dotcom configuration for this server (SERVERNAME " + selfId() + ")");
        }
        return config.getDevice(config.m_selfId);
    }

    /**
     * @return the parent's id, or null when this server has no parent
     */
    public static String selfParent() throws IMException
    {
        return selfDevice().getParent();
    }

    public static String[] selfChildren() throws IMException
    {
        return selfDevice().getChildren();
    }

    public static boolean isParentDbOnly() throws IMException
    {
        DotcomDevice self = selfDevice();
        if (self.getParent() == null)
        {
            return false;
        }
        DotcomDevice parent = getConfig().getDevice(self.getParent());
        return (parent != null) && parent.isDbOnly();
    }

    public static boolean hasMultipleClusters() throws IMException
    {
        return selfDevice().hasMultipleClusters();
    }

    /**
     * @return false for the local configuration answered while a peer's could not be collected
     */
    public boolean isCollected()
    {
        return m_collected;
    }

    public String getSelfId()
    {
        return m_selfId;
    }

    public Map<String, Device> getDevices()
    {
        return m_devices;
    }

    /**
     * @return the dotcom device of that id, or null when there is none
     */
    public DotcomDevice getDevice(String id)
    {
        Device dev = (id == null) ? null : m_devices.get(id);
        return (dev instanceof DotcomDevice) ? (DotcomDevice) dev : null;
    }

    /**
     * @return the neighbour of this server on the route to the server id, or null when id is this
     * server or no route leads to it
     */
    public String getServerNameTowards(String id) throws IMException
    {
        Stack<String> route = new Stack<String>();
        if ((id == null) || !getDevice(m_selfId).getRouteTo(id, m_devices, route) || route.isEmpty())
        {
            return null;
        }
        return route.peek();
    }

    /**
     * @return the root of the tree: the last device reached going up the parents from this server
     */
    public DotcomDevice getTopMostDevice() throws IMException
    {
        DotcomDevice dev = getDevice(m_selfId);
        Set<String> seen = new HashSet<String>();
        while (dev.getParent() != null)
        {
            if (!seen.add(dev.getId()))
            {
                throw new IMException("There is a circle in the dotcom tree");
            }
            DotcomDevice parent = getDevice(dev.getParent());
            if (parent == null)
            {
                throw new IMException("Parent device not found: " + dev.getParent());
            }
            dev = parent;
        }
        return dev;
    }

    /**
     * @return the ids on the route from top down to self, both included, top on the top of the
     * stack (so popping goes downwards)
     */
    public Stack<String> getRoute(DotcomDevice top, DotcomDevice self) throws IMException
    {
        Stack<String> route = new Stack<String>();
        top.getRouteTo(self.getId(), m_devices, route);
        route.push(top.getId());
        return route;
    }

    /**
     * @return true when a database-only server lies on the route from this server to id (id
     * included, this server not)
     */
    public boolean isDbOnlyServerOnRouteTo(String id) throws IMException
    {
        Stack<String> route = new Stack<String>();
        getDevice(m_selfId).getRouteTo(id, m_devices, route);
        for (String hop : route)
        {
            DotcomDevice dev = getDevice(hop);
            if ((dev != null) && dev.isDbOnly())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the ids of the dotcom servers whose archive settings say Archive=yes or external,
     * sorted
     */
    public String[] getArchiveServers()
    {
        List<String> servers = new ArrayList<String>();
        for (Device dev : m_devices.values())
        {
            if (!(dev instanceof DotcomDevice))
            {
                continue;
            }
            Properties settings = ((DotcomDevice) dev).getArchiveSettings();
            String archive = (settings == null) ? null : settings.getProperty("Archive");
            if ("yes".equals(archive) || "external".equals(archive))
            {
                servers.add(dev.getId());
            }
        }
        Collections.sort(servers);
        return servers.toArray(new String[0]);
    }
}
