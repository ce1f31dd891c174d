/*
 * Runs the study removal, invalidation, purge and forward tasks on studies built as registration
 * leaves them, then drains the global task queue for the study. study and shortcut create the
 * folder, Dcstudy and Dcobject rows, reference counters and store state. run calls a task as the
 * daemon does. runQueue then takes every queued command naming the study, runs the cases.On*
 * release tasks among them, and returns all commands for checking. assertGone checks that no
 * folder, row or counter of the study is left.
 */
package cases;

import mellevex.TestSupport;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.AfterClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The study removal and forward tasks run as the task daemon runs them, on studies made as
 * registration leaves them (files, rows, counters, state); the release tasks they cause are run
 * from the queue in turn.
 */
public class StudyRemovalTest
{
    /**
     * Every test study is ROOT plus a suffix, so runQueue's substring match picks out this run's
     * tasks and dropRows finds this run's rows.
     */
    static final String ROOT = "1.2.5." + System.currentTimeMillis();

    @AfterClass
    public static void dropRows() throws Exception
    {
        // Only Dcstudy and Dcobject rows are deleted; study folders and counters stay.
        TestSupport.dropStudies(ROOT);
    }

    static File dir(String study)
    {
        return new File(IMEnvBase.getEnv("DICOM_DATA"), study);
    }

    static void modify(String study, String... flags) throws Exception
    {
        StoreState state = new StoreState(study);
        state.load();
        state.setMode(1);
        assertTrue(state.modify(new Vector<String>(Arrays.asList(flags))));
    }

    /** A study as Dcreg leaves it, with the objects a (image) and PbR.b (report). */
    static String study(String study, String rcvDate) throws Exception
    {
        // The folder is made first, because modify later writes the study's .info state into it.
        dir(study).mkdirs();
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, PNAME, MODALITY, RCVDATE) values (?, ?, 'Doe^Jane', 'OT', ?)",
            study, study, rcvDate);
        // Counters as registration makes them: STUDYDB held by database, STUDYDIR held by each
        // file name, and one OBJECTFILE counter per file held by database.
        assertTrue(ReferenceCounter.createReference("STUDYDB", study, "database"));
        for (String f : new String[] { "a", "PbR.b" })
        {
            Files.write(new File(dir(study), f).toPath(), f.getBytes());
            TestSupport.sql("insert into Dcobject (STYIUID, FNAME, SOPIUID) values (?, ?, ?)", study, f, study + f);
            assertTrue(ReferenceCounter.createReference("STUDYDIR", study, f));
            assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + f, "database"));
        }
        modify(study, "--owner", "yes", "--processmode", "Process");
        return study;
    }

    /** A shortcut of the study, as createLink -S makes it. */
    static String shortcut(String source, String shortcut) throws Exception
    {
        // The source's STUDYDB counter gets a link_<shortcut> referrer; the nuke test expects the
        // shortcut to be removed along with its source.
        assertTrue(ReferenceCounter.addReference("STUDYDB", source, "link_" + shortcut));
        dir(shortcut).mkdirs();
        modify(shortcut, "--owner", "yes", "--processmode", "Process");
        // SourceStudy in the shortcut's storestate.rec names the source study.
        IMProperties.setValueInFile(dir(shortcut) + "/.info/storestate.rec", "SourceStudy", source);
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, FOLDERLF) values (?, ?, 'S')", shortcut, source);
        assertTrue(ReferenceCounter.createReference("STUDYDB", shortcut, "database"));
        return shortcut;
    }

    static int run(IMScript script, String... args)
    {
        return script.run(args, 0, "1", "1");
    }

    /**
     * Takes the tasks naming the study off the queue, oldest first, until none is left, and runs
     * the On*Released ones as TaskThread does; returns the commands of all.
     */
    static List<String> runQueue(String study) throws Exception
    {
        List<String> commands = new ArrayList<String>();
        File queue = new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"));
        // Passes repeat until one finds no command for the study, so tasks queued while others run
        // are also taken.
        for (boolean found = true; found;)
        {
            found = false;
            File[] files = queue.listFiles();
            // Sorting fixes the order within a pass.
            Arrays.sort(files);
            for (File f : files)
            {
                // Folders and dot files become an empty command, which contains no UID and is
                // skipped; for a file, the command is its first line.
                String command = f.isFile() && !f.getName().startsWith(".") ? Files.readAllLines(f.toPath()).get(0) : "";
                if (!command.contains(study))
                {
                    continue;
                }
                found = true;
                // The file is deleted before its task runs, so a task whose assertion fails is not
                // picked up again by a later pass.
                f.delete();
                commands.add(command);
                Vector<String> words = IMScript.parseCommandLine(command);
                // Only cases.On* release tasks are run; others, such as SetStudyPrp or
                // ObjectForward, are only collected for the test to compare.
                if (words.get(0).startsWith("cases.On"))
                {
                    // The class named by the first word is built with its no-argument constructor,
                    // given the remaining words as arguments, and must return 0.
                    IMScript script = (IMScript) Class.forName(words.get(0)).getDeclaredConstructor().newInstance();
                    assertEquals(command, 0, script.run(words.subList(1, words.size()).toArray(new String[0]), 0, "1", "1"));
                }
            }
        }
        return commands;
    }

    static void assertGone(String study) throws Exception
    {
        assertFalse(dir(study).exists());
        assertEquals(0, TestSupport.rows("select * from Dcstudy where STYIUID=?", study).size());
        assertEquals(0, TestSupport.rows("select * from Dcobject where STYIUID=?", study).size());
        for (String type : new String[] { "STUDYDB", "STUDYDIR", "OBJECTFILE" })
        {
            // No file or folder may remain for the study under any of the three counter types.
            assertFalse(type, new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + type + "/" + study).exists());
        }
    }

    /** Forgets the dotcom configuration this VM keeps, so that the Target rows are read again. */
    static void reloadDotcomConfig() throws Exception
    {
        // Setting the static s_config to null makes the next use read Target again; the rmStudy
        // test calls this after adding its Target row and again after deleting it.
        Field config = DotcomConfig.class.getDeclaredField("s_config");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    public void rmStudyReleasesTheStudyThroughTheReleaseTasks() throws Exception
    {
        String s = study(ROOT + ".1", "20240105");
        // A type P target with ID ROOT; removal then queues SetStudyPrp removereference for this
        // host.
        TestSupport.sql("insert into Target (ID, TYPE, HOST) values (?, 'P', '127.0.0.3')", ROOT);
        reloadDotcomConfig();
        try
        {
            // RmStudy only marks the study: ProcessMode becomes Deleted, Dcstudy_D becomes yes,
            // and the files stay until the queued release tasks run.
            assertEquals(0, run(new RmStudy(), "-s", s, "-u", "tester"));
            assertEquals("Deleted", IMProperties.readValueFromFile(dir(s) + "/.info/storestate.rec", "ProcessMode"));
            assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", s).get(0)[0]);
            assertTrue(new File(dir(s), "a").exists());

            List<String> commands = runQueue(s);
            Collections.sort(commands);
            // Sorted for a stable comparison: one OnObjectFileReleased per file, one release task
            // each for STUDYDB and STUDYDIR, and the notice to the P target.
            assertEquals(Arrays.asList(
                "cases.OnObjectFileReleased -t OBJECTFILE -e RELEASED -i \"" + s + "/PbR.b\"",
                "cases.OnObjectFileReleased -t OBJECTFILE -e RELEASED -i \"" + s + "/a\"",
                "cases.OnStudyDbReleased -t STUDYDB -e RELEASED -i \"" + s + "\"",
                "cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i \"" + s + "\"",
                "cases.SetStudyPrp -s \"" + s + "\" -o removereference -H " + ROOT), commands);
            assertGone(s);
        }
        finally
        {
            TestSupport.sql("delete from Target where ID=?", ROOT);
            reloadDotcomConfig();
        }
    }

    @Test
    public void rmStudyKeepsReportsAndLeavesFolders() throws Exception
    {
        String s = study(ROOT + ".2", "20240105");
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, FOLDER) values (?, ?, 'tester/f1')", s, s);
        assertTrue(ReferenceCounter.createReference("STUDYDB", s, "tester/f1"));

        // -F removes only the folder row and its reference; -r then removes the study but keeps
        // the report, and exactly one task is queued for it.
        assertEquals(0, run(new RmStudy(), "-s", s, "-F", "tester/f1"));
        assertEquals(0, TestSupport.rows("select * from Dcstudy where FOLDER='tester/f1' and STYIUID=?", s).size());
        assertEquals(0, run(new RmStudy(), "-s", s, "-r"));
        assertEquals(1, runQueue(s).size());

        // Only PbR.b remains on disk and in Dcobject, the study is marked Dcstudy_D no, and its
        // STUDYDB counter stays.
        assertEquals(Arrays.asList("PbR.b"), Arrays.asList(dir(s).list((d, n) -> !n.startsWith("."))));
        assertEquals("PbR.b", TestSupport.rows("select FNAME from Dcobject where STYIUID=?", s).get(0)[0]);
        assertEquals("no", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", s).get(0)[0]);
        assertTrue(new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDB/" + s).exists());
    }

    @Test
    public void removeFilesRemovesThemHereAndOnThePeers() throws Exception
    {
        String s = study(ROOT + ".3", "20240105");
        // The study is marked as staged on PEER1, so RemoveFiles also queues RemoveFilesFromPeer
        // for that host.
        modify(s, "--setstaged", "PEER1");

        assertEquals(0, run(new RemoveFiles(), "-s", s, "-f", "a", "-u", "tester"));
        // Without -f naming files, the task returns -1.
        assertEquals(-1, run(new RemoveFiles(), "-s", s));
        List<String> commands = runQueue(s);

        assertTrue(commands.toString(), commands.contains("cases.RemoveFilesFromPeer -s \"" + s + "\" -u \"tester\" -H \"PEER1\" \"a\""));
        assertFalse(new File(dir(s), "a").exists());
        assertTrue(new File(dir(s), "PbR.b").exists());
        assertEquals(1, TestSupport.rows("select * from Dcobject where STYIUID=?", s).size());
    }

    @Test
    public void nukeStudyRemovesTheStudyWithItsLinksAndShortcuts() throws Exception
    {
        String s = study(ROOT + ".4", "20240105");
        String link = shortcut(s, ROOT + ".41");
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, FOLDER) values (?, ?, 'tester/f1')", s, s);
        assertTrue(ReferenceCounter.createReference("STUDYDB", s, "tester/f1"));

        assertEquals(0, run(new NukeStudy(), "-s", s, "-u", "tester"));
        // Matching on ROOT.4 also catches the shortcut ROOT.41, so its tasks are taken too.
        runQueue(ROOT + ".4");

        assertGone(s);
        assertGone(link);
        // A length of 0 means TMP/nuked.<uid> is empty or absent after a full removal.
        assertEquals(0, new File(IMEnvBase.getEnv("TMP"), "nuked." + s).length());
    }

    @Test
    public void obsoleteStudyRemovesOrInvalidates() throws Exception
    {
        String s = study(ROOT + ".5", "20240105");
        String t = study(ROOT + ".6", "20240105");

        assertEquals(0, run(new ObsoleteStudy(), "-s", s));
        // With -t and a date, the study is invalidated rather than removed: nuked.<t> gets
        // InvalidateDate 20240105 and InvalidateTime 235959, and the files stay.
        assertEquals(0, run(new ObsoleteStudy(), "-s", t, "-t", "20240105"));
        runQueue(s);

        assertGone(s);
        assertEquals(0, new File(IMEnvBase.getEnv("TMP"), "nuked." + s).length());
        assertEquals("20240105", IMProperties.readValueFromFile(IMEnvBase.getEnv("TMP") + "/nuked." + t, "InvalidateDate"));
        assertEquals("235959", IMProperties.readValueFromFile(IMEnvBase.getEnv("TMP") + "/nuked." + t, "InvalidateTime"));
        assertTrue(new File(dir(t), "a").exists());
    }

    @Test
    public void dailyCleanerPurgesStudiesOlderThanItsDays() throws Exception
    {
        String old = study(ROOT + ".7", "19700102");
        String recent = study(ROOT + ".8", "19990101");
        File rec = new File(TestSupport.dir("CONF"), "daily.rec");
        IMProperties conf = new IMProperties();
        // PurgeStudy is a count of days: days since 1970 minus 365. Only studies received in
        // roughly the first year after 1970 are that old, so 19700102 is purged and 19990101 is
        // kept.
        conf.setProperty("PurgeStudy", "" + (System.currentTimeMillis() / 86400000 - 365));
        conf.recWrite(rec.getPath());
        try
        {
            // A |Daily| run without Purge queues nothing for the old study; the later
            // |Daily|Purge| run does the purge.
            assertEquals(0, run(new DailyCleanerTask(), "|Daily|"));
            assertEquals(0, runQueue(old).size());
            assertEquals(0, run(new DailyCleanerTask(), "|Daily|Purge|"));
            runQueue(old);
        }
        finally
        {
            rec.delete();
        }
        assertGone(old);
        assertTrue(new File(dir(recent), "a").exists());
        assertEquals(0, runQueue(recent).size());
    }

    @Test
    public void forwardQueuesOneObjectForwardPerObject() throws Exception
    {
        String s = study(ROOT + ".9", "20240105");

        // One ObjectForward is queued per object and host; -r "!report" for PACS2 leaves out the
        // report PbR.b and is saved in .info/fwdrules.PACS2.
        assertEquals(0, run(new Forward(), "-s", s, "-H", "PACS1", "-u", "tester"));
        assertEquals(0, run(new Forward(), "-s", s, "-H", "PACS2", "-r", "!report", "-k"));

        assertEquals(Arrays.asList(
            "cases.ObjectForward -s \"" + s + "\" -o \"PbR.b\" -H \"PACS1\" -u \"tester\"",
            "cases.ObjectForward -s \"" + s + "\" -o \"a\" -H \"PACS1\" -u \"tester\"",
            "cases.ObjectForward -s \"" + s + "\" -o \"a\" -H \"PACS2\""), runQueue(s));
        ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", s + "/a");
        counter.load();
        // Each queued forward adds a forward_<host> referrer to the object's counter.
        assertEquals("{database=1, forward_PACS1=1, forward_PACS2=1}", counter.copyReferrers().toString());
        assertEquals("!report", new String(Files.readAllBytes(new File(dir(s), ".info/fwdrules.PACS2").toPath())).trim());
    }
}
