/*
 * Moves old rows from a table into its archive table for each entry in archivetables.conf, which
 * is read through DualPropsConfigReader from two locations. Each property key names the table and
 * its value is an age in days. Only "SchedulerLog" is handled, and its archive table comes from
 * SCHEDULERLOGARCHIVETBL. Any other key throws, and main logs the exception and rethrows it as a
 * RuntimeException, so the keys after it are not processed.
 */
package cases;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * Move rows from tables to archive tables, both in the same database, it is intended
 * for tables like SchedulerLog.
 *
 */
public class ArchiveTables
{
	/**
	 * The cutoff is now minus val days, turned into a day string by Helper.calcDayStr; val "30"
	 * selects rows dated before the day thirty days back. A non-numeric val throws
	 * NumberFormatException to the caller. The statement is closed in finally whether or not a
	 * step fails.
	 */
	private static void copyRows(String key, String val)
	throws IMException, SQLException
	{
		String table = key, archivetable = "";
		String stringDate = "";
		GregorianCalendar calendarDate = null;
		int days = 0;
		Statement stmt = null;
		String query = "";

		if("SchedulerLog".equals(key))
		{
			archivetable = IMEnvBase.getEnv("SCHEDULERLOGARCHIVETBL");
			stmt = IMEnv.getDB().createStatement();
			try
			{
			calendarDate = new GregorianCalendar();
			days = Integer.parseInt(val);
			calendarDate.add(Calendar.DAY_OF_YEAR,-days);
			stringDate = Helper.calcDayStr(calendarDate);
			//copy to archive from original table
			query = "insert into " + archivetable + " (select * from " + table + " where LOGEVENTDATE<'" + stringDate + "')";
			Helper.DEBUG("ArchiveTables","Update: "+query); 
			stmt.executeUpdate(query);
			//copy to original table (if archive table has a subset of original table rows)
			query = "insert into " + table + " (select * from " + archivetable + " where LOGEVENTDATE>='" + stringDate + "')";
			Helper.DEBUG("ArchiveTables","Update2: "+query); 
			stmt.executeUpdate(query);
			// The update has no where clause, so it writes the cutoff into LOGTIMESTAMP of every
			// row of the ENVTBL table.
			query = "update " + IMEnvBase.getEnv("ENVTBL") + " set LOGTIMESTAMP='" + stringDate + "'";
			Helper.DEBUG("ArchiveTables","Timestamp: "+query); 
			stmt.executeUpdate(query);
			//delete from original table (and then from archive)
			query = "delete from " + table + " where LOGEVENTDATE<'" + stringDate + "'";
			Helper.DEBUG("ArchiveTables","Delete: "+query); 
			stmt.executeUpdate(query);
			query = "delete from " + archivetable + " where LOGEVENTDATE>='" + stringDate + "'";
			Helper.DEBUG("ArchiveTables","Delete: "+query); 
			stmt.executeUpdate(query);
			}
			finally
			{
				stmt.close();
			}
		}
		else
		{
			throw new IMException("Unhandled table name: "+key);
		}
	}
	
	/**
	 * Keys come from a properties enumeration, so the tables are processed in no fixed order, and
	 * the first failure ends the run.
	 */
	public static void main(String[] args)
	{
		try
		{
			DualPropsConfigReader reader = new DualPropsConfigReader(IMEnvBase.getEnv("CONF")+"/archivetables.conf",
				IMEnvBase.getEnv("CASES_HOME")+"/cfg/archivetables.conf");
			IMProperties props = reader.getProperties();
			Enumeration keys = props.keys();
			String key, val;
			while(keys.hasMoreElements())
			{
				key = (String)keys.nextElement();
				val = props.getProperty(key);
				copyRows(key, val);
			}
		}
		catch(Exception ex)
		{
			Helper.ERRORLOG("ArchiveTables","EXCEPTION: "+Helper.throwable2String(ex)); 
			throw new RuntimeException(ex);
		}
		return;
	}
}//ArchiveTables
