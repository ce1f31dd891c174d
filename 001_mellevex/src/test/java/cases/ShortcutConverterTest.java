/*
 * Checks that ShortcutConverter turns a study's old link row in a folder (FOLDERLF 'L') into a
 * shortcut row (FOLDERLF 'S') in the same folder, keeping the patient name. It also checks that
 * the folder's reference on the source study is replaced by a link_ reference for the new
 * shortcut. The study is built with StudyRemovalTest.study, and the task is run through
 * DcregTest.runTask.
 */
package cases;

import mellevex.TestSupport;
import mellevex.util.ReferenceCounter;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * cases.ShortcutConverter as the task daemon runs it: an old link (a study row in a folder,
 * FOLDERLF 'L') becomes a shortcut in that folder ($SR_HOME/bin/createLink -S).
 */
public class ShortcutConverterTest
{
    @Test
    public void oldLinksBecomeShortcutsInTheirFolders() throws Exception
    {
        String s = StudyRemovalTest.study("1.2.13.8." + System.currentTimeMillis(), "20240105");
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, PNAME, FOLDER, FOLDERLF) values (?, ?, 'Doe^Jane', 'tester/Teaching', 'L')", s, s);
        // The folder holds a STUDYDB reference on the study, as an old link does.
        assertTrue(ReferenceCounter.addReference("STUDYDB", s, "tester/Teaching"));

        assertEquals(0, DcregTest.runTask(new ShortcutConverter()));

        assertEquals(0, TestSupport.rows("select * from Dcstudy where FOLDERLF='L'").size());
        List<String[]> shortcut = TestSupport.rows("select STYIUID, PNAME from Dcstudy where SRCSTUDY=? and FOLDER='tester/Teaching' and FOLDERLF='S'", s);
        assertEquals(1, shortcut.size());
        assertEquals("Doe^Jane", shortcut.get(0)[1]);
        // The tester/Teaching referrer is gone, and a link_ referrer named by the new shortcut's
        // UID sits beside database.
        assertEquals("{database=1, link_" + shortcut.get(0)[0] + "=1}", DcregTest.referrers("STUDYDB", s).toString());
        // This also deletes the study's own row, since study() sets its SRCSTUDY to itself.
        TestSupport.sql("delete from Dcstudy where SRCSTUDY=?", s);
    }
}
