/*
 * Tests CheckStudy and DcFixall on studies registered by cases.Dcreg and then damaged: rows, files
 * or counter entries removed, storestate attributes changed, directories emptied or removed. check
 * runs CheckStudy's main with a log file and asserts the printed return code, which is 0 when
 * clean, -1 when errors are found and 1 after a repairing run (-r). Repairs queue tasks in the
 * global queue; runQueue takes them off and runs them through task as the daemon would, so the
 * database and counter state after recovery can be asserted. ErrorList is also tested directly for
 * priority order and its longest-prefix setting lookup.
 */
package mellevex.checkintegrity;

import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.Peer;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The study integrity check (CheckStudy, DcFixall) run as its users run it, on studies made as
 * registration (cases.Dcreg) leaves them and then broken on purpose; the tasks a repair queues are
 * run as the task daemon runs them.
 */
public class CheckStudyTest
{
    /**
     * UID prefix made different on every run by the current time; dropRows removes this run's
     * studies by it.
     */
    static final String ROOT = "1.2.11." + System.currentTimeMillis();

    @BeforeClass
    public static void noPeers() throws Exception
    {
        // With no neighbours in the device tree, only local checks apply until a test sets a peer.
        Peer.tree(null);
    }

    @AfterClass
    public static void dropRows() throws Exception
    {
        TestSupport.dropStudies(ROOT);
    }

    static File dir(String study)
    {
        // Where a registered study's objects live.
        return new File(IMEnvBase.getEnv("DICOM_DATA"), study);
    }

    static String state(String study)
    {
        // The study's storestate file, in the .info directory of the study.
        return dir(study) + "/.info/storestate.rec";
    }

    static String referrers(String type, String id) throws Exception
    {
        ReferenceCounter counter = new ReferenceCounter(type, id);
        counter.load();
        // The referrers and their counts as map text, e.g. "{database=1, dcreg=1}".
        return counter.copyReferrers().toString();
    }

    /** A study as registration leaves it: the objects &lt;study&gt;.1.1 ... .n registered by cases.Dcreg. */
    static String registered(String study, int n) throws Exception
    {
        // Objects are numbered from 1: with n = 2 the study holds <study>.1.1 and <study>.1.2, in
        // series <study>.1.
        for (int i = 1; i <= n; i++)
        {
            String f = study + ".1." + i;
            DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), study), f, DicomParserTest.image(study, study + ".1", f));
            // The 'dcreg' reference an incoming object holds before registration.
            assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + f, "dcreg"));
            // After Dcreg and its cleanup, later tests expect only 'database' on the object's
            // counter.
            assertEquals(0, task("cases.Dcreg -s " + study + " -f " + f, "1", "1"));
        }
        return study;
    }

    /** Runs the task command as TaskThread does: run, then cleanup after success. */
    static int task(String command, String jobID, String subjobID) throws Exception
    {
        Vector<String> words = IMScript.parseCommandLine(command);
        // The first word is the script's class name, built through its no-argument constructor.
        IMScript script = (IMScript) Class.forName(words.get(0)).getDeclaredConstructor().newInstance();
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        int rc = script.run(args, 0, jobID, subjobID);
        // cleanup is skipped when the task returns anything but 0.
        if (rc == 0)
            script.cleanup(args);
        return rc;
    }

    /**
     * Takes the queued tasks naming one of this test's studies, and the checks of job, off the
     * queue, oldest first, until none is left, and runs them; the other tasks of job (DcFixall's
     * for other studies) are dropped. Returns the commands run.
     */
    static List<String> runQueue(String job) throws Exception
    {
        List<String> commands = new ArrayList<String>();
        File queue = new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"));
        // Scans again until a scan takes nothing, since tasks run here can queue further ones,
        // such as DcFixall queueing StorescpReg.
        for (boolean found = true; found;)
        {
            found = false;
            File[] files = queue.listFiles();
            // Sorted by name, which is taken as the queue's order.
            Arrays.sort(files);
            for (File f : files)
            {
                // Dot files are skipped. The first line is the command; the rest are properties
                // such as JOBID and SUBJOBID.
                List<String> lines = f.isFile() && !f.getName().startsWith(".") ? Files.readAllLines(f.toPath()) : null;
                // With job null the JOBID tests look for "JOBID=null", so only commands naming one
                // of this run's studies are run.
                boolean run = lines != null && (lines.get(0).contains(ROOT)
                    || lines.contains("JOBID=" + job) && lines.get(0).startsWith("mellevex.checkintegrity."));
                // Tasks outside job that don't name ROOT stay queued; tasks of job that aren't run
                // are deleted.
                if (lines == null || !run && !lines.contains("JOBID=" + job))
                    continue;
                found = true;
                f.delete();
                if (!run)
                    continue;
                commands.add(lines.get(0));
                Properties p = new Properties();
                // The remaining lines are joined again and parsed as properties.
                p.load(new java.io.StringReader(String.join("\n", lines.subList(1, lines.size()))));
                task(lines.get(0), p.getProperty("JOBID"), p.getProperty("SUBJOBID"));
            }
        }
        return commands;
    }

    /** Runs CheckStudy as the command line does; returns its log, which ends with the result. */
    static String check(int returnCode, String study, String... options) throws Exception
    {
        // A fresh log per call, named by nanoTime.
        File log = new File(TestSupport.dir("TMP"), "checkstudy." + System.nanoTime());
        List<String> args = new ArrayList<String>(Arrays.asList("-s", study, "-l", log.getPath()));
        args.addAll(Arrays.asList(options));
        String out = TestSupport.runMain(CheckStudy.class, args.toArray(new String[0]));
        String text = new String(Files.readAllBytes(log.toPath()));
        log.delete();
        // On failure, the message shows both the standard output and the log.
        assertTrue(out + text, out.endsWith("Return: " + returnCode + "\n"));
        return text;
    }

    static void assertClean(String study) throws Exception
    {
        // A clean run logs only a blank line and RESULT: OK.
        assertEquals("\nRESULT: OK\n", check(0, study));
    }

    @Test
    public void checkStudyListsAMissingStudyRowAndReindexesTheStudy() throws Exception
    {
        String s = registered(ROOT + ".1", 2);
        assertClean(s);

        // Deletes the study row while the object files stay.
        TestSupport.sql("delete from Dcstudy where STYIUID=?", s);
        String found = check(-1, s);
        // The log names the setting that decides recovery and the values it accepts.
        assertTrue(found, found.contains(": There is no Study table entry for study " + s
            + "\n    [Configuration setting: 'MissingStudyTableEntry.HasObjectFiles'. Valid values: [reindexStudy] or 'ignore']"));
        assertTrue(found.endsWith("RESULT: FAILED\n"));

        // A repairing run with no setting given fixes the one error.
        assertTrue(check(1, s, "-r").startsWith("=== FIXED ERRORS [1] ==="));
        // Recovery queued a Dcreg -r for each object, with quoted arguments.
        assertEquals(Arrays.asList("cases.Dcreg -s \"" + s + "\" -f \"" + s + ".1.1\" -r",
            "cases.Dcreg -s \"" + s + "\" -f \"" + s + ".1.2\" -r"), runQueue(null));
        // Re-registering rebuilt the row with both objects counted.
        assertEquals("2", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", s).get(0)[0]);
        assertClean(s);
    }

    @Test
    public void dcFixallAndCheckStudyRunAsQueuedTasks() throws Exception
    {
        String deleted = registered(ROOT + ".2", 1), unregistered = ROOT + ".3", empty = ROOT + ".4";
        // Three cases: deleted has ProcessMode Deleted while its row is not deleted; unregistered
        // has a file x with no rows; empty has only a directory.
        IMProperties.setValueInFile(state(deleted), "ProcessMode", "Deleted");
        DicomParserTest.dcm(dir(unregistered), "x", DicomParserTest.image(unregistered, unregistered + ".1", unregistered + ".1.1"));
        dir(empty).mkdirs();

        // A job for user tester; createChildTask queues DcFixall -f under that job's id.
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("tester", "CheckStudyTest"));
        assertTrue(ctx.createChildTask("CHECK_INTEGRITY", "mellevex.checkintegrity.DcFixall -f", "class"));
        // DcFixall ran and queued StorescpReg for the unregistered file. Tasks the job queued for
        // other studies are dropped.
        assertEquals(Arrays.asList("mellevex.checkintegrity.DcFixall -f", "cases.StorescpReg -e -f \"x\" -s \"" + unregistered + "\""),
            runQueue(ctx.getJobId()));
        File log = new File(TestSupport.dir("TMP"), "checkstudy." + System.nanoTime());
        // CheckStudy queued as a task writes its log to the given file.
        assertTrue(ctx.createChildTask("CHECK_INTEGRITY", "mellevex.checkintegrity.CheckStudy -s " + unregistered + " -l " + log, "class"));
        assertEquals(1, runQueue(ctx.getJobId()).size());

        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", deleted).get(0)[0]);
        assertEquals("x", TestSupport.rows("select FNAME from Dcobject where STYIUID=?", unregistered).get(0)[0]);
        // The empty directory got a study row of its own, not marked deleted.
        assertEquals(Arrays.asList(empty, "no"), Arrays.asList(TestSupport.rows("select SRCSTUDY, Dcstudy_D from Dcstudy where STYIUID=?", empty).get(0)));
        assertEquals("\nRESULT: OK\n", new String(Files.readAllBytes(log.toPath())));
        log.delete();
        assertClean(empty);
    }

    @Test
    public void objectRowsWithoutFilesAndFilesWithoutCountersAreRepaired() throws Exception
    {
        String s = registered(ROOT + ".5", 3);
        new File(dir(s), s + ".1.1").delete();
        // Deletes the counter file of .1.2, found under REFCOUNT_VAR by type, study and object.
        new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + s + "/" + s + ".1.2").delete();
        String found = check(-1, s);
        assertTrue(found, found.contains(s + "/" + s + ".1.1)\n    [Configuration setting: 'ObjectEntryWithoutObjectFile'"));
        assertTrue(found, found.contains("'database' (1) on the OBJECTFILE reference counter of " + s + "/" + s + ".1.2 [ObjectDatabaseReferenceError]"
            + "\n    [Configuration setting: 'Reference.OBJECTFILE.database.MissingReference'"));

        // Two fixes: the row of the missing file is removed and the 'database' reference of .1.2
        // is restored.
        assertTrue(check(1, s, "-r").startsWith("=== FIXED ERRORS [2] ==="));
        assertEquals(Arrays.asList(s + ".1.2", s + ".1.3"), rowsOf("select FNAME from Dcobject where STYIUID=? order by FNAME", s));
        assertEquals("2", TestSupport.rows("select NUMOBJECTS from Dcstudy where STYIUID=?", s).get(0)[0]);
        assertEquals("{database=1}", referrers("OBJECTFILE", s + "/" + s + ".1.2"));
        assertClean(s);
    }

    static List<String> rowsOf(String query, Object... values) throws Exception
    {
        List<String> result = new ArrayList<String>();
        for (String[] row : TestSupport.rows(query, values))
            result.add(row[0]);
        return result;
    }

    @Test
    public void referencesNoTaskHoldsAreGivenATaskOrRemoved() throws Exception
    {
        String s = registered(ROOT + ".6", 2), a = s + "/" + s + ".1.1", b = s + "/" + s + ".1.2";
        // a gets a second dcreg reference with no task behind it; b gets a referrer 'foo' that no
        // job is known to hold.
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", a, "dcreg"));
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", b, "foo"));
        // The setting for Reference.OBJECTFILE.Unknown is applied to the foo key by longest-prefix
        // lookup, as theLongestConfiguredDottedPrefixWins shows. The quoted, spaced form here is
        // accepted as well as the plain one below.
        String found = check(-1, s, "-C", "Reference.OBJECTFILE.Unknown = \"removeReference\"");
        assertTrue(found, found.contains("'dcreg' (1) on the OBJECTFILE reference counter of " + a
            + " [DcRegReferenceError]\n    [Configuration setting: 'Reference.OBJECTFILE.dcreg.NoTask'. Valid values: [removeReference, createTask]"));
        assertTrue(found, found.contains("'foo' (1) on the OBJECTFILE reference counter of " + b
            + "\n    [Configuration setting: 'Reference.OBJECTFILE.Unknown.foo'. Valid values: [removeReference] or 'ignore']"
            + "\n    [Configured value: 'removeReference'. Recovery method is 'removeReference'.]"));

        // foo is removed. The dcreg error, which has no setting, keeps its reference and queues a
        // Dcreg -r task, the one runQueue runs below.
        assertTrue(check(1, s, "-r", "-C", "Reference.OBJECTFILE.Unknown=removeReference").startsWith("=== FIXED ERRORS [2] ==="));
        assertEquals("{database=1}", referrers("OBJECTFILE", b));
        assertEquals("{database=1, dcreg=1}", referrers("OBJECTFILE", a));
        // the reference the queued task holds is not an inconsistency
        assertClean(s);
        assertEquals(Arrays.asList("cases.Dcreg -s " + s + " -f " + s + ".1.1 -r"), runQueue(null));
        // Running that task released the dcreg reference.
        assertEquals("{database=1}", referrers("OBJECTFILE", a));
        assertClean(s);
    }

    @Test
    public void storestateOwnersAndDeletedFlagsAreMended() throws Exception
    {
        String s = registered(ROOT + ".7", 1), t = registered(ROOT + ".8", 1);
        // s names a device outside dotcom as owner, with StudyOwner no.
        IMProperties.setValueInFile(state(s), "StudyOwner", "no");
        IMProperties.setValueInFile(state(s), "OwnerDevice", "nodev");
        IMProperties.setValueInFile(state(t), "StudyOwner", "no");
        // t has neither owner set and ProcessMode Deleted while its row is not deleted.
        IMProperties.setValueInFile(state(t), "ProcessMode", "Deleted");
        String found = check(-1, s);
        assertTrue(found, found.contains(": Owner device reference error to nodev (Reference to a non dotcom device) on " + s
            + "\n    [Configuration setting: 'Storestate.OwnerDevice.NonDotcom.nodev'"));
        assertTrue(found, found.contains(": Ownership inconsistency in storestate.rec: Neither StudyOwner nor OwnerDevice attribute is set"
            + "\n    [Configuration setting: 'StorestateOwnerInconsistency.NoneSet'"));
        // both in one list: each error class has its own priority
        found = check(-1, t);
        assertTrue(found, found.contains("=== DETECTED/NOT RECOVERED ERRORS [2] ==="));
        // The ownership error is listed before the deleted-flag mismatch in t's log.
        assertTrue(found, found.indexOf("Neither StudyOwner") < found.indexOf("Deleted flag mismatch: ProcessMode is 'Deleted'; "
            + "Study table entry is NOT Deleted; has 'database' reference\n    [Configuration setting: 'DeletedFlagMismatch.StudyTableNotDeleted'"));

        // handled in priority order: the deleted flags before references no job is known to hold
        ErrorList list = new ErrorList(null);
        list.add(new UnknownReferenceError(t, "x", new Reference("OBJECTFILE", t + "/x", "foo", 1)));
        list.add(new DeletedFlagMismatchError(t, true, false, true));
        // first() returns the error of highest priority, although it was added second.
        assertTrue(list.first() instanceof DeletedFlagMismatchError);

        check(1, s, "-r");
        check(1, t, "-r");
        StoreState state = new StoreState(s);
        assertTrue(state.load());
        // After repair s owns the study itself, and the owner device is cleared to NULL.
        assertEquals("yes", state.getAttribute("StudyOwner"));
        assertEquals("NULL", state.getAttribute("OwnerDevice"));
        // t's row is now marked deleted, matching its ProcessMode.
        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", t).get(0)[0]);
        assertClean(s);
        // deleted here and in the table, the 'database' reference goes (no archive: assumeOK)
        assertTrue(check(1, t, "-r").startsWith("=== FIXED ERRORS [1] ===\n" + DotcomConfig.selfId()
            + ": Deleted flag mismatch: ProcessMode is 'Deleted'; Study table entry is 'Deleted'; has 'database' reference"));
        // The STUDYDB counter is empty. Its release queued OnStudyDbReleased, and running it left
        // no study directory.
        assertEquals("{}", referrers("STUDYDB", t));
        assertEquals("cases.OnStudyDbReleased -t STUDYDB -e RELEASED -i \"" + t + "\"", runQueue(null).get(0));
        assertFalse(dir(t).exists());
    }

    @Test
    public void leftoversOfAGoneFolderAndAnEmptyFolderAreRemoved() throws Exception
    {
        String gone = registered(ROOT + ".9", 1), empty = ROOT + ".10";
        // Removes the directory while counters and rows remain.
        Helper.removeDirectoryRecursively(dir(gone).getPath());
        dir(empty).mkdirs();
        String found = check(-1, gone);
        // Each of the three counter types is reported as leftover data, with its own setting key.
        for (String kind : new String[] { "OBJECTFILE", "STUDYDB", "STUDYDIR" })
            assertTrue(found, found.contains(": Study Directory is Empty but data exists for " + gone + " [Refcount." + kind + " / "
                + IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + kind + "/" + gone + "]\n    [Configuration setting: 'EmptyStudyDir.Refcount." + kind + "'"));
        // The leftover study row has no value set, so the repair run gives it 'delete' through -C.
        assertTrue(found.contains("[DbEntry.Dcstudy]\n    [Configuration setting: 'EmptyStudyDir.DbEntry.Dcstudy'. Valid values: [delete] or 'ignore']\n    [No value set"));
        assertTrue(check(-1, empty).contains(": There is no STUDYDIR reference counter entry, but study directory still exists"
            + "\n    [Configuration setting: 'StudyDirRef.Empty.NoFiles.NoValidOwnerStaged'"));

        assertTrue(check(1, gone, "-r", "-C", "EmptyStudyDir.DbEntry=delete").startsWith("=== FIXED ERRORS [5] ==="));
        // The object counters and the object rows of the removed study are gone.
        assertFalse(new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + gone).exists());
        assertEquals(0, TestSupport.rows("select * from Dcobject where STYIUID=?", gone).size());
        assertClean(gone);
        check(1, empty, "-r");
        // Repairing the empty directory queued OnStudydirReleased, which removed the directory.
        assertEquals(Arrays.asList("cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i \"" + empty + "\""), runQueue(null));
        assertFalse(dir(empty).exists());
    }

    @Test
    public void fullModeAsksTheNeighbourHowItLinksThisDevice() throws Exception
    {
        String s = registered(ROOT + ".11", 1), peer = "ci" + ROOT.hashCode();
        try (Peer p = new Peer())
        {
            // The peer's configuration makes it a neighbour of this device.
            p.page("/dotcom/getconfig.jsp", r -> {
                try
                {
                    return Peer.config(peer, false, null, DotcomConfig.selfId());
                }
                catch (Exception e)
                {
                    return null;
                }
            });
            // the neighbour's storestate has this device as owner
            p.page("/dotcom/traverse.jsp", r -> "Ownership: " + StudyIntegrity.OWNER + "\n");
            Peer.tree(null, new String[] { peer, "P", Peer.HOST });
            // Without -F the neighbour isn't asked, so the study checks clean.
            assertClean(s);
            String found = check(-1, s, "-F");
            assertTrue(found, found.contains(": Study ownership is inconsistent between current device [None] and " + peer
                + "[Staged]\n    [Configuration setting: 'OwnershipInconsistency.None.Staged'"));

            // The repair records the peer as a staged device in storestate, after which a full
            // check is clean.
            check(1, s, "-F", "-r");
            StoreState state = new StoreState(s);
            assertTrue(state.load());
            assertEquals("[" + peer + "]", state.getStagedDevices().toString());
            assertEquals("\nRESULT: OK\n", check(0, s, "-F"));
        }
        finally
        {
            Peer.tree(null);
        }
    }

    @Test
    public void theLongestConfiguredDottedPrefixWins() throws Exception
    {
        File conf = new File(TestSupport.dir("TMP"), "integrity.conf." + System.nanoTime());
        // File settings and custom properties are merged; A.B comes only from the custom
        // properties.
        Helper.writeTextFile(conf.getPath(), "A = a\nA.B.C = abc\nA.B.C.D.E = bad\nX.Y = ignore\n");
        Properties custom = new Properties();
        custom.setProperty("A.B", "ab");
        ErrorList list = new ErrorList(null, conf.getPath(), custom, true);
        List<String> valid = Arrays.asList("a", "ab", "abc");
        // A.B.C.D has no entry, and the longest configured prefix, A.B.C, gives abc.
        assertEquals("abc", list.getSetting("A.B.C.D", valid));
        // A.B.X.C stops at A.B, the longest prefix that has an entry.
        assertEquals("ab", list.getSetting("A.B.X.C", valid));
        assertEquals("a", list.getSetting("A", valid));
        // The exact key holds a value that isn't valid, and the lookup gives null instead of
        // falling back to a shorter prefix.
        assertNull(list.getSetting("A.B.C.D.E", valid));
        // 'ignore' is accepted even though it isn't in the valid list.
        assertEquals("ignore", list.getSetting("X.Y.Z", valid));
        // No configured prefix of B.A, so null.
        assertNull(list.getSetting("B.A", valid));
        conf.delete();
    }
}
