package mellevex.archive;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The EP archive of this server: studies are stored in $ARCHIVE_DIR/&lt;ARCHDIR&gt;/&lt;study&gt;,
 * one file per object (the same names as in the study folder), and listed in ARCHIVETBL
 * (STYIUID, PNAME, PID, MODALITY, STYDATE, STYTIME, ACCNO, STYDESC, ARCHST, ARCHDIR).
 * <ul>
 * <li>ARCHDIR is the volume folder, chosen when the first object of a study is put: the month
 * of that moment (YYYYMM); later objects of the study go to the same volume.</li>
 * <li>ARCHST is 0 for an archived study, -100 once archive.Obs set it obsolete.</li>
 * <li>&lt;study dir&gt;/.info holds obsoleted.rec (see ObsInfo) and insert.sql, the INSERT
 * statement that recreates the study's ARCHIVETBL row (for importing a volume elsewhere).</li>
 * </ul>
 * $ARCHIVE_VAR/archive.cfg, key Archive: "readonly" for a legacy archive that only gives its
 * studies back (archive.Get, also with DoMerge=true), "yes" or "external" otherwise.
 */
public class Archive
{
    /** Study locks of the archive changes (put, apply changes) within the task daemon */
    public static final LockMgr PUT_LOCKS = new LockMgr();

    static final int PUT_LOCK_WAIT_MS = 60000;
    static final String DCMTK = IMEnvBase.getEnv("DCMTK_HOME") == null ? "/usr" : IMEnvBase.getEnv("DCMTK_HOME");
    static final String[] ARCHIVE_STUDY_COLUMNS = {"PNAME", "PID", "MODALITY", "STYDATE", "STYTIME", "ACCNO", "STYDESC"};
    /**
     * Attributes a PbR carries for all objects of its study: the patient module (group 0010)
     * and the study's date, time, accession number, referring physician, description and id.
     */
    static final String[] PBR_STUDY_TAGS = {"0008,0020", "0008,0030", "0008,0050", "0008,0090", "0008,1030", "0020,0010"};
    /** The ARCHIVETBL columns a PbR changes, with the tag of each */
    static final String[][] PBR_COLUMNS = {{"PNAME", "0010,0010"}, {"PID", "0010,0020"}, {"STYDATE", "0008,0020"},
        {"STYTIME", "0008,0030"}, {"ACCNO", "0008,0050"}, {"STYDESC", "0008,1030"}};

    IMScriptContext m_ctx;
    String m_study;
    String m_file;
    String m_host;

    /**
     * @param study the study
     * @param file the object file in the study folder
     * @param host the device to send the storage commitment to once the object is archived, or null
     */
    public Archive(IMScriptContext ctx, String study, String file, String host)
    {
        m_ctx = ctx;
        m_study = study;
        m_file = file;
        m_host = host;
    }

    /**
     * Copies the object into the archive and enters the study into ARCHIVETBL.
     *
     * @return 0 done, 1 retry (archive not writable, lock or database busy), -1 failed
     */
    public int put()
    {
        String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        File src = (studyDir == null || m_file.indexOf('/') != -1) ? null : new File(studyDir, m_file);
        if (src == null || !src.isFile())
        {
            Helper.ERRORLOG("Archive.put", "Object " + m_study + "/" + m_file + " does not exist");
            return -1;
        }
        if ("readonly".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")))
        {
            Helper.ERRORLOG("Archive.put", "Archive is read-only, " + m_study + "/" + m_file + " is not put");
            return -1;
        }
        if (!PUT_LOCKS.lock(m_study, PUT_LOCK_WAIT_MS))
        {
            Helper.DEBUG("ArchivePut", m_study + " could not be locked");
            return 1;
        }
        try
        {
            String archDir = getArchDir(m_study);
            if (archDir == null)
            {
                archDir = new SimpleDateFormat("yyyyMM").format(new Date());
            }
            File dir = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir + "/" + m_study);
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                Helper.ERRORLOG("Archive.put", dir + " could not be created, Archive is probably unmounted");
                return 1;
            }
            File tmp = new File(dir, "." + m_file + ".tmp");
            Helper.copy(src, tmp);
            Helper.renameTo(tmp, new File(dir, m_file), true);
            enterStudy(m_study, archDir);
            createOrUpdateInsertSQLFile(m_study, true);
        }
        catch (IOException | SQLException e)
        {
            Helper.ERRORLOG("Archive.put", "Putting " + m_study + "/" + m_file + " failed: " + Helper.throwable2String(e));
            return 1;
        }
        finally
        {
            PUT_LOCKS.release(m_study);
        }
        Helper.DEBUG("Archive.put", m_study + "/" + m_file + " archived");
        if (m_host != null && m_ctx != null)
        {
            String cmd = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".CommitmentSender -f"
                + " -s " + quote(m_study) + " -o " + quote(m_file) + " -H " + quote(m_host);
            m_ctx.createChildTask("COMMITMENT_SENDER", cmd, "class");
        }
        return 0;
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** @return the ARCHDIR of the study, or null when it is not in the archive */
    static String getArchDir(String study) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID=?");
        ps.setString(1, study);
        ResultSet rs = ps.executeQuery();
        String archDir = rs.next() ? rs.getString(1) : null;
        rs.close();
        return archDir;
    }

    /**
     * Enters the study into ARCHIVETBL (ARCHST 0) with the values of its worklist row, or
     * refreshes those values when it is there (ARCHST and ARCHDIR stay).
     */
    static void enterStudy(String study, String archDir) throws SQLException
    {
        String[] values = new String[ARCHIVE_STUDY_COLUMNS.length];
        StringBuffer cols = new StringBuffer();
        StringBuffer update = new StringBuffer();
        for (int i = 0; i < ARCHIVE_STUDY_COLUMNS.length; i++)
        {
            cols.append(ARCHIVE_STUDY_COLUMNS[i]).append(", ");
            update.append(", ").append(ARCHIVE_STUDY_COLUMNS[i]).append("=values(").append(ARCHIVE_STUDY_COLUMNS[i]).append(")");
        }
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select " + cols + "STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and FOLDER=''");
        ps.setString(1, study);
        ResultSet rs = ps.executeQuery();
        boolean onWorklist = rs.next();
        for (int i = 0; onWorklist && i < values.length; i++)
        {
            values[i] = rs.getString(i + 1);
        }
        rs.close();
        // without a worklist row the values of an archived study are kept
        ps = IMEnv.getDB().prepareStatement(
            "insert " + (onWorklist ? "" : "ignore ") + "into " + IMEnvBase.getEnv("ARCHIVETBL") + " (" + cols
            + "STYIUID, ARCHST, ARCHDIR) values (" + "?, ".repeat(values.length) + "?, 0, ?)"
            + (onWorklist ? " on duplicate key update " + update.substring(2) : ""));
        for (int i = 0; i < values.length; i++)
        {
            ps.setString(i + 1, values[i]);
        }
        ps.setString(values.length + 1, study);
        ps.setString(values.length + 2, archDir);
        ps.executeUpdate();
    }

    /**
     * Writes &lt;archive study dir&gt;/.info/insert.sql, the INSERT statement of the study's
     * ARCHIVETBL row. A study not in ARCHIVETBL is left alone.
     *
     * @param overwrite replace an existing file; otherwise only a missing one is written
     * @throws IOException when the archive study dir is missing or the file can't be written
     */
    public static void createOrUpdateInsertSQLFile(String study, boolean overwrite) throws SQLException, IOException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select * from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID=?");
        ps.setString(1, study);
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
        {
            rs.close();
            Helper.DEBUG("Archive.createOrUpdateInsertSQLFile", study + " is not in the archive");
            return;
        }
        ResultSetMetaData md = rs.getMetaData();
        StringBuffer cols = new StringBuffer();
        StringBuffer vals = new StringBuffer();
        String archDir = null;
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            String col = md.getColumnLabel(i);
            String v = rs.getString(i);
            if ("ARCHDIR".equalsIgnoreCase(col))
            {
                archDir = v;
            }
            cols.append(i > 1 ? ", " : "").append(col);
            vals.append(i > 1 ? ", " : "").append(v == null ? "NULL" : "'" + Helper.sqlEncode(v) + "'");
        }
        rs.close();
        File studyDir = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir + "/" + study);
        if (!studyDir.isDirectory())
        {
            throw new IOException("Archive directory " + studyDir + " does not exist, Archive is probably unmounted");
        }
        File info = new File(studyDir, ".info");
        File sqlFile = new File(info, "insert.sql");
        if (sqlFile.exists() && !overwrite)
        {
            return;
        }
        if (!info.isDirectory() && !info.mkdirs())
        {
            throw new IOException("Could not create " + info);
        }
        File tmp = new File(info, ".insert.sql.tmp");
        Helper.writeTextFile(tmp.getPath(),
            "INSERT INTO " + IMEnvBase.getEnv("ARCHIVETBL") + " (" + cols + ") VALUES (" + vals + ");\n");
        Helper.renameTo(tmp, sqlFile, true);
    }

    /**
     * Applies the changes of a PbR file to the objects of an archived study folder: each object
     * (not the PbR.* files) gets the PbR's patient and study attributes, the PbR replaces the
     * folder's PbR.* files, and the study's ARCHIVETBL row and insert.sql take its values.
     *
     * @param dirPath the study folder in the archive (its name is the study)
     * @return false when an object could not be changed or the PbR not be read
     */
    public static boolean applyChangesToDirectory(String dirPath, String pbrPath)
    {
        Map<String, String> attrs = readPbrAttributes(pbrPath);
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (attrs == null || files == null)
        {
            Helper.ERRORLOG("Archive.applyChangesToDirectory", "Can't read " + (attrs == null ? pbrPath : dirPath));
            return false;
        }
        File pbr = new File(pbrPath);
        for (File f : files)
        {
            if (f.isFile() && !f.isHidden() && !f.getName().startsWith("PbR.") && !applyAttributes(f.getPath(), attrs))
            {
                return false;
            }
        }
        try
        {
            if (pbr.getName().startsWith("PbR.") && !pbr.getAbsoluteFile().getParentFile().equals(dir.getAbsoluteFile()))
            {
                for (File f : files)
                {
                    if (f.isFile() && f.getName().startsWith("PbR.") && !f.getName().equals(pbr.getName()))
                    {
                        f.delete();
                    }
                }
                File tmp = new File(dir, "." + pbr.getName() + ".tmp");
                Helper.copy(pbr, tmp);
                Helper.renameTo(tmp, new File(dir, pbr.getName()), true);
            }
            String study = dir.getName();
            StringBuffer set = new StringBuffer();
            List<String> values = new ArrayList<String>();
            for (String[] c : PBR_COLUMNS)
            {
                if (attrs.containsKey(c[1]))
                {
                    set.append(set.length() > 0 ? ", " : "").append(c[0]).append("=?");
                    values.add(attrs.get(c[1]));
                }
            }
            if (set.length() > 0)
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement(
                    "update " + IMEnvBase.getEnv("ARCHIVETBL") + " set " + set + " where STYIUID=?");
                for (int i = 0; i < values.size(); i++)
                {
                    ps.setString(i + 1, values.get(i));
                }
                ps.setString(values.size() + 1, study);
                ps.executeUpdate();
            }
            createOrUpdateInsertSQLFile(study, true);
        }
        catch (IOException | SQLException e)
        {
            Helper.ERRORLOG("Archive.applyChangesToDirectory", dirPath + ": " + Helper.throwable2String(e));
            return false;
        }
        return true;
    }

    /**
     * Applies the patient and study attributes of a PbR file to one archived object.
     *
     * @return false when the PbR could not be read or the object not be changed
     */
    public static boolean applyChangesToFile(String objectPath, String pbrPath)
    {
        Map<String, String> attrs = readPbrAttributes(pbrPath);
        if (attrs == null)
        {
            Helper.ERRORLOG("Archive.applyChangesToFile", "Can't read " + pbrPath);
            return false;
        }
        return applyAttributes(objectPath, attrs);
    }

    /** Sets the attributes ("gggg,eeee" to value) in the DICOM file with DCMTK's dcmodify. */
    static boolean applyAttributes(String objectPath, Map<String, String> attrs)
    {
        if (attrs.isEmpty())
        {
            return true;
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(DCMTK + "/bin/dcmodify");
        cmd.add("-nb");
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            cmd.add("-i");
            cmd.add("(" + e.getKey() + ")=" + e.getValue());
        }
        cmd.add(objectPath);
        RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        if (r.getExitCode() != 0)
        {
            Helper.ERRORLOG("Archive.applyAttributes", "dcmodify of " + objectPath + " failed: " + r.getError());
            return false;
        }
        return true;
    }

    /**
     * Reads the patient and study attributes of the PbR file (its top-level elements of group
     * 0010 and PBR_STUDY_TAGS, sequences left out) with DCMTK's dcmdump.
     *
     * @return "gggg,eeee" to value, or null when the file can't be read
     */
    static Map<String, String> readPbrAttributes(String pbrPath)
    {
        RunCommandResult r = Helper.runCommandEx(new String[] {DCMTK + "/bin/dcmdump", "-q", "+L", pbrPath}, null);
        if (r.getExitCode() != 0)
        {
            Helper.ERRORLOG("Archive.readPbrAttributes", "dcmdump of " + pbrPath + " failed: " + r.getError());
            return null;
        }
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        StringTokenizer st = new StringTokenizer(r.getOutput(), "\n");
        while (st.hasMoreTokens())
        {
            // top-level lines: "(gggg,eeee) VR [value]   # len, vm Name" or "... (no value available)"
            String line = st.nextToken();
            if (line.length() < 15 || line.charAt(0) != '(' || line.charAt(11) != ' ' || "SQ".equals(line.substring(12, 14)))
            {
                continue;
            }
            String tag = line.substring(1, 10).toLowerCase();
            if (tag.endsWith(",0000") || (!tag.startsWith("0010,") && !Arrays.asList(PBR_STUDY_TAGS).contains(tag)))
            {
                continue;
            }
            String rest = line.substring(15);
            String value;
            if (rest.startsWith("["))
            {
                int end = rest.lastIndexOf(']');
                value = rest.substring(1, end < 1 ? rest.length() : end);
            }
            else if (rest.startsWith("(no value"))
            {
                value = "";
            }
            else
            {
                int sp = rest.indexOf(' ');
                value = sp < 0 ? rest : rest.substring(0, sp);
            }
            attrs.put(tag, value);
        }
        return attrs;
    }

    /**
     * A PbR registered for a study that the archive holds: when its values differ from the
     * archive's (ARCHIVETBL), the task archive.ApplyChanges -s study -p PbR -d archived study folder
     * (priority ARCHIVE_PUT) gives the archive the changes.
     *
     * @param ctx the registering task's context, or null
     * @return false when the task could not be queued
     */
    public static boolean startApplyChanges(IMScriptContext ctx, String study, String pbrPath)
    {
        try
        {
            String archDir = getArchDir(study);
            Map<String, String> attrs = (archDir == null) ? null : readPbrAttributes(pbrPath);
            if (attrs == null)
            {
                return archDir == null;
            }
            PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select * from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID=?");
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            boolean changed = false;
            if (rs.next())
            {
                for (String[] c : PBR_COLUMNS)
                {
                    String old = rs.getString(c[0]);
                    changed |= attrs.containsKey(c[1]) && !attrs.get(c[1]).equals(old == null ? "" : old);
                }
            }
            rs.close();
            if (!changed)
            {
                return true;
            }
            if (ctx == null)
            {
                ctx = new IMScriptContext(new IMScriptContext.JobInfo(null, "Applying changes of " + study));
            }
            return ctx.createChildTask("ARCHIVE_PUT", Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME"))
                + ".ApplyChanges -s " + quote(study) + " -p " + quote(pbrPath)
                + " -d " + quote(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archDir + "/" + study), "class");
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("Archive.startApplyChanges", study + ": " + Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * Used by the task scripts of the archive and of the query/retrieve devices:
     * <ul>
     * <li>"-m &lt;study&gt; &lt;file&gt;" ($ARCHIVE_HOME/mergeobject.sh) tells that the object was
     * merged, which releases its ARCHIVEMERGE reference (taken by archive.Get);</li>
     * <li>"-r &lt;study&gt; &lt;file&gt;..." ($ARCHIVE_HOME/getobject.sh, $QR_HOME/retrieve.sh): the
     * fetched objects wait in $STUDY_DATA/&lt;study&gt;, where the DICOM receiver puts a received
     * one; as it does, each gets its OBJECTFILE reference "dcreg" and its registration task
     * cases.Dcreg (priority DCREG). Exit code 1 when one of them could not be handed on.</li>
     * </ul>
     */
    public static void main(String[] args)
    {
        if (args.length == 3 && "-m".equals(args[0]))
        {
            System.exit(ReferenceCounter.removeReference("ARCHIVEMERGE", args[1], args[2]) ? 0 : 1);
        }
        if (args.length < 3 || !"-r".equals(args[0]))
        {
            System.err.println("usage: mellevex.archive.Archive -m <study> <file> | -r <study> <file>...");
            System.exit(2);
        }
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(null, "Registering " + args[1]));
        int rc = 0;
        for (int i = 2; i < args.length; i++)
        {
            if (!ReferenceCounter.createReference("OBJECTFILE", args[1] + "/" + args[i], "dcreg")
                || !ctx.createChildTask("DCREG", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                                        + ".Dcreg -s " + quote(args[1]) + " -f " + quote(args[i]), "class"))
            {
                Helper.ERRORLOG("Archive", "Registering " + args[1] + "/" + args[i] + " could not be queued");
                rc = 1;
            }
        }
        System.exit(rc);
    }
}
