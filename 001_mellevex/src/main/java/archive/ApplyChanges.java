/*
 * Runs a queued task that applies a PbR change file to archived objects, in either a new mode
 * keyed by study UID or an older mode keyed by an object file or study directory. parseArguments
 * turns the command-line options into Properties, and runCommand reads them back, checks the paths
 * and then takes one of the two modes. Both modes wrap the call into Archive inside a per-study
 * lock from Archive.PUT_LOCKS, and that lock is released in a finally block. Return codes are 0 on
 * success, -1 for bad or missing input, and 1 when the lock is busy or the apply step fails.
 */
package archive;

import mellevex.archive.Archive;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Apply changes to object(s) in EP archive
 * 
 */
public class ApplyChanges extends IMNetScript
{
    /**
     * Returns the fixed peer string the network task framework uses for this task; it does not
     * depend on the arguments.
     */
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
        // A null argument vector is rejected here, before GetOpt is built.
        if (argv == null)
        {
            return false;
        }

        boolean ok = true;

        try
        {
            // In the option string, a letter followed by a colon takes an argument: s, p, o and d
            // each take a value, while n is a bare flag.
            GetOpt g = new GetOpt(argv, "s:p:o:d:n");
            String opt = null;

            while (null != (opt = g.getNextOption()))
            {
                if ("p".equals(opt))
                {
                    // Path to PbR file
                    p.setProperty("pbrPath", g.getArgument());
                }
                else if ("s".equals(opt))
                {
                    // study instance uid
                    p.setProperty("study", g.getArgument());
                }
                else if ("o".equals(opt))
                {
                    // path to object file (legacy)
                    p.setProperty("objectPath", g.getArgument());
                }
                else if ("d".equals(opt))
                {
                    // path to study directory
                    p.setProperty("dirPath", g.getArgument());
                } 
                else if ("n".equals(opt))
                {
                    // nolock - do not lock if set
                    p.setProperty("nolock", "true");
                } 
                else
                {
                    ok = false;
                }
            }

            // A parse error that GetOpt recorded also marks the arguments invalid, even when every
            // option letter was recognised.
            if (0 != g.getError())
            {
                ok = false;
            }

        } catch (Throwable t) {
            // Any exception raised while parsing, such as a value option with no argument, is
            // turned into an invalid-arguments result instead of being passed up.
            ok = false;
        }

        return ok;
    }

    /**
     * Checks that the PbR file exists as a regular file and then chooses the mode: with no study
     * option it hands over to handleLegacy, and otherwise it needs an existing study directory and
     * applies the changes there under the study lock.
     */
    protected int runCommand(Properties p, int flags, IMScriptContext ctx)
    {
        String pbrPath = p.getProperty("pbrPath");
        String objectPath = p.getProperty("objectPath");
        String dirPath = p.getProperty("dirPath");
        String study = p.getProperty("study");

        // The PbR file is required in both modes, so it is checked before the mode is chosen.
        if (pbrPath == null)
        {
            Helper.ERRORLOG("ApplyChanges", "No PbR file was provided");

            return -1;
        }
        if (!new File(pbrPath).isFile())
        {
            Helper.ERRORLOG("ApplyChanges", 
                     "PbR file " + pbrPath + 
                     " does not exist or is not a regular file");

            return -1;
        }

        // Locking is on unless -n set nolock to true. With the property absent the default "false"
        // matches, so lockStudy becomes true.
        if (study == null)
        {
            // handle legacy task
            return handleLegacy(pbrPath, objectPath, dirPath, 
                                "false".equals(p.getProperty("nolock", "false")));
        }

        // handle new task

        if (dirPath == null)
        {
            Helper.ERRORLOG("ApplyChanges", "No directory was provided");

            return -1;
        }
        if (!new File(dirPath).isDirectory())
        {
            Helper.ERRORLOG("ApplyChanges", 
                     dirPath + " does not exist or is not a directory");

            return -1;
        }

        int rc = 0;

        // This path takes the study lock whatever nolock says. A lock that can't be taken ends the
        // task with 1 and nothing is applied.
        if (!Archive.PUT_LOCKS.lock(study, 5)) 
        {
            Helper.DEBUG("ArchivePut", study + " could not be locked");
            return 1;
        }

        // No catch block here, so an exception from applyChangesToDirectory propagates, but the
        // finally block still releases the lock.
        try
        {
            if (!Archive.applyChangesToDirectory(dirPath, pbrPath))
            {
                rc = 1;
            }

        } finally {
            Archive.PUT_LOCKS.release(study);
        }

        return rc;
    }

    /**
     * Handle legacy task.
     */
    int handleLegacy(String pbrPath, String objectPath, String dirPath, 
                     boolean lockStudy)
    {
        // Works out a study UID for locking: the study directory's name if a directory was given,
        // otherwise the name of the PbR file's parent directory.
        String study = null;
        
        // Exactly one of objectPath and dirPath must be set. Both set, or neither set, returns -1.
        if (objectPath != null)
        {
            if (dirPath != null)
            {
                Helper.ERRORLOG("ApplyChanges", 
                         "Both object file and study directory was provided");

                return -1;
            }
        }
        else 
        {
            if (dirPath != null)
            {
                File study_dir = new File(dirPath);
                
                if (!new File(dirPath).isDirectory())
                {
                    Helper.ERRORLOG("ApplyChanges", 
                             dirPath + " does not exist or is not a directory");
                    
                    return -1;
                }

                // The last path component is the study, so a dirPath of "/data/1.2.3" locks study
                // "1.2.3".
                study = study_dir.getName();
            }
            else
            {
                Helper.ERRORLOG("ApplyChanges", 
                         "Neither object file nor study directory was provided");

                return -1;
            }
        }

        // When only an object file was given, the PbR file's parent directory name is used as the
        // study, for example "1.2.3" for "/x/1.2.3/changes.pbr". It stays null for a bare file
        // name with no parent.
        if (study == null)
        {
            File pbrParent = new File(pbrPath).getParentFile();
            study = (pbrParent != null) ? pbrParent.getName() : null;
        }
            
        int rc = 0;
        // With no study name there is nothing to lock, so the apply step runs unlocked.
        boolean lockit = lockStudy && (study != null);

        // The lock is tried only when lockit is true. The finally block below releases it under
        // the same condition, so lock and release stay paired.
        if (lockit && !Archive.PUT_LOCKS.lock(study, 5)) 
        {
            Helper.DEBUG("ArchivePut", study + " could not be locked");
            return 1;
        }

        try
        {
            if (dirPath != null)
            {
                rc = (Archive.applyChangesToDirectory(dirPath, pbrPath) ? 0 : 1);
            }
            else
            {
                File obj_f = new File(objectPath);

                // A missing object file is not an error at once: it may be a path under the
                // temporary area that must be mapped into the archive directory.
                if (!obj_f.isFile())
                {
                    String ep = 
                        IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", 
                                                "ARCHIVE_TEMPDIR",  
                                                IMEnvBase.getEnv("ARCHIVE_TEMPDIR"));

                    // ep is the temporary directory, read from archive.cfg with the
                    // ARCHIVE_TEMPDIR environment value as fallback. Only paths under it are
                    // remapped.
                    if (objectPath.startsWith(ep))
                    {
                        // handle EP object

                        if (study == null)
                        {
                            // Falls back to the object file's parent directory name as the study
                            // UID.
                            String obj_dir = obj_f.getParentFile().getName();
                            
                            study = obj_dir;
                        }
                        if (study == null)
                        {
                            Helper.ERRORLOG("ApplyChanges", 
                                     "Study could not be detected for bbject file " 
                                     + objectPath);
                            
                            return -1;
                        }

                        String archDir = null;

                        // retrieve ARCHDIR from archive database

                        PreparedStatement ps = 
                            IMEnv.getDB().prepareStatement
                            ("select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL")
                             + " where STYIUID=?");
                        try
                        {
                            ps.setString(1, study);
                            ResultSet rs = ps.executeQuery();

                            if (rs.next())
                            {
                                archDir = rs.getString("ARCHDIR");
                            }
                            rs.close();
                        } finally {
                            ps.close();
                        }

                        // A study with no row in the archive table ends with 0 and no changes are
                        // applied.
                        if (archDir == null)
                        {
                            return 0;
                        }

                        // replace the temporary directory prefix with the archive directory
                        String new_ep = 
                            IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir;
                        // Replaces the temporary prefix with the study's archive location. With ep
                        // "/tmp/ep", ARCHIVE_DIR "/arch" and ARCHDIR "A01", "/tmp/ep/1.2.3/o.dcm"
                        // becomes "/arch/A01/1.2.3/o.dcm".
                        String op = 
                            new_ep + objectPath.substring(ep.length());

                        if (pbrPath.startsWith(ep))
                        {
                            pbrPath = new_ep + pbrPath.substring(ep.length());
                        }

                        // The recursive call passes dirPath null and lockStudy false because this
                        // call may already hold the study lock, and this call's finally block
                        // releases it once the inner result is returned.
                        return handleLegacy(pbrPath, op, null, false);
                    }
                    else
                    {
                        Helper.ERRORLOG("ApplyChanges", 
                                 "Object file " + objectPath + " does not exist or is not a regular file");

                        return -1;
                    }
                } 
                else 
                {
                    rc = 
                        (Archive.applyChangesToFile(objectPath, pbrPath) ? 0 : 1);
                }
            }
            
        } 
        catch (Throwable t) 
        {
            // In the older mode any exception, including a database error while looking up
            // ARCHDIR, is logged and reported as 1 and not rethrown.
            Helper.ERRORLOG("ApplyChanges", "Exception was caught for legacy task: " + Helper.throwable2String(t));
            rc = 1;
            
        } 
        finally 
        {
            if (lockit)
            {
                Archive.PUT_LOCKS.release(study);
            }
        }

        return rc;
    }

/**
* Returns the study UID for the 1PST key, otherwise the inherited value.
* @param key The property key.
* @param p The parameters object set for the task.
*/
    @Override
    protected String getProperty(String key, Properties p)
    {
        // The key "1PST" is answered with the study UID, or "Unknown study" when none was given.
        // Every other key goes to the superclass.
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
        return "Applies soft edit changes to object(s) in EP archive";
    }

/**
 * Returns the list of access resources used by the task.
 * @param p The parameters object set for the task.
 * @return The list of resources.
 */
    protected List<String> getResources(Properties p)
    {
        // The task asks only for the archive PUT resource, the same one the Obs task asks for.
        List <String> l = new Vector <String> ();

        l.add("System.NET.@Archive.PUT");

        return l;
    }

    protected String toPrintString(Properties p) 
    {
        return "Applies soft edit changes to object(s) in EP archive";
    }


}
