/*
 * Runs the daily cleanup, which does nothing unless daily.rec exists under CONF. Only when the
 * mode argument contains "|Purge|" does it make three purge passes over studies with an empty
 * FOLDER, each selected by a MAINST range and an age setting from daily.rec. MAINST 80 to 1000
 * uses PurgeFinal or PurgeShort, 0 to 79 uses PurgeStudy or PurgeLong, and -1000 to -1 uses
 * PurgeOrder on THEDATE instead of RCVDATE. A missing setting skips its pass. Every removed study
 * is logged as an OperLogEntry on the operator log, and the task always returns 0.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class DailyCleanerTask extends IMScript
{
	// convert given Calendar into a standard format date
	String getDateFromCalendar(Calendar date)
	{
		// The date is written as year, two-digit month and two-digit day. Calendar months start at
		// 0, hence the +1, so month index 2 becomes "03".
		String s = "" + date.get(Calendar.YEAR);
		s += Helper.getIntWithZeros(date.get(Calendar.MONTH) + 1, 2);
		s += Helper.getIntWithZeros(date.get(Calendar.DATE), 2);
		return s;
	}

	// get the date given a %days value as absolute date from the current date
	String getAbsoluteDate(String date, Syslog log)
	{
		if(date == null)
			return null;
		String s = null;
		try
		{
			// starting with '-' means sign is already set, otherwise use "-" as a sign
			if(date.startsWith("-"))
			{ // get between "-" and the space
				int spIndex = date.indexOf(' ');
				if(spIndex != -1)
					date = date.substring(1, spIndex);
				else
					date = date.substring(1);
			}
			
			int subDays = Integer.parseInt(date);
			int days = Calendar.DAY_OF_YEAR;
			
			Calendar current = new GregorianCalendar();
			current.add(days, -subDays);
			
			s = getDateFromCalendar(current);
		} 
		catch(Throwable t)
		{ log.syslog(7, "getAbsoluteDate failed: " + Helper.throwable2String(t)); }
		return s;
	}

	void purge(IMScriptContext context, String DtoPurge, int minMainst, int maxMainst, 
			String rcvDateField, Syslog daily)
	{
		String absDate = getAbsoluteDate(DtoPurge, daily);
		if(absDate == null)
			return ;
		//log
		daily.syslog(7, "Purge check: " + absDate + ' ' + minMainst + '-' + maxMainst);
		try
		{
			//select old studies that should be purged
			String query="select PNAME,MODALITY,MAINST,STYIUID,"+rcvDateField+" from "+IMEnvBase.getEnv("STUDYTBL")+
				" where FOLDER='' and MAINST>="+minMainst+" and MAINST<="+maxMainst+" and "+rcvDateField+" <'"+absDate+'\'';
			daily.syslog(7, "Purge query: " + query);
			PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query);
			try
			{
			
			ResultSet rs = pstmt.executeQuery();
			String styiuid;
			String pname;
			String modality;
			while (rs.next())
			{
				styiuid = rs.getString("STYIUID");
				pname = rs.getString("PNAME");
				modality = rs.getString("MODALITY");
				daily.syslog(7, "Purge study: " + styiuid + ' ' + pname);
				
				// Each study has its own try, so one failed removal is logged and the loop goes on
				// to the next row.
				try
				{
					daily.syslog(7, "Purge OK: " + styiuid + ' ' + pname);
					//remove the study
					StudyRemover.removeStudy(context, styiuid, null, null, false);
					//added log entry
					OperLogEntry log = new OperLogEntry(OperLogEntry.LEVEL.STUDY,
							"purge");
					log.setField(OperLogEntry.FIELD.USER, "system");
					log.setField(OperLogEntry.FIELD.STUDY, styiuid);
					log.setField(OperLogEntry.FIELD.PNAME, pname);
					log.setField(OperLogEntry.FIELD.MODALITY, modality);
					log.log(daily, 6);
				}catch(Throwable t)
				{daily.syslog(7, "Purge study: "+styiuid+" failed: "+Helper.throwable2String(t));}
			}
			rs.close();
			}
			finally
			{ pstmt.close(); }

		}
		catch (Throwable t)
		{ daily.syslog(7, "Purge failed: " + Helper.throwable2String(t)); }
	}
	
	/**
	 * The first argument becomes the mode, or an empty string when it is null or absent, and
	 * parsing always succeeds.
	 */
	protected boolean parseArguments(String[] argv, Properties state)
	{
		// extract arguments, if any
		if(argv.length > 0 && argv[0] != null)
			state.setProperty("mode", argv[0]);
		else
			state.setProperty("mode", "");
		return true;
	}
	
	protected int runCommand(Properties state, int flags, IMScriptContext context)
	{
		Syslog genLogger = new Syslog("daily", 0, IMEnvBase.getEnv("LOG_FACILITY"));
		Syslog operSs = new Syslog("daily.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

		// check configuration file
		File f = new File(IMEnvBase.getEnv("CONF")+"/daily.rec");
		if(!f.exists())
		{
			genLogger.syslog(6, "No daily task");
			return 0;
		}

		genLogger.syslog(6, "Daily task processing started");
		IMProperties props = new IMProperties();
		props.recRead(IMEnvBase.getEnv("CONF")+"/daily.rec");
		
		// interpret arguments
		String mode = state.getProperty("mode");
		if(mode == null)
			mode = "";
		
		// The match includes the bars, so a mode of "|Purge|" or "|Purge|Other|" purges, but a
		// bare "Purge" does not.
		if(mode.indexOf("|Purge|") != -1)
		{
			// Purge studies and orders older than the configured number of days
			
			// options:
			// PurgeFinal / PurgeShort
			String DtoPurge = props.getProperty("PurgeFinal");
			if(DtoPurge == null)
				DtoPurge = props.getProperty("PurgeShort");
			
			// PurgeStudy / PurgeLong
			String DtoPurgeStudy = props.getProperty("PurgeStudy");
			if(DtoPurgeStudy == null)
				DtoPurgeStudy = props.getProperty("PurgeLong");
			
			// PurgeOrder
			String DtoPurgeOrder = props.getProperty("PurgeOrder");
			
			// The three MAINST ranges do not overlap, so each study can match at most one pass.
			purge(context, DtoPurge, 80, 1000, "RCVDATE", operSs);
			purge(context, DtoPurgeStudy, 0, 79, "RCVDATE", operSs);
			purge(context, DtoPurgeOrder, -1000, -1, "THEDATE", operSs);
			
		}

		genLogger.syslog(6, "Daily task processing finished");
		return 0;
	}
}
