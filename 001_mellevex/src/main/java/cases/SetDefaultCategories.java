/*
 * A standalone program that gives every row of the Target table a category: rows whose HOST is in
 * the IP list read from localIPs.cfg under CONF get 2, and all other rows get 1. Rows are read
 * with one statement, and each row is updated through its own statement, which is closed after
 * use.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.IPMaskList;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Sets default categories for routing targets <br>
 *
 * Targets whose host is in the local IP list (&lt;CONF&gt;/localIPs.cfg)
 * get category 2, all others category 1.
 */
public class SetDefaultCategories
{

	public static void main(String[] a_args)
	{
		Helper.DEBUG("SetDefaultCategories RUNS");
		try
		{
			Statement l_stHosts = IMEnv.getDB().createStatement();
			String l_tableName = "Target";
			//builds IP list
			String l_ips = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/localIPs.cfg");
			// A missing file is treated as an empty list instead of an error.
			if (null == l_ips)
				l_ips = "";

			IPMaskList l_ipList = new IPMaskList(l_ips);
			ResultSet l_rs = l_stHosts.executeQuery("SELECT ID, HOST FROM " + l_tableName);
			while (l_rs.next())
			{
				String l_category = "1";
				String l_id = l_rs.getString("ID");
				// Rows without an ID are skipped, since the update selects by ID.
				if (l_id == null)
					continue;

				String l_host = l_rs.getString("HOST");
				// A null HOST keeps category 1.
				if (l_host != null && l_ipList.contains(l_host))
					l_category = "2";

				Statement l_stm = IMEnv.getDB().createStatement();
				String l_updStr = "update " + l_tableName + " set CATEGORYID='" +
					l_category + "' where ID='" + l_id + "'";
				Helper.DEBUG("SetDefaultCategories",
					"Update: " + l_updStr);
				l_stm.executeUpdate(l_updStr);
				l_stm.close();
			}

			l_stHosts.close();
		} catch (Throwable t)
		{
			// Any failure is printed, logged and rethrown as a RuntimeException, so main ends with
			// an exception.
			System.out.println("SetDefaultCategories" +
				" EXCEPTION: " + Helper.throwable2String(t));
			Helper.ERRORLOG("SetDefaultCategories",
				"EXCEPTION: " + Helper.throwable2String(t));
			throw new RuntimeException(Helper.throwable2String(t));
		}
	}

}
