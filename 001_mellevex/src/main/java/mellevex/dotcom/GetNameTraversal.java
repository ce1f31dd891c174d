/*
 * For one study, reports whether this device owns it. doJob returns a single OWNERD= or DEVICE=
 * line carrying this device's id, but only for local calls; other calls get an empty string. The
 * study id travels between devices as the cStudy request parameter. The devices visited next are
 * those listed in the study's stored state.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;

public class GetNameTraversal extends DotcomTraversal
{

	private String m_study;

	protected GetNameTraversal()
	{
		super();
	}

	public GetNameTraversal(String study)
	{
		super();
		m_study = study;
	}

	protected boolean amILeaf()
	{
		DotcomDevice device;
		try
		{
			device = DotcomConfig.selfDevice();
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("getNameTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(e));
			// If this device's own entry cannot be read, it is treated as a leaf so the traversal
			// stops; otherwise only a database-only device has children.
			return true;
		}
		return !device.isDbOnly();
	}

	protected String doJob(IMSession sess,boolean fromLocal,boolean leaf)
	{
		if (!fromLocal)
			return "";
		String deviceID = DotcomConfig.selfId();
		StoreState ss = new StoreState(m_study);
		try
		{
			// A load failure is only logged, and the owner comparison below then runs on whatever
			// state the object holds.
			ss.load();
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("getNameTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(e));
		}
		String res = "";
		if (ss.getOwnerDevice().equals(deviceID))
			deviceID = "OWNERD=" + deviceID + "\n";
		else
			deviceID = "DEVICE=" + deviceID + "\n";
		res += deviceID;
		return res;
	}

	protected String[] getChildren()
	{
		StoreState ss = new StoreState(m_study);
		try
		{
			ss.load();
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("getNameTraversal.getAllChilds",
					"EXCEPTION: " + Helper.throwable2String(e));
		}
		return ss.getDotcomDevices(true);
	}

	public void readParams(IMSession sess)
	{
		MultipartRequest mpRequest;
		try
		{
			mpRequest = sess.getMpRequest();
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("getNameTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
			return;
		}
		m_study = mpRequest.getParameter("cStudy");
	}

	protected void addParams(IMSession sess)
	{
		try
		{
			sess.getMpRequest().addOrReplaceParam("cStudy", m_study, 0);
		}
		catch (Exception e)
		{
			Helper.ERRORLOG("getNameTraversal.addParams",
					"EXCEPTION: " + Helper.throwable2String(e));
		}
	}
}
