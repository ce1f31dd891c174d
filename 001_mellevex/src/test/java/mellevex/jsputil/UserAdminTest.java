/*
 * Tests deleting a user through IMAdminToolbox. The test gives user "gone" of group "ward" a
 * folder holding a shortcut to a received study, plus a saved filter file. It then checks that
 * deleteUser removes the Access row, the user's directory and the shortcut's Dcstudy row, while
 * the study's own row stays.
 */
package mellevex.jsputil;

import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMSession;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user jobs of /imadmin/users.jsp and chgroup.jsp as IMAdminToolbox does them: a user's
 * group, and a user deleted with his folders (their studies taken out) and lists.
 */
public class UserAdminTest
{
    @Test
    public void userIsDeletedWithHisFoldersAndLists() throws Exception
    {
        // The time in the UID keeps this run's study apart from earlier ones.
        String study = "1.2.12.8" + System.currentTimeMillis();
        TestSupport.clear("Dcstudy", "Access");
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('boss', 'A', ''), ('gone', 'FI', 'ward')");
        FolderOperTest.receive(study, study + ".1.1", DicomParserTest.image(study, study + ".1", study + ".1.1"));
        IMSession s = new PageSession("boss", "A").session;
        String users = TestSupport.dir("USERS_DATA").getPath();
        // Removing any directory left by an earlier run means the folder and filter files exist
        // only as created here.
        Helper.runCommand(new String[] { "rm", "-rf", users + "/gone" });
        FolderToolbox.createFolder(s, "gone/f");
        // addToFolder returns the shortcut's study UID, which is checked below to have no Dcstudy
        // row left.
        String shortcut = FolderToolbox.addToFolder(s, "gone/f", study, false, null);
        new File(users + "/gone/filters").mkdirs();
        Helper.writeTextFile(users + "/gone/filters/mine.rec", "qf_MODY=CT\n");

        assertTrue(IMAdminToolbox.existUser("gone", "Access"));
        assertEquals("ward", IMAdminToolbox.getUserGroup("gone"));
        IMAdminToolbox.deleteUser(s, "gone");
        assertFalse(IMAdminToolbox.existUser("gone", "Access"));
        // A user with no Access row has the group "".
        assertEquals("", IMAdminToolbox.getUserGroup("gone"));
        assertFalse(new File(users, "gone").exists());
        assertTrue(TestSupport.rows("select * from Dcstudy where STYIUID=?", shortcut).isEmpty());
        assertEquals(1, TestSupport.rows("select * from Dcstudy where STYIUID=?", study).size());
    }
}
