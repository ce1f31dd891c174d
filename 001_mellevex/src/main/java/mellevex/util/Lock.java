package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * Named lock held through a lock file $LOCK_VAR/&lt;name&gt; ("/" in the name becomes "_"). The
 * file is a record (IMProperties) holding the id of the holder, its user and a counter of its
 * successful locks. Whoever knows the id holds the lock: a lock taken with an id can be checked,
 * renewed and released by another object given the same id.
 */
public class Lock
{
    protected String m_id;
    protected String m_user;
    protected String m_name;
    protected int m_counter;
    protected File m_lockFile;

    /** Serialises the check-and-write steps on lock files within this JVM. */
    protected static final Object sm_locker = new Object();

    static Syslog sm_logger = new Syslog("IMLock", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * @param name the lock name, e.g. "r_" + study
     * @param user the user taking the lock (null is kept as "")
     * @param lockId the id of the holder, or null to generate one when locking
     */
    public Lock(String name, String user, String lockId)
    {
        m_name = name;
        m_user = (user == null) ? "" : user;
        m_id = lockId;
        m_counter = 0;
        m_lockFile = new File(IMEnvBase.getEnv("LOCK_VAR"), name.replace('/', '_'));
    }

    public static void log(String msg)
    {
        log(msg, 6);
    }

    public static void log(String msg, int prio)
    {
        sm_logger.syslog(prio, msg);
    }

    public String generateID()
    {
        return UUID.randomUUID().toString();
    }

    IMProperties readLockFile()
    {
        IMProperties props = new IMProperties();
        props.recRead(m_lockFile.getAbsolutePath());
        return props;
    }

    /**
     * True when the lock file carries our id. The counter of the file is taken over then, so that
     * a renewed lock keeps counting.
     */
    public boolean checkLockID()
    {
        if (m_id == null)
        {
            return false;
        }
        IMProperties props = readLockFile();
        if (!m_id.equals(props.getProperty("id")))
        {
            return false;
        }
        try
        {
            m_counter = Integer.parseInt(props.getProperty("counter", "0").trim());
        }
        catch (NumberFormatException e)
        {
            m_counter = 0;
        }
        return true;
    }

    /** Writes the whole record: id, user and counter. */
    void createLockFile()
    {
        IMProperties props = new IMProperties();
        props.setProperty("id", m_id);
        props.setProperty("userid", m_user);
        props.setProperty("counter", "" + m_counter);
        props.recWrite(m_lockFile.getAbsolutePath());
    }

    /**
     * One attempt: takes the lock when it is free or already ours.
     *
     * @return the lock id, or null when someone else holds the lock
     */
    public String lock()
    {
        if (m_id == null)
        {
            m_id = generateID();
        }
        synchronized (sm_locker)
        {
            boolean created = false;
            try
            {
                // createNewFile is atomic, so of two processes only one creates the file
                m_lockFile.getParentFile().mkdirs();
                created = m_lockFile.createNewFile();
            }
            catch (IOException e)
            {
                log("lock " + m_name + ": " + e, 3);
                return null;
            }
            if (!created && !checkLockID())
            {
                return null;
            }
            if (created)
            {
                m_counter = 0;
            }
            m_counter++;
            createLockFile();
            return m_id;
        }
    }

    /**
     * Tries to lock until it succeeds or waitMs have passed.
     *
     * @return the lock id, or null on timeout
     */
    public String lock(long waitMs)
    {
        long end = System.currentTimeMillis() + waitMs;
        while (true)
        {
            String id = lock();
            if (id != null)
            {
                return id;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0)
            {
                return null;
            }
            try
            {
                Thread.sleep(Math.min(left, 50));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Takes the lock whoever holds it.
     *
     * @return the lock id, or null when the lock file could not be written
     */
    public String breakLock()
    {
        if (m_id == null)
        {
            m_id = generateID();
        }
        synchronized (sm_locker)
        {
            String previous = getLockOwner();
            m_lockFile.delete();
            m_counter = 1;
            createLockFile();
            if (!checkLockID())
            {
                log("breaking lock " + m_name + " failed [" + m_user + "/" + m_id + "]", 3);
                return null;
            }
            log("lock " + m_name + " broken [" + previous + " -> " + m_user + "/" + m_id + "]");
            return m_id;
        }
    }

    /** True when the lock is held with our id. */
    public boolean checkLock()
    {
        synchronized (sm_locker)
        {
            return m_lockFile.exists() && checkLockID();
        }
    }

    /** Releases the lock if it is held with our id; a lock held by someone else stays. */
    public void unlock()
    {
        synchronized (sm_locker)
        {
            if (m_lockFile.exists() && checkLockID())
            {
                m_lockFile.delete();
                log("unlock " + m_name + " [" + m_user + "/" + m_id + "]", 7);
            }
            else
            {
                log("unlock " + m_name + ": not held by " + m_id, 7);
            }
        }
    }

    /** Sets IMLockOwner to the user holding the lock, if any. */
    public void getLockInfo(Properties vars)
    {
        String owner = getLockOwner();
        if (owner != null)
        {
            vars.setProperty("IMLockOwner", owner);
        }
    }

    /** The user recorded in the lock file, or null when there is no lock file. */
    public String getLockOwner()
    {
        if (!m_lockFile.exists())
        {
            return null;
        }
        String owner = readLockFile().getProperty("userid");
        return (owner == null || owner.length() == 0) ? null : owner;
    }
}
