/*
 * Sets up users, group membership and three studies, clears the users' and groups' list folders,
 * and writes a group list "team" for the radio group that filters on MR. The tests save a user
 * list from request parameters, render the lists page and the lists top cell into PageSession
 * output, and fetch a list's rows as its actions get them. They check URL-encoded owner/name
 * values, the counts, and the fall back from a user's list to a group list.
 */
package mellevex.lists;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.ListSelectorTopCell;
import mellevex.imtables.ListsTopCell;
import mellevex.imtables.UserListResult;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A list saved from the worklist's settings, shown on the lists page (/cases/lists.jsp) with its
 * count, chosen in the lists top cell, and run for the list actions.
 */
public class SavedListTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy", "Access");
        // doc and boss are both in the radio group, so radio's lists appear for both; only boss's
        // rights include A.
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('doc', 'I', 'radio'), ('boss', 'AI', 'radio')");
        TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, MODALITY) values ('2.1', 'Doe^Ann', 'CT'),"
            + " ('2.2', 'Roe^Bob', 'MR'), ('2.3', 'Poe^Cid', 'CT')");
        String users = TestSupport.dir("USERS_DATA").getPath();
        // Clearing these folders means each test starts with only the lists it writes itself.
        for (String owner : new String[]{"doc", "#radio", "boss", "#ward"})
            Helper.runCommand(new String[]{"rm", "-rf", users + "/" + owner});
        new File(users + "/#radio/filters").mkdirs();
        Helper.writeTextFile(users + "/#radio/filters/team.rec", "qf_MODY=MR\n");
    }

    @Test
    public void listsOfAnotherGroupPointToThatGroup() throws Exception
    {
        String users = TestSupport.dir("USERS_DATA").getPath();
        new File(users + "/#ward/filters").mkdirs();
        Helper.writeTextFile(users + "/#ward/filters/night.rec", "qf_MODY=CT\n");
        TableDescriptor td = new TableDescriptor("/cases/index.jsp");
        // doc is not in the ward group, yet asking for "#ward/night" still selects it; '#' and '/'
        // come out URL-encoded as %23 and %2F.
        PageSession p = new PageSession("doc", "I", "cList_0", "#ward/night");
        new ListsTopCell(0, td, "doc", false).printContent(p.session);
        assertTrue(p.text(), p.text().contains("<OPTION value=\"%23ward%2Fnight\" selected>night"));
    }

    @Test
    public void savedListIsListedCountedAndRun() throws Exception
    {
        // the worklist's "save as" form
        PageSession form = new PageSession("doc", "I", "cFields", "PANM,MODY", "cSort_0", "d_PANM", "qf_MODY", "CT",
            "qf_PANM", "", "cPageSize", "10");
        ListDescriptor desc = new ListDescriptor(0, "doc", "cts");
        assertTrue(desc.isStateSaved());
        GenericUserList.saveSimple(form.session.imRequest, desc.getFileName());
        // The comma-separated cFields value is stored with a newline between the fields.
        assertEquals("PANM\nMODY", GenericUserList.getProperty(0, "doc", "cts", "fields"));
        // An empty filter parameter is saved as an empty value rather than left out.
        assertEquals("", GenericUserList.getProperty(0, "doc", "cts", "qf_PANM"));
        assertTrue(GenericUserList.isDeletable(0, "doc", "cts"));
        // The user's own list "cts" can be deleted, while the list named "default" cannot.
        assertFalse(GenericUserList.isDeletable(0, "doc", "default"));

        // the lists page
        PageSession p = new PageSession("doc", "I", "cListType", "0");
        IMSession s = p.session;
        TableDescriptor td = new TableDescriptor("/cases/lists.jsp");
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "Lists"));
        TableParams tp = new TableParams();
        tp.setDefaultFields(new String[]{"LUSR", "LLST", "LITM"});
        td.setTableParams(tp);
        td.addTopCell(new ListSelectorTopCell(td, s.hasRight("I")));
        td.setResult(new UserListResult(td.getFieldManager(), tp, 0, s.regID, s.hasRight("A")));
        new Table(td).print(s);
        String page = p.text();
        assertTrue(page, page.contains("<OPTION value=\"0\" selected>Studies"));
        // For the counts, cts filters on CT and matches two studies, and team filters on MR and
        // matches one. The two lists together make "Page 1 of 1 (2)".
        assertTrue(page, page.matches("(?s).*>doc<.*href='/cases/index.jsp\\?cList_0=doc%2Fcts'>cts</A>.*>2<.*"
            + ">#radio<.*cList_0=%23radio%2Fteam'>team</A>.*>1<.*Page 1 of 1 \\(2\\).*"));

        // the list chosen in the top cell of the worklist
        p = new PageSession("doc", "I", "cList_0", "cts");
        // A bare name "cts" resolves to doc's own list and is shown as "doc%2Fcts", with the radio
        // group's list offered but not selected.
        new ListsTopCell(0, td, "doc", false).printContent(p.session);
        assertTrue(p.text(), p.text().contains("<OPTION value=\"doc%2Fcts\" selected>cts"));
        assertTrue(p.text(), p.text().contains("<OPTION value=\"%23radio%2Fteam\">team"));
        // an administrator looking at the user's list
        p = new PageSession("boss", "AI", "cList_0", "doc/cts");
        // With true as the last argument, the cell also shows a link back to index.jsp while
        // selecting doc's list for boss.
        new ListsTopCell(0, td, "boss", true).printContent(p.session);
        assertTrue(p.text(), p.text().contains("<a href=\"index.jsp\"") && p.text().contains("<OPTION value=\"doc%2Fcts\" selected>"));

        // the list's rows as its actions get them (a group list when the user has none of the name)
        WorklistResult r = WorklistToolbox.getListContentForAction(s, "doc", "cts");
        // Poe^Cid (2.3) comes before Doe^Ann (2.1), following the descending PANM sort, and the MR
        // study is filtered out.
        assertTrue(r.next() && "2.3".equals(r.getValue("SYUI")) && r.next() && "2.1".equals(r.getValue("SYUI")) && !r.next());
        // doc has no list named team, so the radio group's team list is used, and it returns the
        // one MR study.
        r = WorklistToolbox.getListContentForAction(s, "doc", "team");
        assertTrue(r.next() && "2.2".equals(r.getValue("SYUI")) && !r.next());
    }
}
