package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Merges studies (e.g. orders) into one study: the study gets their values of the DICOM fields
 * of the study table and of the order number that it has no value for, and their order group
 * (PSTYIUID); this goes through EditStudy, so its objects get them too. The objects of the merged
 * studies then join it (moveObjects), and the merged studies are removed (StudyRemover).
 */
public class Merge
{
    /** order group UID: always taken from the merged studies */
    static final String ORDER_GROUP = "PSYU";
    /** order number: no DICOM field, but taken like one */
    static final String ORDER_NUMBER = "SONR";
    /** fields that belong to each study itself */
    static final String[] OWN_FIELDS = { "SYUI", "STAT" };

    /**
     * @param study the study the others are merged into
     * @param others the studies merged into it, in the order their values are taken
     * @param operLogger where the merge (and the edit) is logged; may be null
     * @return false when a study is missing, the edit failed or a merged study could not be
     *         removed
     */
    public boolean mergeStudies(String study, String[] others, IMBaseFieldManager fm, Syslog operLogger)
    {
        return mergeStudies(study, others, fm, operLogger, null);
    }

    /** @param user who merges (the merge and the removals are logged under that name), null: "system" */
    public boolean mergeStudies(String study, String[] others, IMBaseFieldManager fm, Syslog operLogger, String user)
    {
        String studyTable = IMEnvBase.getEnv("STUDYTBL");
        try
        {
            EditStudy edit = new EditStudy(study, fm, operLogger);
            Properties studyRow = edit.readStudyRow(studyTable);
            if (studyRow == null)
            {
                Helper.ERRORLOG("Merge", "No study " + study);
                return false;
            }
            IMProperties values = new IMProperties();
            for (int i = 0; i < others.length; i++)
            {
                Properties otherRow = new EditStudy(others[i], fm, null).readStudyRow(studyTable);
                if (otherRow == null)
                {
                    Helper.ERRORLOG("Merge", "No study " + others[i] + " to merge into " + study);
                    return false;
                }
                for (String colid : fm.getFields(studyTable))
                {
                    String tag = fm.getDicomTag(colid);
                    String dbName = fm.getDbName(colid);
                    if (((tag == null || tag.length() == 0) && !ORDER_NUMBER.equals(colid))
                        || dbName == null || dbName.indexOf(',') != -1
                        || isOwnField(colid) || values.containsKey(colid))
                    {
                        continue;
                    }
                    String value = otherRow.getProperty(dbName.toUpperCase(), "");
                    String current = studyRow.getProperty(dbName.toUpperCase(), "");
                    if (value.length() > 0 && !value.equals(current)
                        && (current.length() == 0 || ORDER_GROUP.equals(colid)))
                    {
                        values.setProperty(colid, value);
                    }
                }
            }
            if (!values.isEmpty() && edit.edit(values, null, null, new Properties()) == null)
            {
                Helper.ERRORLOG("Merge", "Editing study " + study + " failed");
                return false;
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("Merge", "Merging into " + study + " failed: " + Helper.throwable2String(e));
            return false;
        }

        boolean ok = true;
        for (int i = 0; i < others.length; i++)
        {
            ok &= moveObjects(others[i], study) && StudyRemover.removeStudy(null, others[i], null, user, true);
        }
        if (operLogger != null)
        {
            OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "merge");
            entry.setField(OperLogEntry.FIELD.USER, (user == null) ? "system" : user);
            entry.setField(OperLogEntry.FIELD.STUDY, study);
            entry.setField(OperLogEntry.FIELD.MESSAGE, "merged " + String.join(",", others) + (ok ? "" : " (with errors)"));
            entry.log(operLogger, 6);
        }
        return ok;
    }

    /**
     * Moves the object files of a study into another: each gets the other's study UID (dcmodify),
     * goes into its folder (a name taken there gets the study's UID before it) and is registered
     * there; the study's object rows and their references go (StudyRemover.removeFiles).
     * @return false when an object could not be moved or registered
     */
    static boolean moveObjects(String from, String to)
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, from);
        File[] files = (dir == null) ? null : new File(dir).listFiles();
        if (files == null)
        {
            return true;
        }
        List<EditStudy.ModLine> uid = EditStudy.parseModFile("-t \"(0020,000d)\" -r UI -v \"" + to + "\"\n");
        String target = RepositoryHandler.createDirectory(RepositoryHandler.DATA, to, false);
        List<String> names = new ArrayList<String>();
        for (File f : files)
        {
            if (!f.isFile() || f.getName().startsWith("."))
            {
                continue;
            }
            File moved = new File(target, f.getName());
            if (moved.exists())
            {
                moved = new File(target, from + "." + f.getName());
            }
            if (!EditStudy.modifyObject(f, uid) || !f.renameTo(moved))
            {
                Helper.ERRORLOG("Merge", "Moving " + f + " into " + to + " failed");
                StudyRemover.removeFiles(null, from, null, null, names);
                return false;
            }
            RegisterDicomFile reg = new RegisterDicomFile(null, to, moved.getName(), null, null, true);
            try
            {
                reg.registerDicomFile();
            }
            catch (RegisterException e)
            {
                Helper.ERRORLOG("Merge", "Registering " + moved + " failed: " + Helper.throwable2String(e));
                StudyRemover.removeFiles(null, from, null, null, names);
                return false;
            }
            finally
            {
                reg.cleanup();
            }
            names.add(f.getName());
        }
        return StudyRemover.removeFiles(null, from, null, null, names);
    }

    static boolean isOwnField(String colid)
    {
        for (int i = 0; i < OWN_FIELDS.length; i++)
        {
            if (OWN_FIELDS[i].equals(colid))
            {
                return true;
            }
        }
        return false;
    }
}
