package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
   This task synchronizes the Deleted flags between the storestate files of
   the studies and their study table entries, and handles study directories
   having no study table entry.

   Certain parts of this script rely on the correct database access
   (IMEnv.getDB() must work correctly).
*/

public class DcFixall extends mellevex.taskd.IMScript {
	/**
	    Method from IMScript. This is called to separate the general
	    arguments (like task name, task id, db_server, submit time etc.) the
	    arguments, which are specific for the given task.
	    @param args The arguments, which are specific for the given task.
	    @param props This argument must be filled with the specific properties
	    of this task.
	    @return True, if the parsing of the given arguments was successful, otherwise false.
	*/
	protected boolean parseArguments(String[] args, java.util.Properties props) {
		// no arguments at all is a failure
		if (args == null){
	    return false; // exit unsuccessfully...
		}

		GetOpt gopt;
		String optArg;
		String option;
		boolean ok = true;

		try {
	    // "f" is the only accepted option and turns on fixing. Any other option, a parser error or
	    // any Throwable makes parsing fail instead of propagating.
	    gopt = new GetOpt(args, "f");
	    optArg = null;

	    // process options
	    while ((option = gopt.getNextOption()) != null) {
				if ("f".equals(option)) {
					props.setProperty("fix", "true");
				} else {
					ok = false;
				}
	    }
	    if (0 != gopt.getError()) {
				ok = false;
	    }
		} catch (Throwable t) {
	    // Something went horribly wrong...
			ok = false;
		}

		return ok;
	}

	/**
	    Method from IMScript. Perform operations specific for this kind of task. 
	    @param props Property object for this task.
	    @param batchid Not used by this task.
	    @param context Used to schedule child tasks.
	    @return 0 on success, nonzero if the task could not be started.
	    @see mellevex.taskd.IMScriptContext
	*/
	protected int runCommand(java.util.Properties props, int batchid, mellevex.taskd.IMScriptContext context){
		// Without -f the task only logs what it finds. Every change below is guarded by this flag.
		boolean fix = "true".equals(props.getProperty("fix"));
		Syslog syslog = new Syslog("DcFixall", 0, IMEnvBase.getEnv("LOG_FACILITY"));
		int errors = 0;
		boolean isdbcwl;
		
		try {
			// Without the device type the task cannot decide which directories to skip, so it
			// stops with 1 before scanning.
			isdbcwl = DotcomConfig.selfDevice().isDbOnly(); 
		} catch (IMException e) {
			syslog.syslog(3, "Exception caught: " 
				+ Helper.throwable2String(e));
			return 1;
		}

		syslog.syslog(6, "Starting [Fix detected inconsistencies: " + fix + "]");

		// collect all study dirs
		String[] study_dirs = RepositoryHandler.listDirs(RepositoryHandler.DATA);

		PreparedStatement ps = null;

		try {
			// One statement is prepared and reused for every directory, with the study UID rebound
			// on each pass. If preparing fails, the task returns -1 without scanning.
			ps = IMEnv.getDB().prepareStatement("select Dcstudy_D from " + IMEnvBase.getEnv("STUDYTBL") + 
				" where STYIUID=?");
		} catch (SQLException sx) {
			syslog.syslog(3, "SqlException at startup: " + Helper.throwable2String(sx));
			return -1;
		}
	

		for(int i=0; i<study_dirs.length; ++i) {
			// SQL and IM errors are logged per study and the loop moves on to the next directory.
			// The task still returns 0.
			try {
				// get Storestate
				StoreState order = new StoreState(study_dirs[i]);
				order.load();
				String proc_mode = order.getAttribute("ProcessMode");
				// Only the exact "Deleted" value counts. stsrecdel holds the same flag in the
				// "yes"/"no" form compared against Dcstudy_D, where a null column counts as not
				// deleted.
				boolean dcrecdel = "Deleted".equals(proc_mode);
				String stsrecdel = dcrecdel ? "yes" : "no";

				ps.setString(1, study_dirs[i]);

				ResultSet rs = ps.executeQuery();

				if(rs.next()) {
					// found it
					String del_db = rs.getString("Dcstudy_D");

					boolean dbdel = "yes".equals(del_db);
					// The storestate is treated as authoritative, so on a mismatch the database
					// flag is overwritten with the storestate flag, never the reverse.
					if(dbdel != dcrecdel) {
						syslog.syslog(6, "Deleted flag mismatch for " + 
							study_dirs[i] + ": [Database: " + dbdel + 
							"; Storestate: " + dcrecdel + "]");

						if(fix) {
							// set deleted flag in DB to match that in the storestate
							CIHelper.setStudyTableEntryDeleted(study_dirs[i], dcrecdel);	
							syslog.syslog(6, "Deleted flag has been set to " 
								+ stsrecdel + " for " + study_dirs[i]);
						}
					}

					rs.close();
				} else {
					// no study table entry found for the study directory
					rs.close();

					// On a database-only device, directories without an entry are only handled
					// when they are orders. All others are logged and skipped.
					if(isdbcwl && !StudyToolbox.isOrder(study_dirs[i])) {
						syslog.syslog(6, "Missing study table entry for study " 
							+ study_dirs[i] + " [Deleted flag: " + stsrecdel + "] :: "
							+ "Skipping on CWL server");
						continue;
					}

					// Only plain files count and subdirectories are ignored. A null or empty list
					// takes the empty-directory branch, which creates a placeholder instead of
					// reindexing.
					String[] files = Helper.getFileNamesNotDirectories(RepositoryHandler.getLocation(RepositoryHandler.DATA, study_dirs[i]));

					// if we have some data (valid files) belonging to this study
					if(files != null && files.length != 0) {
						syslog.syslog(6, "Missing study table for study"
								+ " having " + files.length + " file(s) in"
								+ " study directory " + study_dirs[i]
								+ " [Deleted flag: " + stsrecdel + "]");

						if(fix) {
							// schedule Storescps for all the files

							for(int f=0; f<files.length; ++f) {
								// One StorescpReg child task is scheduled per file. File and study
								// are quoted so paths with spaces stay single arguments.
								context.createChildTask("STORESCP_REG", 
										Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) 
										+ ".StorescpReg -e -f \"" 
										+ files[f] + "\" -s \"" + study_dirs[i] + "\"", 
										"class", 
										"DELTA_STORESCP_REG_REINDEX");
							}

							syslog.syslog(6, "StorescpReg task(s) has/have been scheduled"
									+ " for " + files.length + " file(s) for " 
									+ study_dirs[i]);
						}
					} else {
						syslog.syslog(6, "Missing study table for study "
								+ "having empty study directory " + study_dirs[i]
								+ " [Deleted flag: " + stsrecdel + "]");

						if(fix) {
							// empty study directory with no study table entries

							CIHelper.createPlaceholderEntry(study_dirs[i], order.getSourceStudy(true), dcrecdel);
							syslog.syslog(6, "Empty entry has been created"
								+ " for " + study_dirs[i] + " [Deleted flag: " + stsrecdel + "]");
						}
					}
				}
			} catch(SQLException sx) {
				syslog.syslog(3, "SqlException while checking " + 
					study_dirs[i] + ": " + Helper.throwable2String(sx));
			} catch (mellevex.exception.IMException ix) {
				syslog.syslog(3, "IMException while checking " + 
					study_dirs[i] + ": " + Helper.throwable2String(ix));
			}
		}

		try {
			ps.close();
		} catch (SQLException sx) {
			syslog.syslog(3, "SqlException while closing statement: " + Helper.throwable2String(sx));
		}

		return 0;
	}
}
