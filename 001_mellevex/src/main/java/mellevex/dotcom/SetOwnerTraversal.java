/*
 * Moves a study's ownership toward a target device. getChildren returns only the server name
 * towards the target, so the traversal follows a single path. Along that path, dbonly devices
 * rewrite the study's StoreState so that server becomes the owner and the previous owner becomes
 * staged. cStudy and cTargetDevice travel between devices through addParams and readParams.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Vector;

public class SetOwnerTraversal extends DotcomTraversal {

    private String m_study;
    private String m_targetDevice;

    protected SetOwnerTraversal() { }

    public SetOwnerTraversal(String studyIUID, String targetDevice) {
        m_study = studyIUID;
        m_targetDevice = targetDevice;
    }

    /**
     * Leaf unless dbonly; leaves skip the work in doJob.
     */
    protected boolean amILeaf() {
        final DotcomDevice self;
        try {
            self = DotcomConfig.selfDevice();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("setOwnerTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(ex));
            return true;
        }
        return !self.isDbOnly();
    }

    /**
     * Only non-leaf devices, which are dbonly, change the owner.
     */
    protected String doJob(IMSession is, boolean isLeaf, boolean isRoot) {
        if (isLeaf) {
            return "";
        }

        StoreState ss = new StoreState(m_study);
        try {
          ss.load();
          String previousOwner = ss.getAttribute("OwnerDevice");
          String currentDomainName = DotcomConfig.getConfig().getServerNameTowards(m_targetDevice);
          // A missing server towards the target is thrown as an IMException, which is logged
          // below, and the job still returns "".
          if(currentDomainName == null)
            throw new IMException("No server towards "+m_targetDevice+" to be set as the owner");
          // Nothing is modified when that server already owns the study.
          if(currentDomainName.equals(previousOwner))
            return "";
          Vector attrs = new Vector();
          attrs.add("--setowner");
          attrs.add(currentDomainName);
          // The previous owner becomes staged unless it is null or the literal "NULL". For
          // example, owner hubA moving toward hubB gives --setowner hubB --setstaged hubA.
          if(previousOwner != null && !"NULL".equals(previousOwner)) {
            attrs.add("--setstaged");
            attrs.add(previousOwner);
          }
          if (!ss.modify(attrs))
            throw new IMException("An error occured while setting "+currentDomainName+" to be the owner");
        }
        catch (IMException ex) {
          Helper.ERRORLOG("setOwnerTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(ex));
        }

        // Always "", so a failed owner change shows only in the error log.
        return "";
      }

    protected String[] getChildren() {
        try {
            String currentDomainName = DotcomConfig.getConfig().getServerNameTowards(m_targetDevice);
            // no server towards the target device: no child
            if(currentDomainName == null)
              return null;
            String ret[] = new String[1];
            ret[0] = currentDomainName;
            return ret;
        }
        catch (IMException ex) {
            Helper.ERRORLOG("setOwnerTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(ex));
            return null;
        }
    }

    public void readParams(IMSession is) {
        MultipartRequest mpr;
        try {
            mpr = is.getMpRequest();
        }
        catch (IOException e) {
            Helper.ERRORLOG("setOwnerTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
            return;
        }

        m_study  = mpr.getParameter("cStudy");
        m_targetDevice = mpr.getParameter("cTargetDevice");
    }

    protected void addParams(IMSession is) {
        try {
            MultipartRequest mpf = is.getMpRequest();
            mpf.addOrReplaceParam("cStudy", m_study, 0);
            mpf.addOrReplaceParam("cTargetDevice", m_targetDevice, 0);

        }
        catch (Exception ex) {
            Helper.ERRORLOG("setOwnerTraversal.addParams", "EXCEPTION: " + Helper.throwable2String(ex));
        }
    }
}
