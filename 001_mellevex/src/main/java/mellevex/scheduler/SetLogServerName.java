/*
 * Command-line entry point that sets the log-server column, the database column mapped from field
 * "0LLS", to this server's id in every row of both the scheduler log table and its archive table.
 */
package mellevex.scheduler;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.Statement;

public class SetLogServerName {

    public static void main(String[] args)
    {
        try {
            Statement st = IMEnv.getDB().createStatement();
            try {

            String tn = "SchedulerLog";
            String ta = "SchedulerLogArchive";
            String fn = IMBaseFieldManager.staticGetDbName("0LLS");  // Field-Name ("Log-Location-Server")

            String id = DotcomConfig.selfId();
            // With no self id nothing is updated; neither statement has a where clause, so each
            // row is overwritten.
            if (id != null) {
				String sql = "update " + tn + " set " + fn +"='" + id + "'";
				Helper.DEBUG("SetLogServerName", "Update: " + sql);
				st.executeUpdate(sql);
				sql = "update " + ta + " set " + fn +"='" + id + "'";
				Helper.DEBUG("SetLogServerName", "Update(2): " + sql);
				st.executeUpdate(sql);
			}
            } finally {
                st.close();
            }
        } catch (Throwable e) {
            // Any failure is printed, logged and rethrown unchecked, so the run ends with an
            // error.
            System.out.println("SetLogServerName EXCEPTION: " + Helper.throwable2String(e));
            Helper.ERRORLOG("SetLogServerName", "EXCEPTION: " + Helper.throwable2String(e));
            throw new RuntimeException(Helper.throwable2String(e));
        }
    }
}
