/*
 * Decides after an object is received whether a storage commitment must go out, and starts it.
 * Unless the task is forced, it returns 0 without sending when StoreState still names a next
 * archive device, when the study's archive server is this device, or when no archive server is set
 * and the local archive config reads "yes" or "external". It then runs commitObject.sh if any
 * device offers the ComU service. When hostid is an id found in TARGETTBL with type C or P, it
 * queues a COMMIT_CHILD task through CommitChild.startCommitChild. Missing arguments return 125
 * and caught errors return 1.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/** Checks whether a storage commitment has to be sent for a received object
 * and starts sending it.
 */
public class CommitmentSender extends IMScript
{
	static Syslog genLogger = new Syslog("sendCommitment",0,
				IMEnvBase.getEnv("LOG_FACILITY"));
	
	protected boolean parseArguments(String[] argv, Properties state)
	{
		if(argv == null)
			return false;
		try
		{
			// "f" has no colon, so it is a bare flag, while s, o and H each take an argument.
			GetOpt o = new GetOpt(argv, "fs:o:H:");
			boolean	ok = true;
			String opt = null;
			while (null != (opt = o.getNextOption())) 
			{
				if("f".equals(opt))	// forced
				{
					state.setProperty("isForced", "true");
				} else if ("s".equals(opt)) // study
				{
					state.setProperty("study", o.getArgument());
				} else if ("o".equals(opt)) // file
				{
					state.setProperty("file", o.getArgument());
				} else if ("H".equals(opt)) // hostid
				{
					state.setProperty("hostid", o.getArgument());
				} else
				{
					ok = false;
				}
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
		// A forced run skips the archive checks below and goes straight to sending.
		boolean isForced = "true".equals(state.getProperty("isForced"));
		
		if(study==null || file==null || hostid==null)
		{
			genLogger.syslog(3, "Missing arguments: ["+study+"/"+file+"/"+hostid+']');
			return 125;
		}
		
		if(!isForced)
		{
			try
			{
				DotcomDevice self = DotcomConfig.selfDevice();
				// Without a self device the archive checks cannot be made, and the thrown
				// IMException is turned into a return of 1.
				if(self == null)
					throw new IMException("Dotcom configuration does not contain information on current device");
				StoreState sstate = new StoreState(study);
				sstate.load();
				DotcomDevice d = sstate.getNextToArchiveDevice(self);
				
				//failed to transfer to current archive server? do not send commitment
				if(d != null)	
					return 0;
				//if archive is not set for study, use default
				String archiveDevice = sstate.getArchiveServer();
				if(archiveDevice == null)
				{
					// This fallback is consulted only when the study names no archive server.
					String archiveSelf = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "Archive");
					if("yes".equals(archiveSelf) || "external".equals(archiveSelf))	
						return 0;
				}
				else // compare with current device
					if(archiveDevice.equals(self.getId()))
						return 0;
			} 
			catch(IMException ex)
			{
				genLogger.syslog(3, "Exception caught in CommitmentSender for study "+study+'['+ex.getMessage()+']');
				return 1;	
			}
		}	
		
		//run commitObject.sh if a storage commitment device is configured
		try
		{
			Statement stmt = IMEnv.getDB().createStatement();
			try
			{
				// Only whether some ComU row exists is checked; the device value is not read. The
				// script gets the object's full path, the data location plus '/' plus file, and
				// the -s flag.
				ResultSet rs = stmt.executeQuery("select DEVICE from "+IMEnvBase.getEnv("DEVSERVTBL")+
					" where SERVICE='ComU'");
				boolean commuPresent = rs.next();
				rs.close();
				if(commuPresent)
					Helper.runCommand(new String[]{IMEnvBase.getEnv("COMMIT_HOME") + "/bin/commitObject.sh", "-o", 
						RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + '/' + file, "-s"});
			}
			finally
			{
				stmt.close();
			}
		} 
		catch(SQLException sqlEx)
		{
			genLogger.syslog(3,"MySQL error occured while checking Storage Commitment devices in "+IMEnvBase.getEnv("DEVSERVTBL"));
			return 1;
		}
		
		//if hostid looks like IP (more ':') we have target defined properly
		StringTokenizer	tok = new StringTokenizer(hostid, ":");
		if(tok.countTokens()>1)
			return 0;
		
		//else hostid is ID
		try
		{
			// An id with no target of type C or P returns 0 quietly, so no child task is created.
			PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "+IMEnvBase.getEnv("TARGETTBL")+
				" where ID=? AND (TYPE='C' OR TYPE='P')");
			try
			{
				stmt.setString(1, hostid);
				ResultSet rs = stmt.executeQuery();
				boolean found = rs.next();
				rs.close();
				if(!found)
					return 0;
			}
			finally
			{
				stmt.close();
			}
		} 
		catch(SQLException sqlEx)
		{
			genLogger.syslog(3,"MySQL error occured while checking " +
				hostid+" in "+IMEnvBase.getEnv("TARGETTBL"));
			return 1;
		}
		
		try
		{
			CommitChild.startCommitChild(context, study, file, hostid);
			return 0;
		} catch(SQLException sqlEx)
		{
			genLogger.syslog(3,"MySQL error occured while starting commit child task ["+
				study+'/'+file+'/'+hostid+']');
			return 1;
		}
	}
	
	protected String getDisplayName(Properties state)
	{
		return "Checks if storage commitments need to be sent and start sending";
	}

	protected String getProperty(String prop, Properties state)
	{
		if("1PST".equals(prop))
			return state.getProperty("study", "Unknown study");
		return super.getProperty(prop, state);
		}

	protected List<String> getResources(Properties state)
	{
		List <String> list = new ArrayList<String>();
		list.add("System.CPU");
		return list;
	}

	/**
	 * The id is built from the study alone, "autofwd.<study>". Error -1 reports FAILED, a positive
	 * error reports only when times is a multiple of ten, and all other cases return null.
	 */
	public DrWatson getWatsonMessage(Properties state, int times, int error)
	{
		String study = state.getProperty("study", "UNKNOWN_STUDY");
		String file = state.getProperty("file", "UNKNOWN_OBJECT");
		String hostid = state.getProperty("hostid", "");
		if(!"".equals(hostid))
			hostid = " to " + hostid + "]";
		String idStart = "autofwd." + study;
		String message = "Sending commitment about reception of " + study + '/' +
			file + hostid;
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

	protected String toPrintString(Properties state)
	{
		String study = state.getProperty("study", "UNKNOWN_STUDY");
		String file = state.getProperty("file", "UNKNOWN_OBJECT");
		String hostid = state.getProperty("hostid", "");
		if(!"".equals(hostid))
			hostid = " to " + hostid + "]";
		return "Sending commitment about reception of  " + study + '/' +
			file + hostid;
	}
}
