package cases;

import mellevex.exception.IMException;
import mellevex.jsputil.FolderToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

public class ShortcutConverter extends IMScript
{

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
            go = new GetOpt(args, "");
            // no options are accepted
            if (null != go.getNextOption()) {
                error = true;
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
     * runs shortcut conversion command
	 * @param props command arguments
	 * @param retrycount for TaskDaemon
	 * @param ctxt for State database
	 * @return 0 for success
	 */

    protected int runCommand(Properties props, int retrycount, IMScriptContext ctxt)
	{

		Helper.INFOLOG("Shortcut Converter started");

		int rc = 0;

		try {
			rc = FolderToolbox.convertOldShortcuts(ctxt);
		} catch (IMException e) {
			Helper.ERRORLOG("ShortcutConverter", "Exception in convertOldShortcuts(): " + Helper.throwable2String(e));
			return 1;
		} catch (SQLException e) {
			Helper.ERRORLOG("ShortcutConverter", "Exception in convertOldShortcuts(): " + Helper.throwable2String(e));
			return 1;
		}

		return (rc == 0) ? 0 : 1;
	}


	/**
	 * @param props  Properties list
	 * @return Descriptive name of job
	 */

  	@Override
  	protected String getDisplayName(Properties props)
	{
		return "Converting old style shortcuts to new format";
	}

	/**
	 * @param props passed attributes
	 * @return String for log file
	 */

	protected String toPrintString(Properties props)
	{
		return "Converting old style shortcuts to new format";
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

		String name = "ShortcutConverter";
		String description = "Converting old style shortcuts to new format";

		if (result == -1) {
			return new DrWatson(name + ".failed", 1, 0, "FAILED: " + description);
		} else if ((result > 0) && ((retry % 10) == 0)) {
			return new DrWatson(name + "." + retry, 1, 0, "ERROR: " + description + " [Retry #" + retry + "]");
		} else {
			return null;
		}
	}
}
