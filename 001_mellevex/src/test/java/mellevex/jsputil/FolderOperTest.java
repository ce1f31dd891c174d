/*
 * Exercises FolderToolbox's folder jobs on one received study. Before each test, setUp clears
 * Dcstudy and Access, gives 'boss' folder rights, wipes that user's data directory and receives
 * one image. receive writes the DICOM file, records an OBJECTFILE reference and registers the
 * study with StorescpReg. The tests then create folders and add a shortcut and a copy, rename,
 * detach, remove, save view settings and delete. They check each step through Dcstudy's FOLDER,
 * FOLDERLF and SRCSTUDY columns (read by row), through folder listings and through
 * ReferenceCounter; other tests check the exact refusal messages and which users see another
 * user's folders in the folder form.
 */
package mellevex.jsputil;

import cases.StorescpReg;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The folder jobs of /iface/folderOper.jsp and of the worklist's folder form as FolderToolbox does
 * them, with $SR_HOME/bin/createLink making the shortcuts and copies.
 */
public class FolderOperTest
{
    /**
     * The timestamp makes the study UID differ from run to run; being static, it is shared by
     * every test in one run.
     */
    static final String STUDY = "1.2.12." + System.currentTimeMillis();

    /** A study received (one image) and registered, as the DICOM receiver's task does it. */
    static void receive(String study, String file, String dump) throws Exception
    {
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("DICOM_DATA"), study), file, dump);
        // The file's reference must be recorded before registration, and createReference must
        // report success.
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + file, "storescp_reg"));
        StorescpReg reg = new StorescpReg();
        String[] args = { "-e", "-f", file, "-s", study };
        // Registration must return 0; cleanup then receives the same arguments.
        assertEquals(0, reg.run(args, 0, "1", "1"));
        reg.cleanup(args);
    }

    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy", "Access");
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('boss', 'AFC', '')");
        // Removes the user's folders left by an earlier test before the study is received again.
        Helper.runCommand(new String[] { "rm", "-rf", TestSupport.dir("USERS_DATA") + "/boss" });
        receive(STUDY, STUDY + ".1.1", DicomParserTest.image(STUDY, STUDY + ".1", STUDY + ".1.1"));
    }

    static List<String[]> row(String study) throws Exception
    {
        // Tests read only the first row: folder, link flag and source study.
        return TestSupport.rows("select FOLDER, FOLDERLF, SRCSTUDY from Dcstudy where STYIUID=?", study);
    }

    @Test
    public void folderWithAShortcutAndACopyIsRenamedSavedAndDeleted() throws Exception
    {
        IMSession s = new PageSession("boss", "AFC").session;
        FolderToolbox.createFolder(s, "boss/f1");
        assertTrue(new File(FolderToolbox.getFolder("boss/f1"), "default.rec").isFile());

        // false adds a shortcut and true a copy, each under a new study UID: the shortcut gets
        // link flag "S" and points at STUDY, while the copy is its own source and has its own
        // Dcobject rows.
        String shortcut = FolderToolbox.addToFolder(s, "boss/f1", STUDY, false, null);
        String copy = FolderToolbox.addToFolder(s, "boss/f1", STUDY, true, null);
        assertEquals(new HashSet<String>(Arrays.asList(shortcut, copy)), new HashSet<String>(FolderToolbox.listFolder("boss/f1")));
        assertArrayEquals(new String[] { "boss/f1", "S", STUDY }, row(shortcut).get(0));
        assertArrayEquals(new String[] { "boss/f1", "", copy }, row(copy).get(0));
        assertEquals(copy, TestSupport.rows("select STYIUID from Dcobject where STYIUID=?", copy).get(0)[0]);

        // The new name is given without the owner prefix, which the folder keeps.
        FolderToolbox.renameFolder(s, "boss/f1", "f2");
        assertEquals(Arrays.asList("boss/f2"), FolderToolbox.getFolders("boss"));
        assertEquals(2, FolderToolbox.countFolder("boss/f2"));
        // the copy's STUDYDB reference moves with the folder, so removing the copy releases it
        ReferenceCounter counter = new ReferenceCounter("STUDYDB", copy);
        counter.load();
        assertEquals("{boss/f2=1}", counter.copyReferrers().toString());

        // the shortcut becomes a study of its own, with its own copy of the image
        FolderToolbox.detachShortcut(s, shortcut);
        assertArrayEquals(new String[] { "boss/f2", "", shortcut }, row(shortcut).get(0));
        assertTrue(new File(StudyToolbox.getStudyDir(shortcut), STUDY + ".1.1").isFile());

        FolderToolbox.removeFromFolder(s, "boss/f2", copy, "boss");
        assertEquals(Arrays.asList(shortcut), FolderToolbox.listFolder("boss/f2"));

        // the folder view's settings saved from the lists page
        PageSession view = new PageSession("boss", "AFCI", "cList_0", "boss/<f2>", "cFields", "PANM,MODY", "cSort_0", "a_PANM");
        FolderToolbox.saveFolderProps(view.session.imRequest);
        assertArrayEquals(new String[] { "PANM", "MODY" }, FolderToolbox.getFolderFields("boss/f2"));

        FolderToolbox.deleteFolder(s, "boss/f2", "boss");
        assertTrue(FolderToolbox.getFolders("boss").isEmpty());
        assertTrue(FolderToolbox.listFolder("boss/f2").isEmpty());
        // Deleting the folder leaves the original study outside any folder and its own source.
        assertArrayEquals(new String[] { "", "", STUDY }, row(STUDY).get(0));
    }

    @Test
    public void namesTheFolderJobsRefuse() throws Exception
    {
        IMSession s = new PageSession("boss", "AFC").session;
        // Each entry pairs a name with the exact message createFolder throws for it: a blank name
        // after the owner, a leading dot, and a semicolon.
        String[][] refused = { { "boss/ ", "The folder name should not be empty." },
            { "boss/.hidden", "The folder name should not start with '.'!" },
            { "boss/a;b", "<CENTER>The Folder named a;b contains illegal character(s).<BR>Please, remove them.</CENTER>" } };
        for (String[] r : refused)
        {
            try
            {
                FolderToolbox.createFolder(s, r[0]);
                fail(r[0]);
            }
            catch (IMException e)
            {
                assertEquals(r[1], e.getMessage());
            }
        }
        FolderToolbox.createFolder(s, "boss/f");
        // The extra true argument lets this call on an existing folder pass, while the plain call
        // in the loop below throws.
        FolderToolbox.createFolder(s, "boss/f", true);
        FolderToolbox.createFolder(s, "boss/g");
        for (String[] again : new String[][] { { "create", "boss/f" }, { "rename", "g" } })
        {
            try
            {
                if ("create".equals(again[0]))
                    FolderToolbox.createFolder(s, again[1]);
                else
                    FolderToolbox.renameFolder(s, "boss/f", again[1]);
                fail(again[1]);
            }
            catch (IMException e)
            {
                assertEquals("A folder with this name already exists!", e.getMessage());
            }
        }
        // a study not in the folder is not taken out of it
        try
        {
            // STUDY was never added to boss/f; this refusal is a RuntimeException, not an
            // IMException.
            FolderToolbox.removeFromFolder(s, "boss/f", STUDY, "boss");
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("The folder f of user boss doesn't contain study " + STUDY + "!", e.getMessage());
        }
        assertFalse(FolderToolbox.folderExists("boss/h"));
    }

    /** The worklist's folder form lists another user's folders to an administrator only. */
    @Test
    public void theFolderFormShowsAnotherUsersFoldersToAdministratorsOnly() throws Exception
    {
        FolderToolbox.createFolder(new PageSession("boss", "AFC").session, "boss/plans");
        // An administrator (rights AF) asking for boss's folders sees them as options, while user
        // 'eve' with rights F does not.
        PageSession admin = new PageSession("root", "AF", "cToFolderUser", "boss");
        FolderToolbox.printFolderFwdForm("", admin.session);
        assertTrue(admin.text(), admin.text().contains("<option>plans</option>"));

        PageSession user = new PageSession("eve", "F", "cToFolderUser", "boss");
        FolderToolbox.printFolderFwdForm("", user.session);
        assertFalse(user.text(), user.text().contains("plans"));
    }
}
