package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells who holds the study locks ("r_" + source study, see IMLock) while one list is drawn. The
 * answers are kept, so each study's lock file is read once per LockStatManager object. A lock
 * older than SYSTEM_LOCK_TIMEOUT minutes ($CONF/system.rec; 0 = never) counts as free.
 */
public class LockStatManager
{
    private final Map<String, String> m_owners = new HashMap<String, String>();
    private long m_timeoutMs = -1;

    /** The user holding the lock of the study, or null when it is not locked. */
    public synchronized String getLockOwner(String studyUid)
    {
        if (m_owners.containsKey(studyUid))
        {
            return m_owners.get(studyUid);
        }
        String db = studyUid;
        try
        {
            db = StudyToolbox.getSourceStudyDB(studyUid);
        }
        catch (Exception e)
        {
            Helper.DEBUG("LockStatManager.getLockOwner", "No source study for " + studyUid + ": " + e);
        }
        Lock lock = new Lock("r_" + db, null, null);
        String owner = lock.getLockOwner();
        if (owner != null && isExpired(lock.m_lockFile.lastModified()))
        {
            owner = null;
        }
        m_owners.put(studyUid, owner);
        return owner;
    }

    boolean isExpired(long lastModified)
    {
        if (m_timeoutMs < 0)
        {
            m_timeoutMs = 0;
            IMProperties conf = new IMProperties();
            conf.recRead(IMEnvBase.getEnv("CONF") + "/system.rec");
            try
            {
                m_timeoutMs = Long.parseLong(conf.getProperty("SYSTEM_LOCK_TIMEOUT", "0").trim()) * 60 * 1000;
            }
            catch (NumberFormatException e)
            {
                Helper.DEBUG("LockStatManager", "Invalid SYSTEM_LOCK_TIMEOUT: " + e);
            }
        }
        return m_timeoutMs > 0 && System.currentTimeMillis() - lastModified > m_timeoutMs;
    }
}
