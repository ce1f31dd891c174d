package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named mutexes within this JVM. A name is either free or held; any thread may release it. Each
 * LockMgr object has its own set of names.
 */
public class LockMgr
{
    private final Set<String> m_held = new HashSet<String>();

    /**
     * Takes the named lock, waiting at most timeoutMs.
     *
     * @return false when the lock was not free within the timeout
     */
    public synchronized boolean lock(String name, int timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (m_held.contains(name))
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
            {
                return false;
            }
            try
            {
                wait(left);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        m_held.add(name);
        return true;
    }

    /** Takes the named lock, waiting as long as it takes. */
    public synchronized void lock(String name)
    {
        while (m_held.contains(name))
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Helper.ERRORLOG("LockMgr.lock", "Interrupted while waiting for " + name);
            }
        }
        m_held.add(name);
    }

    public synchronized void release(String name)
    {
        m_held.remove(name);
        notifyAll();
    }
}
