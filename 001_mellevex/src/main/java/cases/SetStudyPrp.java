package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
  * This TaskDispatcher request sets the dotcom property of a study on
  * a target host.
  *
  * Attributes:
  * <UL>
  * <LI>study: name of study<LI>
  * <LI>oper: what to do<LI>
  * <LI>hostid: name of peer<LI>
  * <LI>unlock: if true, the readable lock of the study is removed and the
  *             owner flag in its storestate is cleared</LI>
  * <LI>timestamp: optional timestamp passed to the peer</LI>
  * </UL>
  */


public class SetStudyPrp extends IMNetScript implements Collapsible
{
	/**
	 * Returns current hostid for IMNetScript
     * @param props properties
	 * @return current hostid
	 */

    @Override
    protected String getPeer(Properties props)
	{
		return props.getProperty("hostid");
	}

    /**
     * parses arguments given for case
     * @param args argument vector of case
     * @param props properties used by this case
     * @return true if arguments are valid
     */

    protected boolean parseArguments(String args[], Properties props)
    {
        if (args == null) {
            return false;
        }
        boolean error = false;
        GetOpt go = null;
        try {
            go = new GetOpt(args, "s:o:H:t:u");
            String id = null;
            while (null != (id = go.getNextOption())) {
				if ("s".equals(id) == true) {
 					props.setProperty("study", go.getArgument());
				} else if ("o".equals(id) == true) {
 					props.setProperty("oper", go.getArgument());
				} else if ("H".equals(id) == true) {
 					props.setProperty("hostid", go.getArgument());
				} else if ("t".equals(id) == true) {
 					props.setProperty("timestamp", go.getArgument());
				} else if ("u".equals(id) == true) {
 					props.setProperty("unlock", "true");
				} else {
					error = true;
				}
			}
			if (0 != go.getError()) {
				error = true;
			}
        } catch (Throwable ex) {
            error = true;
        }
        return !error;
    }

    /**
     * runs property command
	 * @param props command arguments
	 * @param retrycount for TaskDaemon
	 * @param ctxt for State database
	 * @return 0 for success
	 */

    @Override
    protected int runCommand(Properties props, int retrycount, IMScriptContext ctxt)
	{

		String study = props.getProperty("study");
		String oper = props.getProperty("oper");
		String hostid = props.getProperty("hostid");
		boolean unlock = "true".equals(props.getProperty("unlock"));
		String timestamp = props.getProperty("timestamp");

		if ((study == null) || (oper == null) || (hostid == null)) {
			Helper.ERRORLOG("SetStudyPrp", "Missing arguments: [" + study + "/" + oper + "/" + hostid + "]");
			return -3;
		}

		// execute

		StringBuffer params = new StringBuffer();
		params.append("study=").append(study);
		params.append("&oper=").append(oper);

		if (timestamp != null) {
			params.append("&timestamp=").append(Helper.URLEncode(timestamp));
		}

		// forward the job context to the remote host, if there is one

		Properties header = null;

		if (ctxt != null) {
			header = new Properties();
			ctxt.addJobContextTo(header);
		}

		String answer = "false";

		try {
			answer = Dotcom.getHttpPage(hostid, "/cases/changestudyprp.jsp", params.toString(), header, null);
		} catch (Exception e) {
			Helper.ERRORLOG("SetStudyPrp", "request [" + oper + "] of " + study + " to " + hostid + " FAILED: " + Helper.throwable2String(e));
		}

		if (!"true".equals(answer)) {
			Helper.ERRORLOG("SetStudyPrp", "remote operation [" + oper + "] of " + study + " on " + hostid + " FAILED");
			return 1;
		}

		if (unlock == true) {

			// remove readable lock
			File lockfile = new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study);
			if (lockfile.exists()) {
				lockfile.delete();
			}

			// update storestate
			try {
				StoreState ss = new StoreState(study);
				ss.load();
				// only for dotcom
				String[] dc = ss.getDotcomDevices();
				if ((dc != null) && (dc.length > 0)) {
					Vector <String>param = new Vector<String>();
					param.add("--owner");
					param.add("no");
					ss.setMode(1);
					ss.modify(param);
				}
			} catch (IMException e) {
				Helper.ERRORLOG("SetStudyPrp", "updating storestate.rec file for "+ study + " FAILED");
				return 1;
			}
		}

		return 0;
	}

    protected String toPrintString(Properties props)
	{
		String study = props.getProperty("study");
		String oper = props.getProperty("oper");
		String hostid = props.getProperty("hostid");
		boolean unlock = "true".equals(props.getProperty("unlock"));

		StringBuffer buffer = new StringBuffer("Setting dotcom property (" + oper + ") of study " + study + " on " + hostid);

		if (unlock == true) {
			buffer.append(" (with unlock)");
		}

		return buffer.toString();
	}

    /**
	 * Returns message to be posted on healthtool if an error occurs
	 * @param props List of properties
	 * @param retry retry status of task
	 * @param result result
	 * @return Message to post, null if no message has to be posted
	 */

	protected DrWatson getWatsonMessage(Properties props, int retry, int result)
	{

		String study = props.getProperty("study");
		String oper = props.getProperty("oper");
		String hostid = props.getProperty("hostid");
		String watsonkey = props.getProperty("drWatsonId", "setstudyprp." + study + "." + oper + "." + hostid);
		String watsonmsg = props.getProperty("drWatsonMessage", "Setting study dotcom property [" + oper + "] on " + hostid + " (" + study + ")");

		if (result == -1) {
			return new DrWatson(watsonkey + ".failed", 1, 0, "FAILED: " + watsonmsg);
		} else if ((result > 0) && ((retry % 10) == 0)) {
			return new DrWatson(watsonkey + "." + retry, 1, 0, "ERROR: " + watsonmsg + " [Retry #" + retry + "]");
		} else {
			return null;
		}
	}


    /**
     * @param props attributes passed to parseArguments
	 * @return String for log file
	 */

    @Override
    protected String getDisplayName(Properties props)
	{
		return "Setting dotcom property for study on peer";
	}

	/**
     * @param s Property name
     * @param props Properties list
     * @return value of the specified property
     */

    @Override
    protected String getProperty(String s, Properties props)
	{
		if ("1PST".equals(s)) {
			return props.getProperty("study", "Unknown study");
		} else if ("1PPE".equals(s)) {
			return props.getProperty("hostid", "Unknown peer");
		} else {
			return super.getProperty(s, props);
		}
	}

	/**
	 * Returns device usage list for job
	 * @param props List of properties
	 * @return array of resources
	 */

 	protected List<String> getResources(Properties props)
	{
		List <String> res = new ArrayList<String>();
		String hostid = getPeer(props);
		res.add("System.NET.Devices:" + hostid);
		return res;
	}

	/**
	 * Returns duplicate ID for scheduled script
     *
	 * @param props List of properties
	 * @return duplicate ID
	 */

	public TaskDuplicate getDuplicateID(Properties props)
	{

		String study = props.getProperty("study");
		String oper = props.getProperty("oper");
		String hostid = props.getProperty("hostid");
		String unlock = props.getProperty("unlock", "false");

		return new TaskDuplicate(study + "_" + oper + "_" + hostid + "_" + unlock, 0);
	}

	/**
	 * The work of /cases/changestudyprp.jsp: the change of a study's state that the peer asks for.
	 * <UL>
	 * <LI>passownership: the peer (StealOwnership) becomes the owner; a server that is not the
	 *     owner itself first asks its own owner device for it</LI>
	 * <LI>removereference: the peer released its copy (OnStudydirReleased); it leaves the staged
	 *     devices and its STUDYDIR reference "child_&lt;peer&gt;" goes</LI>
	 * </UL>
	 * @param peer the device asking
	 * @param ctx the job context of the request, passed on to the owner
	 * @return true when done
	 */
	public static boolean changeStudyProperty(String study, String oper, String peer, IMScriptContext ctx)
	{
		if ((study == null) || (oper == null) || (peer == null)) {
			return false;
		}
		try {
			StoreState ss = new StoreState(study);
			boolean exists = ss.load();
			Vector<String> param = new Vector<String>();
			if ("removereference".equals(oper)) {
				if (exists) {
					param.add("--removedevice");
					param.add(peer);
					ss.setMode(1);
					ss.modify(param);
				}
				// the last STUDYDIR reference gone releases the study here, so it goes last
				return ReferenceCounter.removeReference("STUDYDIR", study, "child_" + peer);
			}
			if (!"passownership".equals(oper) || !exists) {
				Helper.ERRORLOG("SetStudyPrp", "Cannot do [" + oper + "] of " + study + " for " + peer);
				return false;
			}
			String owner = ss.getAttribute("OwnerDevice");
			if (!"yes".equals(ss.getAttribute("StudyOwner")) && (owner != null) && !"NULL".equals(owner) && !owner.equals(peer)) {
				Properties header = new Properties();
				ctx.addJobContextTo(header);
				String answer = Dotcom.getHttpPage(owner, "/cases/changestudyprp.jsp", "study=" + study + "&oper=passownership", header, null);
				if (!"true".equals(answer)) {
					Helper.ERRORLOG("SetStudyPrp", "Owner " + owner + " did not pass ownership of " + study + " [" + answer + "]");
					return false;
				}
			}
			param.add("--setowner");
			param.add(peer);
			ss.setMode(1);
			return ss.modify(param);
		} catch (Exception e) {
			Helper.ERRORLOG("SetStudyPrp", "[" + oper + "] of " + study + " for " + peer + " FAILED: " + Helper.throwable2String(e));
			return false;
		}
	}


}

/* eof 'cases/SetStudyPrp.java' */
