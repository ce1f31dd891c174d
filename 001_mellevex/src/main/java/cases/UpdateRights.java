package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UpdateRights
{

    public static void main(String argv[])
    {
        String sQuery = "";
        try
        {
            sQuery = "select RIGHTSVERSION from Env";
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sQuery);
            int rightsVersion = 0;
            // An empty Env table counts as version 0, so every upgrade step runs.
            if (rs.next())
            {
                rightsVersion = rs.getInt("RIGHTSVERSION");
            }

            // For each new rightsversion, add update commands for the rights,
            // see below for example.
            // Each step has to increase rightsVersion and modify the database
            final int UPDATE_TO_VERSION = 1;
            // Each step is guarded by the version it upgrades from; a new step needs rightsVersion
            // < 2 and so on.
            if (rightsVersion < 1)
            {
                System.out.print("Upgrading rights to level " + UPDATE_TO_VERSION + "...");
                // Add 'JK' to every access entry whose rights contain 'R'.
                sQuery = "update " + IMEnvBase.getEnv("ACCESSTBL") + " set RIGHTS=CONCAT(RIGHTS,'JK') where RIGHTS like '%R%'";
                IMEnv.getDB().createStatement().executeUpdate(sQuery);

                // Add 'T' to every access entry with 'R' that does not have 'T' yet.
                sQuery = "update " + IMEnvBase.getEnv("ACCESSTBL") + " set RIGHTS=CONCAT(RIGHTS,'T') where RIGHTS like '%R%' and not RIGHTS like '%T%'";
                IMEnv.getDB().createStatement().executeUpdate(sQuery);
                System.out.println(" done.");
            }
            // This runs even when no step was needed. It writes the literal 1, which has to move
            // together with UPDATE_TO_VERSION.
            sQuery = "update Env set RIGHTSVERSION=1";
            if (IMEnv.getDB().createStatement().executeUpdate(sQuery) == 0)
            {
                sQuery = "insert into Env (RIGHTSVERSION) values (1)";
                IMEnv.getDB().createStatement().executeUpdate(sQuery);
            }

        }
        catch (SQLException e)
        {
            System.out.println("\nThe query/update \"" + sQuery + "\" caused: " + Helper.toString(e));
            Helper.ERRORLOG("The query/update \"" + sQuery + "\" caused: " + Helper.toString(e));
            System.exit(1);
        }
    }
}
