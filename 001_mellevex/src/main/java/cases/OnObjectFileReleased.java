package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnObjectFileReleased extends IMScript
{
    protected boolean parseArguments(String argv[], Properties prp)
    {
        if(argv == null)
        {
            return false;
        }
        boolean errorFound = false;
        try
        {
            // Options -t, -e and -i give the type, event and id; any unknown option, parser error
            // or exception makes parsing fail.
            GetOpt get_opt = new GetOpt(argv, "t:e:i:");
            String option = null;

            while(null != (option = get_opt.getNextOption()))
            {
                if("t".equals(option))
                {
                    prp.setProperty("type", get_opt.getArgument());
                }
                else if("e".equals(option))
                {
                    prp.setProperty("event", get_opt.getArgument());
                }
                else if("i".equals(option))
                {
                    prp.setProperty("id", get_opt.getArgument());
                }
                else
                {
                    errorFound = true;
                }
            }
            if(0 != get_opt.getError())
            {
                errorFound = true;
            }
        }
        catch(Throwable e)
        {
            errorFound = true;
        }
        return !errorFound;
    }

    protected int runCommand(Properties prp, int retry, IMScriptContext ctx)
    {
        String event = prp.getProperty("event");
        String type = prp.getProperty("type");
        String object = prp.getProperty("id");
        // Only an OBJECTFILE type with a RELEASED event and a non-null id is handled; anything
        // else is -1.
        if(!("OBJECTFILE".equals(type)) || !("RELEASED".equals(event)) || object == null)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Invalid argument: Type: " + type + "; Event: " + event + "; Object: " + object);
            return -1;
        }

        // The id splits at its first slash, so 1.2.3/img01.dcm gives study 1.2.3 and file
        // img01.dcm. An id without a slash is -1.
        int idx = object.indexOf('/');
        if(idx == -1)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Invalid object: " + object);
            return -1;
        }
        String study = object.substring(0, idx);
        String objectFile = object.substring(idx + 1);
        String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        // A null location means the study has no data directory, which is treated as bad input.
        if(location == null)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Study directory does not exist: " + study);
            return -1;
        }
        File objFile = new File(location + "/" + objectFile);
        // A file that is already gone is not an error, so a rerun after an earlier deletion goes
        // straight on to the reference and table steps.
        if(objFile.exists())
        {
            boolean deleted = objFile.delete();
            if(deleted == false)
            {
                Helper.ERRORLOG("OnObjectFileReleased", "Object file could not be deleted: " + location + "/" + objectFile);
                return 1;
            }
        }
        // At this point the file is already deleted, so a failure here returns 1 with the
        // reference and table row still in place.
        if(!ReferenceCounter.removeReference("STUDYDIR", study, objectFile))
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Removing " + objectFile + " reference from STUDYDIR/" + study + " failed");
            return 1;
        }
        PreparedStatement stmt = null;
        try
        {
            // The table name comes from the OBJECTTBL environment value, and the study and file
            // are bound as parameters.
            stmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") +
                                                                    " where STYIUID=? AND FNAME=?");
            stmt.setString(1, study);
            stmt.setString(2, objectFile);
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Removing object table entry for " + study + "/" + objectFile + " failed: " + Helper.throwable2String(e));
            return 1;
        }
        finally
        {
            if(stmt != null)
            {
                // A failure while closing the statement is ignored, so it cannot change the
                // result.
                try
                {
                    stmt.close();
                }
                catch(SQLException e)
                {
                }
            }
        }

        // Update the study from the object table
        RegisterDicomFile.updateStudyOnObjectTable(study);

        // Sync task
        StudySynchronizer.startTask(ctx, study, true);
        // The study update and the synchronization start are not checked; reaching here returns 0.
        return 0;
    }

    protected String toPrintString(Properties prp)
    {
        String type = prp.getProperty("type", "-");
        String event = prp.getProperty("event", "-");
        String object = prp.getProperty("id", "-");
        return "Handles 'object file released' event: Type: " + type + "; Event: " + event + "; object: " + object;
    }

    protected String getDisplayName(Properties props)
    {
        return "Releases object file";
    }

    protected String getProperty(String name, Properties props)
    {
        // 1PST is derived from the id's part before the first slash. A null id, no slash or a
        // leading slash gives Unknown study, and the exception from a null id is caught.
        if("1PST".equals(name) == true)
        {
            String studyIuid = null;
            try
            {
                String id = props.getProperty("id");
                int idx = id.indexOf('/');
                if(idx > 0)
                {
                    studyIuid = id.substring(0, idx);
                }
            }
            catch(Throwable t)
            {
            }
            return (studyIuid == null) ? "Unknown study" : studyIuid;
        }
        return super.getProperty(name, props);
    }

    /**
     * Returns the collection of resources to use for parallel processing.
     *
     * @param props the Properties object containing the parameters for this task.
     * @return the Collection containing the String objects representing
     * the resources to lock.
     */
    protected List<String> getResources(Properties props)
    {
        // The task locks the DISK and DB resources because it deletes a file and a table row.
        ArrayList resources = new ArrayList();
        resources.add("System.DISK");
        resources.add("System.DB");

        return resources;
    }
}
