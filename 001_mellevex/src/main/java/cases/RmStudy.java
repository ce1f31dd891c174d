/*
 * Removes a study as a task script, either completely or, with -r, everything but its report
 * objects. parseArguments maps -s, -u and -F to the study, user and folder properties, and the
 * flags -f and -r to forced and keepReports set to true. runCommand uses keepReports to choose
 * StudyRemover.partialDelete or StudyRemover.removeStudy. It returns 0 when the chosen call
 * reports success and 1 otherwise. A missing study id returns -3 before either call.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Removes study data <br>
 *
 * Removes the whole study, or with -r everything except the reports
 *
 * <pre>
 * Input parameters:
 * -s: study instance uid
 * -r: reports won't be deleted
 * -f: forced removal
 * -u: username
 * -F: folder
 * Execution:
 * java cases.RmStudy -s &lt;studyInstanceUid&gt; [-f] [-r] [-F &lt;folder&gt;] [-u &lt;username&gt;]
 * </pre>
 *
 */
public class RmStudy extends IMScript
{
	static Syslog genLogger = new Syslog("RemoveStudy", 0,
		IMEnvBase.getEnv("LOG_FACILITY"));

	//command line option processing
	protected boolean parseArguments(String[] a_args, Properties a_props)
	{
		if (a_args == null)
			return false;

		boolean l_ok = true;

		try
		{
			// f and r are flags without arguments, while s, u and F take one; any other option or
			// a GetOpt error fails the parse.
			GetOpt l_getOpt = new GetOpt(a_args, "frs:u:F:");
			String l_option = null;

			while (null != (l_option = l_getOpt.getNextOption()))
			{
				if ("s".equals(l_option))
					a_props.setProperty("study", l_getOpt.getArgument());
				else if ("f".equals(l_option))
					a_props.setProperty("forced", "true");
				else if ("r".equals(l_option))
					a_props.setProperty("keepReports", "true");
				else if ("F".equals(l_option))
					a_props.setProperty("folder", l_getOpt.getArgument());
				else if ("u".equals(l_option))
					a_props.setProperty("user", l_getOpt.getArgument());
				else
					l_ok = false;
			}
			if (0 != l_getOpt.getError())
				l_ok = false;

		} catch (Throwable t)
		{
			l_ok = false;
		}

		return l_ok;
	}

	//actual execution
	protected int runCommand(Properties a_props, int a_retryCount, IMScriptContext a_context)
	{
		String l_studyId = a_props.getProperty("study");
		String l_folderId = a_props.getProperty("folder");
		String l_user = a_props.getProperty("user");
		// A flag counts only when stored as the exact string true, so an absent property means
		// false.
		boolean l_forced = "true".equals(a_props.getProperty("forced"));
		boolean l_keepReports = "true".equals(a_props.getProperty("keepReports"));

		if (l_studyId == null)
		{
			genLogger.syslog(3, "Missing argument: Study Instance UID");
			return -3;
		}

		// An empty folder argument is treated like no folder, so removeStudy gets null in both
		// cases.
		if ("".equals(l_folderId))
			l_folderId = null;

		if (l_keepReports) // Removes everything but the report objects
		{
			// The single entry !report is the selection given to partialDelete; folder and forced
			// are not passed on this path.
			Vector<String> l_reffile = new Vector<String>();
			l_reffile.add("!report");
			try
			{
				// partialDelete can throw SQLException or IMException; both are logged and end in
				// 1.
				return StudyRemover.partialDelete(a_context, l_studyId, l_user, l_reffile) ? 0 : 1;
			} catch (SQLException e)
			{
				Helper.ERRORLOG("RmStudy", "Exception when partial deleting " + l_studyId + ": " + Helper.throwable2String(e));

			} catch (IMException e)
			{
				Helper.ERRORLOG("RmStudy", "Exception when partial deleting " + l_studyId + ": " + Helper.throwable2String(e));
			}

			return 1;
		}
		else
			return StudyRemover.removeStudy(a_context, l_studyId, l_folderId, l_user, l_forced) ? 0 : 1;
	}

	@Override
	protected String getDisplayName(Properties a_props)
	{
		return "Removes study from worklist or folder";
	}

	@Override
	protected String getProperty(String a_key, Properties a_props)
	{
		if ("1PST".equals(a_key))
			return a_props.getProperty("study", "Unknown study");

		return super.getProperty(a_key, a_props);
	}

	protected List<String> getResources(Properties a_props)
	{
		ArrayList<String> l_ret = new ArrayList<String>();

		// The task declares only the System.DB resource.
		l_ret.add("System.DB");

		return l_ret;
	}

}
