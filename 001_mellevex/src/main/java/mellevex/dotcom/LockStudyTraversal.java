/*
 * Locks a study on the devices its traversal reaches that are not dbonly, and reports which device
 * did the locking and the lock properties that came back. The settings travel between devices in
 * the multipart request. addParams writes cStudy, cOper, cSession, cSystemLock and cUserID, and
 * readParams reads the same names on the receiving side, so the two must stay in step. getChildren
 * takes the devices from the study's StoreState. amILeaf decides whether doJob does real work
 * locally, and doJob returns key=value lines.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class LockStudyTraversal extends DotcomTraversal {

    private String m_study;
    private String m_session;
    private String m_oper;
    /**
     * Set from the exact string "true" in readParams; addParams sends "" for false, which reads
     * back as false.
     */
    private boolean m_isSystem; // means: set regID to #SYSTEM# for the lock

    private String m_userid;

    protected LockStudyTraversal() { }

    public LockStudyTraversal(String study, String oper, String session, boolean systemLock, String userid) {
        m_study   = study;
        m_oper    = oper;
        m_session = session;
        m_isSystem = systemLock;
        m_userid   = userid;
    }

    /**
     * A device is a leaf unless it is dbonly. If the self device cannot be found it is treated as
     * a leaf, so doJob still attempts the lock.
     */
    protected boolean amILeaf() {
        final DotcomDevice self;
        try {
            self = DotcomConfig.selfDevice();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("LockStudyTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(ex));
            return true;
        }
        return !self.isDbOnly();
    }

    protected String doJob(IMSession is, boolean isLeaf, boolean isRoot) {
        if (!isLeaf) // locking a dbonly device is meaningless
            return "";

        try {
            String ret = "";

            StoreState ss = new StoreState(m_study);
            ss.load();
            String local = DotcomConfig.selfId();
            // The first line is OWNERD=<id> when the local device owns the study according to its
            // StoreState, and DEVICE=<id> otherwise, e.g. "DEVICE=hubA\n".
            if (ss.getOwnerDevice().equals(local))
                ret += "OWNERD";
            else
                ret += "DEVICE";
            ret += "=" + local + "\n";

            // A system lock overrides any user id. When it is not a system lock and no user id was
            // given, is.regID keeps whatever the session already had.
            if (m_isSystem) {
                is.regID = "#SYSTEM#";
            }
            else if (m_userid != null) {
                is.regID = m_userid;
            }
            // IMLock receives the lock's session id through the IMLockID session variable, not as
            // an argument.
            is.sessionVariables.setProperty("IMLockID", m_session);
            Properties ps = new Properties();
            IMLock.lockStudy(is, m_study, m_oper, ps);
            // Only properties whose names start with "IMLock" are copied, one name=value per line,
            // after the device line.
            for (Enumeration e = ps.propertyNames(); e.hasMoreElements(); ) {
                String name = (String)e.nextElement();
                if (name.startsWith("IMLock"))
                    ret += name + "=" + ps.getProperty(name) + "\n";
            }

            Helper.DEBUG("LockStudyTraversal.doJob: study: " + m_study + " ,oper: " + m_oper + " ,user: " + m_userid+(m_isSystem?" system ":"")+" ,result: " + ret);
            return ret;

        }
        catch (Exception ex) {
            Helper.ERRORLOG("LockStudyTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(ex));
            // Returns null on failure, unlike the "" returned by non-leaf devices, so callers can
            // tell an error from no work.
            return null;
        }
    }

    protected String[] getChildren() {
        StoreState ss = new StoreState(m_study);
        try {
            // If loading fails, the error is logged and the children are still read from the
            // unloaded StoreState.
            ss.load();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("LockStudyTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(ex));
        }
        return ss.getDotcomDevices(true);
    }

    public void readParams(IMSession is) {
        MultipartRequest mpr;
        try {
            mpr = is.getMpRequest();
        }
        catch (IOException e) {
            Helper.ERRORLOG("LockStudyTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
            return;
        }

        m_study    = mpr.getParameter("cStudy");
        m_oper     = mpr.getParameter("cOper");
        m_session  = mpr.getParameter("cSession");
        m_isSystem = "true".equals(mpr.getParameter("cSystemLock"));
        m_userid   = mpr.getParameter("cUserID");
    }

    protected void addParams(IMSession is) {
        try {
            MultipartRequest mpf = is.getMpRequest();
            mpf.addOrReplaceParam("cStudy", m_study,         0);
            mpf.addOrReplaceParam("cOper",  m_oper,          0);
            mpf.addOrReplaceParam("cSession", m_session,     0);
            mpf.addOrReplaceParam("cSystemLock", m_isSystem?"true":"", 0);
            mpf.addOrReplaceParam("cUserID", m_userid, 0);
        }
        catch (Exception ex) {
            Helper.ERRORLOG("LockStudyTraversal.addParams", "EXCEPTION: " + Helper.throwable2String(ex));
        }
    }

}
