package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.CheckboxAction;
import mellevex.tables.PageSession;
import mellevex.tables.SingleRowResult;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The worklist page (/cases/index.jsp) as it joins the classes: the user's list, its filter and
 * sort, the next page through the page's own link, and a non-administrator's access filter.
 */
public class WorklistTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy", "Access");
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('doc', 'I', 'radio'), ('boss', 'AI', 'radio')");
        String[][] studies = {
            {"1.1", "Doe^Ann", "P1", "CT", "20240105"}, {"1.2", "Roe^Bob", "P2", "CT", "20240103"},
            {"1.3", "Poe^Cid", "P3", "MR", "20240104"}, {"1.4", "Moe^Dan", "P4", "CT", "20240101"},
            {"1.5", "Zoe^Eve", "X5", "CT", "20240102"}};
        for (String[] s : studies)
            TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, PID, MODALITY, STYDATE, STYTIME) values (?,?,?,?,?,'1200')",
                (Object[]) s);
        // a study in a folder and an order stay out of the worklist
        TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, FOLDER) values ('1.6', 'Foo^Fay', 'CT', 'doc/f')");
        TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, MAINST) values ('1.7', 'Goo^Gus', 'CT', -1)");
        String dir = TestSupport.dir("USERS_DATA").getPath();
        Helper.writeTextFile(GenericUserList.getListFileName(0, "doc", "ct"), null);
        new File(dir + "/doc/filters").mkdirs();
        Helper.writeTextFile(GenericUserList.getListFileName(0, "doc", "ct"),
            "fields=PANM\\nPAID\\nDATE\nsorts=d_DATE\nqf_MODY=CT\npagesize=2\n");
        new File(dir + "/doc/access.rec").delete();
        new File(dir + "/#radio").mkdirs();
        Helper.writeTextFile(dir + "/#radio/access.rec", "qf_PAID=P*\n");
    }

    /** The page as cases/index.jsp prints it. */
    static String printWorklist(PageSession p) throws Exception
    {
        IMSession s = p.session;
        TableDescriptor td = new TableDescriptor("/cases/index.jsp");
        td.setFieldManager(new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
            new String[]{IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL")}));
        td.setTableParams(new WorklistTableParams(s, s.getProfileUser(), s.hasRight("A"), s.isRegisteredViewer()));
        td.addTopCell(new ListsTopCell(0, td, s.regID, s.hasRight("A")));
        td.addCell(new ActionCell(td, "SYUI", new Action[]{new CheckboxAction(td.getTableProperties(), "SYUI", "cStudy", null)}), null);
        td.setResult(new WorklistResult(s, td, false));
        Table.printCommonScript(s);
        new Table(td).print(s);
        return p.text();
    }

    /** The request parameters of a link the page printed. */
    static String[] linkParams(String page, String linkText)
    {
        Matcher m = Pattern.compile("<A href=\"[^\"?]*\\?([^\"]*)\">" + Pattern.quote(linkText) + "</A>").matcher(page);
        assertTrue(linkText + " in " + page, m.find());
        List<String> params = new ArrayList<String>();
        for (String pair : m.group(1).replace("&amp;", "&").split("&"))
        {
            params.add(Helper.URLDecode(pair.substring(0, pair.indexOf('='))));
            params.add(Helper.URLDecode(pair.substring(pair.indexOf('=') + 1)));
        }
        return params.toArray(new String[0]);
    }

    @Test
    public void worklistShowsTheUsersListPageByPage() throws Exception
    {
        String page = printWorklist(new PageSession("doc", "I", "cList_0", "ct"));
        // CT only (the list's filter), P* only (the group's access filter), newest first
        assertTrue(page, page.matches("(?s).*VALUE=\"1\\.1\".*Doe, Ann.*VALUE=\"1\\.2\".*Roe, Bob.*"));
        assertTrue(page, page.contains("Page 1 of 2 (3)"));
        assertTrue(page, page.contains("<OPTION value=\"doc%2Fct\" selected>ct"));
        page = printWorklist(new PageSession("doc", "I", linkParams(page, "&gt;&gt;")));
        assertTrue(page, page.contains("VALUE=\"1.4\"") && page.contains("Page 2 of 2 (3)"));
        assertEquals(1, page.split("NAME=\"cStudy\"").length - 1);
        // the header link sorts by name; a filter typed in narrows the rows
        page = printWorklist(new PageSession("doc", "I", linkParams(page, "Patient Name")));
        assertTrue(page, page.matches("(?s).*Doe, Ann.*Moe, Dan.*Page 1 of 2.*"));
        String[] params = linkParams(page, "Patient ID");
        params = Arrays.copyOf(params, params.length + 2);
        params[params.length - 2] = "qf_PANM";
        params[params.length - 1] = "R*";
        page = printWorklist(new PageSession("doc", "I", params));
        assertTrue(page, page.contains("Roe, Bob") && page.contains("Page 1 of 1 (1)"));
    }

    /** A saved list's name with quotes and an ampersand stays one string of the list menu's script. */
    @Test
    public void aListNameWithQuotesStaysInsideTheMenuScript() throws Exception
    {
        PageSession p = new PageSession("doc", "I");
        Properties extra = new Properties();
        extra.setProperty("listType", "0");
        ComboAction menu = new ComboAction(new TableDescriptor(), ComboAction.TYPE_LIST, "I", extra);
        Properties row = new Properties();
        row.setProperty("LUSR", "doc");
        row.setProperty("LLST", "O'Brien \"CT\" & MR");
        String content = menu.getContent(p.session, new SingleRowResult(null, null, row), "c1");
        assertTrue(content, content.contains("comboWriteList(\"I\", \"doc\", \"O\\u0027Brien \\u0022CT\\u0022 \\u0026 MR\", \""));
    }

    /** With a status filter the worklist shows the orders too, each order with its order group menu. */
    @Test
    public void aStatusFilterShowsOrdersWithTheirGroupMenu() throws Exception
    {
        PageSession p = new PageSession("boss", "AI", "qf_STAT", "-1");
        String page = printWorklist(p);
        assertTrue(page, page.contains("VALUE=\"1.7\"") && page.contains("Page 1 of 1 (1)"));
        Properties back = new Properties();
        back.setProperty("cBack", "/cases/index.jsp");
        ComboAction menu = new ComboAction(new TableDescriptor(), ComboAction.TYPE_ORDERGROUP, "AI", back);
        Properties row = new Properties();
        row.setProperty("PSYU", "1.7.9");
        row.setProperty("ONUM", "2");
        assertTrue(menu.getContent(p.session, new SingleRowResult(null, null, row), "c1").contains("comboWriteOrderGrouping(\"1.7.9\", \"/cases/index.jsp\")"));
        row.setProperty("ONUM", "1");
        assertTrue(menu.getContent(p.session, new SingleRowResult(null, null, row), "c1").contains("comboWriteOrderGrouping(\"\", \"/cases/index.jsp\")"));
    }

    @Test
    public void accessFilterHoldsForUsersButNotAdministrators() throws Exception
    {
        String dir = TestSupport.dir("USERS_DATA").getPath();
        // the user's own access file wins over the group's
        Helper.writeTextFile(dir + "/doc/access.rec", "qf_PAID=X\n");
        String page = printWorklist(new PageSession("doc", "I", "cList_0", "ct"));
        assertTrue(page, page.contains("Zoe, Eve") && page.contains("Page 1 of 1 (1)"));
        page = printWorklist(new PageSession("boss", "AI", "cList_0", "doc/ct"));
        assertTrue(page, page.contains("Page 1 of 2 (4)"));
        assertEquals("", new WorklistTableParams("boss").getAccessFilterClause());
    }

    @Test
    public void calculatedColumnFiltersAsANumber() throws Exception
    {
        TestSupport.sql("update Dcstudy set NUMIMAGES=98, NUMSERIES=2 where STYIUID in ('1.1', '1.3')");
        TestSupport.sql("update Dcstudy set NUMIMAGES=99, NUMSERIES=0 where STYIUID='1.2'");
        File calc = new File(TestSupport.dir("DATA"), "calculated_fields/pacsStudy");
        calc.mkdirs();
        Helper.writeTextFile(calc + "/x0AB.exp", "NIMG+NSER");
        String page = printWorklist(new PageSession("boss", "AI", "cFields", "SYUI,x0AB", "qf_x0AB", "100:"));
        assertTrue(page, page.contains("VALUE=\"1.1\"") && page.contains("VALUE=\"1.3\"") && page.contains("Page 1 of 1 (2)"));
    }

    @Test
    public void statusFiltersAsTheListShowsIt() throws Exception
    {
        TestSupport.sql("update Dcstudy set MAINST=100 where STYIUID='1.2'");
        String page = printWorklist(new PageSession("boss", "AI", "cFields", "SYUI,STAT", "qf_STAT", "Final"));
        assertTrue(page, page.contains("VALUE=\"1.2\"") && page.contains("Page 1 of 1 (1)"));
    }
}
