/*
 * Removes a list of files from one study as a task script. parseArguments stores -s as the study
 * and -u as the user, and stores each -f value under file0, file1 and so on, with their count in
 * numFiles. runCommand rebuilds the list from those numbered properties and passes it, with the
 * study and user, to StudyRemover.removeFiles, mapping its boolean result to 0 or 1. An empty file
 * list returns -1, which getWatsonMessage reports as FAILED.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Removes files from the given study
 *
 * <pre>
 * Arguments:
 * -s: study instance uid
 * -f: file to be deleted (may be repeated)
 * -u: user
 * Execution:
 * java cases.RemoveFiles -s &lt;studyInstanceUid&gt; [-f &lt;file&gt;...] [-u &lt;user&gt;]
 * </pre>
 *
 * Removes objects given in the parameter list
 */
public class RemoveFiles extends IMScript
{
	/**
	 * Logger shared by every run of this script; errors are logged at level 3.
	 */
	static Syslog m_genLogger = new Syslog("RemoveFiles",
		0, IMEnvBase.getEnv(
			"LOG_FACILITY"));

	//command line option processing
	protected boolean parseArguments(String[] a_args, Properties a_props)
	{
		if (a_args == null)
			return false;

		boolean l_ok = true;

		try
		{
			GetOpt l_getOpt = new GetOpt(a_args, "s:f:u:");
			String l_option = null;
			// Counts -f options and numbers the file properties; the count is saved as numFiles
			// after the loop even when an option was rejected.
			int l_fCount = 0;

			while (null != (l_option = l_getOpt.getNextOption()))
			{
				if ("s".equals(l_option))
					a_props.setProperty("study",
						l_getOpt.getArgument());
				else if ("f".equals(l_option))
				{
					// Post-increment makes the first key file0; for example, -f a -f b stores
					// file0=a, file1=b and numFiles=2.
					a_props.setProperty("file" + (l_fCount++),
						l_getOpt.getArgument());
				}
				else if ("u".equals(l_option))
				{
					a_props.setProperty("user",
						l_getOpt.getArgument());
				}
				else
					l_ok = false;
			}
			if (0 != l_getOpt.getError())
				l_ok = false;
			a_props.setProperty("numFiles", "" + l_fCount);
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
		String l_user = a_props.getProperty("user");
		int l_fileCount = 0;
		try
		{
			// An absent or unparsable numFiles leaves the count at 0, which leads to the
			// empty-list result below.
			l_fileCount = Integer.parseInt(a_props.getProperty("numFiles"));
		} catch (Throwable e)
		{
		}

		if (l_studyId == null)
		{
			m_genLogger.syslog(3,
				"Missing argument: Study Instance UID");
			return -3;
		}
		//Vector with the list of files to be deleted
		Vector<String> l_files = new Vector<String>();
		// Every index below the count must have its property; a gap returns -2 instead of removing
		// only part of the list.
		for (int i = 0; i < l_fileCount; ++i)
		{
			String l_file = a_props.getProperty("file" + i);
			if (l_file == null)
			{
				m_genLogger.syslog(3,
					"Error processing filename arguments");
				return -2;
			}
			l_files.add(l_file);
		}
		// No files at all returns -1, the code that getWatsonMessage reports as FAILED.
		if (l_files.isEmpty())
		{
			m_genLogger.syslog(3,
				"Missing argument(s): files to be removed");
			return -1;
		}

		// Only the boolean result of StudyRemover is used: false gives 1 and true gives 0.
		if (!StudyRemover.removeFiles(a_context, l_studyId, null, l_user, l_files))
			return 1;
		else
			return 0;
	}

	protected String toPrintString(Properties a_props)
	{
		String l_studyId = a_props.getProperty("study", "UNKNOWN_STUDY");

		// exceptHost is not set by parseArguments; when it is present in the properties, its value
		// is added to the printed text, and otherwise nothing is added.
		String l_excpeted = a_props.getProperty("exceptHost", "");
		if (!"".equals(l_excpeted))
			l_excpeted = " [Removing files request received from: " + l_excpeted + "]";

		return "Removing files from study " + l_studyId + l_excpeted;
	}

	@Override
	protected String getDisplayName(Properties a_props)
	{
		return "Removes objects from a study";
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

		l_ret.add("System.DB");

		return l_ret;
	}


	protected DrWatson getWatsonMessage(Properties a_props, int a_iCount, int a_retCode)
	{
		String l_id = a_props.getProperty("study", "UNKNOWN_STUDY");
		String l_key = "rmfiles." + l_id;
		String l_desc = "Removing files from study " + l_id;

		// The same rule as elsewhere: -1 reports FAILED once, and a positive code reports when the
		// retry count is divisible by 10. The key is rmfiles plus the study id.
		if (a_retCode == -1)
			return new DrWatson(l_key + ".failed", 1,
				0, "FAILED: " + l_desc);
		else if (a_retCode > 0 && (a_iCount % 10) == 0)
			return new DrWatson(l_key + "." + a_iCount,
				1, 0,
				"ERROR: " + l_desc + " [Retry #" + a_iCount + "]");
		return null;
	}
}
