/*
 * Runs a task that retrieves a study from the archive, or merges it, by starting one shell child
 * task per archived object file. runCommand reads archive.cfg to decide whether merge mode is
 * allowed, looks up the study's ARCHDIR in the archive table, and lists the study directory under
 * ARCHIVE_DIR. It refuses obsolete studies unless forced, then stores the source, archive and mode
 * options in the study's StoreState before it creates any child task. Files that are empty,
 * hidden, directories or marked obsolete are skipped, and each remaining file becomes a
 * getobject.sh or mergeobject.sh call with shell-quoted arguments.
 */
package archive;

import mellevex.archive.ObsInfo;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Get/merge study or image from EP archive
 * Task parameter: -s study instance uid
 */

public class Get extends IMNetScript
{
    protected String getPeer(Properties args)
    {
        // Fixed peer string for the network task framework, pointing at the archive GET side.
        return "@Archive @Archive-GET";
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
            // f and m are bare flags; s takes the study UID.
            GetOpt g = new GetOpt(argv, "fms:");
            String opt = null;

            while (null != (opt = g.getNextOption()))
            {
                if ("f".equals(opt))
                {
                    // force getting obsolete study/files
                    p.setProperty("forced", "true");
                }      
                else if ("m".equals(opt))
                {
                    // merge mode?
                    p.setProperty("merge", "true");
                }
                else if ("s".equals(opt))
                {
                    // study instance uid option for study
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
        String study = p.getProperty("study");
        boolean forced = "true".equals(p.getProperty("forced"));
        boolean merge = "true".equals(p.getProperty("merge"));

        if (null == study)
        {
            // Should never happen
            Helper.ERRORLOG("archive_get", "Missing parameter: study instance uid");
            return -1;
        }

        // Merge mode is on only when archive.cfg has Archive=readonly and DoMerge=true together;
        // any other combination, or missing keys, leaves it at 0.
        int mergeMode = 0;
        String archiveMode = 
            IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
                                    "Archive");
        String doMerge = 
            IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
                                    "DoMerge");

        if ("readonly".equals(archiveMode) && "true".equals(doMerge))
        {
            mergeMode = 1;
        }

        // A merge request (-m) is refused with 1 unless the configuration enables merge mode. The
        // reverse case is allowed: with merge mode on and no -m, files still go through
        // mergeobject.sh under the GET_OBJECT task name.
        if (merge && (mergeMode == 0))
        {
            // We should not be here
            Helper.ERRORLOG("archive_get", "Archive is not in merge mode");
            return 1;
        }

        try
        {
            String lid = DotcomConfig.selfId();
            String archDir = null;

            PreparedStatement ps = 
                IMEnv.getDB().prepareStatement
                ("select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL")
                 + " where STYIUID=?");
            try
            {
                ps.setString(1, study);
                ResultSet rs = ps.executeQuery();

                // A study missing from the archive table is treated as bad input and gives -1,
                // while a listing failure below gives 1.
                if (rs.next())
                {
                    archDir = rs.getString("ARCHDIR");
                }
                else 
                {
                    Helper.ERRORLOG("archive_get", "study (" + study + ") is not found in Archive database");
                    // The result set is closed by hand before the early return; the finally block
                    // then closes the statement.
                    rs.close();

                    return -1;
                }
                rs.close();
            }
            finally
            {
                ps.close();
            }
            
            // The study lives under the ARCHIVE_DIR value, then ARCHDIR, then the study UID, for
            // example "/arch/A01/1.2.3".
            String studyDir = 
                IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir + "/" + study;
            ObsInfo obsInfo = new ObsInfo(studyDir);
            File[] files = (new File(studyDir)).listFiles();
            
            // listFiles returns null when the path can't be read as a directory, so this test
            // catches a missing or unmounted archive before any child task is created.
            if (files == null)
            {
                Helper.ERRORLOG("archive_get", "Archive directory (" + 
                         studyDir + ") could not be listed, Archive is probably unmounted");
                return 1;
            }
            
            // -f only lifts the study-level obsolete check. Files marked obsolete one by one are
            // skipped below even when forced.
            if (obsInfo.isStudyObsolete() && !forced)
            {
                Helper.ERRORLOG("archive_get", "Study (" + study + ") is obsolete");
                return -1;
            }
            
            // The study's stored state is loaded and then updated with the source and archive
            // identity built from the local id, before any child tasks start.
            StoreState state = new StoreState(study);
            
            state.load();
            
            Vector<String> v_args = new Vector<String>();
            
            v_args.add("--source");
            v_args.add("@Archive-" + lid);
            v_args.add("--archive");
            v_args.add("@Archive-" + lid);
            
            // In merge mode the stored state also gets the process mode from self.rec, "Process"
            // by default, and owner "yes".
            if (mergeMode != 0)
            {
                String processMode = 
                    IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec",
                                            "ProcessMode", "Process");
               
                v_args.add("--processmode");
                v_args.add(processMode);
                v_args.add("--owner");
                v_args.add("yes");
            }
            
            state.modify(v_args);
            
            for (int i = 0 ; i < files.length ; ++i)
            {
                if (files[i].isDirectory() == false && files[i].isHidden() == false)
                {
                    // Zero-length files are logged and skipped, so they produce no child task, but
                    // the task still returns 0.
                    if (files[i].length() == 0)
                    {
                        Helper.ERRORLOG("archive_get", files[i].getPath() + " has a size of 0 bytes");
                    }
                    else 
                    {
                        String fname = files[i].getName();
                        
                        if (obsInfo.isFileObsolete(fname) == false)
                        {
                            // In merge mode an ARCHIVEMERGE reference is created for the study and
                            // file before the child task that handles it is queued.
                            if (mergeMode != 0)
                            {
                                ReferenceCounter.createReference
                                    ("ARCHIVEMERGE", study, fname);
                            }
                            
                            // The task name follows the -m request, while the script path below
                            // follows the configured merge mode, so the two can differ.
                            String task_name = (merge ? "MERGE_ARCHIVE_OBJS" : "GET_OBJECT");
                            StringBuffer task_args = new StringBuffer(256);
                            
                            task_args.append(IMEnvBase.getEnv("ARCHIVE_HOME"));
                            
                            if (mergeMode != 0)
                            {
                                task_args.append("/mergeobject.sh");
                            }
                            else
                            {
                                task_args.append("/getobject.sh");
                            }
                            
                            // Each argument is quoted as a single shell word because the command
                            // is run with "sh".
                            task_args.append(" ").append(shellQuote(study));
                            task_args.append(" ").append(shellQuote(fname));
                            task_args.append(" ").append(shellQuote(studyDir));
                            
                            ctx.createChildTask(task_name, task_args.toString(), "sh");
                        }
                    }
                }
            }
            
            // 0 means the child tasks were queued; whether each file is then retrieved depends on
            // those tasks.
            return 0;
            
        } catch (Exception e) {
            Helper.ERRORLOG("archive_get", "Exception caught: " + Helper.throwable2String(e));
            return 1;
        }
    }

    /**
     * Quotes a value as a single shell word.
     */
    private static String shellQuote(String s)
    {
        // Wraps the value in single quotes and replaces each embedded quote with '\'' so sh
        // rebuilds it; for example O'Brien becomes 'O'\''Brien'. A null value throws
        // NullPointerException.
        return "'" + s.replace("'", "'\\''") + "'";
    }

/**
* Returns the study UID for the 1PST key, otherwise the inherited value.
* @param key The property key.
* @param p The parameters object set for the task.
*/
    @Override
    protected String getProperty(String key, Properties p)
    {
        // The key "1PST" returns the study UID, or "Unknown study" if none was set.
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
        if("true".equals(p.getProperty("merge")))
        {
            return "Merge study from legacy EP archive to enterprise archive";
        }
        else
        {
            return "Retrieve study from EP archive";
        }
    }

/**
 * Returns the list of access resources used by the task.
 * @param p The parameters object set for the task.
 * @return The list of resources.
 */
    protected List<String> getResources(Properties p)
    {
        List <String> l = new Vector <String> ();

        // Asks for the archive GET resource, while ApplyChanges and Obs ask for PUT.
        l.add("System.NET.@Archive.GET");
        return l;
    }

    /**
     * Builds the task description from the stored merge, study and forced options; a missing study
     * prints as "null".
     */
    protected String toPrintString(Properties p)
    {
        String study = p.getProperty("study");
        boolean forced = "true".equals(p.getProperty("forced"));
        boolean merge = "true".equals(p.getProperty("merge"));
        StringBuffer buf = new StringBuffer(256);

        if (merge)
        {
            buf.append("Merge study ").append(study)
                .append(" from legacy EP archive to enterprise archive");
        }
        else
        {
            buf.append("Get study ").append(study)
                .append(" from EP archive");
        }

        if (forced)
        {
            buf.append(" [force getting obsolete study/files]");
        }

        return buf.toString();
    }
}
