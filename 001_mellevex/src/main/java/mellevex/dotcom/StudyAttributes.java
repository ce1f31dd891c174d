package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Synchronizes study attributes to peer hubs. The values last synchronized to a hub are kept in the flag file
 * .info/prp.&lt;device&gt; of the study directory.
 */
public class StudyAttributes {

    public static enum CheckResult {OK, DIFFER, ERROR}

    String m_study;
    String m_device;
    StoreState m_storeState;
    IMScriptContext m_context;

    public StudyAttributes(final String study, final String device, IMScriptContext context) throws IMException {
        m_study = study;
        m_device = device;
        m_context = context;
        m_storeState = new StoreState(m_study);
        m_storeState.load();
    }

    public StudyAttributes(final String study, final String device, IMScriptContext context, StoreState storeState) {
        m_study = study;
        m_device = device;
        m_context = context;
        m_storeState = storeState;
    }

    /**
     * Synchronize the study attributes to the hub in m_device
     *
     * @return OK if successful or no need to synchronize, DIFFER if checkOnly and there is something to synchronize,
     *         ERROR otherwise
     */
    public CheckResult setAttributes(boolean forceSynchronize, boolean checkOnly) {
        final String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        if (null == studyDir)
          return CheckResult.ERROR;

        final IMProperties flagFile = new IMProperties();
        flagFile.recRead(studyDir + "/.info/prp." + m_device);

        // has anything changed since last synchronization?
        boolean isRetrievedChanged = false;
        boolean isDontEditChanged = false;
        boolean isPeerSourceDeviceChanged = false;
        boolean isPeerArchiveDeviceChanged = false;
        boolean isDerivedChanged = false;

        String cRetrieved = m_storeState.getAttribute("Retrieved", "");
        String cFromQR = m_storeState.getAttribute("FromQR", "");
        String cDontEdit = m_storeState.getAttribute("DontEdit", "");
        String cPeerSourceDevice = m_storeState.getAttribute("SourceDevice", "");
        String cPeerArchiveDevice = m_storeState.getAttribute("ArchiveDevice", "");
        String cDerived = m_storeState.getAttribute("Derived", "");

        if (!"".equals(cRetrieved)) {
            if (!cRetrieved.equals(flagFile.getProperty("peerRetrieved")))
              isRetrievedChanged = true;
        } else {
            if (!"".equals(cFromQR)) { // FromQR property is sent as Retrieved
                isRetrievedChanged = !cFromQR.equals(flagFile.getProperty("peerRetrieved"));
                cRetrieved = cFromQR;
            }
        }

        if (!"".equals(cDontEdit) && !cDontEdit.equals(flagFile.getProperty("peerDontEdit")))
          isDontEditChanged = true;

        if (!"".equals(cPeerSourceDevice) && !cPeerSourceDevice.equals(flagFile.getProperty("peerSourceDevice")))
          isPeerSourceDeviceChanged = true;

        if (!"".equals(cPeerArchiveDevice) && !cPeerArchiveDevice.equals(flagFile.getProperty("peerArchiveDevice")))
          isPeerArchiveDeviceChanged = true;

        if (!"".equals(cDerived) && !cDerived.equals(flagFile.getProperty("peerDerived")))
          isDerivedChanged = true;

        if (!(isRetrievedChanged || isDontEditChanged || isPeerSourceDeviceChanged || isPeerArchiveDeviceChanged || isDerivedChanged)) // nothing to synchronize
            return CheckResult.OK;

        // if there is a difference between the local value and what was last synchronized, return upon request
        if (checkOnly)
          return CheckResult.DIFFER;

        // assemble the request
        final StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("study=").append(Helper.URLEncode(m_study));
        if (isRetrievedChanged)
          requestBuffer.append("&cRetrieved=").append(cRetrieved);

        if (isDontEditChanged)
          requestBuffer.append("&cDontEdit=").append(cDontEdit);

        if (isPeerSourceDeviceChanged)
          requestBuffer.append("&cSourceDevice=").append(cPeerSourceDevice);

        if (isPeerArchiveDeviceChanged)
          requestBuffer.append("&cArchiveDevice=").append(cPeerArchiveDevice);

        if (isDerivedChanged)
          requestBuffer.append("&cDerived=").append(cDerived);

        if (forceSynchronize)
          requestBuffer.append("&cRecursive=true");

        Properties jobContext = null;
        if (m_context != null) {
            jobContext = new Properties();
            m_context.addJobContextTo(jobContext);
        }

        String response = "false";
        try {
            response = Dotcom.getHttpPage(m_device, "/cases/setStudyAttribute.jsp", requestBuffer.toString(), jobContext, null);
        }
        catch (Exception e) {}

        if (!"true".equals(response)) {
          Helper.ERRORLOG("SetStudyAttribute", "Error synchronizing study attributes to " + m_device);
          return CheckResult.ERROR;
        }

        // synchronization is done, remember current local values
        flagFile.clear();
        flagFile.setProperty("peerRetrieved", cRetrieved);
        flagFile.setProperty("peerDontEdit", cDontEdit);
        flagFile.setProperty("peerSourceDevice", cPeerSourceDevice);
        flagFile.setProperty("peerArchiveDevice", cPeerArchiveDevice);
        flagFile.setProperty("peerDerived", cDerived);

        flagFile.recWrite(studyDir + "/.info/prp." + m_device);
        return CheckResult.OK;
    }

    /**
     * The peer's side of setAttributes (/cases/setStudyAttribute.jsp): sets the flags sent
     * (cRetrieved, cDontEdit, cSourceDevice, cArchiveDevice, cDerived) in the state of the study;
     * with cRecursive=true they go on to the study's other devices (synchronizeAttributes).
     *
     * @param params the request's parameters
     * @param caller the sending device, which they don't go back to
     * @return true when the flags are set
     */
    public static boolean applyAttributes(Map<String, String[]> params, String caller) throws SQLException, IMException {
        final String[] names = {"cRetrieved", "cDontEdit", "cSourceDevice", "cArchiveDevice", "cDerived"};
        final String[] flags = {"--retrieved", "--dontedit", "--source", "--archive", "--derived"};
        final String study = params.get("study")[0];
        final Vector<String> args = new Vector<String>();
        for (int i = 0; i < names.length; i++) {
            if (params.containsKey(names[i])) {
                args.add(flags[i]);
                args.add(params.get(names[i])[0]);
            }
        }
        final StoreState state = new StoreState(study);
        state.setMode(StoreState.MODE_MERGE);
        if (!args.isEmpty() && !state.modify(args))
          return false;
        if (params.containsKey("cRecursive") && "true".equals(params.get("cRecursive")[0]))
          synchronizeAttributes(null, study, caller, true);
        return true;
    }

    /**
     * @return true if there is no difference between local flags and last synchronization state
     */
    public boolean checkAttributes() {
        return (CheckResult.OK == setAttributes(false, true));
    }

    /**
     * @return true if successfully removed or there is nothing to remove
     */
    public boolean removeFlagFile() {
        final String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        if (null == studyDir)
          return false;

        final File flagFileFile = new File(studyDir + "/.info/prp." + m_device);

        return (flagFileFile.exists() ? flagFileFile.delete() : true);
    }

    /**
     * Creates a child task synchronizing the study attributes to each owner and staged device of the study
     *
     * @param skipDevice if not null, no task is created for this device
     * @param forceSynchronize pass -f to the synchronizing tasks
     */
    public static void synchronizeAttributes(IMScriptContext context, String study, String skipDevice, boolean forceSynchronize) throws SQLException, IMException {
        if (skipDevice != null) { // do not synchronize from a dbonly domain unless in a multi hub environment, or an order
            final DotcomDevice self = DotcomConfig.selfDevice();
            if (self.isDbOnly() && !self.hasMultipleClusters() && !StudyToolbox.isOrder(study))
              return;
        }

        final StoreState ss = new StoreState(study);
        ss.load();

        // add owner device
        final Set<String> peerDevices = new HashSet<String>();
        final String ownerDevice = ss.getAttribute("OwnerDevice");

        if (ownerDevice != null)
          peerDevices.add(ownerDevice);

        // add staged devices
        final String stagedDevices = ss.getAttribute("StagedDevices");

        if (stagedDevices != null) {
            final StringTokenizer stagedDeviceDenotation = new StringTokenizer(stagedDevices);
            while (stagedDeviceDenotation.hasMoreTokens())
              peerDevices.add(stagedDeviceDenotation.nextToken());
        }

        // assemble the synchronize job
        if (skipDevice != null)
          peerDevices.remove(skipDevice);

        if (context == null) {
            final IMScriptContext.JobInfo job = new IMScriptContext.JobInfo(null, "Synchronizing study attributes");
            context = new IMScriptContext(job);
        }

        // run for each peer device
        for (final Iterator<String> i=peerDevices.iterator(); i.hasNext();) {
            final String deviceId = i.next();
            final StringBuffer cmdBuf = new StringBuffer();
            cmdBuf.append("cases.SetStudyAttribute -s \"").append(study).append("\" -H \"").append(deviceId).append("\"");
            if (forceSynchronize)
              cmdBuf.append(" -f");

            context.createChildTask("SET_STUDY_ATTRIBUTES", cmdBuf.toString(), "class");
        }
    }

}
