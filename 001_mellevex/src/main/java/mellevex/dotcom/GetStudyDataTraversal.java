/*
 * Collects what this device holds about one study into a line-based text block. The block has an
 * OWNERD or DEVICE line, the Dcstudy rows, the objects grouped by series, the output of an
 * external report script and a last-modified time. doJob builds it only for local calls, and any
 * exception while building it is logged and turns into null. The study id moves between devices as
 * cStudy. The devices to visit are read from the study's stored state.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class GetStudyDataTraversal extends DotcomTraversal
{

	private String m_study;

	protected GetStudyDataTraversal()
	{
		super();
	}

	public GetStudyDataTraversal(String study)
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
			Helper.ERRORLOG("GetStudyDataTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(e));
			// If this device's own entry cannot be read, it is treated as a leaf; otherwise only a
			// database-only device has children.
			return true;
		}
		return !device.isDbOnly();
	}

	protected String doJob(IMSession sess,boolean fromLocal,boolean leaf)
	{
		if (!fromLocal)
			return "";
		try
		{
			String res = "";
			StoreState ss = new StoreState(m_study);
			ss.load();
			String deviceID = DotcomConfig.selfId();
			if (ss.getOwnerDevice().equals(deviceID))
				res = res + "OWNERD";
			else
				res = res + "DEVICE";
			res = res + "=" + deviceID + "\n";
			res += printStudyTable();
			res += printObjects();
			res += printReport();
			res += printLastModified();
            // A blank line ends the block after the last section.
            res += "\n";
			return res;
		}
		catch (Exception imex)
		{
			Helper.ERRORLOG("GetStudyDataTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(imex));
			return null;
		}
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
			Helper.ERRORLOG("GetStudyDataTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(e));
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
			Helper.ERRORLOG("GetStudyDataTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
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
			Helper.ERRORLOG("GetStudyDataTraversal.addParams", "EXCEPTION: " + Helper.throwable2String(e));
		}
	}

	/**
	 * Prints one name:value line, with the value passed through the field manager's
	 * displayProcessable first.
	 */
	private String printFieldValue(String field, SQLResult res,
			IMFieldManager fm) throws IOException
	{
		String val = res.getValue(field);
		val = fm.displayProcessable(val, field);
		return field + ":" + val + "\n";
	}

	private String printStudyTable() throws IOException
	{
		TableDescriptor descriptor = new TableDescriptor(null);
		TableParams params = new TableParams();
		// Selects Dcstudy rows whose SYUI equals the study id and prints every field the manager
		// lists, with each row between START row and END row.
		IMFieldManager fm = new IMFieldManager("Dcfields", "Dctypes", "Dcstudy");
		String[] fields = fm.getFields();
		Properties filters = new Properties();
		filters.setProperty("SYUI", m_study);
		params.setDefaultFilters(filters);
		params.setDefaultFields(fields);
		descriptor.setTableParams(params);
		descriptor.setFieldManager(fm);
		SQLResult res = new SQLResult(descriptor);
		String s = "START Dcstudy\n";
		while (res.next())
		{
			s += "START row\n";
			for (int i = 0; i < fields.length; i++)
			{
				s += printFieldValue(fields[i], res, fm);
			}
			s += "END row\n";
		}
		s += "END Dcstudy\n";
		return s;
	}

	private String printObjects() throws IOException
	{
		TableDescriptor descriptor = new TableDescriptor(null);
		TableParams params = new TableParams();
		IMFieldManager fm = new IMFieldManager("Dcfields", "Dctypes",
				"Dcobject");
		Properties filters = new Properties();
		filters.setProperty("SYUI", m_study);
		filters.setProperty("CRTR",
				"<searchfilter!~>\"1.2.826.0.1.3680043.2.93.*\"</searchfilter>");
		params.setDefaultFilters(filters);
		params.setDefaultFields(new String[] { "SRUI", "SRNM", "SRDS", "FNAM",
				"IMNM", "SPID", "FRNO", "IMSZ" });
		// Sorting on SRUI first keeps the rows of one series adjacent, which the grouping loop
		// below relies on.
		params.setDefaultSort(new String[] { "a_SRUI", "a_IMNM", "a_FNAM" });
		params.setDefaultPageSize(-1);
		descriptor.setTableParams(params);
		descriptor.setFieldManager(fm);
		SQLResult res = new SQLResult(descriptor);
		String s = "START Dcobject\n";
		boolean first = true;
		String lastSRUI = null;
		// A series block opens whenever SRUI differs from the previous row, closing the one
		// before, and rows without SRUI are skipped; SRUI values X, X, Y give one series with two
		// files, then one with one file.
		while (res.next())
		{
			String curSRUI = res.getValue("SRUI");
			if (curSRUI == null)
				continue;
			if (!curSRUI.equals(lastSRUI))
			{
				if (!first)
					s += "END series\n";
				lastSRUI = curSRUI;
				first = false;
				s += "START series\n";
				s += printFieldValue("SRUI", res, fm);
				s += printFieldValue("SRNM", res, fm);
				s += printFieldValue("SRDS", res, fm);
			}
			s += "START file\n";
			s += printFieldValue("FNAM", res, fm);
			s += printFieldValue("IMNM", res, fm);
			s += printFieldValue("SPID", res, fm);
			s += printFieldValue("FRNO", res, fm);
			s += printFieldValue("IMSZ", res, fm);
			s += "END file\n";
		}
		if (!first)
			s += "END series\n";
		s += "END Dcobjects\n";
		return s;
	}

	/**
	 * Runs parserep.sh for the study with only HOME in its environment and reads its standard
	 * output in 4096-character chunks until end of stream. It then closes the error stream unread
	 * and waits for the process to exit.
	 */
	private String printReport() throws IOException, InterruptedException
	{
		String[] command = new String[4];
		command[0] = IMEnvBase.getEnv("SR_HOME")+"/parserep.sh";
        command[1] = "-n";
        command[2] = "-S";
        command[3] = m_study;
        final String[] ev = new String[]{ "HOME="+IMEnvBase.getEnv("HOME")};
		Process p = Runtime.getRuntime().exec(command, ev);
		InputStreamReader rd = new InputStreamReader(p.getInputStream());

		char[] c = new char[4096];
		int i = 0;
		String s = "START Report\n";
		while (0 <= (i = rd.read(c)))
			s += String.copyValueOf(c, 0, i);
		s += "END Report\n";
		rd.close();
		p.getErrorStream().close();
		p.waitFor();
		p.destroy();
		return s;
	}

	private String printLastModified() throws IOException
	{
		File dstudyDir = new File(RepositoryHandler.getLocation(
				RepositoryHandler.DATA, m_study));
		File[] lst = dstudyDir.listFiles();
		// A missing or unreadable study directory gives no LAST_MODIFIED line at all.
		if (lst == null)
			return "";
		long lastMod = 0;
		long pbr = 0;
		for (int i = 0; i < lst.length; i++)
		{
			if (lst[i].isHidden())
				continue;
			long time = lst[i].lastModified();
			// Hidden files are ignored. The newest PbR. file wins whenever one exists, otherwise
			// the newest other file is used; times are File.lastModified milliseconds, and zero
			// means nothing was found.
			if (lst[i].getName().startsWith("PbR.") && pbr < time)
				pbr = time;
			else if (lastMod < time)
				lastMod = (time);
		}
		lastMod = (pbr == 0) ? lastMod : pbr;
		return "LAST_MODIFIED:" + lastMod + "\n";
	}
}
