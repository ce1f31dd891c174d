/*
 * Handles a study directory release event as a task script. parseArguments stores -t, -e and -i as
 * type, event and id, and runCommand acts only on a STUDYDIR and RELEASED pair with an id. Because
 * the id is joined onto the STUDY_DATA and LOCK_VAR paths before files are deleted, it is first
 * checked to stay inside both. In order, runCommand then queues a SetStudyPrp child task for the
 * next device toward the study top and removes the study's repository entries, data directory and
 * release lock file. It then deletes the study, object and report rows and may start study
 * synchronization. getWatsonMessage turns a -1 result, or a failure on every tenth retry, into a
 * report message.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Script to handle 'study release' event
 *
 * <pre>
 * Arguments:
 * -i: study instance uid
 * -t: resource type
 * -e: event
 * Execution:
 * java cases.OnStudydirReleased -i &lt;studyInstanceUid&gt; -t &lt;resourceType&gt; -e &lt;event>
 * </pre>
 *
 * Releases resources allocated for the given study
 * <table border=1 cellpadding=5>
 *  <thead>
 * <th><tr>SUBJECT</tr><th><tr>ACTION</tr>
 *  </thead>
 * <tbody>
 *  <tr><td>DELETES:</td><td><ul>
 *  <li>DATA repository: STYIUID</li>
 *  <li>CACHE repository: STYIUID</li>
 *  <li>CACHE repository: STYIUID.ima</li>
 *  <li>PROCESSED repository: STYIUID</li>
 *  <li>&lt;STUDY_DATA&gt;/STYIUID</li>
 *  <li>&lt;LOCK_VAR&gt;/r_STYIUID</li>
 *  <li>study, object and report table entries of the study</li>
 *  </ul>
 *  </td></tr>
 *
 * </tbody>
 * </table>
 *
 */
public class OnStudydirReleased extends IMScript
{
	/**
	 * Logger shared by every run of this script; errors are logged at level 3.
	 */
	static Syslog genLogger = new Syslog("OnStudydirReleased", 0,
		IMEnvBase.getEnv("LOG_FACILITY"));

	//command line option processing
	protected boolean parseArguments(String[] a_args, Properties a_props)
	{
		// A null argument array fails the parse before any property is set.
		if (a_args == null)
			return false;

		// Any option other than t, e or i fails the parse, as does a nonzero GetOpt error once all
		// options are read.
		boolean l_ok = true;

		try
		{
			GetOpt l_getOpt = new GetOpt(a_args, "t:e:i:");
			String l_option = null;

			while (null != (l_option = l_getOpt.getNextOption()))
			{
				if ("t".equals(l_option))
					a_props.setProperty("type", l_getOpt.getArgument());
				else if ("e".equals(l_option))
					a_props.setProperty("event", l_getOpt.getArgument());
				else if ("i".equals(l_option))
					a_props.setProperty("id", l_getOpt.getArgument());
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
		String l_type = a_props.getProperty("type");
		String l_event = a_props.getProperty("event");
		String l_id = a_props.getProperty("id");

		// Type, event and id are checked together so one log line shows all three; every argument
		// problem returns -3.
		if (!"STUDYDIR".equals(l_type) || !"RELEASED".equals(l_event) || l_id == null)
		{
			genLogger.syslog(3, "Invalid argument: Type: " + l_type + "; Event: " + l_event + "; Study: " + l_id);
			return -3;
		}

		// The id becomes the last part of two paths that are deleted below. An id such as ../x,
		// which normalises to a path outside STUDY_DATA or LOCK_VAR, is refused before anything is
		// removed.
		if (!isWithin(IMEnvBase.getEnv("STUDY_DATA"), l_id) || !isWithin(IMEnvBase.getEnv("LOCK_VAR"), "r_" + l_id))
		{
			genLogger.syslog(3, "Invalid argument: Study: " + l_id);
			return -3;
		}

		try
		{
			// Propagates the reference removal to the next study top device, if any
			StoreState l_state = new StoreState(l_id);
			// The local device entry is needed to find the next hop; without it the IMException
			// handler logs the error and returns 1.
			DotcomDevice l_dest = DotcomConfig.selfDevice();
			if (l_dest == null)
				throw new IMException("Error getting device configuration from dotcom configuration");
			// The state is loaded after the device check and before the next destination is read
			// from it.
			l_state.load();
			String l_nextDest = l_state.getNextToStudyTop(l_dest);
			if (l_nextDest != null)
			{
				// The child task runs the SetStudyPrp class from the converted CASES_HOME path
				// with the quoted study id, operation removereference and -H set to the next host.
				a_context.createChildTask(
					"SET_STUDY_PROPERTY",
					Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp -s \"" + l_id +
						"\" -o removereference -H " + l_nextDest, "class");

			}

			// Entries are removed in this order: DATA and CACHE under the id, the CACHE entry with
			// .ima appended, then PROCESSED. For study 1.2 that is 1.2, 1.2, 1.2.ima and 1.2.
			RepositoryHandler.removeResource(RepositoryHandler.DATA, l_id);
			RepositoryHandler.removeResource(RepositoryHandler.CACHE, l_id);
			RepositoryHandler.removeResource(RepositoryHandler.CACHE, l_id + ".ima");
			RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, l_id);

			// Removes the study data directory
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + l_id);

			// Removes lockfile associated with releasing the study data
			File l_file = new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + l_id);
			// The boolean result of delete is not checked, so a missing lock file does not stop
			// the release.
			l_file.delete();

			// Removes Database entries for study
			try (PreparedStatement l_ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
			{
				l_ps.setString(1, l_id);
				l_ps.executeUpdate();
			}

			// Each delete uses its own try-with-resources block, so the statement is closed even
			// when the update throws.
			try (PreparedStatement l_ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?"))
			{
				l_ps.setString(1, l_id);
				l_ps.executeUpdate();
			}

			// Report rows are matched on SRCSTUDY, not on STYIUID like the study and object rows.
			try (PreparedStatement l_ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?"))
			{
				l_ps.setString(1, l_id);
				l_ps.executeUpdate();
			}

			// StudyToolbox.isOrder decides whether the id is an order; the synchronization check
			// is made only for an id that is not an order.
			if (!StudyToolbox.isOrder(l_id))
			{
				// Starts study synchronization when only the parent holds the database
				if (DotcomConfig.isParentDbOnly())
					StudySynchronizer.startTask(a_context, l_id, false);
			}

			// 0 is returned only after every step above has run without an IMException or
			// SQLException; other exception types are not caught here and leave the method.
			return 0;
		} catch (IMException e)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + l_type + " / " + l_id + " : " + Helper.throwable2String(e));
			return 1;

		} catch (SQLException e)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + l_type + " / " + l_id + " : " + Helper.throwable2String(e));
			return 1;
		}
	}

	/**
	 * Both paths are made absolute and normalised, so . and .. segments are resolved before the
	 * comparison. The child must lie strictly below the base, which rejects an empty id or . that
	 * would target the base itself. Example: base /d with child a gives /d/a and passes, while
	 * child .. gives / and fails. A string that cannot form a path returns false.
	 */
	private static boolean isWithin(String a_base, String a_child)
	{
		try
		{
			Path l_base = Paths.get(a_base + "/").toAbsolutePath().normalize();
			Path l_target = Paths.get(a_base + "/" + a_child).toAbsolutePath().normalize();
			return l_target.startsWith(l_base) && !l_target.equals(l_base);
		} catch (InvalidPathException e)
		{
			return false;
		}
	}

	protected String toPrintString(Properties a_props)
	{
		// Missing properties print as -, so the text can be built even when parsing failed.
		String l_type = a_props.getProperty("type", "-");
		String l_event = a_props.getProperty("event", "-");
		String l_id = a_props.getProperty("id", "-");
		return "Handles 'study directory released' event: Type: " + l_type + "; Event: " + l_event + "; Study: " + l_id;
	}

	protected DrWatson getWatsonMessage(Properties a_props, int a_iCount, int a_retCode)
	{
		String l_questionableStudy = a_props.getProperty("id", "UNKNOWN_STUDY");
		String l_key = "onstudydirreleased." + l_questionableStudy;
		String l_desc = "handling study directory released event: " + l_questionableStudy;

		// A -1 result gives one FAILED message under a fixed key. A positive result gives an ERROR
		// message keyed by the retry count only when that count is a multiple of 10, including 0:
		// retry 10 reports and retry 7 does not. Other codes, including 0 and -3, give null.
		if (a_retCode == -1)
			return new DrWatson(l_key + ".failed", 1,
				0, "FAILED: " + l_desc);
		else if (a_retCode > 0 && (a_iCount % 10) == 0)
			return new DrWatson(l_key + "." + a_iCount,
				1, 0,
				"ERROR: " + l_desc + " [Retry #" + a_iCount + "]");
		return null;
	}

	@Override
	protected String getDisplayName(Properties a_props)
	{
		return "Releases Study directory";
	}

	@Override
	protected String getProperty(String a_key, Properties a_props)
	{
		// Key 1PST reports the id, or Unknown study when it is absent; other keys go to the
		// superclass.
		if ("1PST".equals(a_key))
			return a_props.getProperty("id", "Unknown study");

		return super.getProperty(a_key, a_props);
	}

	protected List<String> getResources(Properties a_props)
	{
		ArrayList<String> l_ret = new ArrayList<String>();

		// The task declares the System.DISK resource, since its work is mainly file removal.
		l_ret.add("System.DISK");

		return l_ret;
	}
}
