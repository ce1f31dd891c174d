/*
 * Runs a task that asks Archive to write or refresh an insert-SQL file for every study in the
 * archive table, or for just one study when -s is given. parseArguments stores the overwrite flag
 * and the optional study UID in Properties, and runCommand builds a SELECT on the table named by
 * the ARCHIVETBL environment value and passes each returned study UID, together with the overwrite
 * flag, to Archive.createOrUpdateInsertSQLFile.
 */
package archive;

import mellevex.archive.Archive;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Create insert SQL files for studies in the archive
 * 
 */
public class CreateSQLScript extends IMScript
{
    /**
     * Syslog logger for this task, using the facility named by the LOG_FACILITY environment value.
     */
    static Syslog logger = new Syslog("createSQLScript", 0, 
                                      IMEnvBase.getEnv("LOG_FACILITY"));                            
    /**
     * Parses arguments.
     *
     * RETURN: false - invalid arguments
     *         true - valid arguments
     */
    protected boolean parseArguments(String [] argv, Properties p)
    {
        boolean ok = true;

        try
        {
            // "o" is a bare flag; "s" takes the study UID as its argument.
            GetOpt g = new GetOpt(argv, "os:");
            String opt = null;

            while (null != (opt = g.getNextOption()))
            {
                if ("o".equals(opt))
                {
                    // Overwrite any existing SQL file
                    p.setProperty("overwrite", "true");
                }     
                else if ("s".equals(opt))
                {
                    // Only for this study
                    p.setProperty("study", g.getArgument());
                }  
                else
                {
                    ok = false;
                }
            }

            if (0 != g.getError())
            {
                ok = false;
            }

        } catch (Throwable t) {
            ok = false;
        }

        return ok;
    }

    protected int runCommand(Properties p, int flags, IMScriptContext ctx)
    {
        int rc = 0;
        String study = p.getProperty("study");
        // The flag is true only when -o stored the exact string "true"; when the option is absent
        // the property is null and the flag is false.
        boolean overwrite = "true".equals(p.getProperty("overwrite"));

        String cmd = "SELECT STYIUID FROM " + IMEnvBase.getEnv("ARCHIVETBL");

        if (study != null)
        {
            // The study UID is put into the SQL text through Helper.sqlEncode instead of a bound
            // parameter.
            cmd += " WHERE STYIUID='" + Helper.sqlEncode(study) + "'";
        }

        // try-with-resources closes the result set and then the statement, even when the loop
        // throws.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(cmd);
             ResultSet rs = ps.executeQuery())
        {
            
            while (rs.next())
            {
                // Studies are handled one after another in result order. An exception on one study
                // leaves the loop, so later studies are skipped.
                Archive.createOrUpdateInsertSQLFile(rs.getString(1), overwrite); 
            }
        }
        catch (Throwable t)
        {
            // Every failure, whether in the query or in a file write, gives the same result of 1,
            // and the exception is not logged here.
            rc = 1;
        }

        return rc;
    }

    @Override
    protected String getDisplayName(Properties p)
    {
        return super.getDisplayName(p);
    }

    @Override
    protected String getProperty(String key, Properties p)
    {
        // Answers the "1PST" key with the study UID, or "Unknown study" when the task covers all
        // studies.
        if ("1PST".equals(key))
        {
            return p.getProperty("study", "Unknown study");
        }

        return super.getProperty(key, p);
    }

    protected List<String> getResources(Properties p)
    {
        List <String> l = new ArrayList <String> ();

        l.add("System.NET.@Archive.PUT");

        return l;
    }
}
