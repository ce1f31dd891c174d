/*
 * Handles a study database release event as a task script. parseArguments turns the -e, -t and -i
 * options into the event, type and study properties, and runCommand checks that they name a
 * RELEASED event on a STUDYDB resource. It then removes one OBJECTFILE reference, held by
 * database, for each object row of the study, and stops if any removal fails. If the study's
 * stored state names a source study, it drops that source's STUDYDB reference held by link_ plus
 * the study id. If the study also had no object rows, it removes the study's DATA repository entry
 * and its study table row. Argument problems return -3 and processing failures return 1.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Script to handle 'study released' event
 *
 * <pre>
 * Arguments:
 * -i: study instance uid
 * -t: resource type
 * -e: event
 * Execution:
 * java cases.OnStudyDbReleased -i &lt;studyInstanceUid&gt; -t &lt;resourceType&gt; -e &lt;event>
 * </pre>
 *
 * <pre>
 * REMOVES following Object references:
 * REFTYPE: OBJECTFILE
 * REFERENT: STYIUID/OBJECT-FILE-NAME - in database
 * REFTYPE: STUDYDB (of a shortcut)
 * REFERENT: SOURCE STUDY - link_STYIUID
 * </pre>
 *
 */
public class OnStudyDbReleased extends IMScript
{
	/**
	 * Logger shared by every run of this script; each error in this file is written at level 3.
	 */
	static Syslog genLogger = new Syslog("onstudydbreleased", 0,
		IMEnvBase.getEnv("LOG_FACILITY"));

	//command line option processing
	protected boolean parseArguments(String[] a_args, Properties a_props)
	{
		// A null argument array is a parse failure, and no properties are set.
		if (a_args == null)
			return false;

		// Stays true unless parsing throws, or an option other than e, t or i is followed by a
		// nonzero GetOpt error.
		boolean l_ok = true;

		try
		{
			// Each of e, t and i takes one argument; a repeated option overwrites the property
			// stored before.
			GetOpt l_getOpt = new GetOpt(a_args, "e:t:i:");
			String l_option = null;

			while (null != (l_option = l_getOpt.getNextOption()))
			{
				if ("e".equals(l_option))
					a_props.setProperty("event", l_getOpt.getArgument());
				else if ("t".equals(l_option))
					a_props.setProperty("type", l_getOpt.getArgument());
				else if ("i".equals(l_option))
					a_props.setProperty("study", l_getOpt.getArgument());
				else if (0 != l_getOpt.getError())
					l_ok = false;
			}
		} catch (Throwable t)
		{
			l_ok = false;
		}

		return l_ok;
	}

	//actual execution
	protected int runCommand(Properties a_props, int a_retryCount, IMScriptContext a_context)
	{

		int l_rc = 0;

		String l_event = a_props.getProperty("event");
		String l_type = a_props.getProperty("type");
		String l_study = a_props.getProperty("study");

		// All three properties are required, and the log line shows null for whichever is missing;
		// -3 is the code for every argument problem, while 1 is kept for processing failures.
		if (l_event == null || l_type == null || l_study == null)
		{
			genLogger.syslog(3, "Missing arguments: [" + l_event + "/" + l_type + "/" + l_study + "]");
			return -3;
		}

		// The type is checked before the event, so a bad type is reported even when the event is
		// also wrong.
		if (!"STUDYDB".equals(l_type))
		{
			genLogger.syslog(3, "Invalid argument: [" + l_type + "]");
			return -3;
		}
		else if (!"RELEASED".equals(l_event))
		{
			genLogger.syslog(3, "Invalid argument: [" + l_event + "]");
			return -3;
		}

		try
		{
			Connection l_conn = IMEnv.getDB();
			PreparedStatement l_ps = l_conn.prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?");
			// Records whether the study had any object row; the shortcut handling below uses it to
			// decide whether the folder and study row are removed here.
			boolean l_hasObjects = false;
			try
			{
				l_ps.setString(1, l_study);
				ResultSet l_results = l_ps.executeQuery();

				// Each object row releases the reference study/FNAME; a failed removal sets the
				// result to 1, but the loop goes on, so the other rows are still released.
				// Example: study 1.2 with files a and b removes 1.2/a and 1.2/b.
				while (l_results.next())
				{
					l_hasObjects = true;
					if (!ReferenceCounter.removeReference("OBJECTFILE", l_study + "/" + l_results.getString("FNAME"), "database"))
						l_rc = 1;
				}

				l_results.close();
			} finally
			{
				// Closed in finally, so the statement is released even when the query or a
				// reference removal throws.
				l_ps.close();
			}
			// A failed object reference returns 1 here, before the source reference of a shortcut
			// is touched.
			if (l_rc != 0)
				return l_rc;

			// A shortcut gives up its source; without objects of its own no STUDYDIR release
			// removes its folder and rows, so they go here
			StoreState l_state = new StoreState(l_study);
			// The state must be loaded before the source study can be read from it.
			l_state.load();
			String l_source = l_state.getSourceStudy(false);
			// With no source study recorded, the method ends with the result of the object loop.
			if (l_source != null)
			{
				// The reference on the source is held under link_ plus this study's id, e.g.
				// link_1.2 for study 1.2; a failure returns 1 before any local data is removed.
				if (!ReferenceCounter.removeReference("STUDYDB", l_source, "link_" + l_study))
					return 1;
				if (!l_hasObjects)
				{
					RepositoryHandler.removeResource(RepositoryHandler.DATA, l_study);
					// The same connection from IMEnv.getDB is reused for the delete on the
					// STUDYTBL table.
					l_ps = l_conn.prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
					try
					{
						l_ps.setString(1, l_study);
						l_ps.executeUpdate();
					} finally
					{
						l_ps.close();
					}
				}
			}

		} catch (Throwable t)
		{
			// Any throwable, including SQL errors, is logged with its trace text and turns the
			// result into 1.
			genLogger.syslog(3, "Exception: " + Helper.throwable2String(t));
			l_rc = 1;
		}

		return l_rc;
	}

	@Override
	protected String getDisplayName(Properties a_props)
	{
		return "Releases Study Database entry";
	}

	@Override
	protected String getProperty(String a_key, Properties a_props)
	{
		// Key 1PST reports the study id, or Unknown study when it is absent; other keys go to the
		// superclass.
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
