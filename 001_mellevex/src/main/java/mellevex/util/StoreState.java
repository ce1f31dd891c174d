package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * State of a study on this server: the record &lt;study folder&gt;/.info/storestate.rec
 * (IMProperties, "key = value" lines; the study folder is RepositoryHandler DATA).
 * <p>
 * Attributes: StudyOwner (yes/no: this server owns the study), OwnerDevice (the neighbour device
 * toward the owner, or NULL), StagedDevices (space separated neighbour devices holding a copy),
 * ProcessMode (e.g. Process, Database, Deleted), Folder, SourceDevice, ArchiveDevice
 * ("&lt;qrdev&gt;@&lt;server&gt;", "&lt;server&gt;" or "@TOP" for the archive up the tree),
 * SourceStudy (the study a shortcut points to), and the flags Retrieved, FromQR, DontEdit,
 * DontDelete, Derived, StageState.
 * <p>
 * {@link #modify(Vector)} takes the flags --setowner dev, --setstaged dev, --removedevice dev,
 * --owner yes|no, --processmode mode, --folder folder, --archive dev, --source dev, --retrieved,
 * --dontedit, --derived value. A state that does not exist yet is created by modify.
 */
public class StoreState
{
    /** modify applies the changes to the attributes as load() read them (default) */
    public static final int MODE_LOADED = 0;
    /** modify re-reads the state file under the lock and applies the changes to it */
    public static final int MODE_MERGE = 1;

    static final long LOCK_WAIT_MS = 5000;
    /** a state lock older than this is taken as left behind by a dead process */
    static final long LOCK_STALE_MS = 10 * 60 * 1000;

    String m_study;
    IMProperties m_attrs = new IMProperties();
    int m_mode = MODE_LOADED;
    Lock m_lock;
    boolean m_locked = false;
    boolean m_backupHadFile = false;

    public StoreState(String study)
    {
        m_study = study;
        m_lock = new Lock("storestate." + study, "storestate", null);
    }

    /** The state file, or null when the study has no repository location. */
    File getFile()
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        return (dir == null) ? null : new File(dir + "/.info/storestate.rec");
    }

    File getBackupFile()
    {
        return new File(getFile().getPath() + ".bak");
    }

    /**
     * Reads the state.
     *
     * @return false when the study has no state file (the attributes are empty then)
     * @throws IMException when the state can't be read
     */
    public boolean load() throws IMException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IMException("Invalid study for storestate: " + m_study);
        }
        m_attrs = read(file);
        return file.exists();
    }

    IMProperties read(File file) throws IMException
    {
        IMProperties props = new IMProperties();
        if (file.exists())
        {
            if (!file.canRead())
            {
                throw new IMException("storestate.rec of " + m_study + " can't be read");
            }
            props.recRead(file.getAbsolutePath());
        }
        return props;
    }

    void write(File file, IMProperties props) throws IMException
    {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IMException("Could not create " + dir);
        }
        File tmp = new File(dir, "storestate.rec.tmp." + Helper.getCounter());
        props.recWrite(tmp.getAbsolutePath());
        try
        {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            tmp.delete();
            throw new IMException("Could not write storestate.rec of " + m_study + ": " + e);
        }
    }

    public String getAttribute(String name)
    {
        return m_attrs.getProperty(name);
    }

    public String getAttribute(String name, String defaultValue)
    {
        return m_attrs.getProperty(name, defaultValue);
    }

    /** MODE_LOADED (0) or MODE_MERGE (1): what modify applies its changes to. */
    public void setMode(int mode)
    {
        m_mode = mode;
    }

    static boolean isDevice(String value)
    {
        return value != null && value.length() > 0 && !"NULL".equals(value);
    }

    /**
     * Changes the state as the flags say and writes it (see the class comment), under the state
     * lock.
     *
     * @return false when a flag is unknown or lacks its value (nothing is written then)
     * @throws IMException when the state can't be locked, read or written
     */
    public boolean modify(Vector<String> args) throws IMException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IMException("Invalid study for storestate: " + m_study);
        }
        boolean takeLock = !m_locked;
        if (takeLock && !lock())
        {
            throw new IMException("storestate.rec of " + m_study + " is locked");
        }
        try
        {
            IMProperties attrs = new IMProperties();
            attrs.putAll((m_mode == MODE_MERGE) ? read(file) : m_attrs);
            if (!apply(attrs, args))
            {
                return false;
            }
            write(file, attrs);
            m_attrs = attrs;
            Helper.DEBUG("StoreState", "modified " + m_study + ": " + args);
            return true;
        }
        finally
        {
            if (takeLock)
            {
                unlock();
            }
        }
    }

    boolean apply(Properties attrs, List<String> args)
    {
        for (int i = 0; i < args.size(); i += 2)
        {
            String flag = args.get(i);
            String value = (i + 1 < args.size()) ? args.get(i + 1) : null;
            if (value == null)
            {
                Helper.ERRORLOG("StoreState.modify", "Missing value of " + flag + " for " + m_study);
                return false;
            }
            Set<String> staged = tokens(attrs.getProperty("StagedDevices"));
            String owner = attrs.getProperty("OwnerDevice");
            if ("--setowner".equals(flag))
            {
                attrs.setProperty("OwnerDevice", value);
                attrs.setProperty("StudyOwner", "no");
                staged.remove(value);
            }
            else if ("--setstaged".equals(flag))
            {
                staged.add(value);
                if (value.equals(owner))
                {
                    attrs.setProperty("OwnerDevice", "NULL");
                }
            }
            else if ("--removedevice".equals(flag))
            {
                staged.remove(value);
                if (value.equals(owner))
                {
                    attrs.setProperty("OwnerDevice", "NULL");
                }
            }
            else if ("--owner".equals(flag))
            {
                attrs.setProperty("StudyOwner", value);
            }
            else if ("--processmode".equals(flag))
            {
                attrs.setProperty("ProcessMode", value);
            }
            else if ("--folder".equals(flag))
            {
                attrs.setProperty("Folder", value);
            }
            else if ("--archive".equals(flag))
            {
                attrs.setProperty("ArchiveDevice", value);
            }
            else if ("--source".equals(flag))
            {
                attrs.setProperty("SourceDevice", value);
            }
            else if ("--retrieved".equals(flag) || "--dontedit".equals(flag) || "--derived".equals(flag))
            {
                // the flags a peer synchronizes (StudyAttributes)
                attrs.setProperty(flag.equals("--retrieved") ? "Retrieved" : flag.equals("--derived") ? "Derived" : "DontEdit", value);
            }
            else
            {
                Helper.ERRORLOG("StoreState.modify", "Unknown flag " + flag + " for " + m_study);
                return false;
            }
            attrs.setProperty("StagedDevices", String.join(" ", staged));
        }
        return true;
    }

    static Set<String> tokens(String list)
    {
        Set<String> set = new LinkedHashSet<String>();
        if (list != null)
        {
            StringTokenizer st = new StringTokenizer(list);
            while (st.hasMoreTokens())
            {
                set.add(st.nextToken());
            }
        }
        return set;
    }

    /** The devices holding a copy of the study (a new, changeable set). */
    public Set<String> getStagedDevices()
    {
        Set<String> set = new TreeSet<String>(tokens(getAttribute("StagedDevices")));
        set.remove("NULL");
        return set;
    }

    /** The owner device and the staged devices of the study. */
    public String[] getDotcomDevices()
    {
        Set<String> devices = new LinkedHashSet<String>();
        String owner = getAttribute("OwnerDevice");
        if (isDevice(owner))
        {
            devices.add(owner);
        }
        devices.addAll(getStagedDevices());
        return devices.toArray(new String[0]);
    }

    /**
     * @param childrenOnly only the devices that are children of this server (the way down a
     *        traversal)
     */
    public String[] getDotcomDevices(boolean childrenOnly)
    {
        String[] devices = getDotcomDevices();
        if (!childrenOnly)
        {
            return devices;
        }
        List<String> children = new ArrayList<String>();
        try
        {
            DotcomDevice self = DotcomConfig.selfDevice();
            for (String device : devices)
            {
                if (self != null && self.isChild(device))
                {
                    children.add(device);
                }
            }
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("StoreState.getDotcomDevices", "No dotcom configuration: " + Helper.throwable2String(e));
        }
        return children.toArray(new String[0]);
    }

    /** The device owning the study: this server's id when StudyOwner is yes, else OwnerDevice or "NULL". */
    public String getOwnerDevice()
    {
        if ("yes".equals(getAttribute("StudyOwner")))
        {
            String self = DotcomConfig.selfId();
            return (self == null) ? "NULL" : self;
        }
        String owner = getAttribute("OwnerDevice");
        return isDevice(owner) ? owner : "NULL";
    }

    /** ArchiveDevice as stored ("qrdev@server", "server", "@TOP"), or null. */
    public String getArchiveDevice()
    {
        String archive = getAttribute("ArchiveDevice");
        return isDevice(archive) ? archive : null;
    }

    /** The server part of ArchiveDevice ("@..." values such as "@TOP" as they are), or null. */
    public String getArchiveServer()
    {
        String archive = getArchiveDevice();
        if (archive == null || archive.startsWith("@"))
        {
            return archive;
        }
        int at = archive.lastIndexOf('@');
        return (at == -1) ? archive : archive.substring(at + 1);
    }

    /**
     * The study a shortcut points to.
     *
     * @param orSelf return this study when it is no shortcut (instead of null)
     */
    public String getSourceStudy(boolean orSelf)
    {
        String source = getAttribute("SourceStudy");
        if (source == null || source.length() == 0 || "NULL".equals(source))
        {
            return orSelf ? m_study : null;
        }
        return source;
    }

    /**
     * The device at the top of the study's way up: its archive server, or for "@TOP" (and no
     * archive set, when topForNone) the nearest device up the parents archiving itself
     * (Archive=yes), else the topmost one. Archives of this server ("@..." ) are this server.
     */
    String getStudyTop(DotcomDevice self, boolean topForNone)
    {
        String server = getArchiveServer();
        if (server == null && !topForNone)
        {
            return null;
        }
        if (server == null || "@TOP".equals(server))
        {
            DotcomDevice iter = self;
            while (iter.getParent() != null)
            {
                Properties archive = iter.getArchiveSettings();
                if (archive != null && "yes".equals(archive.getProperty("Archive")))
                {
                    break;
                }
                DotcomDevice parent = DotcomConfig.getConfig().getDevice(iter.getParent());
                if (parent == null)
                {
                    break;
                }
                iter = parent;
            }
            return iter.getId();
        }
        return server.startsWith("@") ? self.getId() : server;
    }

    String getNextTo(DotcomDevice self, boolean topForNone)
    {
        if (self == null)
        {
            return null;
        }
        try
        {
            String top = getStudyTop(self, topForNone);
            if (top == null || top.equals(self.getId()))
            {
                return null;
            }
            return DotcomConfig.getConfig().getServerNameTowards(top);
        }
        catch (Exception e)
        {
            Helper.DEBUG("StoreState", "No way to the study top of " + m_study + ": " + e);
            return null;
        }
    }

    /** The neighbour of self on the way to the study top, or null when self is the top. */
    public String getNextToStudyTop(DotcomDevice self)
    {
        return getNextTo(self, true);
    }

    /** The neighbour of self on the way to the study's archive server; null when none is set or self is it. */
    public DotcomDevice getNextToArchiveDevice(DotcomDevice self)
    {
        String next = getNextTo(self, false);
        DotcomConfig config = DotcomConfig.getConfig();
        return (next == null || config == null) ? null : config.getDevice(next);
    }

    /** Locks the state file for this object; false when someone else keeps it locked. */
    public boolean lock()
    {
        if (m_locked)
        {
            return true;
        }
        String id = m_lock.lock(LOCK_WAIT_MS);
        if (id == null && System.currentTimeMillis() - m_lock.m_lockFile.lastModified() > LOCK_STALE_MS)
        {
            Helper.ERRORLOG("StoreState", "Breaking the stale storestate lock of " + m_study);
            id = m_lock.breakLock();
        }
        m_locked = (id != null);
        return m_locked;
    }

    public void unlock()
    {
        if (m_locked)
        {
            m_lock.unlock();
            m_locked = false;
        }
    }

    /** Copies the state file aside, for {@link #restore()}. */
    public void backup() throws IMException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IMException("Invalid study for storestate: " + m_study);
        }
        m_backupHadFile = file.exists();
        try
        {
            if (m_backupHadFile)
            {
                Helper.copy(file, getBackupFile());
            }
        }
        catch (IOException e)
        {
            throw new IMException("Could not back up storestate.rec of " + m_study + ": " + e);
        }
    }

    /** Puts the state file back as backup() found it and reloads it. */
    public void restore()
    {
        File file = getFile();
        try
        {
            if (m_backupHadFile)
            {
                Files.move(getBackupFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            else
            {
                Files.deleteIfExists(file.toPath());
            }
            load();
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("StoreState", "Restoring storestate.rec of " + m_study + " failed: " + Helper.throwable2String(e));
        }
    }
}
