package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomTraversal;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Mends the links between the storestate of a study here and on a neighbour device: asks the
 * neighbour how its storestate links this device (getOwnerStatusOnPeer) and to add this device to
 * it (addCurrentDeviceToPeer).
 * <p>
 * The request goes to the neighbour's /dotcom/traverse.jsp as this traversal type
 * (cTraversalType), with cOper (status|add), cStudy, cDevice (the asking device), and for add
 * cStatus (owner|staged), cProcessMode, cArchiveDevice, cStudyTop. The neighbour runs doJob and
 * answers "OK" for add, or "Ownership: &lt;n&gt;" for status (n: how its storestate links the asking
 * device, StudyIntegrity.OWNER/STAGED/NONE); a failure is answered "FAILED: &lt;reason&gt;"
 * ("Ownership: FAILED ..." for status).
 */
public class StorestateLinkRepairer extends DotcomTraversal
{
	static final String PAGE = "/dotcom/traverse.jsp";
	static final String OPER_STATUS = "status";
	static final String OPER_ADD = "add";

	Writer m_debugOut;
	String m_study;
	String m_studyTop;

	/** The request as the answering device reads it */
	String m_oper;
	String m_device;
	String m_status;
	String m_processMode;
	String m_archiveDevice;

	/**
	 * The answering side (traverse.jsp creates it by its type, then calls readParams).
	 */
	public StorestateLinkRepairer()
	{
	}

	/**
	 * @param debugOut debug messages, may be null
	 * @param study the study
	 * @param studyTop the study top, the archive device a new storestate on the peer gets when
	 *        none is given
	 */
	public StorestateLinkRepairer(Writer debugOut, String study, String studyTop)
	{
		m_debugOut = debugOut;
		m_study = study;
		m_studyTop = studyTop;
	}

	void DEBUG(String str) throws IOException
	{
		if (m_debugOut != null)
		{
			m_debugOut.write(str);
			m_debugOut.write("\n");
			m_debugOut.flush();
		}
	}

	MultipartRequest createRequest(String oper)
	{
		MultipartRequest req = new MultipartRequest();
		req.addParam("cTraversalType", getClass().getName(), 0);
		req.addParam("cOper", oper, 0);
		req.addParam("cStudy", m_study, 0);
		req.addParam("cDevice", DotcomConfig.selfId(), 0);
		return req;
	}

	/**
	 * @return the answer of the device, trimmed, or "FAILED: ..." when it can't be asked
	 */
	String call(String device, MultipartRequest req) throws IOException
	{
		try
		{
			String answer = Dotcom.getMultipartHttpPage(device, PAGE, req, null, null);
			DEBUG("Answer of " + device + ": " + answer);
			return answer.trim();
		}
		catch (Exception e)
		{
			DEBUG("Calling " + device + " failed: " + Helper.throwable2String(e));
			return "FAILED: " + e.getMessage();
		}
	}

	/**
	 * Asks the peer to add this device to its storestate of the study.
	 *
	 * @param device the peer (a neighbour)
	 * @param processMode the ProcessMode a storestate the peer creates gets
	 * @param archiveDevice the ArchiveDevice a storestate the peer creates gets (null: the study
	 *        top)
	 * @param status "owner": this device becomes the peer's OwnerDevice; "staged": one of its
	 *        StagedDevices
	 * @return "OK" when done
	 */
	public String addCurrentDeviceToPeer(String device, String processMode, String archiveDevice, String status)
		throws IOException
	{
		DEBUG("Add " + DotcomConfig.selfId() + " as " + status + " to the storestate of " + m_study + " on " + device);
		MultipartRequest req = createRequest(OPER_ADD);
		req.addParam("cStatus", status, 0);
		if (processMode != null)
			req.addParam("cProcessMode", processMode, 0);
		if (archiveDevice != null)
			req.addParam("cArchiveDevice", archiveDevice, 0);
		if (m_studyTop != null)
			req.addParam("cStudyTop", m_studyTop, 0);
		return call(device, req);
	}

	/**
	 * @return the peer's answer, "Ownership: &lt;n&gt;" with n how the peer's storestate links
	 *         this device, or a failure (see ErrorList.read)
	 */
	String getOwnerStatusOnPeer(String device) throws IOException
	{
		DEBUG("Ask " + device + " for its storestate link to " + DotcomConfig.selfId() + " for " + m_study);
		return call(device, createRequest(OPER_STATUS));
	}

	public void readParams(IMSession caller)
	{
		try
		{
			MultipartRequest req = caller.getMpRequest();
			m_oper = req.getParameter("cOper");
			m_study = req.getParameter("cStudy");
			m_device = req.getParameter("cDevice");
			m_status = req.getParameter("cStatus");
			m_processMode = req.getParameter("cProcessMode");
			m_archiveDevice = req.getParameter("cArchiveDevice");
			m_studyTop = req.getParameter("cStudyTop");
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("StorestateLinkRepairer.readParams", Helper.throwable2String(e));
		}
	}

	/**
	 * Answers on this device only.
	 */
	protected boolean amILeaf()
	{
		return true;
	}

	protected String[] getChildren()
	{
		return null;
	}

	protected String doJob(IMSession caller, boolean isLeaf, boolean isRoot)
	{
		if (m_study == null || m_device == null)
			return "FAILED: study or device missing\n";
		try
		{
			StoreState state = new StoreState(m_study);
			boolean exists = state.load();
			if (OPER_STATUS.equals(m_oper))
				return "Ownership: " + StudyIntegrity.ownerStatusOf(state, m_device) + "\n";
			if (!OPER_ADD.equals(m_oper))
				return "FAILED: invalid operation " + m_oper + "\n";

			Vector<String> args = new Vector<String>();
			if ("owner".equals(m_status))
				args.add("--setowner");
			else if ("staged".equals(m_status))
				args.add("--setstaged");
			else
				return "FAILED: invalid status " + m_status + "\n";
			args.add(m_device);
			if (!exists)
			{
				if (m_processMode != null)
				{
					args.add("--processmode");
					args.add(m_processMode);
				}
				String archive = (m_archiveDevice != null) ? m_archiveDevice : m_studyTop;
				if (archive != null)
				{
					args.add("--archive");
					args.add(archive);
				}
			}
			state.setMode(StoreState.MODE_MERGE);
			if (!state.modify(args))
				return "FAILED: storestate of " + m_study + " could not be changed\n";
			// a child holding a copy keeps the study folder here, as ObjectForward does
			if ("staged".equals(m_status) && DotcomConfig.selfDevice().isChild(m_device))
				ReferenceCounter.createReference("STUDYDIR", m_study, "child_" + m_device);
			Helper.INFOLOG(m_device + " was added as " + m_status + " to the storestate of " + m_study);
			return "OK\n";
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("StorestateLinkRepairer.doJob", Helper.throwable2String(e));
			return (OPER_STATUS.equals(m_oper) ? "Ownership: FAILED " : "FAILED: ") + e.getMessage() + "\n";
		}
	}
}
