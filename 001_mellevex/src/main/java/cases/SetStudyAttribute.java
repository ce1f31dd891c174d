package cases;

import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
  * This TaskDispatcher request deals with synchronizing study attributes to peers
  *
  * Attributes:
  * <UL>
  * <LI>study: name of study<LI>
  * <LI>hostid: name of peer<LI>
  * <LI>forced: true if checking to be overriden<LI>
  * </UL>
  *
  */


public class SetStudyAttribute extends IMNetScript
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
            go = new GetOpt(args, "s:H:f");
            String id = null;
            while (null != (id = go.getNextOption())) {
				if ("s".equals(id) == true) {
 					props.setProperty("study", go.getArgument());
				} else if ("H".equals(id) == true) {
 					props.setProperty("hostid", go.getArgument());
				} else if ("f".equals(id) == true) {
 					props.setProperty("forced", "true");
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
     * runs synchronize attributes command
	 * @param props command arguments
	 * @param retrycount for TaskDaemon
	 * @param ctxt for State database
	 * @return 0 for success
	 */

    @Override
    protected int runCommand(Properties props, int retrycount, IMScriptContext ctxt)
	{

		String study = props.getProperty("study");
		String hostid = props.getProperty("hostid");
		boolean forced = "true".equals(props.getProperty("forced"));


		if ((study == null) || (hostid == null)) {
			Helper.ERRORLOG("SetStudyAttribute", "Missing arguments: [" + study + "/" + hostid + "/" + forced + "]");
			return -1;
		}

		try {

			// execute

			StudyAttributes sa = new StudyAttributes(study, hostid, ctxt);

			boolean doit = forced;

			if (true == forced) {
				sa.removeFlagFile();
			} else {
				doit = (!sa.checkAttributes());
			}

			if (false == doit) {
				return 0;
			}

			boolean update = true;
			boolean cleanup = false;

			StudyAttributes.CheckResult cr = sa.setAttributes(update, cleanup);

			if (StudyAttributes.CheckResult.OK == cr) {
				return 0;
			}

			return 1;

		} catch (IMException e) {
			Helper.ERRORLOG("SetStudyAttribute", "Exception while chcking/setting study attributes ["+ study +"/"+hostid+"/" + forced +"] " + Helper.throwable2String(e));
			return 1;
		}
	}


    /**
     * @param props attributes passed to parseArguments
	 * @return String for log file
	 */

    @Override
    protected String getDisplayName(Properties props)
	{
		return "Synchronizes study attributes to peer";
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
		res.add("System.NET.Devices:" + props.getProperty("hostid"));
		return res;
	}


}

/* eof 'cases/SetStudyAttribute.java' */
