package mellevex.jsputil;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

/**
 * The program $SR_HOME/bin/createLink (the script runs this main), which FolderToolbox runs:
 * <pre>
 *   createLink -S -s STUDY [-u USER] [-f FOLDER] [-m COERCIONFILE]   shortcut of the study
 *   createLink -C -s STUDY [-u USER] [-f FOLDER] [-m COERCIONFILE]   copy of the study
 *   createLink -D -s SHORTCUT [-u USER]                             the shortcut becomes a study
 * </pre>
 * -S and -C print "NEWSTUDY: &lt;uid&gt;" of the new study, which lands in the worklist, or with
 * -f in the folder ("&lt;user&gt;/&lt;folder&gt;"). Exit status 0 ok, 1 failed (the reason on
 * standard error), 2 usage.
 * <ul>
 * <li>A shortcut is a study of its own without objects: its study folder holds only its state,
 * with SourceStudy = the study it points to (the source of a shortcut given as STUDY), and its
 * STUDYTBL row is the source's row with STYIUID = the new UID, SRCSTUDY = the source and
 * FOLDERLF 'S'. The row holds the STUDYDB reference "database" (worklist) or the folder's name;
 * the source's STUDYDB counter holds "link_&lt;shortcut&gt;" while the shortcut points to it.</li>
 * <li>A copy gets copies of the objects (of the study and, for a shortcut, its source), with the
 * study UID set to the new one and the attributes of the coercion file (see DicomToolbox) set;
 * they are registered like received objects, and the row then moved into the folder.</li>
 * <li>Detaching copies the source's objects into the shortcut the same way, drops SourceStudy,
 * registers them and gives up the link reference.</li>
 * </ul>
 * The user (-u) is only logged. A shortcut ignores the coercion file: it has no objects.
 */
public class CreateLink
{
    public static void main(String[] args)
    {
        GetOpt opts = new GetOpt(args, "CSDs:u:f:m:");
        String mode = null, study = null, user = null, folder = null, coercion = null;
        boolean usage = false;
        for (String opt; (opt = opts.getNextOption()) != null;)
        {
            if ("s".equals(opt))
            {
                study = opts.getArgument();
            }
            else if ("u".equals(opt))
            {
                user = opts.getArgument();
            }
            else if ("f".equals(opt))
            {
                folder = opts.getArgument();
            }
            else if ("m".equals(opt))
            {
                coercion = opts.getArgument();
            }
            else
            {
                usage |= (mode != null);
                mode = opt;
            }
        }
        if (usage || opts.getError() != 0 || mode == null || study == null
            || RepositoryHandler.getLocation(RepositoryHandler.DATA, study) == null)
        {
            System.err.println("usage: createLink -S|-C -s STUDY [-u USER] [-f FOLDER] [-m COERCIONFILE]\n"
                + "       createLink -D -s SHORTCUT [-u USER]");
            System.exit(2);
        }
        try
        {
            if ("D".equals(mode))
            {
                detachShortcut(study, user);
            }
            else
            {
                String newStudy = "S".equals(mode) ? createShortcut(study, user, folder)
                                                   : createCopy(study, user, folder, coercion);
                System.out.println("NEWSTUDY: " + newStudy);
            }
            System.exit(0);
        }
        catch (Throwable t)
        {
            Helper.ERRORLOG("createLink", "-" + mode + " " + study + " failed: " + Helper.throwable2String(t));
            System.err.println("createLink: " + t.getMessage());
            System.exit(1);
        }
    }

    /** A new UID from a random UUID (the 2.25 root) */
    static String newUID()
    {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return "2.25." + new BigInteger(1, bytes.array());
    }

    static String studyTable()
    {
        return IMEnvBase.getEnv("STUDYTBL");
    }

    static String createShortcut(String study, String user, String folder) throws IMException, SQLException
    {
        StoreState state = new StoreState(study);
        state.load();
        String source = state.getSourceStudy(true);

        // the source's row, its worklist row first
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + studyTable() + " where STYIUID=? order by FOLDER");
        ps.setString(1, source);
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
        {
            rs.close();
            ps.close();
            throw new IMException("The study " + source + " is not in the database");
        }
        Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            row.put(md.getColumnName(i), rs.getObject(i));
        }
        rs.close();
        ps.close();

        String shortcut = newUID();
        if (!ReferenceCounter.addReference("STUDYDB", source, "link_" + shortcut))
        {
            throw new IMException("The study " + source + " has no database reference counter");
        }
        if (RepositoryHandler.createDirectory(RepositoryHandler.DATA, shortcut, false) == null)
        {
            ReferenceCounter.removeReference("STUDYDB", source, "link_" + shortcut);
            throw new IMException("The study folder of " + shortcut + " can't be made");
        }
        StoreState newState = new StoreState(shortcut);
        newState.load();
        writeState(newState, "Database".equals(state.getAttribute("ProcessMode")) ? "Database" : "Process", folder);
        IMProperties.setValueInFile(stateFile(shortcut), "SourceStudy", source);

        row.put("STYIUID", shortcut);
        row.put("SRCSTUDY", source);
        row.put("FOLDER", (folder == null) ? "" : folder);
        row.put("FOLDERLF", "S");
        row.put("Dcstudy_D", "no");
        StringBuilder sql = new StringBuilder("insert into " + studyTable() + " (");
        StringBuilder values = new StringBuilder();
        for (String column : row.keySet())
        {
            sql.append(values.length() == 0 ? "" : ",").append(column);
            values.append(values.length() == 0 ? "?" : ",?");
        }
        ps = IMEnv.getDB().prepareStatement(sql + ") values (" + values + ")");
        int i = 1;
        for (Object value : row.values())
        {
            ps.setObject(i++, value);
        }
        ps.executeUpdate();
        ps.close();
        if (!ReferenceCounter.createReference("STUDYDB", shortcut, (folder == null) ? "database" : folder))
        {
            throw new IMException("The database reference of " + shortcut + " can't be added");
        }

        StudySynchronizer.startTask(null, shortcut, true);
        Helper.INFOLOG("Shortcut " + shortcut + " of " + source + " made in " + ((folder == null) ? "the worklist" : folder)
            + " for " + user);
        return shortcut;
    }

    static String createCopy(String study, String user, String folder, String coercion)
        throws IMException, SQLException, RegisterException
    {
        StoreState state = new StoreState(study);
        state.load();
        // the objects of the study and of the study it points to (the study's own ones first)
        TreeMap<String, File> objects = new TreeMap<String, File>();
        listObjects(state.getSourceStudy(true), objects);
        listObjects(study, objects);
        if (objects.isEmpty())
        {
            throw new IMException("The study " + study + " has no objects to copy");
        }

        String copy = newUID();
        String dir = RepositoryHandler.createDirectory(RepositoryHandler.DATA, copy, false);
        if (dir == null)
        {
            throw new IMException("The study folder of " + copy + " can't be made");
        }
        try
        {
            copyObjects(objects, dir, copy, coercion);
        }
        catch (IMException e)
        {
            RepositoryHandler.removeResource(RepositoryHandler.DATA, copy);
            throw e;
        }
        register(copy, objects.keySet(), user);
        if (folder != null)
        {
            leaveWorklist(copy, folder);
            StoreState newState = new StoreState(copy);
            newState.load();
            writeState(newState, null, folder);
            StudySynchronizer.startTask(null, copy, true);
        }
        Helper.INFOLOG("Copy " + copy + " of " + study + " made in " + ((folder == null) ? "the worklist" : folder)
            + " for " + user);
        return copy;
    }

    static void detachShortcut(String shortcut, String user) throws IMException, SQLException, RegisterException
    {
        StoreState state = new StoreState(shortcut);
        state.load();
        String source = state.getSourceStudy(false);
        if (source == null)
        {
            throw new IMException("The study " + shortcut + " is no shortcut");
        }
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, shortcut);
        String[] present = new File(dir).list();
        if (present == null)
        {
            throw new IMException("The study folder of " + shortcut + " can't be read");
        }
        TreeMap<String, File> objects = new TreeMap<String, File>();
        listObjects(source, objects);
        objects.keySet().removeAll(Arrays.asList(present));

        String folder = null;
        boolean inWorklist = false;
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select FOLDER from " + studyTable() + " where STYIUID=?");
        ps.setString(1, shortcut);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            String f = rs.getString("FOLDER");
            if (f == null || f.length() == 0)
            {
                inWorklist = true;
            }
            else if (folder == null)
            {
                folder = f;
            }
        }
        rs.close();
        ps.close();

        if (!objects.isEmpty())
        {
            try
            {
                copyObjects(objects, dir, shortcut, null);
            }
            catch (IMException e)
            {
                for (String name : objects.keySet())
                {
                    new File(dir, name).delete();
                }
                throw e;
            }
        }
        IMProperties.removeValueFromFile(stateFile(shortcut), "SourceStudy");
        register(shortcut, objects.keySet(), user);

        ps = IMEnv.getDB().prepareStatement("update " + studyTable() + " set SRCSTUDY=?, FOLDERLF='' where STYIUID=?");
        ps.setString(1, shortcut);
        ps.setString(2, shortcut);
        ps.executeUpdate();
        ps.close();
        if (!inWorklist && folder != null && !objects.isEmpty())
        {
            leaveWorklist(shortcut, folder);
        }
        ReferenceCounter.removeReference("STUDYDB", source, "link_" + shortcut);
        StudySynchronizer.startTask(null, shortcut, true);
        Helper.INFOLOG("Shortcut " + shortcut + " detached from " + source + " for " + user);
    }

    static String stateFile(String study)
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/storestate.rec";
    }

    /** Sets ownership (this server), the process mode (if not null) and the folder (if not null). */
    static void writeState(StoreState state, String processMode, String folder) throws IMException
    {
        Vector<String> args = new Vector<String>();
        args.add("--owner");
        args.add("yes");
        if (processMode != null)
        {
            args.add("--processmode");
            args.add(processMode);
        }
        if (folder != null)
        {
            args.add("--folder");
            args.add(folder);
        }
        if (!state.modify(args))
        {
            throw new IMException("Invalid storestate change " + args);
        }
    }

    /** Adds the object files of the study's folder (no dot files) that the map lacks. */
    static void listObjects(String study, Map<String, File> objects)
    {
        File[] files = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isFile() && !file.getName().startsWith("."))
            {
                objects.put(file.getName(), file);
            }
        }
    }

    /**
     * Copies the objects into dir and sets their study UID and the attributes of the coercion file
     * (null or missing: none) with DCMTK's dcmodify.
     */
    static void copyObjects(Map<String, File> objects, String dir, String study, String coercion) throws IMException
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmodify", "-nb", "-nrc",
            "-i", "(0020,000d)=" + study));
        String text = (coercion == null) ? null : Helper.readTextFile(coercion);
        if (text != null)
        {
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++)
            {
                String[] edit;
                try
                {
                    edit = DicomToolbox.parseMappingLine(lines[i]);
                }
                catch (IMException e)
                {
                    throw new IMException("Line " + (i + 1) + " of " + coercion + ": " + e.getMessage());
                }
                if (edit != null)
                {
                    String path = ((edit[1] == null) ? "" : edit[1] + "[0].") + edit[0];
                    cmd.add("-i");
                    cmd.add("SQ".equals(edit[2]) ? path + "[0]" : path + "=" + ((edit[3] == null) ? "" : edit[3]));
                }
            }
        }
        try
        {
            for (Map.Entry<String, File> object : objects.entrySet())
            {
                File target = new File(dir, object.getKey());
                Helper.copy(object.getValue(), target);
                cmd.add(target.getAbsolutePath());
            }
        }
        catch (java.io.IOException e)
        {
            throw new IMException("Copying the objects failed: " + e);
        }
        RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        if (result.getExitCode() != 0)
        {
            throw new IMException("Setting the attributes of the copies failed: " + result.getError());
        }
    }

    static void register(String study, Iterable<String> files, String user) throws RegisterException
    {
        for (String file : files)
        {
            RegisterDicomFile registrar = new RegisterDicomFile(null, study, file, null, user, true);
            try
            {
                registrar.registerDicomFile();
            }
            finally
            {
                registrar.cleanup();
            }
        }
    }

    /**
     * Moves the worklist row the registration made into the folder (or drops it when the study has
     * a row there already), with the STUDYDB references to match.
     */
    static void leaveWorklist(String study, String folder) throws SQLException, IMException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + studyTable() + " where STYIUID=? and FOLDER=?");
        ps.setString(1, study);
        ps.setString(2, folder);
        ResultSet rs = ps.executeQuery();
        boolean inFolder = rs.next();
        rs.close();
        ps.close();
        if (inFolder)
        {
            ps = IMEnv.getDB().prepareStatement("delete from " + studyTable() + " where STYIUID=? and FOLDER=''");
            ps.setString(1, study);
        }
        else
        {
            ps = IMEnv.getDB().prepareStatement("update " + studyTable() + " set FOLDER=? where STYIUID=? and FOLDER=''");
            ps.setString(1, folder);
            ps.setString(2, study);
        }
        ps.executeUpdate();
        ps.close();
        if (!inFolder && !ReferenceCounter.createReference("STUDYDB", study, folder))
        {
            throw new IMException("The folder reference of " + study + " can't be added");
        }
        ReferenceCounter.removeReference("STUDYDB", study, "database");
    }
}
