package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CIHelper
{
	/**
	 * A helper function to do the following three steps:
	 * 
	 * 1) add an dcreg reference to the OBJECTFILE reference counter of the file
	 * 2) create a dcreg task file
	 * 3) write a message to the debug outputStream of the CIObject element
	 * 
	 * If step 1) fails, the functions returns with a false value and does not
	 * execute steps 2) and 3). 
   *
	 */
	static boolean reindexObject(CIObject obj, String study, String object) throws IOException
	{
		// The reference must be added first. If it fails, no task is queued and the caller gets
		// false.
		if (!ReferenceCounter.addReference("OBJECTFILE", study + "/" + object, "dcreg"))
		{
			obj.DEBUG("No dcreg reference could be added to the OBJECTFILE reference counter of " + study + "/" + object);
			return false;
		}

		// The DCREG task is created only after the dcreg reference exists.
		CreateTaskFile.createTaskFileNative(
				"DCREG",
				"cases.Dcreg -s " + study + " -f " + object + " -r",
				"class",
				"DELTA_DCREG_CHECKINTEGRITY");

		obj.DEBUG("Dcreg task for " + study + "/" + object + " has been created");
		
		return true;
	}


	/**
	 * reindexStudy
	 * 
	 * @param obj
	 * @param study
	 * @return true if the reindex script exited with 0
	 */
	static boolean reindexStudy(CIObject obj, String study)
	{  
		// The study is passed as the last argument, after "-r".
		String[] args = {
			IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh",
			"-r",
			study
		};
		
		// Any non-zero exit code of the script yields false.
		return Helper.runCommandEx(args, null).getExitCode() == 0;
	}


	/**
   * createPlaceholderEntry
   * 
   * @param styiuid
   * @param device
   * @param isDcentered
   */
  static void createPlaceholderEntry(String styiuid, String device, 
  		                               boolean isDcentered) throws SQLException
  {
		// The table name comes from STUDYTBL, and the values are bound as parameters. Dcstudy_D
		// holds "yes" or "no".
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"insert into " + IMEnvBase.getEnv("STUDYTBL")+ "(STYIUID, SRCSTUDY, Dcstudy_D) VALUES (?,?,?)");
		try
		{
			stmt.setString(1, styiuid);
			stmt.setString(2, device);
			stmt.setString(3, isDcentered ? "yes" : "no");
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
  }
  
  
	/**
   * setStudyTableEntryDeleted
   * 
   * @param study
   * @param isDcentered
   * @throws SQLException
   */
  static void setStudyTableEntryDeleted(String study, boolean isDcentered) throws SQLException
  {
		// Only the Dcstudy_D flag changes. A study with no row updates nothing and raises no
		// error.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"update "+IMEnvBase.getEnv("STUDYTBL")+" set "+
				"Dcstudy_D=? "+
				"where STYIUID=?");
		try
		{
			stmt.setString(1, isDcentered ? "yes" : "no");
			stmt.setString(2, study);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
  }    
}
