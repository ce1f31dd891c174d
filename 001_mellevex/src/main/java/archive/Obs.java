/*
 * Runs a task that records obsolescence for one archived study in a property file
 * ".info/obsoleted.rec" inside the study's archive directory. It has three exclusive modes: a
 * timestamp for invalidating objects, a list of file names to mark obsolete, or neither, which
 * marks the whole study obsolete and also sets its status in the archive table. runCommand looks
 * up ARCHDIR, PNAME and MODALITY for the study, checks that the directory is present, and returns
 * early if the study is already wholly obsolete. Each mode that writes the record also writes
 * OperLogEntry records to the operations syslog.
 */
package archive;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Mark files in EP archive as obsolete, or invalidate files
 * Task parameters: -s study instance uid [ -t time ] [ files ]
 *     - t timestamp(YYYYMMDD_hhmmss) for invalidate objects
 */
public class Obs extends IMNetScript 
{
    /**
     * Syslog used for operations log entries, with the facility named by the LOG_OPER_FACILITY
     * environment value.
     */
    static Syslog operLogger = new Syslog("obsArchive", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    protected String getPeer(Properties args)
    {
        return "@Archive @Archive-PUT";
    }

    /**
     * Parses arguments.
     *
     * RETURN: false - invalid arguments
     *         true - valid arguments
     */
    protected boolean parseArguments(String [] argv, Properties p)
    {
        if (argv == null)
        {
            return false;
        }

        boolean ok = true;

        try
        {
            // s and t each take an argument; any remaining words are read afterwards as file
            // names.
            GetOpt g = new GetOpt(argv, "s:t:");
            String opt = null;

            while (null != (opt = g.getNextOption()))
            {
                if ("s".equals(opt))
                {
                    // study instance uid
                    p.setProperty("study", g.getArgument());
                }
                else if ("t".equals(opt))
                {
                    // invalidate time stamp
                    p.setProperty("timestamp", g.getArgument());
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

            // Positional parameters are joined with single spaces, so "a.dcm b.dcm" is stored as
            // one "files" property. The property is left unset when there are none.
            StringBuffer files_buf = new StringBuffer(512);
            String fname = null;

            while (null != (fname = g.getNextParameter()))
            {
                files_buf.append(" ").append(fname);
            }

            if (files_buf.length() > 0)
            {
                // files for setting obsolete 
                p.setProperty("files", files_buf.substring(1));
            }
        } catch (Throwable t) {
            ok = false;
        }

        return ok;
    }

    protected int runCommand(Properties p, int flags, IMScriptContext ctx)
    {
        String study = p.getProperty("study");
        String timestamp = p.getProperty("timestamp");
        String files = p.getProperty("files");

        if (study == null)
        {
            // should never happen
            Helper.ERRORLOG("obsArchive", "No study UID was specified");

            return -1;
        }

        // A timestamp and a file list can't both be given, because the modes below are exclusive.
        if (timestamp != null && files != null)
        {
            // should never happen
            Helper.ERRORLOG("obsArchive", "Both timestamp and file list was specified");

            return -1;
        }
           
        String archDir = null;

        OperLogEntry le = null;
        // The log entry starts at study level. The file-list mode later switches it to object
        // level.
        le = new OperLogEntry(15, OperLogEntry.LEVEL.STUDY, "obsolete");
        le.setField(OperLogEntry.FIELD.STUDY, study);

        try
        {
            // retrieve ARCHDIR from archive database

            PreparedStatement ps = 
                IMEnv.getDB().prepareStatement
                ("select ARCHDIR, PNAME, MODALITY from " + IMEnvBase.getEnv("ARCHIVETBL")
                 + " where STYIUID=?");
            try
            {
                ps.setString(1, study);
                ResultSet rs = ps.executeQuery();

                // The study's patient name and modality are copied into the log entry from the
                // same row as ARCHDIR.
                if (rs.next())
                {
                    archDir = rs.getString("ARCHDIR");
                    le.setField(OperLogEntry.FIELD.PNAME, rs.getString("PNAME"));
                    le.setField(OperLogEntry.FIELD.MODALITY, rs.getString("MODALITY"));
                } 
                else
                {   
                    // not in archive
                    rs.close();

                    Helper.ERRORLOG("obsArchive", "Study (" + study + ") was not found in Archive database");

                    return -1;
                }

                rs.close();
            }
            finally
            {
                ps.close();
            }

        } catch (SQLException se) {
            Helper.ERRORLOG("obsArchive", "SQL exception: " + Helper.throwable2String(se));

            return 1;
        }

        String studyDir = 
            IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir + "/" + study;
        File f = new File(studyDir);
        
        // A missing study directory gives 1, the same code used for database failures.
        if (!f.exists())
        {
            Helper.ERRORLOG("obsArchive", studyDir + " does not exist, Archive is probably umounted");
            
            return 1;
        }
        
        String fname = f.getAbsolutePath() + "/.info";
        
        f = new File(fname);
        
        // The .info directory is created if it is missing, so the record file can be written into
        // it.
        if (!f.exists())
        {
            f.mkdir();
        }
        
        fname = f.getAbsolutePath() + "/obsoleted.rec";
        
        IMProperties obsoleted = new IMProperties();
        
        obsoleted.recRead(fname);
        
        // A study already marked obsolete as a whole ends here with 0, whatever the mode, and
        // nothing is written or logged.
        if ("true".equals(obsoleted.getProperty("WHOLE")))
        {
            // is already set obsolete
            return 0;
        }
        
        if (timestamp != null)
        {
            // invalidate objects

            if (!timestamp.matches("[0-9]{8}_[0-9]{6}"))
            {
                Helper.ERRORLOG("obsArchive", "Invalidate time stamp (" + timestamp + ") is invalid");

                return -1;
            }

            // split YYYYMMDD_hhmmss into date and time
            String idate = timestamp.substring(0, 8);
            // Index 8 holds the underscore, so the time part starts at index 9.
            String itime = timestamp.substring(9);

            obsoleted.setProperty("INVALIDATE_DATE", idate);
            obsoleted.setProperty("INVALIDATE_TIME", itime);

            // Invalidation writes only the two INVALIDATE fields, keeps the other keys in the
            // record, and does not touch the database.
            obsoleted.recWrite(fname);

            le.setField(OperLogEntry.FIELD.MESSAGE, "Invalidate: " + timestamp);
            le.log(operLogger, 6);

            return 0;

        } else if (files == null) {
            // set study obsolete

            obsoleted.setProperty("WHOLE", "true");
            
            // The database status is updated before the record file is written, so an SQL failure
            // returns 1 and leaves WHOLE unset on disk.
            try
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement
                    ("update " + IMEnvBase.getEnv("ARCHIVETBL") +
                     " set ARCHST=-100 where STYIUID=?");
                try
                {
                    ps.setString(1, study);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
                
            } catch (SQLException se) {
                Helper.ERRORLOG("obsArchive", "SQL exception: " + Helper.throwable2String(se));
                return 1;
            }

            obsoleted.recWrite(fname);

            // Log obsolete message
            le.log(operLogger, 6);

            return 0;

        } else {
            // file(s) for setting obsolete

            TreeSet hash = new TreeSet<String> (); 
            // The FILES set is the union of names already stored and names requested. TreeSet
            // sorts them and drops repeats, so stored "b a" plus requested "a c" is written as "a
            // b c".
            String obsoletedFiles = obsoleted.getProperty("FILES");
            
            if (obsoletedFiles != null)
            {
                StringTokenizer st = new StringTokenizer(obsoletedFiles);
                
                while (st.hasMoreTokens())
                {
                    hash.add(st.nextToken());
                }
            }
        
            StringTokenizer st = new StringTokenizer(files);
            
            while (st.hasMoreTokens())
            {
                hash.add(st.nextToken());
            }
            
            StringBuffer sb = new StringBuffer(512);
            Iterator iter = hash.iterator();
            
            while (iter.hasNext())
            {
                sb.append(" ").append((String) iter.next());
            }
            
            // substring(1) drops the leading space added before the first name.
            obsoleted.setProperty("FILES", sb.substring(1));
            obsoleted.recWrite(fname);
            
            le.setLevel(OperLogEntry.LEVEL.OBJECT);
            // One object-level log entry is written for each requested name, including repeats,
            // while the record keeps each name only once.
            st = new StringTokenizer(files);
            
            while (st.hasMoreTokens())
            {
                le.setField(OperLogEntry.FIELD.FNAME, st.nextToken());
                le.log(operLogger, 6);
            }
        }
        
        return 0;
    }

/**
* Returns the study UID for the 1PST key, otherwise the inherited value.
* @param key The property key.
* @param p The parameters object set for the task.
*/
    @Override
    protected String getProperty(String key, Properties p)
    {
        // The key "1PST" returns the study UID, or "Unknown study" when none was given.
        if ("1PST".equals(key))
        {
            return p.getProperty("study", "Unknown study");
        }

        return super.getProperty(key, p);
    }

/**
 * Returns the display name of this task.
 * @param p The parameters object set for the task.
 * @return The display name of this task.
 */
    protected String getDisplayName(Properties p)
    {
        return "Sets study obsolete/Invalidates objects in EP archive";
    }

/**
 * Returns the list of access resources used by the task.
 * @param p The parameters object set for the task.
 * @return The list of resources.
 */
    protected List<String> getResources(Properties p)
    {
        List <String> l = new Vector <String> ();

        l.add("System.NET.@Archive.PUT");

        return l;
    }
    /**
     * Picks the description in the same order runCommand picks its mode: timestamp first, then
     * file list, then whole study.
     */
    protected String toPrintString(Properties p)
    {
        String study = p.getProperty("study");
        String timestamp = p.getProperty("timestamp");
        String files = p.getProperty("files");
        StringBuffer buf = new StringBuffer(256);

        if (timestamp != null)
        {
            buf.append("Invalidates objects in archive acquired before ").append(timestamp)
                .append(" for ").append(study);
        }
        else if (files != null)
        {
            buf.append("Sets file(s) obsolete in the archive for ").append(study);
        } 
        else
        {
            buf.append("Sets study (").append(study).append(") obsolete in the archive");
        }

        return buf.toString();
    }
}
