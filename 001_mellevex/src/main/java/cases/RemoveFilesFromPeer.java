/*
 * Asks a peer server to remove files from a study by requesting its /cases/removeFiles.jsp page
 * through Dotcom.getHttpPage. parseArguments reads -s, -u and -H as options and turns every
 * remaining parameter into a URL-encoded cFile field, stored together as one fileParams string.
 * runCommand prefixes cStudy and an optional cUser and sends the whole query. The peer's answer
 * counts as success only if one of its lines reads #RESULT: OK. getResources names a per-device
 * resource from the same hostid that getPeer returns.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Requests REMOVE FILES service on another server
 *
 * <pre>
 * Input parameters:
 * -s: study id
 * -u: user
 * -H: hostid for the peer
 * remaining parameters: files to be removed
 * Execution:
 * java cases.RemoveFilesFromPeer -s &lt;study&gt; [-u &lt;user&gt;] -H &lt;hostid&gt; &lt;file&gt;...
 * </pre>
 *
 */
public class RemoveFilesFromPeer extends IMNetScript
{

	protected String getPeer(Properties a_props)
	{

		// The -H value names the peer; it is null when -H was not given.
		return a_props.getProperty("hostid");
	}

	protected boolean parseArguments(String[] a_args, Properties a_props)
	{
		if (a_args == null)
			return false;

		boolean l_ok = true;
		// -s, -u and -H each take an argument; any other option, or a GetOpt error after the loop,
		// fails the parse.
		GetOpt l_getOpt = new GetOpt(a_args, "s:u:H:");
		String l_option = null;
		while (null != (l_option = l_getOpt.getNextOption()))
		{
			if ("s".equals(l_option))
				a_props.setProperty("study", l_getOpt.getArgument());
			else if ("H".equals(l_option))
				a_props.setProperty("hostid", l_getOpt.getArgument());
			else if ("u".equals(l_option))
				a_props.setProperty("user", l_getOpt.getArgument());
			else
				l_ok = false;
		}
		if (0 != l_getOpt.getError())
			l_ok = false;

		StringBuffer l_buff = new StringBuffer();
		String l_param = null;
		// Parameters are read only after all options, so files follow the options on the command
		// line; for example, files a and b give &cFile=a&cFile=b.
		while (null != (l_param = l_getOpt.getNextParameter()))
			l_buff.append("&cFile=").append(Helper.URLEncode(l_param));

		// With no file parameters, fileParams stays unset and runCommand returns -1.
		if (l_buff.length() > 0)
			a_props.setProperty("fileParams", l_buff.toString());

		return l_ok;
	}

	protected int runCommand(Properties a_props, int a_retryCount, IMScriptContext a_context)
	{

		String l_id = a_props.getProperty("study");
		String l_target = a_props.getProperty("hostid");
		String l_user = a_props.getProperty("user");
		String l_files = a_props.getProperty("fileParams");

		// Study, files and host are required; if any is missing, -1 is returned without contacting
		// the peer.
		if (null == l_id || null == l_files || null == l_target)
			return -1;

		StringBuffer l_buff = new StringBuffer();
		// Every later field starts with & and cStudy does not, so appending fileParams directly
		// gives a query such as cStudy=s&cUser=u&cFile=a.
		l_buff.append("cStudy=").append(Helper.URLEncode(l_id));
		if (l_user != null)
			l_buff.append("&cUser=").append(Helper.URLEncode(l_user));
		l_buff.append(l_files);

		Properties l_props = null;
		// With a task context, its job context is added to the request properties; without one,
		// null is passed.
		if (a_context != null)
		{
			l_props = new Properties();
			a_context.addJobContextTo(l_props);
		}

		try
		{
			String l_result = Dotcom.getHttpPage(l_target, "/cases/removeFiles.jsp",
				l_buff.toString(), l_props, null);

			// Searches for '#RESULT: OK'
			BufferedReader l_reader = new BufferedReader(new StringReader(l_result));
			String l_line = null;
			while (null != (l_line = l_reader.readLine()))
			{
				// substring(9) skips the nine characters of '#RESULT: ', and trim allows trailing
				// spaces, so '#RESULT: OK ' matches; a line such as '#RESULT: FAILED' does not,
				// and the scan goes on.
				if (l_line.startsWith("#RESULT: ") && "OK".equals(l_line.substring(9).trim()))
					return 0;
			}
			// When no line matches, the whole response is logged and 1 is returned, the same
			// result as for any throwable.
			Helper.ERRORLOG("RemoveFilesFromPeer",
				"Error removing files from peer" +
				" (" + l_id + " " + l_target + ") " +
				" [RESPONSE: " + l_result + "]");
			return 1;

		} catch (Throwable t)
		{
			Helper.ERRORLOG("RemoveFilesFromPeer",
				"Error removing files from peer" +
				" (" + l_id + " " + l_target + ") " +
				" [" + Helper.throwable2String(t) + "]");
		}

		return 1;
	}

	@Override
	protected String getProperty(String a_key, Properties a_props)
	{
		if ("1PST".equals(a_key))
			return a_props.getProperty("study", "Unknown study");

		return super.getProperty(a_key, a_props);
	}

	protected String getDisplayName(Properties a_props)
	{
		return "Removing files from study on peer";
	}

	protected List<String> getResources(Properties a_props)
	{

		String l_peer = getPeer(a_props);
		ArrayList<String> l_ret = new ArrayList<String>();

		// Without a peer, the general System resource is used; otherwise it is System.NET.Devices:
		// plus the host id, e.g. System.NET.Devices:h1.
		l_ret.add(l_peer == null ? "System" : "System.NET.Devices:" + l_peer);

		return l_ret;
	}

	protected String toPrintString(Properties a_props)
	{
		String l_studyId = a_props.getProperty("study");
		String l_dest = a_props.getProperty("hostid");

		return "Removing files from " + l_studyId + " on " + l_dest;
	}
}
