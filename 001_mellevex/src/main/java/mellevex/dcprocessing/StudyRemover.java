package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Removes studies and objects. Nothing is deleted here directly: the database entries are
 * dropped or marked and the references that held the data are given up; the reference counters
 * then queue the On*Released tasks, which delete the files, folders and remaining rows once
 * nothing else (forwards, commitments, children, ...) needs them.
 * <ul>
 * <li>the worklist entry of a study (STUDYTBL row with FOLDER='') holds the STUDYDB reference
 * "database"; a folder link row holds the STUDYDB reference named by its folder;</li>
 * <li>each object row (OBJECTTBL) holds the OBJECTFILE reference "database";</li>
 * <li>the obsolete marker $TMP/nuked.&lt;study&gt; is empty for a study set obsolete, and holds
 * InvalidateDate/InvalidateTime for an invalidated one (see StudyToolbox.getObsoleteFlag).</li>
 * </ul>
 * Without a context (pages), the tasks are queued as new jobs.
 */
public class StudyRemover
{
    static Syslog sm_operLogger = new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    static final String REMOVE_FROM_PEER_PRIORITY_TYPE = "REMOVE_FILES_FROM_PEER";

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static boolean queueTask(IMScriptContext ctx, String priorityType, String command, String displayName)
    {
        if (ctx == null)
        {
            ctx = new IMScriptContext(new IMScriptContext.JobInfo(null, displayName));
        }
        if (!ctx.createChildTask(priorityType, command, "class"))
        {
            Helper.ERRORLOG("StudyRemover", "Queueing " + command + " failed");
            return false;
        }
        return true;
    }

    static void logOper(String action, String study, String user, String host, String message)
    {
        Properties data = StudyToolbox.getStudyDataForLogs(study);
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, action);
        entry.setField(OperLogEntry.FIELD.USER, (user == null) ? "system" : user);
        entry.setField(OperLogEntry.FIELD.STUDY, study);
        entry.setField(OperLogEntry.FIELD.PNAME, data.getProperty("PNAME"));
        entry.setField(OperLogEntry.FIELD.MODALITY, data.getProperty("MODALITY"));
        if (host != null)
        {
            entry.setField(OperLogEntry.FIELD.HOST, host);
        }
        if (message != null)
        {
            entry.setField(OperLogEntry.FIELD.MESSAGE, message);
        }
        entry.log(sm_operLogger, 6);
    }

    /**
     * Removes a study from the worklist (folder null or "") or from a folder.
     * <p>
     * Worklist: unless forced, a study with DontDelete=yes stays. The study state gets ProcessMode
     * Deleted, its worklist row Dcstudy_D='yes', and the STUDYDB reference "database" is removed.
     * Folder: the study's row in that folder and the folder's STUDYDB reference go; a study left
     * without any row (a shortcut) is then removed like a worklist study.
     *
     * @return false when the study may not be removed or a step failed
     */
    public static boolean removeStudy(IMScriptContext ctx, String study, String folder, String user, boolean force)
    {
        if (study == null)
        {
            return false;
        }
        try
        {
            StoreState state = new StoreState(study);
            state.load();
            if (!force && "yes".equals(state.getAttribute("DontDelete")))
            {
                Helper.ERRORLOG("StudyRemover", "Study " + study + " may not be deleted (DontDelete)");
                return false;
            }
            String studyTable = IMEnvBase.getEnv("STUDYTBL");
            boolean ok = true;
            if (folder != null && folder.length() > 0)
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + studyTable + " where STYIUID=? and FOLDER=?");
                try
                {
                    ps.setString(1, study);
                    ps.setString(2, folder);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
                ok = ReferenceCounter.removeReference("STUDYDB", study, folder);

                ps = IMEnv.getDB().prepareStatement("select STYIUID from " + studyTable + " where STYIUID=?");
                boolean hasRows;
                try
                {
                    ps.setString(1, study);
                    ResultSet rs = ps.executeQuery();
                    hasRows = rs.next();
                    rs.close();
                }
                finally
                {
                    ps.close();
                }
                if (hasRows)
                {
                    Helper.INFOLOG("Study " + study + " removed from folder " + folder + " by " + user);
                    StudySynchronizer.startTask(ctx, study, true);
                    return ok;
                }
            }

            // the study counts as deleted from now on; a study without a folder gets no state
            if (new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).isDirectory())
            {
                Vector<String> args = new Vector<String>();
                args.add("--processmode");
                args.add("Deleted");
                state.setMode(StoreState.MODE_MERGE);
                ok &= state.modify(args);
            }
            PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + studyTable + " set Dcstudy_D='yes' where STYIUID=? and FOLDER=''");
            try
            {
                ps.setString(1, study);
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
            ok &= ReferenceCounter.removeReference("STUDYDB", study, "database");

            StudySynchronizer.startTask(ctx, study, true);
            logOper("delete", study, user, null, null);
            Helper.INFOLOG("Study " + study + " removed by " + user + (ok ? "" : " (with errors)"));
            return ok;
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("StudyRemover", "Removing study " + study + " failed: " + Helper.throwable2String(e));
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyRemover", "Removing study " + study + " failed: " + Helper.throwable2String(e));
        }
        return false;
    }

    /**
     * Removes the objects the rules select (e.g. "!report": all but the reports). A study with
     * DontDelete=yes stays.
     */
    public static boolean partialDelete(IMScriptContext ctx, String study, String user, Collection<String> rules)
        throws SQLException, IMException
    {
        StoreState state = new StoreState(study);
        state.load();
        if ("yes".equals(state.getAttribute("DontDelete")))
        {
            Helper.ERRORLOG("StudyRemover", "Study " + study + " may not be deleted (DontDelete)");
            return false;
        }
        TreeSet<String> files = new TreeSet<String>();
        if (!StudyToolbox.collectObjectsByRules(study, rules, files, null))
        {
            Helper.ERRORLOG("StudyRemover", "Selecting the objects of " + study + " by " + StudyToolbox.rules2log(rules) + " failed");
            return false;
        }
        return removeObjects(ctx, study, null, user, files);
    }

    /**
     * Removes objects of a study: their rows and their OBJECTFILE "database" references. The
     * peers holding the study (owner and staged devices, but not exceptHost nor database-only
     * ones) get a RemoveFilesFromPeer task for the objects that were here.
     */
    public static boolean removeFiles(IMScriptContext ctx, String study, String exceptHost, String user, Collection<String> files)
    {
        try
        {
            return removeObjects(ctx, study, exceptHost, user, files);
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyRemover", "Removing files of " + study + " failed: " + Helper.throwable2String(e));
            return false;
        }
    }

    static boolean removeObjects(IMScriptContext ctx, String study, String exceptHost, String user, Collection<String> files)
        throws SQLException
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        if (dir == null || files == null)
        {
            Helper.ERRORLOG("StudyRemover", "Invalid removal: " + study + " " + files);
            return false;
        }
        boolean ok = true;
        List<String> removed = new ArrayList<String>();
        PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?");
        try
        {
            for (String file : files)
            {
                if (file == null || file.length() == 0 || file.startsWith(".") || file.indexOf('/') != -1)
                {
                    Helper.ERRORLOG("StudyRemover", "Invalid object name for " + study + ": " + file);
                    ok = false;
                    continue;
                }
                boolean present = new File(dir, file).exists();
                ps.setString(1, study);
                ps.setString(2, file);
                if (ps.executeUpdate() > 0)
                {
                    present = true;
                }
                if (!ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "database"))
                {
                    ok = false;
                }
                if (present)
                {
                    removed.add(file);
                }
            }
        }
        finally
        {
            ps.close();
        }
        if (removed.isEmpty())
        {
            return ok;
        }
        RegisterDicomFile.updateStudyOnObjectTable(study);
        StudySynchronizer.startTask(ctx, study, true);
        Helper.INFOLOG("Objects of " + study + " removed by " + user + ": " + removed);

        // the copies on the peers go as well
        try
        {
            StoreState state = new StoreState(study);
            state.load();
            String cases = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"));
            DotcomConfig config = DotcomConfig.getConfig();
            for (String device : state.getDotcomDevices())
            {
                if (device.equals(exceptHost))
                {
                    continue;
                }
                DotcomDevice peer = (config == null) ? null : config.getDevice(device);
                if (peer != null && peer.isDbOnly())
                {
                    continue;
                }
                StringBuilder cmd = new StringBuilder(cases + ".RemoveFilesFromPeer -s " + quote(study));
                if (user != null)
                {
                    cmd.append(" -u ").append(quote(user));
                }
                cmd.append(" -H ").append(quote(device));
                for (String file : removed)
                {
                    cmd.append(' ').append(quote(file));
                }
                ok &= queueTask(ctx, REMOVE_FROM_PEER_PRIORITY_TYPE, cmd.toString(), "Removing files from peers");
            }
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("StudyRemover", "Reading the state of " + study + " failed: " + Helper.throwable2String(e));
            ok = false;
        }
        return ok;
    }

    static File getObsoleteMarker(String study)
    {
        return new File(IMEnvBase.getEnv("TMP") + "/nuked." + study);
    }

    static boolean isValidStudy(String study)
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study) != null;
    }

    /**
     * Marks the objects acquired up to the timestamp obsolete: objects arriving later with such
     * an acquisition date/time are not taken, forwarded or retrieved any more. A study already
     * set obsolete as a whole stays so.
     *
     * @param timestamp "yyyyMMdd[HHmmss]" (other characters are ignored); null marks every object
     *        with an acquisition date and time
     */
    public static boolean invalidate(IMScriptContext ctx, String study, String timestamp, String exceptHost, String user)
    {
        if (!isValidStudy(study))
        {
            return false;
        }
        File marker = getObsoleteMarker(study);
        if (marker.exists() && marker.length() == 0)
        {
            return true;
        }
        String date = "";
        String time = "";
        if (timestamp != null)
        {
            String digits = timestamp.replaceAll("[^0-9]", "");
            if (digits.length() < 8)
            {
                Helper.ERRORLOG("StudyRemover", "Invalid invalidation time for " + study + ": " + timestamp);
                return false;
            }
            date = digits.substring(0, 8);
            // a date alone covers the whole day
            time = (digits.length() > 8) ? digits.substring(8) : "235959";
        }
        IMProperties props = new IMProperties();
        props.setProperty("InvalidateDate", date);
        props.setProperty("InvalidateTime", time);
        props.recWrite(marker.getAbsolutePath());
        if (!marker.exists() || marker.length() == 0)
        {
            Helper.ERRORLOG("StudyRemover", "Writing " + marker + " failed");
            return false;
        }
        logOper("obsolete", study, user, exceptHost, "invalidated up to " + date + " " + time);
        return true;
    }

    /**
     * Sets the study obsolete (empty marker): it is not taken, forwarded or retrieved any more,
     * and it is removed here.
     */
    public static boolean obsoleteStudy(IMScriptContext ctx, String study, String exceptHost, String user)
    {
        if (!isValidStudy(study))
        {
            return false;
        }
        File marker = getObsoleteMarker(study);
        try
        {
            marker.getParentFile().mkdirs();
            Files.write(marker.toPath(), new byte[0]);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("StudyRemover", "Writing " + marker + " failed: " + e);
            return false;
        }
        logOper("obsolete", study, user, exceptHost, null);
        return removeStudy(ctx, study, null, user, true);
    }

    /**
     * Sets the study obsolete and removes it with every folder link and shortcut pointing to it.
     */
    public static boolean nukeStudy(IMScriptContext ctx, String study, String exceptHost, String user)
    {
        if (!obsoleteStudy(ctx, study, exceptHost, user))
        {
            return false;
        }
        boolean ok = true;
        try
        {
            String studyTable = IMEnvBase.getEnv("STUDYTBL");
            List<String[]> entries = new ArrayList<String[]>();
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID, FOLDER from " + studyTable
                + " where (SRCSTUDY=? and STYIUID!=SRCSTUDY) or (STYIUID=? and FOLDER!='')");
            try
            {
                ps.setString(1, study);
                ps.setString(2, study);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    entries.add(new String[] {rs.getString("STYIUID"), rs.getString("FOLDER")});
                }
                rs.close();
            }
            finally
            {
                ps.close();
            }
            for (String[] entry : entries)
            {
                ok &= removeStudy(ctx, entry[0], entry[1], user, true);
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyRemover", "Removing the links of " + study + " failed: " + Helper.throwable2String(e));
            return false;
        }
        logOper("obsolete", study, user, exceptHost, "nuked with its links and shortcuts");
        return ok;
    }
}
