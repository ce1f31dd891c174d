/*
 * Tests the archive tasks by running them through run(), which copies the task daemon's
 * run-then-cleanup step, on studies that study() builds and put() stores in the archive. After
 * each task the tests check the archive folder from dir(), the Archive table through row(), DICOM
 * tags read with dcmdump through tag(), .rec files through rec(), and the commands queued in the
 * global queue through queued(). queued() deletes each task it returns, so a later call sees only
 * tasks queued after it. The sh tasks that Get queues are run by sh() with the flag the daemon
 * would add, so a test can follow an object from the archive back into registration.
 */
package archive;

import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The EP archive's tasks (archive.Put, CreateSQLScript, Obs, ApplyChanges, Get) run as the task
 * daemon runs them, on studies as registration leaves them, and the sh tasks Get queues.
 */
public class ArchiveTasksTest
{
    /**
     * The millisecond clock gives each run new study ids. Each test appends its own suffix, and .0
     * names a study that is never created.
     */
    static final String ROOT = "1.2.14." + System.currentTimeMillis();

    /** Runs the task as TaskThread does: run, then cleanup after success. */
    public static int run(IMScript script, String... args)
    {
        // cleanup runs only when run returns 0, so a failing call such as Put of a missing object
        // returns -1 and skips cleanup.
        int rc = script.run(args, 0, "1", "1");
        if (rc == 0)
            script.cleanup(args);
        return rc;
    }

    /** Takes the queued tasks naming the study off the queue, oldest first; returns their commands. */
    public static List<String> queued(String study) throws Exception
    {
        List<String> commands = new ArrayList<String>();
        File[] files = new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles();
        Arrays.sort(files);
        for (File f : files)
        {
            // Hidden files and subfolders count as an empty command, which never contains the
            // study id, so they stay on the queue.
            String command = f.isFile() && !f.getName().startsWith(".") ? Files.readAllLines(f.toPath()).get(0) : "";
            if (command.contains(study))
            {
                // Deleting the file takes the task off the queue, so the next call returns only
                // tasks queued later.
                f.delete();
                commands.add(command);
            }
        }
        return commands;
    }

    /** Runs the "sh" task's command with the flag as TaskObject.runShellscript does; returns its exit code. */
    public static int sh(String command, String flag)
    {
        Vector<String> cmd = IMScript.parseCommandLine(command);
        // The flag goes right after the script path, e.g. getobject.sh -R 'study' 'object' 'dir'.
        cmd.add(1, flag);
        if (!new File(cmd.get(0)).canExecute())
            cmd.add(0, "/bin/sh");
        RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        // The assert passes for any exit status from 0 to 255 and fails, showing the error output,
        // for any larger value runCommandEx returns.
        assertTrue(command + ": " + r.getError(), r.getExitCode() <= 255);
        return r.getExitCode();
    }

    /** A study on the worklist with the objects &lt;study&gt;.1 and .2 in its folder. */
    static String study(String s) throws Exception
    {
        File dir = new File(IMEnvBase.getEnv("DICOM_DATA"), s);
        for (String f : new String[] { s + ".1", s + ".2" })
        {
            // Both objects share series s.0 and get a database reference, as registration would
            // leave them.
            DicomParserTest.dcm(dir, f, DicomParserTest.image(s, s + ".0", f));
            assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/" + f, "database"));
        }
        // This row supplies the patient and study values that Put copies into the Archive row.
        // ACCNO and STYDESC are not set, so row() shows them as null.
        TestSupport.sql("insert into Dcstudy (STYIUID, FOLDER, PNAME, PID, MODALITY, STYDATE, STYTIME)"
            + " values (?, '', 'Doe^John', 'P14', 'CT', '20240105', '101500')", s);
        return s;
    }

    /** Puts both objects of the study to the archive. */
    static String put(String s)
    {
        // Each object is put on its own, and any non-zero return fails the test at once.
        assertEquals(0, run(new Put(), "-s", s, "-f", s + ".1"));
        assertEquals(0, run(new Put(), "-s", s, "-f", s + ".2"));
        return s;
    }

    static File dir(String s)
    {
        // The study lives under a month folder named yyyyMM of today, and that folder name is what
        // ARCHDIR holds.
        return new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/" + s);
    }

    static String row(String s) throws Exception
    {
        // Joins the first row's columns with spaces, and a SQL NULL shows as null, e.g. "Doe^John
        // null null 0 <month folder>".
        return String.join(" ", TestSupport.rows("select PNAME, ACCNO, STYDESC, ARCHST, ARCHDIR from Archive where STYIUID=?", s).get(0));
    }

    static String tag(File f, String tag)
    {
        // dcmdump prints a line such as (0010,0010) PN [Roe^Jane] # ..., and the regex keeps only
        // the text inside the first brackets, Roe^Jane.
        return Helper.runCommand(new String[] { "dcmdump", "-q", "+P", tag, f.getPath() }).replaceAll("(?s)^[^\\[]*\\[([^\\]]*)\\].*", "$1");
    }

    static IMProperties rec(File f)
    {
        IMProperties p = new IMProperties();
        p.recRead(f.getPath());
        return p;
    }

    @Test
    public void putCopiesTheObjectsAndEntersTheStudy() throws Exception
    {
        String s = study(ROOT + ".1");
        // the reference that holds the object until it is archived
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", s + "/" + s + ".1", "archive"));

        put(s);
        // An object that is not in the study folder makes Put return -1.
        assertEquals(-1, run(new Put(), "-s", s, "-f", s + ".3"));

        assertTrue(new File(dir(s), s + ".1").isFile() && new File(dir(s), s + ".2").isFile());
        // A study after Put has ARCHST 0, and its ARCHDIR is the month folder.
        assertEquals("Doe^John null null 0 " + dir(s).getParentFile().getName(), row(s));
        // insert.sql holds one statement that re-enters the row. Unset columns are NULL and ARCHST
        // is a quoted string.
        assertEquals("INSERT INTO Archive (STYIUID, PNAME, PID, MODALITY, STYDATE, STYTIME, ACCNO, STYDESC, ARCHST, ARCHDIR)"
            + " VALUES ('" + s + "', 'Doe^John', 'P14', 'CT', '20240105', '101500', NULL, NULL, '0', '" + dir(s).getParentFile().getName() + "');\n",
            Helper.readTextFile(dir(s) + "/.info/insert.sql"));
        ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", s + "/" + s + ".1");
        counter.load();
        // Once the object is archived, the archive reference taken above is gone and only the
        // database one remains.
        assertEquals("{database=1}", counter.copyReferrers().toString());
    }

    @Test
    public void createSQLScriptWritesAMissingFileAndWithOReplacesOne() throws Exception
    {
        String s = put(study(ROOT + ".2"));
        File sql = new File(dir(s), ".info/insert.sql");
        assertTrue(sql.delete());
        TestSupport.sql("update Archive set STYDESC='one' where STYIUID=?", s);

        // A missing insert.sql is written from the current row ('one').
        assertEquals(0, run(new CreateSQLScript(), "-s", s));
        assertTrue(Helper.readTextFile(sql.getPath()).contains("'one'"));
        TestSupport.sql("update Archive set STYDESC='two' where STYIUID=?", s);
        // An existing file is kept even though the row now says 'two'. Only -o makes
        // CreateSQLScript write it again.
        assertEquals(0, run(new CreateSQLScript(), "-s", s));
        assertTrue(Helper.readTextFile(sql.getPath()).contains("'one'"));
        assertEquals(0, run(new CreateSQLScript(), "-o", "-s", s));
        assertTrue(Helper.readTextFile(sql.getPath()).contains("'two'"));
    }

    @Test
    public void obsMarksFilesThenInvalidatesThenObsoletesTheStudy() throws Exception
    {
        String s = put(study(ROOT + ".3"));
        File rec = new File(dir(s), ".info/obsoleted.rec");

        assertEquals(0, run(new Obs(), "-s", s, s + ".2"));
        // Naming .2 again leaves FILES with both names, each once.
        assertEquals(0, run(new Obs(), "-s", s, s + ".1", s + ".2"));
        assertEquals(0, run(new Obs(), "-s", s, "-t", "20240105_120000"));
        // -t needs date_time, so a date alone gives -1. A study that was never archived also gives
        // -1.
        assertEquals(-1, run(new Obs(), "-s", s, "-t", "20240105"));
        assertEquals(-1, run(new Obs(), "-s", ROOT + ".0"));
        // The TreeMap gives the rec's keys a fixed order for the compare.
        assertEquals("{FILES=" + s + ".1 " + s + ".2, INVALIDATE_DATE=20240105, INVALIDATE_TIME=120000}",
            new java.util.TreeMap<Object, Object>(rec(rec)).toString());
        // File marks and an invalidate time leave ARCHST at 0. Only Obs with neither files nor -t
        // sets WHOLE and ARCHST -100.
        assertTrue(row(s).endsWith(" 0 " + dir(s).getParentFile().getName()));

        assertEquals(0, run(new Obs(), "-s", s));
        assertEquals("true", rec(rec).getProperty("WHOLE"));
        assertTrue(row(s).endsWith(" -100 " + dir(s).getParentFile().getName()));
    }

    @Test
    public void applyChangesPutsThePbrsPatientAndStudyValuesIntoTheArchivedStudy() throws Exception
    {
        String s = put(study(ROOT + ".4"));
        // The PbR carries the new name Roe^Jane and accession ACC9, and it has its own series,
        // s.9.
        File pbr = DicomParserTest.dcm(new File(IMEnvBase.getEnv("DICOM_DATA"), s), "PbR." + s + ".9",
            "(0002,0010) UI =LittleEndianExplicit\n(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [" + s + ".9.1]\n"
            + "(0008,0050) SH [ACC9]\n(0008,0060) CS [PbR]\n(0010,0010) PN [Roe^Jane]\n(0020,000d) UI [" + s + "]\n"
            + "(0020,000e) UI [" + s + ".9]\n");

        // A -d other than the study's archive folder, here with .x appended, gives -1.
        assertEquals(-1, run(new ApplyChanges(), "-s", s, "-p", pbr.getPath(), "-d", dir(s) + ".x"));
        assertEquals(0, run(new ApplyChanges(), "-s", s, "-p", pbr.getPath(), "-d", dir(s).getPath()));

        for (String f : new String[] { s + ".1", s + ".2" })
        {
            assertEquals("Roe^Jane", tag(new File(dir(s), f), "0010,0010"));
            assertEquals("ACC9", tag(new File(dir(s), f), "0008,0050"));
            // The patient and study values change in both objects, while their series UID stays
            // s.0.
            assertEquals(s + ".0", tag(new File(dir(s), f), "0020,000e"));
        }
        // The PbR itself is copied into the archive folder too.
        assertTrue(new File(dir(s), pbr.getName()).isFile());
        assertTrue(row(s).startsWith("Roe^Jane ACC9 null 0"));
        assertTrue(Helper.readTextFile(dir(s) + "/.info/insert.sql").contains("'Roe^Jane'"));

        // the legacy form: one object, named by its path under the archive's temp dir
        Helper.runCommand(new String[] { "dcmodify", "-nb", "-m", "(0010,0010)=Poe^Ed", pbr.getPath() });
        assertEquals(0, run(new ApplyChanges(), "-p", pbr.getPath(), "-o", IMEnvBase.getEnv("ARCHIVE_TEMPDIR") + "/" + s + "/" + s + ".1"));
        // Only the named object .1 takes the new name, and .2 keeps Roe^Jane.
        assertEquals("Poe^Ed", tag(new File(dir(s), s + ".1"), "0010,0010"));
        assertEquals("Roe^Jane", tag(new File(dir(s), s + ".2"), "0010,0010"));
    }

    @Test
    public void aPbrWithChangesRegisteredForAnArchivedStudyQueuesApplyChanges() throws Exception
    {
        String s = put(study(ROOT + ".8")), pbr = "PbR." + s + ".9.1", path = IMEnvBase.getEnv("DICOM_DATA") + "/" + s + "/" + pbr;
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), s), pbr, DicomParserTest.report(s, s + ".9")
            .replace("(0008,0060) CS [PbR]\n", "(0008,0060) CS [PbR]\n(0010,0010) PN [Roe^Jane]\n"));

        // Registering a PbR for an archived study queues exactly one ApplyChanges with the study,
        // the PbR path and the archive folder.
        assertEquals(0, run(new cases.Dcreg(), "-s", s, "-f", pbr));
        assertEquals(Arrays.asList("archive.ApplyChanges -s \"" + s + "\" -p \"" + path + "\" -d \"" + dir(s) + "\""), queued(s));
        assertEquals(0, run(new ApplyChanges(), "-s", s, "-p", path, "-d", dir(s).getPath()));
        assertEquals("Roe^Jane", tag(new File(dir(s), s + ".1"), "0010,0010"));
        // registered again, the PbR holds nothing the archive lacks
        assertEquals(0, run(new cases.Dcreg(), "-r", "-s", s, "-f", pbr));
        assertEquals(0, queued(s).size());
    }

    @Test
    public void getFetchesEachObjectThatIsNotObsoleteAndHandsItToRegistration() throws Exception
    {
        String s = put(study(ROOT + ".5"));
        // With the study folder gone, Get has to fetch from the archive.
        Helper.removeDirectoryRecursively(new File(IMEnvBase.getEnv("DICOM_DATA"), s).getPath());
        // Marking .2 obsolete leaves .1 as the only object that Get queues.
        assertEquals(0, run(new Obs(), "-s", s, s + ".2"));

        assertEquals(0, run(new Get(), "-s", s));
        List<String> tasks = queued(s);
        assertEquals(Arrays.asList(IMEnvBase.getEnv("ARCHIVE_HOME") + "/getobject.sh '" + s + "' '" + s + ".1' '" + dir(s) + "'"), tasks);
        // getobject.sh with -R copies .1 into STUDY_DATA, gives it a dcreg reference and queues
        // its registration.
        assertEquals(0, sh(tasks.get(0), "-R"));
        assertTrue(new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + s + "/" + s + ".1").isFile());
        ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", s + "/" + s + ".1");
        counter.load();
        assertEquals(Integer.valueOf(1), counter.copyReferrers().get("dcreg"));
        assertEquals(Arrays.asList("cases.Dcreg -s \"" + s + "\" -f \"" + s + ".1\""), queued(s));
        StoreState state = new StoreState(s);
        assertTrue(state.load());
        // The fetched study's SourceDevice names this server's archive, "@Archive-" followed by
        // SERVERNAME.
        assertEquals("@Archive-" + IMEnvBase.getEnv("SERVERNAME"), state.getAttribute("SourceDevice"));

        // an obsolete study only by force
        assertEquals(0, run(new Obs(), "-s", s));
        assertEquals(-1, run(new Get(), "-s", s));
        assertEquals(0, run(new Get(), "-f", "-s", s));
        assertEquals(1, queued(s).size());
    }

    @Test
    public void getInMergeModeHoldsAMergeReferenceUntilTheObjectIsMerged() throws Exception
    {
        String s = put(study(ROOT + ".6"));
        File cfg = new File(TestSupport.dir("ARCHIVE_VAR"), "archive.cfg");
        // Archive=readonly makes Put refuse with -1, and DoMerge makes Get -m hold one
        // ARCHIVEMERGE reference per object of the study.
        Helper.writeTextFile(cfg.getPath(), "Archive=readonly\nDoMerge=true\n");
        try
        {
            assertEquals(-1, run(new Put(), "-s", s, "-f", s + ".1"));
            assertEquals(0, run(new Get(), "-m", "-s", s));
            ReferenceCounter merge = new ReferenceCounter("ARCHIVEMERGE", s);
            merge.load();
            assertEquals("{" + s + ".1=1, " + s + ".2=1}", merge.copyReferrers().toString());
            List<String> tasks = queued(s);
            assertEquals(2, tasks.size());
            for (String t : tasks)
            {
                assertTrue(t, t.startsWith(IMEnvBase.getEnv("ARCHIVE_HOME") + "/mergeobject.sh '" + s + "' "));
                // Each mergeobject.sh run with -C releases its object's reference. After both runs
                // the study's ARCHIVEMERGE counter file is gone.
                assertEquals(0, sh(t, "-C"));
            }
            assertFalse(new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/ARCHIVEMERGE/" + s).exists());
        }
        finally
        {
            // Removing the config in finally keeps these settings away from the other tests, even
            // when an assert fails.
            cfg.delete();
        }
    }
}
