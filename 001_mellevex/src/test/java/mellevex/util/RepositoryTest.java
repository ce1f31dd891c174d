/*
 * Exercises file-backed repository state kept per study: reference counters, the StoreState
 * record, named locks and the IMLock study lock. Queued release tasks are found by scanning the
 * global task queue directory and deleting each match, so every check sees only tasks queued since
 * the previous scan. Each test works on ids under a fresh root, so files left by earlier runs
 * don't collide. The study-lock test also writes a system timeout into the configuration and
 * removes it in a finally block.
 */
package mellevex.util;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The study repository's rules: reference counters and the release tasks they queue, the study
 * state file and its modify flags, lock files and the study lock.
 */
public class RepositoryTest
{
    /**
     * The millisecond timestamp makes the ids unique per run.
     */
    static final String ROOT = "1.2.55." + System.currentTimeMillis();

    /**
     * Loads the counter from disk and prints its referrer map, for example "{database=1,
     * forward_P=2}".
     */
    static String referrers(String type, String id) throws Exception
    {
        ReferenceCounter counter = new ReferenceCounter(type, id);
        counter.load();
        return counter.copyReferrers().toString();
    }

    /** The queued task files whose command names the id, taken off the queue. */
    static List<String> takeQueued(String id) throws Exception
    {
        List<String> tasks = new ArrayList<String>();
        // listFiles returns null if the queue directory is missing, so the directory must exist.
        // Entries that aren't files read as "" and never match.
        for (File f : new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles())
        {
            String text = f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
            if (text.contains(id))
            {
                tasks.add(text);
                // Deleting each match keeps the next call from seeing the same task again.
                f.delete();
            }
        }
        return tasks;
    }

    /**
     * Every modify in these tests goes through mode 1.
     */
    static boolean modify(StoreState state, String... flags) throws Exception
    {
        state.setMode(1);
        return state.modify(new Vector<String>(Arrays.asList(flags)));
    }

    @Test
    public void countersCountReferrersAndQueueTheirReleaseAtZero() throws Exception
    {
        String id = ROOT + ".1/x";

        // Adding a referrer before the counter exists fails; createReference must come first.
        assertFalse(ReferenceCounter.addReference("OBJECTFILE", id, "forward_P"));
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", id, "database"));
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", id, "forward_P"));
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", id, "forward_P"));
        // forward_P was added twice, so it counts 2.
        assertEquals("{database=1, forward_P=2}", referrers("OBJECTFILE", id));
        // Removing a referrer that was never added is still expected to succeed.
        assertTrue(ReferenceCounter.removeReference("OBJECTFILE", id, "nobody"));
        // database goes from 1 to 0 and leaves the map, while the next call takes forward_P from 2
        // to 1.
        assertTrue(ReferenceCounter.removeReference("OBJECTFILE", id, "database"));
        assertTrue(ReferenceCounter.removeReference("OBJECTFILE", id, "forward_P"));
        assertEquals("{forward_P=1}", referrers("OBJECTFILE", id));
        // No release task is queued while any referrer remains.
        assertEquals(0, takeQueued(id).size());

        // Dropping the last referrer is expected to delete the counter's folder, named by the id's
        // part before "/", and to queue exactly one release task.
        assertTrue(ReferenceCounter.removeReference("OBJECTFILE", id, "forward_P"));
        assertFalse(new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + ROOT + ".1").exists());
        List<String> tasks = takeQueued(id);
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0), tasks.get(0).startsWith("cases.OnObjectFileReleased -t OBJECTFILE -e RELEASED -i \"" + id + "\"\n"));
        assertTrue(tasks.get(0), tasks.get(0).contains("\nPRIORITY=REFERENCE_RELEASED\n"));

        // a type without a release task is only dropped; ids leaving the counter folder are refused
        assertTrue(ReferenceCounter.createReference("ARCHIVEMERGE", ROOT + ".2", "get"));
        assertTrue(ReferenceCounter.removeReference("ARCHIVEMERGE", ROOT + ".2", "get"));
        assertEquals(0, takeQueued(ROOT + ".2").size());
        // An id starting with "../" is refused, because it would leave the counter folder.
        assertFalse(ReferenceCounter.createReference("STUDYDB", "../" + ROOT, "database"));
    }

    @Test
    public void storeStateKeepsWhatItsModifyFlagsSet() throws Exception
    {
        String study = ROOT + ".3";
        StoreState state = new StoreState(study);
        // No state file exists yet for the new study.
        assertFalse(state.load());
        // A repeated --setstaged adds to the staged list, giving [P1, P2].
        assertTrue(modify(state, "--owner", "yes", "--processmode", "Process", "--folder", "tester/f1",
            "--archive", "QR1@ARCHSRV", "--source", "MOD1", "--setstaged", "P1", "--setstaged", "P2"));

        StoreState read = new StoreState(study);
        assertTrue(read.load());
        assertEquals("yes", read.getAttribute("StudyOwner"));
        assertEquals("Process", read.getAttribute("ProcessMode"));
        assertEquals("tester/f1", read.getAttribute("Folder"));
        assertEquals("MOD1", read.getAttribute("SourceDevice"));
        // The archive server is the part of the --archive value after "@".
        assertEquals("ARCHSRV", read.getArchiveServer());
        assertEquals("[P1, P2]", read.getStagedDevices().toString());

        // Setting P1 as owner is expected to turn StudyOwner to "no", move P1 off the staged list
        // and keep both P1 and P2 among the dotcom devices.
        assertTrue(modify(read, "--setowner", "P1"));
        // state is reloaded to see the change written through the other object.
        assertTrue(state.load());
        assertEquals("no", state.getAttribute("StudyOwner"));
        assertEquals("P1", state.getOwnerDevice());
        assertEquals("[P1, P2]", Arrays.asList(state.getDotcomDevices()).toString());
        assertEquals("[P2]", state.getStagedDevices().toString());
        // With P2 removed and P1 staged again, the owner device reads as the string "NULL".
        assertTrue(modify(state, "--removedevice", "P2", "--setstaged", "P1"));
        assertEquals("NULL", state.getOwnerDevice());
        assertEquals("[P1]", state.getStagedDevices().toString());

        // the merge mode applies the flags to the file, not to what this object loaded earlier
        assertTrue(modify(read, "--processmode", "Deleted"));
        assertEquals("[P1]", read.getStagedDevices().toString());

        state.backup();
        // A modify with an unknown flag, or with a flag missing its value, returns false.
        assertFalse(modify(state, "--owner", "yes", "--unknown", "x"));
        assertFalse(modify(state, "--owner"));
        assertTrue(modify(state, "--owner", "yes"));
        // restore brings back the backup taken before the three modifies, so StudyOwner is "no"
        // again, not "yes".
        state.restore();
        assertEquals("no", state.getAttribute("StudyOwner"));
        assertEquals("Deleted", state.getAttribute("ProcessMode"));
    }

    @Test
    public void lockWaitsForItsTimeoutWhileAnotherHoldsIt() throws Exception
    {
        Lock alice = new Lock("t_" + ROOT, "alice", null);
        Lock bob = new Lock("t_" + ROOT, "bob", null);
        String id = alice.lock();
        assertNotNull(id);
        // A Lock built with the holder's own id gets that id back even with a zero timeout.
        assertEquals(id, new Lock("t_" + ROOT, "alice", id).lock(0));

        long start = System.currentTimeMillis();
        // Bob waits the whole 300 ms timeout, then gets null.
        assertNull(bob.lock(300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals("alice", bob.getLockOwner());
        assertFalse(bob.checkLock());

        alice.unlock();
        assertNotNull(bob.lock(300));
        assertTrue(bob.checkLock());
        bob.unlock();
        // With the lock released, no owner is reported.
        assertNull(bob.getLockOwner());
    }

    static IMSession session(String user, String lockId)
    {
        // Builds a bare session with the user id, a session cookie and, if given, the lock id that
        // IMLock reads from the session variables.
        IMSession s = new IMSession();
        s.regID = user;
        s.COOKIE.setProperty("sessionid", "sess-" + user);
        if (lockId != null)
        {
            s.sessionVariables.setProperty("IMLockID", lockId);
        }
        return s;
    }

    static String lockStudy(String user, String lockId, String study, String op, String expected)
    {
        Properties result = new Properties();
        String id = IMLock.lockStudy(session(user, lockId), study, op, result);
        // The failure message shows the user, the operation and the whole result, to tell the
        // steps apart.
        assertEquals(user + " " + op + " " + result, expected, result.getProperty("IMLock"));
        return id;
    }

    @Test
    public void studyLockIsTakenCheckedBrokenAndReleased() throws Exception
    {
        String study = ROOT + ".4";
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY) values (?, ?)", study, study);
        assertTrue(modify(new StoreState(study), "--owner", "yes"));
        // The study lock lives in LOCK_VAR as "r_" plus the study id, and records the holder's
        // user id.
        File lockFile = new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + study);

        String alice = lockStudy("alice", null, study, "Lock", "OK");
        assertEquals("alice", IMProperties.readValueFromFile(lockFile.getPath(), "userid"));
        lockStudy("alice", alice, study, "CheckLock", "OK");
        lockStudy("bob", null, study, "Lock", "FAILED");
        lockStudy("bob", null, study, "IsLocked", "OK");
        String bob = lockStudy("bob", null, study, "Break", "OK");
        // Once bob breaks the lock, alice's id no longer checks out.
        lockStudy("alice", alice, study, "CheckLock", "FAILED");
        lockStudy("alice", alice, study, "Unlock", null);
        // Alice's unlock leaves the file, because bob holds the lock now.
        assertTrue(lockFile.exists());
        lockStudy("bob", bob, study, "Unlock", null);
        assertFalse(lockFile.exists());

        // a lock older than SYSTEM_LOCK_TIMEOUT minutes goes to the next one asking
        File system = new File(TestSupport.dir("CONF"), "system.rec");
        IMProperties conf = new IMProperties();
        conf.setProperty("SYSTEM_LOCK_TIMEOUT", "1");
        conf.recWrite(system.getPath());
        try
        {
            lockStudy("alice", null, study, "Lock", "OK");
            // Backdating the lock file 120000 ms, that is 2 minutes, puts it past the 1-minute
            // SYSTEM_LOCK_TIMEOUT, so bob's Lock succeeds.
            lockFile.setLastModified(System.currentTimeMillis() - 120000);
            lockStudy("bob", null, study, "Lock", "OK");
        }
        finally
        {
            // Removing system.rec keeps the 1-minute timeout from reaching other tests.
            system.delete();
        }

        IMProperties.setValueInFile(new File(IMEnvBase.getEnv("DICOM_DATA"), study) + "/.info/storestate.rec", "DontEdit", "yes");
        // DontEdit=yes in the study's storestate.rec is expected to give UNEDITABLE.
        lockStudy("carol", null, study, "Lock", "UNEDITABLE");
        TestSupport.sql("delete from Dcstudy where STYIUID=?", study);
    }
}
