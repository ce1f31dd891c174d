/*
 * Sends a storage commitment for one object to a child device and also answers such requests.
 * startCommitChild queues a COMMIT_CHILD task whose command line uses the options parseArguments
 * reads. That task's runCommand posts the study, object and transaction id to the child's
 * /cases/commit.jsp and treats only the reply "true" as success. commitObject produces that reply
 * on the receiving server. A stored "true" answer per transaction lets a retried request get the
 * same result without releasing the reference again.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.TransactionManager;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** This script creates COMMIT_CHILD task to start Storage Commitment sending for a single 
 * object out with a give study stored at the given device.
 */
public class CommitChild extends IMNetScript
{
	/**
	 * The transaction id is generated once, here, so every retry of the created task sends the
	 * same id. For study S, object o.dcm and device D the arguments end with -f "o.dcm" -s "S" -H
	 * "D" -t "<id>".
	 */
	public static void startCommitChild(IMScriptContext script, String study, String obj, String destDeviceId)
		throws SQLException
	{
		String transId = TransactionManager.generateTransactionID();
		String args = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) 
			+ ".CommitChild -f \""+obj+"\" -s \""+study+"\" -H \""+destDeviceId+"\" -t \""+transId+"\"";
		script.createChildTask("COMMIT_CHILD", args, "class");
	}

	/**
	 * The work of /cases/commit.jsp on the server that forwarded the object: the next device toward
	 * the study top holds it now, so the object's OBJECTFILE reference "commit_&lt;that device&gt;"
	 * (ObjectForward) goes. A transaction already answered "true" gets that answer again.
	 * @param transId the cTransactionID, or null
	 * @return "true" when the object is held here, else "false"
	 */
	public static String commitObject(String study, String obj, String transId)
	{
		TransactionManager tm = (transId == null) ? null : new TransactionManager(transId);
		try
		{
			// A transaction that already has an answer returns it at once, before any file or
			// reference is touched.
			String answer = (tm == null) ? null : tm.getAnswer();
			if(answer != null)
				return answer;
			if(tm != null)
				tm.setInprocess();
			String dir = (study == null || obj == null) ? null : RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
			answer = "false";
			// An object name containing '/' is refused, so only a plain file directly inside the
			// study's data directory can be committed.
			if(dir != null && obj.indexOf('/') == -1 && new File(dir, obj).isFile())
			{
				StoreState ss = new StoreState(study);
				ss.load();
				String next = ss.getNextToStudyTop(DotcomConfig.selfDevice());
				// The || short-circuits: with no next device the object counts as held and no
				// reference is removed. Otherwise the answer depends on removeReference returning
				// true.
				if(next == null || ReferenceCounter.removeReference("OBJECTFILE", study + "/" + obj, "commit_" + next))
					answer = "true";
			}
			// a "false" is not kept: the retried request of the same transaction asks again
			if(tm != null && "true".equals(answer))
				tm.setAnswer(answer);
			return answer;
		}
		catch(Exception ex)
		{
			Helper.ERRORLOG("CommitChild", "Commitment of " + study + "/" + obj + " failed: " + Helper.throwable2String(ex));
			// Any exception yields "false", and since no answer is stored, the transaction can be
			// retried.
			return "false";
		}
	}
	
	protected String getPeer(Properties p)
	{
		return p.getProperty("hostid");
	}
	
	/**
	 * Options s, f, H and t each take an argument. An unknown option, a GetOpt error, a thrown
	 * Throwable or a null array all return false.
	 */
	protected boolean parseArguments(String[] argv, Properties state)
	{
		if(argv == null)
			return false;
		try
		{
			GetOpt o = new GetOpt(argv, "s:f:H:t:");
			boolean	ok = true;
			String opt = null;
			while (null != (opt = o.getNextOption())) 
			{
				if("s".equals(opt))
					state.setProperty("study", o.getArgument());
				else if("f".equals(opt)) 
					state.setProperty("file", o.getArgument());
				else if("H".equals(opt))
					state.setProperty("hostid", o.getArgument());
				else if("t".equals(opt))
					state.setProperty("transid", o.getArgument());
				else
					ok = false;
			}
			
			if(0 != o.getError())
				ok = false;
			
			return ok;
		}
		catch (Throwable t)
		{
		}
		return false;
	}
	
	protected int runCommand(Properties state, int flags, IMScriptContext context)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");
		String hostid = state.getProperty("hostid");
		String transid = state.getProperty("transid");
		if(study==null || file==null || hostid==null)
		{
			Helper.ERRORLOG("CommitChild", "Missing arguments: ["+study+"/"+file+"/"+hostid+']');
			// A missing transaction id is allowed; study, file and hostid are not, and their
			// absence returns -3.
			return -3;
		}
		// The body is a URL-encoded form, for example cStudy=S&cObject=o.dcm, with
		// &cTransactionID=<id> added only when an id was given.
		StringBuffer page = new StringBuffer();
		page.append("cStudy=").append(Helper.URLEncode(study));
		page.append("&cObject=").append(Helper.URLEncode(file));
		if(transid != null)
			page.append("&").append("cTransactionID").append("=").append(Helper.URLEncode(transid));
			
		Properties passProps = null;
		if(context != null)
		{
			passProps = new Properties();
			context.addJobContextTo(passProps);
		}
		String ret = "false";
		// Any exception leaves ret as "false", so an unreachable child counts as a failed commit
		// and returns 1.
		try{ ret = Dotcom.getHttpPage(hostid, "/cases/commit.jsp", page.toString(), passProps, null); }
		catch(Exception ex){}
		if(!"true".equals(ret))
		{
			Helper.ERRORLOG("SetStudyPrp", "Error committing on child (" + study + "/" + file+ ' ' +hostid + ')');
			return 1;
		}
		
		return 0;
	}
	
	protected String toPrintString(Properties state)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");
		String hostid = state.getProperty("hostid");
		
		return "Committing object " + study + "/" + file + " at child " + hostid;
	}
	
	protected DrWatson getWatsonMessage(Properties state, int times, int error)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");
		String hostid = state.getProperty("hostid");
		
		String idStart = state.getProperty("drWatsonId", "commit." + file + '.' + hostid);
		String message = state.getProperty("drWatsonMessage", "Committing on " + hostid + " (" + study + "/" + file + ")");
		if(error == -1)
		{
			String id = idStart + ".failed";
			return new DrWatson(id, 1 /*level*/, 0 /*type*/, "FAILED: " + message);
		}
		else if(error > 0 && (times % 10) == 0)
		{
			String id = idStart + '.' + times;
			return new DrWatson(id, 1 /*level*/, 0 /*type*/, "ERROR: " + message + " [Retry #" + times + ']');
		}
		return null;
	}
	
	protected String getDisplayName(Properties state)
	{
		return "Send storage commitment to child server";
	}
	
	protected String getProperty(String prop, Properties state)
	{
		if("1PST".equals(prop))
			return state.getProperty("study", "Unknown study");
		return super.getProperty(prop, state);
	}
	
	/**
	 * The resource is named after the peer device, so commit tasks aimed at the same child share
	 * "System.NET.Devices:<hostid>".
	 */
	protected List<String> getResources(Properties state)
	{
	    List <String> list = new ArrayList<String>();
	    String target = getPeer(state);
		list.add("System.NET.Devices:" + target);
	    return list;
	}
}
