package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.DicomToolbox;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits fields of a study: its DICOM objects and its study table rows.
 * <p>
 * The fields are given by colid, or by DICOM tag as "h(gggg,eeee)". Each field's type builds the
 * modify line(s) of the new value (IMType.createModFileEntry):
 * <code>-t "(gggg,eeee)" [-s "(seq)"] -r VR -v "value"</code> (or <code>-b "file"</code> with
 * the value in a file), which are applied to every object of the study with DCMTK's dcmodify.
 * Private tags of group f215 are those of the private creator "PB group A", nominally in block
 * 10 and moved to the block the object reserved for it (reserved if missing); dcmodify gets
 * their VRs from a dictionary made for the call. Custom field lines (-c) are not applied.
 * The study table rows of the study get the new values too (IMType.createUpdateClause).
 */
public class EditStudy
{
    static final String PRIVATE_CREATOR = "PB group A";
    static final String PRIVATE_GROUP = "f215";
    static final Pattern TAG_KEY = Pattern.compile("h\\(([0-9a-fA-F]{4},[0-9a-fA-F]{4})\\)");
    static final Pattern TAG = Pattern.compile("\\(?([0-9a-fA-F]{4}),([0-9a-fA-F]{4})\\)?");
    static final Pattern CREATOR_LINE = Pattern.compile("^\\(" + PRIVATE_GROUP + ",00([0-9a-f]{2})\\) LO \\[(.*)\\].*");

    String m_study;
    IMBaseFieldManager m_fm;
    Syslog m_operLogger;

    /**
     * @param operLogger where the edit is logged as an oper log entry "edit"; null for none
     */
    public EditStudy(String study, IMBaseFieldManager fm, Syslog operLogger)
    {
        m_study = study;
        m_fm = fm;
        m_operLogger = operLogger;
    }

    /**
     * @param values the new values, by colid or "h(gggg,eeee)"
     * @param oldValues the values the editor started from (same keys), null not to check: a field
     *        whose stored value differs from it is a conflict and nothing is edited
     * @param session the editing user's session, may be null
     * @param fields filled with the study table fields set (colid to new value)
     * @return the values applied, or null when nothing could be edited (unknown study or field,
     *         conflict, failed object or database update)
     */
    public Properties edit(IMProperties values, IMProperties oldValues, IMSession session, Properties fields)
    {
        String studyTable = IMEnvBase.getEnv("STUDYTBL");
        Properties row;
        try
        {
            row = readStudyRow(studyTable);
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("EditStudy", "Reading study " + m_study + " failed: " + Helper.throwable2String(e));
            return null;
        }
        if (row == null)
        {
            Helper.ERRORLOG("EditStudy", "No study " + m_study);
            return null;
        }

        StringBuffer mod = new StringBuffer();
        List<String> updates = new ArrayList<String>();
        Properties applied = new Properties();
        Properties set = new Properties();
        for (Enumeration<?> e = values.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = values.getProperty(key);
            String colid = key;
            Matcher m = TAG_KEY.matcher(key);
            if (m.matches())
            {
                colid = findColid(m.group(1), studyTable);
                if (colid == null)
                {
                    // a tag of no field: DICOM only
                    mod.append("-t \"(" + m.group(1).toLowerCase() + ")\" -r LO -v \""
                        + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
                    applied.setProperty(key, value);
                    continue;
                }
            }
            else if (m_fm.getVR(colid) == null)
            {
                Helper.ERRORLOG("EditStudy", "Unknown field " + key + " for study " + m_study);
                parseModFile(mod.toString()); // reads and so deletes the value files written so far
                return null;
            }
            if (oldValues != null && oldValues.getProperty(key) != null
                && !oldValues.getProperty(key).equals(getValue(row, colid)))
            {
                Helper.ERRORLOG("EditStudy", "Field " + key + " of study " + m_study + " was changed meanwhile: "
                    + getValue(row, colid) + " instead of " + oldValues.getProperty(key));
                parseModFile(mod.toString()); // reads and so deletes the value files written so far
                return null;
            }
            IMType type = IMType.getTypeFor(colid, m_fm.getVR(colid));
            mod.append(type.createModFileEntry(colid, value, m_fm));
            if (m_fm.getTableNames(colid).contains(studyTable))
            {
                String update = type.createUpdateClause(colid, value, m_fm);
                if (update != null && update.length() > 0)
                {
                    updates.add(update);
                    set.setProperty(colid, value);
                }
            }
            applied.setProperty(key, value);
        }

        List<ModLine> lines = parseModFile(mod.toString());
        if (lines == null)
        {
            return null;
        }
        if (!lines.isEmpty())
        {
            String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
            File[] objects = (dir == null) ? null : new File(dir).listFiles();
            for (int i = 0; objects != null && i < objects.length; i++)
            {
                if (objects[i].isFile() && !objects[i].getName().startsWith("."))
                {
                    if (!modifyObject(objects[i], lines))
                    {
                        return null;
                    }
                    dropDescription(objects[i].getName());
                }
            }
        }

        if (!updates.isEmpty())
        {
            try
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + studyTable + " set "
                    + String.join(", ", updates) + " where STYIUID=?");
                try
                {
                    ps.setString(1, m_study);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }
            catch (SQLException e)
            {
                Helper.ERRORLOG("EditStudy", "Updating study " + m_study + " failed: " + Helper.throwable2String(e));
                return null;
            }
        }
        if (fields != null)
        {
            fields.putAll(set);
        }

        if (m_operLogger != null)
        {
            OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "edit");
            entry.setField(OperLogEntry.FIELD.USER, (session == null || session.regID == null) ? "system" : session.regID);
            entry.setField(OperLogEntry.FIELD.STUDY, m_study);
            entry.setField(OperLogEntry.FIELD.PNAME, row.getProperty("PNAME"));
            entry.setField(OperLogEntry.FIELD.MODALITY, row.getProperty("MODALITY"));
            entry.setField(OperLogEntry.FIELD.MESSAGE, applied.toString());
            entry.log(m_operLogger, 6);
        }
        return applied;
    }

    /** The worklist row of the study (column name to value; null values left out), or null. */
    Properties readStudyRow(String studyTable) throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + studyTable + " where STYIUID=? and FOLDER=''"))
        {
            ps.setString(1, m_study);
            ResultSet rs = ps.executeQuery();
            Properties row = null;
            if (rs.next())
            {
                row = new Properties();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    String value = rs.getString(i);
                    if (value != null)
                    {
                        row.setProperty(md.getColumnLabel(i).toUpperCase(), value);
                    }
                }
            }
            rs.close();
            return row;
        }
    }

    /** The stored value of a field; the values of a field of several columns joined by "_". */
    String getValue(Properties row, String colid)
    {
        String dbName = m_fm.getDbName(colid);
        if (dbName == null)
        {
            return "";
        }
        StringBuffer value = new StringBuffer();
        String[] columns = dbName.split(",");
        for (int i = 0; i < columns.length; i++)
        {
            value.append(i == 0 ? "" : "_").append(row.getProperty(columns[i].trim().toUpperCase(), ""));
        }
        return value.toString();
    }

    /** The study table field with this DICOM tag, or null. */
    String findColid(String tag, String studyTable)
    {
        for (String colid : m_fm.getFields(studyTable))
        {
            if (tag.equalsIgnoreCase(m_fm.getDicomTag(colid)))
            {
                return colid;
            }
        }
        return null;
    }

    /** Removes the cached descriptions of an object, made again from the changed object. */
    void dropDescription(String object)
    {
        String processed = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m_study);
        String cache = RepositoryHandler.getLocation(RepositoryHandler.CACHE, m_study);
        if (processed != null)
        {
            new File(processed + "/" + object + ".desc").delete();
        }
        if (cache != null)
        {
            new File(cache + "/" + object + ".desc").delete();
        }
    }

    //----------------------------------------------------------------------
    // modify lines

    /** One modify line: set the element (in the first item of a sequence) to the value. */
    static class ModLine
    {
        int m_group;
        int m_element;
        String m_sequence;
        String m_vr;
        String m_value;

        boolean isPrivate()
        {
            return PRIVATE_GROUP.equals(String.format("%04x", m_group)) && m_element >= 0x1000;
        }
    }

    /**
     * Parses modify lines (see the class comment).
     * @return the lines that set a value; null when a line is not understood
     */
    static List<ModLine> parseModFile(String text)
    {
        List<ModLine> lines = new ArrayList<ModLine>();
        for (String line : text.split("\n"))
        {
            List<String> words;
            try
            {
                words = DicomToolbox.tokenize(line);
            }
            catch (IMException e)
            {
                return null;
            }
            if (words.isEmpty())
            {
                continue;
            }
            ModLine ml = new ModLine();
            String tag = null;
            String file = null;
            for (int i = 0; i + 1 < words.size(); i += 2)
            {
                String option = words.get(i);
                String arg = words.get(i + 1);
                if ("-t".equals(option))
                {
                    tag = arg;
                }
                else if ("-s".equals(option))
                {
                    ml.m_sequence = arg.replace("(", "").replace(")", "");
                }
                else if ("-r".equals(option))
                {
                    ml.m_vr = arg;
                }
                else if ("-v".equals(option))
                {
                    ml.m_value = arg;
                }
                else if ("-b".equals(option))
                {
                    file = arg;
                }
                else if ("-c".equals(option))
                {
                    tag = null;
                    break;
                }
            }
            if (file != null)
            {
                ml.m_value = Helper.readTextFile(file);
                new File(file).delete();
            }
            Matcher m = (tag == null) ? null : TAG.matcher(tag);
            if (m == null || !m.matches())
            {
                Helper.ERRORLOG("EditStudy", "Modify line not applied: " + line);
                continue;
            }
            if (ml.m_value == null)
            {
                // e.g. a sequence made for the lines that follow: dcmodify makes it for them
                continue;
            }
            ml.m_group = Integer.parseInt(m.group(1), 16);
            ml.m_element = Integer.parseInt(m.group(2), 16);
            lines.add(ml);
        }
        return lines;
    }

    /** Applies the lines to one object file with dcmodify. */
    static boolean modifyObject(File object, List<ModLine> lines)
    {
        String dcmtk = IMEnvBase.getEnv("DCMTK_HOME");
        List<String> cmd = new ArrayList<String>();
        cmd.add(dcmtk + "/bin/dcmodify");
        cmd.add("-nb");
        File dictionary = null;
        String block = null;
        for (ModLine ml : lines)
        {
            if (ml.isPrivate() && block == null)
            {
                block = getPrivateBlock(object, dcmtk, cmd);
                if (block == null)
                {
                    return false;
                }
            }
        }
        StringBuffer dict = new StringBuffer();
        for (ModLine ml : lines)
        {
            String element = String.format("%04x", ml.m_element);
            if (ml.isPrivate())
            {
                element = block + element.substring(2);
                dict.append("(" + PRIVATE_GROUP + ",\"" + PRIVATE_CREATOR + "\"," + element.substring(2) + ")\t"
                    + (ml.m_vr == null ? "LO" : ml.m_vr) + "\tPBGroupA" + element.substring(2) + "\t1-n\tPrivateTag\n");
            }
            String path = "(" + String.format("%04x", ml.m_group) + "," + element + ")=" + ml.m_value;
            if (ml.m_sequence != null)
            {
                path = "(" + ml.m_sequence + ")[0]." + path;
            }
            cmd.add("-i");
            cmd.add(path);
        }
        cmd.add(object.getAbsolutePath());

        String[] env = null;
        if (dict.length() > 0)
        {
            String base = getDictionaryPath(dcmtk);
            dictionary = new File(IMEnvBase.getEnv("TMP") + "/editstudy." + System.currentTimeMillis() + "." + Helper.getCounter() + ".dic");
            Helper.writeTextFile(dictionary.getAbsolutePath(), dict.toString());
            env = new String[] { "DCMDICTPATH=" + (base == null ? "" : base + ":") + dictionary.getAbsolutePath() };
        }
        RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]), env);
        if (dictionary != null)
        {
            dictionary.delete();
        }
        if (r.getExitCode() != 0)
        {
            Helper.ERRORLOG("EditStudy", "dcmodify of " + object + " failed: " + r);
            return false;
        }
        return true;
    }

    /**
     * The block ("10".."ff") of the object's private creator PB group A. When the object has none,
     * the first free block is reserved by a line added to the command.
     * @return null when the object can't be read or has no free block
     */
    static String getPrivateBlock(File object, String dcmtk, List<String> cmd)
    {
        RunCommandResult r = Helper.runCommandEx(new String[] { dcmtk + "/bin/dcmdump", "-q", "-M", object.getAbsolutePath() });
        if (r.getExitCode() != 0)
        {
            Helper.ERRORLOG("EditStudy", "dcmdump of " + object + " failed: " + r);
            return null;
        }
        List<String> used = new ArrayList<String>();
        for (String line : r.getOutput().split("\n"))
        {
            Matcher m = CREATOR_LINE.matcher(line);
            if (m.matches())
            {
                if (PRIVATE_CREATOR.equals(m.group(2).trim()))
                {
                    return m.group(1);
                }
                used.add(m.group(1));
            }
        }
        for (int b = 0x10; b <= 0xff; b++)
        {
            String block = String.format("%02x", b);
            if (!used.contains(block))
            {
                cmd.add("-i");
                cmd.add("(" + PRIVATE_GROUP + ",00" + block + ")=" + PRIVATE_CREATOR);
                return block;
            }
        }
        Helper.ERRORLOG("EditStudy", "No free private block in " + object);
        return null;
    }

    /** The dictionaries dcmodify uses by default ($DCMDICTPATH, else DCMTK's own), or null. */
    static String getDictionaryPath(String dcmtk)
    {
        String path = System.getenv("DCMDICTPATH");
        if (path != null && path.length() > 0)
        {
            return path;
        }
        File[] dirs = new File(dcmtk + "/share").listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++)
        {
            File dicom = new File(dirs[i], "dicom.dic");
            if ((dirs[i].getName().startsWith("libdcmtk") || dirs[i].getName().startsWith("dcmtk")) && dicom.isFile())
            {
                File priv = new File(dirs[i], "private.dic");
                return dicom.getAbsolutePath() + (priv.isFile() ? ":" + priv.getAbsolutePath() : "");
            }
        }
        return null;
    }
}
