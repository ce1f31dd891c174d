/*
 * Tests the archive side of the integrity check. ArchiveListChecker loads the archive filter saved
 * under @system/filters with its dated backups. It answers whether a study should be archived,
 * either by the filter in force at the study's date or by any filter since then; checkInArchive
 * writes the same verdict as the #RESULT lines the archive server's page returns. ArchiveChecker
 * is then run against a Peer on this machine serving getconfig.jsp and checkInArchive.jsp.
 * ArchiveChecker keeps its server lookup in static fields, so noArchiveHere resets those fields,
 * the filter files, archive.cfg and the device tree after every test.
 */
package mellevex.checkintegrity;

import archive.ArchiveTasksTest;
import mellevex.TestSupport;
import mellevex.archive.Archive;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.Peer;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static mellevex.checkintegrity.ArchiveListChecker.CheckResult.STUDY_DATE_MISSING;
import static mellevex.checkintegrity.ArchiveListChecker.CheckResult.STUDY_DOES_NOT_MATCH;
import static mellevex.checkintegrity.ArchiveListChecker.CheckResult.STUDY_MATCHES_ARCHIVE_FILTER;
import static mellevex.checkintegrity.ArchiveListChecker.CheckResult.STUDY_NOT_REGISTERED;
import static mellevex.checkintegrity.ArchiveListChecker.Mode.MATCH_ANY_SINCE_DATE;
import static mellevex.checkintegrity.ArchiveListChecker.Mode.MATCH_EXACT_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The archive side of the integrity check: ArchiveListChecker against the archive filters an
 * administrator saved, the archive server's answer (checkInArchive.jsp), and ArchiveChecker asking
 * an archive server on this machine whose page answers as checkInArchive.jsp does.
 */
public class ArchiveCheckTest
{
    /**
     * UID prefix made different on every run by the current time; dropRows removes this run's rows
     * by it.
     */
    static final String ROOT = "1.2.11.0." + System.currentTimeMillis();
    /**
     * The system user's filter directory: the current filter in .archive.rec and its history in
     * backup/.
     */
    static final File FILTERS = new File(IMEnvBase.getEnv("USERS_DATA") + "/@system/filters");
    /**
     * archive.cfg with Archive = yes turns this server into an archive server for checkInArchive.
     */
    static final File ARCHIVE_CFG = new File(IMEnvBase.getEnv("ARCHIVE_VAR"), "archive.cfg");

    @After
    public void noArchiveHere() throws Exception
    {
        Helper.removeDirectoryRecursively(FILTERS.getPath());
        ARCHIVE_CFG.delete();
        // A device tree with no neighbours, so no archive server can be found through dotcom.
        Peer.tree(null);
        // Clearing the flag and the cached servers makes the next ArchiveChecker read the
        // configuration again instead of using what an earlier test found.
        ArchiveChecker.s_isInitialized = false;
        ArchiveChecker.s_internalArchiveServers = null;
        ArchiveChecker.s_legacyArchiveServer = null;
    }

    @AfterClass
    public static void dropRows() throws Exception
    {
        // Rows are kept for the whole class and dropped once at the end, by UID prefix.
        TestSupport.dropStudies(ROOT);
        TestSupport.sql("delete from Archive where STYIUID like ?", ROOT + "%");
    }

    static long ms(String day) throws Exception
    {
        // Midnight of the day in the default time zone, in milliseconds: the number backup file
        // names carry.
        return new SimpleDateFormat("yyyyMMdd").parse(day).getTime();
    }

    /** The filter history as saved: none until 2020, then CT, replaced by MR in June 2024. */
    static void saveFilters() throws Exception
    {
        new File(FILTERS, "backup").mkdirs();
        // Together with the two backups, this gives the history in the javadoc: a study dated
        // 20240105 falls in the CT period, one from 2019 falls before any filter existed.
        Helper.writeTextFile(FILTERS + "/.archive.rec", "qf_MODA = MR\n");
        Helper.writeTextFile(FILTERS + "/backup/backup.archive." + ms("20200101") + ".created.rec",
            "# a new filter was placed by admin\nqf_MODA = CT\n");
        Helper.writeTextFile(FILTERS + "/backup/backup.archive." + ms("20240601") + ".created.rec",
            "# this filter was replaced by admin\nqf_MODA = CT\n");
    }

    static String study(String study, String modality, String date, String time) throws Exception
    {
        // Only the columns the checker reads are filled; the study time may be null.
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, MODALITY, STYDATE, STYTIME) values (?, ?, ?, ?, ?)",
            study, study, modality, date, time);
        return study;
    }

    static Map<String, String> values(String... pairs)
    {
        Map<String, String> m = new HashMap<String, String>();
        // Reads name and value pairs, so callers pass an even count.
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    @Test
    public void studiesMatchTheFilterOfTheirTimeOrAnyFilterSince() throws Exception
    {
        saveFilters();
        String ct = study(ROOT + ".1", "CT", "20240105", "101500"), mr = study(ROOT + ".2", "MR", "20240105", null),
            old = study(ROOT + ".3", "OT", "20190105", "120000");
        ArchiveListChecker alc = new ArchiveListChecker();
        // load reads the current filter and all backups; OK means the history could be put in
        // order.
        assertEquals(ArchiveListChecker.ErrorCode.OK, alc.load());

        // ct, dated in the CT period, matches the filter of its date.
        assertEquals(STUDY_MATCHES_ARCHIVE_FILTER, alc.checkInDB(ct, MATCH_EXACT_DATE));
        assertEquals(STUDY_DOES_NOT_MATCH, alc.checkInDB(mr, MATCH_EXACT_DATE));
        // mr of the same date fails the CT filter, but MATCH_ANY_SINCE_DATE also tries the filters
        // placed later, and the current MR filter matches.
        assertEquals(STUDY_MATCHES_ARCHIVE_FILTER, alc.checkInDB(mr, MATCH_ANY_SINCE_DATE));
        // before any filter was placed every study was archived
        assertEquals(STUDY_MATCHES_ARCHIVE_FILTER, alc.checkInDB(old, MATCH_EXACT_DATE));
        // A UID with no Dcstudy row at all.
        assertEquals(STUDY_NOT_REGISTERED, alc.checkInDB(ROOT + ".4", MATCH_EXACT_DATE));

        // OT matches neither CT nor MR, whichever filter is tried.
        assertEquals(STUDY_DOES_NOT_MATCH, alc.checkStaticData(values("MODALITY", "OT", "STYDATE", "20240105"), MATCH_ANY_SINCE_DATE));
        // STYDATE 2023 falls in the CT period but PBACQDATE 20240701 in the MR one. The exact-date
        // match shows that the acquisition date picks the filter when it is given.
        assertEquals(STUDY_MATCHES_ARCHIVE_FILTER,
            alc.checkStaticData(values("MODALITY", "MR", "STYDATE", "20230105", "PBACQDATE", "20240701", "PBACQTIME", "080000"), MATCH_EXACT_DATE));
        // Without any date, no filter can be chosen for an exact-date check.
        assertEquals(STUDY_DATE_MISSING, alc.checkStaticData(values("MODALITY", "CT"), MATCH_EXACT_DATE));

        Helper.writeTextFile(FILTERS + "/backup/backup.archive." + ms("20240701") + ".deleted.rec", "qf_MODA = MR\n");
        Helper.writeTextFile(FILTERS + "/backup/backup.archive." + ms("20240801") + ".deleted.rec", "qf_MODA = MR\n");
        // Two 'deleted' records dated after the current filter leave a history that load reports
        // as a corrupted backup directory.
        assertEquals(ArchiveListChecker.ErrorCode.BACKUP_DIR_CORRUPTED, new ArchiveListChecker().load());
    }

    /** A file in the backup folder whose name carries no time (a note of the admin) is ignored. */
    @Test
    public void aBackupNameWithoutATimeIsIgnored() throws Exception
    {
        saveFilters();
        // The name has no time after "backup.archive.", yet load still returns OK and keeps the CT
        // history for the study below.
        Helper.writeTextFile(FILTERS + "/backup/backup.archive.notes.txt", "CT until June 2024\n");
        String ct = study(ROOT + ".10", "CT", "20240105", "101500");
        ArchiveListChecker alc = new ArchiveListChecker();
        assertEquals(ArchiveListChecker.ErrorCode.OK, alc.load());
        assertEquals(STUDY_MATCHES_ARCHIVE_FILTER, alc.checkInDB(ct, MATCH_EXACT_DATE));
    }

    static String page(String... params) throws Exception
    {
        // The request as the page receives it, each parameter added with index 0.
        MultipartRequest req = new MultipartRequest();
        for (int i = 0; i < params.length; i += 2)
            req.addParam(params[i], params[i + 1], 0);
        StringWriter out = new StringWriter();
        ArchiveListChecker.checkInArchive(req, out);
        return out.toString();
    }

    @Test
    public void theArchiveServersPageAnswersFromItsFilters() throws Exception
    {
        String s = ROOT + ".5";
        // Without archive.cfg, the server answers that it has no archive.
        assertEquals("#RESULT: FAILED\n#CODE: NO_ARCHIVE_ON_SERVER\n#MESSAGE: This server has no archive\n",
            page("cStudy", s, "cObject", "x"));
        Helper.writeTextFile(ARCHIVE_CFG.getPath(), "Archive = yes\n");
        // The archive is on but no filters are saved, so every study matches, and an object
        // missing from the archive directory is reported.
        assertEquals("#RESULT: FAILED\n#CODE: OBJECT_NOT_IN_DIR\n#MESSAGE: Study matches to archive filter; should be archived\n",
            page("cStudy", s, "cObject", "x"));
        saveFilters();
        // With filters saved and no study fields sent, the answer asks for MODA, the field the
        // filters test. The next call sends fields as cFieldsNum with cField_i/cValue_i pairs.
        assertEquals("#RESULT: PENDING\n#MESSAGE: MODA\n", page("cStudy", s, "cObject", "x"));
        assertEquals("#RESULT: OK-FILTER\n#MESSAGE: Study does not match to archive filters; should not be archived\n",
            page("cStudy", s, "cFieldsNum", "2", "cField_0", "MODALITY", "cValue_0", "OT", "cField_1", "STYDATE", "cValue_1", "20240105"));
        // A count that is not a number is answered as ERROR with the exception text.
        assertTrue(page("cStudy", s, "cFieldsNum", "x").startsWith("#RESULT: ERROR\n#MESSAGE: java.lang.NumberFormatException"));
    }

    /** The archive server's /checkintegrity/checkInArchive.jsp on the peer */
    static Peer archivePage(Peer p)
    {
        // Each request's parameters go to checkInArchive; when it throws, the handler answers
        // null.
        return p.page("/checkintegrity/checkInArchive.jsp", r -> {
            try
            {
                StringWriter out = new StringWriter();
                ArchiveListChecker.checkInArchive(r.params(), out);
                return out.toString();
            }
            catch (Exception e)
            {
                return null;
            }
        });
    }

    /** CheckStudy -r on the archive server itself, its web server at SERVERIP (not 127.0.0.1) */
    @Test
    public void theArchiveServerAsksItsOwnPageAtItsAddress() throws Exception
    {
        // Starts from the same reset state the @After method leaves.
        noArchiveHere();
        String s = CheckStudyTest.registered(ROOT + ".7", 1), f = s + "/" + s + ".1.1";
        // The study's storestate names this device as its archive device.
        IMProperties.setValueInFile(CheckStudyTest.state(s), "ArchiveDevice", DotcomConfig.selfId());
        // ExternalStore = pacs goes with the commit_dev_pacs reference added below.
        Helper.writeTextFile(ARCHIVE_CFG.getPath(), "Archive = yes\nExternalStore = pacs\n");
        // Archives the object locally; put returns 0 when it succeeds.
        assertEquals(0, new Archive(null, s, s + ".1.1", null).put());
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", f, "commit_dev_pacs"));
        try (Peer here = archivePage(new Peer()))
        {
            // CheckStudy runs in a separate process, with SERVERIP set to the address the peer
            // listens on, so its query to its own page reaches the peer.
            ProcessBuilder pb = new ProcessBuilder(new File("../bin/run").getAbsolutePath(), CheckStudy.class.getName(), "-s", s, "-r");
            pb.environment().put("SERVERIP", Peer.HOST);
            String out = new String(pb.redirectErrorStream(true).start().getInputStream().readAllBytes());
            // As in CheckStudyTest, a repairing run (-r) that fixed something returns 1.
            assertTrue(out, out.endsWith("Return: 1\n"));
        }
        // With the object confirmed as archived, the commit reference is removed and only
        // 'database' remains.
        assertEquals("{database=1}", CheckStudyTest.referrers("OBJECTFILE", f));
    }

    /** An archive server that can't be asked is not "no archive configured": the reference stays. */
    @Test
    public void aCommitReferenceStaysWhileTheArchiveServerIsDown() throws Exception
    {
        noArchiveHere();
        // The peer name is derived from ROOT's hash, so it differs from run to run.
        String s = CheckStudyTest.registered(ROOT + ".8", 1), f = s + "/" + s + ".1.1", peer = "ci" + ROOT.hashCode();
        // No 'Archive = yes' here, only the external store behind the commit reference.
        Helper.writeTextFile(ARCHIVE_CFG.getPath(), "ExternalStore = pacs\n");
        assertTrue(ReferenceCounter.addReference("OBJECTFILE", f, "commit_dev_pacs"));
        // The peer is listed as down, so it can't be asked.
        Peer.tree(null, new String[] { peer, "P", Peer.DOWN });
        String found = CheckStudyTest.check(-1, s, "-r");
        assertTrue(found, found.contains(s + "/" + s + ".1.1 [ARCHIVE_SERVER_UNREACHABLE]"));
        // An unreachable server leaves the commit reference in place.
        assertEquals("{commit_dev_pacs=1, database=1}", CheckStudyTest.referrers("OBJECTFILE", f));
        // the peer is back, without an archive: the answer is asked again, and now none is configured
        String config = Peer.config(peer, false, null, DotcomConfig.selfId());
        try (Peer p = new Peer().page("/dotcom/getconfig.jsp", r -> config))
        {
            // The peer is now listed at the address the local page answers on.
            Peer.tree(null, new String[] { peer, "P", Peer.HOST });
            CheckStudyTest.check(1, s, "-r");
        }
        assertEquals("{database=1}", CheckStudyTest.referrers("OBJECTFILE", f));
    }

    @Test
    public void isArchivedAsksTheArchiveServerAndItsErrorsAreRecovered() throws Exception
    {
        // Two objects, a and b, of which only a gets archived below.
        String s = CheckStudyTest.registered(ROOT + ".6", 2), a = s + ".1.1", b = s + ".1.2", peer = "ci" + ROOT.hashCode();
        IMProperties.setValueInFile(CheckStudyTest.state(s), "ArchiveDevice", peer);
        Helper.writeTextFile(ARCHIVE_CFG.getPath(), "Archive = yes\n");
        assertEquals(0, new Archive(null, s, a, null).put());
        ErrorList list = new ErrorList(null, false);
        try (Peer p = new Peer())
        {
            p.page("/dotcom/getconfig.jsp", r -> {
                try
                {
                    // Inserting an ArchiveSettings section with Archive=yes before Children makes
                    // the peer an archive server.
                    return Peer.config(peer, false, null, DotcomConfig.selfId())
                        .replaceFirst("Children\\{", "ArchiveSettings{\nArchive=yes\n}\nChildren{");
                }
                catch (Exception e)
                {
                    return null;
                }
            });
            // The same peer also answers checkInArchive.jsp.
            archivePage(p);
            Peer.tree(null, new String[] { peer, "P", Peer.HOST });

            assertTrue(new ArchiveChecker(list, null, s, a).isArchived());
            assertFalse(new ArchiveChecker(list, null, s, b).isArchived());
            // Copies b's file over a's archived copy, found through ARCHDIR of the Archive row, so
            // a no longer matches its archive.
            Files.copy(new File(CheckStudyTest.dir(s), b).toPath(),
                new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + TestSupport.rows("select ARCHDIR from Archive where STYIUID=?", s).get(0)[0]
                    + "/" + s + "/" + a).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            assertFalse(new ArchiveChecker(list, null, s, a).isArchived());
        }
        finally
        {
            noArchiveHere();
        }
        StringWriter out = new StringWriter();
        // handleErrors applies the recoveries the settings name, and printAll then lists fixed and
        // unrecovered errors apart.
        list.handleErrors(out);
        list.printAll(out);
        // b, missing from the archive, was fixed by reforwarding; a, changed, has no setting and
        // stays unrecovered.
        assertTrue(out.toString(), out.toString().contains("=== FIXED ERRORS [1] ===\n" + DotcomConfig.selfId() + ": Object is not archived correctly: "
            + s + "/" + b + " [OBJECT_NOT_IN_DIR]\n    [Configuration setting: 'Archive.ObjectNotInDir.NotDeleted'. Valid values: [reforward]"));
        assertTrue(out.toString(), out.toString().contains("=== DETECTED/NOT RECOVERED ERRORS [1] ===\n" + DotcomConfig.selfId()
            + ": Object is not archived correctly: " + s + "/" + a + " [OBJECT_CHANGED]\n    [No configuration setting"));
        // The reforward added an autofwd reference and queued one DcAutoForward task for b.
        assertEquals("{autofwd=1, database=1}", CheckStudyTest.referrers("OBJECTFILE", s + "/" + b));
        assertEquals(Arrays.asList("cases.DcAutoForward -f \"" + b + "\" -s \"" + s + "\""), ArchiveTasksTest.queued(s));

        // no archive server: the objects count as archived, and errors set to assumeOK as recovered
        assertTrue(new ArchiveChecker(list, null, s, b).isArchived());
        Properties custom = new Properties();
        custom.setProperty("ArchiveChecker.ArchiveList", "assumeOK");
        // With ArchiveChecker.ArchiveList = assumeOK, handleErrors counts the error as recovered
        // and removes it, leaving the list empty.
        list = new ErrorList(null, null, custom, false);
        list.add(new ArchiveError(s, b, "CALLER_FILES_MISMATCH_ARCHIVE_FILTER"));
        assertTrue(list.handleErrors(new StringWriter()));
        assertEquals(0, list.size());
    }
}
