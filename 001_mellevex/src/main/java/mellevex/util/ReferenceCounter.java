package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference counter of a resource: who still needs it, and how many times.
 * <p>
 * A counter is the file $REFCOUNT_VAR/&lt;TYPE&gt;/&lt;id&gt;, a record (IMProperties) of
 * "referrer = count" lines. Types and ids: STUDYDB &lt;study&gt; (referrers "database" for the
 * worklist row and the folder names of link rows), STUDYDIR &lt;study&gt; (the object file names,
 * "child_&lt;device&gt;", ...), OBJECTFILE &lt;study&gt;/&lt;file&gt; ("database", "dcreg",
 * "forward_&lt;device&gt;", "commit_&lt;device&gt;", "archive", ...).
 * <p>
 * When the last referrer goes, the file is removed and the event task
 * &lt;CASES_HOME package&gt;.On&lt;Type&gt;Released -t TYPE -e RELEASED -i id is queued (types
 * without a handler, e.g. ARCHIVEMERGE, are only removed). All changes run under one lock
 * ($LOCK_VAR/refcount.lock, plus an in-JVM lock), so processes and threads don't mix them.
 */
public class ReferenceCounter
{
    public static final String EVENT_RELEASED = "RELEASED";
    /** Priority type of the queued release tasks */
    public static final String RELEASE_PRIORITY_TYPE = "REFERENCE_RELEASED";

    static final ReentrantLock sm_jvmLock = new ReentrantLock();

    String m_type;
    String m_id;
    TreeMap<String, Integer> m_referrers = new TreeMap<String, Integer>();
    boolean m_exists = false;

    public ReferenceCounter(String type, String id)
    {
        m_type = type;
        m_id = id;
    }

    /** The counter file, or null when type or id would leave $REFCOUNT_VAR/&lt;TYPE&gt;. */
    File getFile()
    {
        String root = IMEnvBase.getEnv("REFCOUNT_VAR");
        if (root == null || m_type == null || m_id == null || m_type.length() == 0 || m_id.length() == 0
            || m_type.indexOf('/') != -1 || m_type.startsWith("."))
        {
            return null;
        }
        for (String part : m_id.split("/", -1))
        {
            if (part.length() == 0 || ".".equals(part) || "..".equals(part))
            {
                return null;
            }
        }
        return new File(root + "/" + m_type + "/" + m_id);
    }

    /**
     * Reads the counter. A missing counter file leaves it empty.
     *
     * @throws IOException when the counter can't be read
     */
    public void load() throws IOException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IOException("Invalid reference counter " + m_type + "/" + m_id);
        }
        FileLock lock = acquire();
        try
        {
            read(file);
        }
        finally
        {
            release(lock);
        }
    }

    /** A copy of the referrers and their counts. */
    public Map<String, Integer> copyReferrers()
    {
        return new TreeMap<String, Integer>(m_referrers);
    }

    void read(File file) throws IOException
    {
        m_referrers.clear();
        m_exists = file.exists();
        if (!m_exists)
        {
            return;
        }
        if (!file.canRead())
        {
            throw new IOException("Reference counter " + file + " can't be read");
        }
        IMProperties props = new IMProperties();
        props.recRead(file.getAbsolutePath());
        for (String referrer : props.stringPropertyNames())
        {
            try
            {
                int count = Integer.parseInt(props.getProperty(referrer).trim());
                if (count > 0)
                {
                    m_referrers.put(referrer, count);
                }
            }
            catch (NumberFormatException e)
            {
                Helper.ERRORLOG("ReferenceCounter", "Invalid count in " + file + ": " + referrer);
            }
        }
    }

    void write(File file) throws IOException
    {
        if (m_referrers.isEmpty())
        {
            Files.deleteIfExists(file.toPath());
            // an OBJECTFILE counter lives in a folder per study: drop the folder when empty
            File parent = file.getParentFile();
            if (m_id.indexOf('/') != -1 && parent.delete())
            {
                Helper.DEBUG("ReferenceCounter", "Removed empty counter folder " + parent);
            }
            m_exists = false;
            return;
        }
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Could not create " + parent);
        }
        IMProperties props = new IMProperties();
        for (Map.Entry<String, Integer> e : m_referrers.entrySet())
        {
            props.setProperty(e.getKey(), e.getValue().toString());
        }
        File tmp = new File(parent, "." + file.getName() + ".tmp");
        props.recWrite(tmp.getAbsolutePath());
        if (!tmp.exists())
        {
            throw new IOException("Could not write " + tmp);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        m_exists = true;
    }

    static FileLock acquire() throws IOException
    {
        sm_jvmLock.lock();
        try
        {
            File lockFile = new File(IMEnvBase.getEnv("LOCK_VAR"), "refcount.lock");
            lockFile.getParentFile().mkdirs();
            FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
            return channel.lock();
        }
        catch (IOException e)
        {
            sm_jvmLock.unlock();
            throw e;
        }
        catch (RuntimeException e)
        {
            sm_jvmLock.unlock();
            throw e;
        }
    }

    static void release(FileLock lock)
    {
        try
        {
            lock.release();
            lock.channel().close();
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ReferenceCounter", "Releasing the counter lock failed: " + e);
        }
        finally
        {
            sm_jvmLock.unlock();
        }
    }

    static final int CREATE = 0;
    static final int ADD = 1;
    static final int REMOVE = 2;

    /**
     * Applies one change under the lock.
     *
     * @return false on failure; for ADD also when the counter does not exist
     */
    static boolean change(int op, String type, String id, String referrer)
    {
        ReferenceCounter counter = new ReferenceCounter(type, id);
        File file = counter.getFile();
        if (file == null || referrer == null || referrer.length() == 0)
        {
            Helper.ERRORLOG("ReferenceCounter", "Invalid reference " + type + "/" + id + " [" + referrer + "]");
            return false;
        }
        boolean released = false;
        try
        {
            FileLock lock = acquire();
            try
            {
                counter.read(file);
                Integer count = counter.m_referrers.get(referrer);
                if (op == ADD && !counter.m_exists)
                {
                    Helper.DEBUG("ReferenceCounter", "No counter " + type + "/" + id + " to add " + referrer + " to");
                    return false;
                }
                if (op == REMOVE)
                {
                    if (count == null)
                    {
                        // nothing held: the reference is gone already
                        Helper.DEBUG("ReferenceCounter", "No reference " + referrer + " on " + type + "/" + id);
                        return true;
                    }
                    if (count.intValue() > 1)
                    {
                        counter.m_referrers.put(referrer, count.intValue() - 1);
                    }
                    else
                    {
                        counter.m_referrers.remove(referrer);
                    }
                    released = counter.m_referrers.isEmpty();
                }
                else
                {
                    counter.m_referrers.put(referrer, (count == null) ? 1 : count.intValue() + 1);
                }
                counter.write(file);
            }
            finally
            {
                release(lock);
            }
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ReferenceCounter", "Changing " + type + "/" + id + " [" + referrer + "] failed: " + Helper.throwable2String(e));
            return false;
        }
        Helper.DEBUG("ReferenceCounter", (op == REMOVE ? "removed " : "added ") + referrer + " on " + type + "/" + id);
        if (released)
        {
            return queueReleased(type, id);
        }
        return true;
    }

    /** Queues the On&lt;Type&gt;Released task of the counter, if the type has one. */
    static boolean queueReleased(String type, String id)
    {
        String task;
        if ("STUDYDIR".equals(type))
        {
            task = "OnStudydirReleased";
        }
        else if ("STUDYDB".equals(type))
        {
            task = "OnStudyDbReleased";
        }
        else if ("OBJECTFILE".equals(type))
        {
            task = "OnObjectFileReleased";
        }
        else
        {
            Helper.DEBUG("ReferenceCounter", "Counter " + type + "/" + id + " released");
            return true;
        }
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "." + task
            + " -t " + type + " -e " + EVENT_RELEASED + " -i \"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        IMScriptContext context = new IMScriptContext(new IMScriptContext.JobInfo(null, "Releasing " + type + " " + id));
        if (!context.createChildTask(RELEASE_PRIORITY_TYPE, command, "class"))
        {
            Helper.ERRORLOG("ReferenceCounter", "Queueing " + command + " failed");
            return false;
        }
        return true;
    }

    /** Adds the referrer, creating the counter when it does not exist yet. */
    public static boolean createReference(String type, String id, String referrer)
    {
        return change(CREATE, type, id, referrer);
    }

    /** Adds the referrer to an existing counter; false when there is no counter. */
    public static boolean addReference(String type, String id, String referrer)
    {
        return change(ADD, type, id, referrer);
    }

    /**
     * Takes one reference of the referrer away; the last one gone releases the counter. A
     * reference that is not held counts as removed.
     */
    public static boolean removeReference(String type, String id, String referrer)
    {
        return change(REMOVE, type, id, referrer);
    }
}
