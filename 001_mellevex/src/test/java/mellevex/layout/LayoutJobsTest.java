/*
 * Tests scheduler-order layouts: choosing the layout file, rendering it over database rows, and
 * applying a posted form. setUp runs both before and after each test. It resets the tables to
 * order 1 with one referrer link (link 3 to referrer 7), adds a second referrer 8, and clears the
 * "schOrder" layout choices of the system, group "radio" and two users, so choices made by one
 * test do not outlast it. order() gives the default data source positioned on order 1. The tests
 * render a LayoutRoot over it in "viewonly" or "editonly" mode and match the HTML; post() replays
 * a form submission onto a fresh data source.
 */
package mellevex.layout;

import mellevex.TestSupport;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.button.RecordButtonMacro;
import mellevex.layout.macro.button.UploadButtonMacro;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Layouts as the record pages join them: loaded through LayoutCache, rendered over rows of the
 * database with a DBLayoutDataSource or a ContainerDataSource, and a posted form applied.
 */
public class LayoutJobsTest
{
    /**
     * Prefix naming row 1 of SchedulerOrder in form fields and record operations; a field is named
     * "qe_" or "qo_", then this prefix, the column id and "_".
     */
    static final String ORDER_1 = "_FFP_SchedulerOrder_1__";

    @Before
    @After
    public void setUp() throws Exception
    {
        TestSupport.clear("SchedulerOrder", "SchedulerReferrer", "SchedulerOrderReferrer", "Access");
        TestSupport.sql("insert into SchedulerOrder (ORDERID, ORDERACCNO, ORDERSTATE) values (1, 'ACC1', 0)");
        TestSupport.sql("insert into SchedulerReferrer (REFERRERID, REFERRERNAME, REFERRERPIN) values (7, 'Doe^John', '5'), (8, 'Roe^Jane', '12')");
        TestSupport.sql("insert into SchedulerOrderReferrer (ORDERREFERRERID, ORDERID, REFERRERID) values (3, 1, 7)");
        for (String who : new String[]{"@system", "#radio", "doc", "ann"})
        {
            // "@system" holds the system's choice and "#" plus a group name holds a group's
            // choice; users are named as they stand.
            LayoutCache.clearUserLayoutXmlName("schOrder", who);
        }
    }

    static DBLayoutDataSource order(PageSession p)
    {
        DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(p.session, "schOrder");
        // "1" is the ORDERID inserted in setUp.
        ds.setRowID(Arrays.asList("1"));
        return ds;
    }

    @Test
    public void testMainBuildsTheStrictLogDataSource() throws Exception
    {
        // After runMain, the "schLog" data source has LogView as its main table, joined to
        // SchedulerOrder by the column id 0ZID, and its ".Archive" variant reads LogArchiveView.
        TestSupport.runMain(mellevex.util.Test.class);
        DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(null, "schLog");
        assertEquals("LogView", ds.getMainTable());
        assertEquals("LogView", ds.getParentOf("SchedulerOrder"));
        assertEquals(Arrays.asList("0ZID"), ds.getJoinColids("SchedulerOrder"));
        assertEquals("LogArchiveView", DBLayoutFactory.getDefaultDBLDS(null, "schLog.Archive").getMainTable());
    }

    @Test
    public void layoutIsTheUsersTheGroupsTheSystemsOrTheBuiltinOne() throws Exception
    {
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('doc', 'A', 'radio'), ('ann', 'A', 'radio')");
        String dir = LayoutCache.getXmlDir("schOrder");
        for (String name : new String[]{"sys", "grp", "mine"})
        {
            // Each file is a layout with one <p> holding its own name, so the rendered HTML shows
            // which file was chosen.
            Helper.writeTextFile(dir + "/" + name + ".xml", "<layout><p>" + name + "</p></layout>");
        }
        PageSession doc = new PageSession("doc", "A");
        // With no file chosen, the built-in layout is used, recognised by its "Order ID" label.
        assertTrue(LayoutCache.getSystemLayout(doc.session, "schOrder").getHtml("", "viewonly", order(doc)).contains("Order ID"));
        LayoutCache.setUserLayoutXmlName("schOrder", "@system", "sys.xml");
        assertEquals("<p>sys</p>", LayoutCache.getSystemLayout(doc.session, "schOrder").getHtml("", "viewonly", order(doc)));
        LayoutCache.setUserLayoutXmlName("schOrder", "#radio", "grp.xml");
        LayoutCache.setUserLayoutXmlName("schOrder", "ann", "mine.xml");
        // doc is in group radio, so the group's grp.xml wins over the system's sys.xml; ann's own
        // mine.xml does not apply to doc.
        assertEquals("<p>grp</p>", LayoutCache.getSystemLayout(doc.session, "schOrder").getHtml("", "viewonly", order(doc)));
        PageSession ann = new PageSession("ann", "A");
        assertEquals("<p>mine</p>", LayoutCache.getSystemLayout(ann.session, "schOrder").getHtml("", "viewonly", order(ann)));
        // acting for another user, and "@builtin@" chosen by the group
        assertEquals("<p>mine</p>", LayoutCache.getSystemLayout(new PageSession("doc", "A", "cActingUser", "ann").session, "schOrder")
            .getHtml("", "viewonly", order(doc)));
        // "@builtin@" chosen by the group brings back the built-in layout even though the system
        // still names sys.xml.
        LayoutCache.setUserLayoutXmlName("schOrder", "#radio", "@builtin@");
        assertTrue(LayoutCache.getSystemLayout(doc.session, "schOrder").getHtml("", "viewonly", order(doc)).contains("Order ID"));
        // an edited file is read again
        Helper.writeTextFile(dir + "/mine.xml", "<layout><p>mine2</p></layout>");
        // The time is set 2 seconds ahead so that it differs from the first write's time even when
        // both writes fall within the same second.
        new java.io.File(dir + "/mine.xml").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("<p>mine2</p>", LayoutCache.getSystemLayout(ann.session, "schOrder").getHtml("", "viewonly", order(ann)));
    }

    @Test
    public void recordIsShownAndEdited() throws Exception
    {
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = LayoutCache.getSystemLayout(p.session, "schOrder");
        String view = root.getHtml("", "viewonly", order(p));
        // View mode shows the values, the state and the referrer's name, but no input fields and
        // no Record buttons.
        assertTrue(view, view.matches("(?s).*Order ID.*>1<.*>ACC1<.*Unviewed.*Doe, John.*"));
        assertFalse(view, view.contains("INPUT") || view.contains("Record"));
        String edit = root.getHtml("", "editonly", order(p));
        assertTrue(edit, edit.contains("name=\"qe_" + ORDER_1 + "0ZAN_\" id=\"qe_" + ORDER_1 + "0ZAN_\" value=\"ACC1\""));
        // In edit mode the Del button names the link row 3, while the Add button names parent row
        // 1 and the child table.
        assertTrue(edit, edit.contains("<a href=\"javascript:doSubmit(self.document.saveForm,'RecordDel__FFP_SchedulerOrder_3__SchedulerOrderReferrer_');\" onMouseOver="));
        assertTrue(edit, edit.contains("'RecordAdd_" + ORDER_1 + "SchedulerOrderReferrer_'"));
    }

    /** The form posted back: the entry kept from the page shown, the parameters of the request. */
    static DBLayoutDataSource post(DBLayoutDataSource shown, PageSession p)
    {
        DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(p.session, "schOrder");
        ds.setEntry(shown.getEntry());
        RecordButtonMacro.doRecordOperation(ds, p.session);
        // Arrays use identity equality, so each parameter becomes its own entry keyed by a
        // one-element array.
        Map<String[], String[]> form = new HashMap<String[], String[]>();
        for (Object o : p.session.request.getParameterMap().entrySet())
        {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            form.put(new String[]{(String) e.getKey()}, (String[]) e.getValue());
        }
        ds.applyFormData(form);
        return ds;
    }

    @Test
    public void postedFormAddsAndDeletesChildRecords() throws Exception
    {
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = LayoutCache.getSystemLayout(p.session, "schOrder");
        DBLayoutDataSource shown = order(p);
        // The Add operation with cFIDColid "0XID" and cID "8" links referrer 8; the form also
        // edits the number from ACC1 to ACC2 and posts 99 for the order's ID.
        PageSession add = new PageSession("doc", "A", "cOp", "RecordAdd_" + ORDER_1 + "SchedulerOrderReferrer_",
            "cFIDColid", "0XID", "cID", "8", "qe_" + ORDER_1 + "0ZAN_", "ACC2", "qo_" + ORDER_1 + "0ZAN_", "ACC1",
            "qe_" + ORDER_1 + "0ZID_", "99");
        String html = root.getHtml("", "editonly", post(shown, add));
        assertTrue(html, html.matches("(?s).*value=\"ACC2\".*Doe, John.*Roe, Jane.*"));
        // The data source that was shown still holds ID 1, though the form posted 99 for that
        // field.
        assertEquals("1", shown.getValue("0ZID"));
        assertEquals("recAdd", add.session.imRequest.getVal("refreshType"));
        // The operation leaves its refresh hints in imRequest for the page to read.
        assertEquals("SchedulerOrder_1d", add.session.imRequest.getVal("refreshingRecParent"));
        // the new record's Del button names it by its temporary row ID
        assertTrue(html, html.contains("RecordDel__FFP_SchedulerOrder_&16;1__SchedulerOrderReferrer_"));

        // Deleting link row 3 removes referrer 7, so only referrer 8 is shown.
        PageSession del = new PageSession("doc", "A", "cOp", "RecordDel__FFP_SchedulerOrder_3__SchedulerOrderReferrer_");
        html = root.getHtml("", "viewonly", post(shown, del));
        assertTrue(html, html.contains("Roe, Jane") && !html.contains("Doe, John"));
        assertEquals("recDel", del.session.imRequest.getVal("refreshType"));
        // An unknown operation name makes doRecordOperation return false.
        assertFalse(RecordButtonMacro.doRecordOperation(shown, new PageSession("doc", "A", "cOp", "RecordMove_" + ORDER_1 + "x_").session));
    }

    @Test
    public void containerDataSourceRepeatsAndAggregates() throws Exception
    {
        // A second link to referrer 8 gives the order two referrers, with pins 5 and 12.
        TestSupport.sql("insert into SchedulerOrderReferrer (ORDERREFERRERID, ORDERID, REFERRERID) values (4, 1, 8)");
        // The part repeats for each link row. max, sum and count aggregate the "pin" macro: 12,
        // 5+12=17, and 2. max is shown before the rows yet still gets 12. sub(sum,17) is 0, so the
        // conditional shows its last part, "17".
        Helper.writeTextFile(LayoutCache.getXmlDir("generic") + "/refs.xml", "<layout dsn=\"order\">"
            + "<p>Max <macro id=\"m\">TextLabelMacro content:max[{pin}]</macro></p>"
            + "<part type=\"SchedulerOrderReferrer\"><p><macro>CounterMacro</macro>. "
            + "<macro>TextLabelMacro content:SchedulerReferrer_0XNA vr:PN</macro> <macro id=\"pin\">TextLabelMacro content:SchedulerReferrer_0XPI</macro></p></part>"
            + "<p>Sum <macro id=\"s\">TextLabelMacro content:sum[{pin}]</macro> of <macro id=\"c\">TextLabelMacro content:count[{pin}]</macro></p>"
            + "<conditional id=\"g\"><part condition=\"sub(sum[{pin}],17)\">other</part><part>17</part></conditional></layout>");
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = LayoutCache.getLayout(p.session, "generic", "refs.xml");
        root.checkErrorMessages();
        ContainerDataSource cds = new ContainerDataSource(p.session, root);
        // The name "order" matches the layout's dsn attribute, which is how the layout finds this
        // data source.
        cds.addDataSource("order", order(p), new HashSet<FieldPointer>());
        assertEquals("<p>Max 12</p><p>1. John Doe 5</p><p>2. Jane Roe 12</p><p>Sum 17 of 2</p>17", root.getHtml("", "viewonly", cds));
    }

    @Test
    public void dateTimeMacrosShowTheRecordsTime() throws Exception
    {
        TestSupport.sql("update SchedulerOrder set ORDSTYDATE='20240105', ORDSTYTIME='101500' where ORDERID=1");
        Helper.writeTextFile(LayoutCache.getXmlDir("schOrder") + "/dt.xml", "<layout>"
            + "<p><macro>DateTimeLabelMacro content:SchedulerOrder_0ZYT+0ZYT</macro></p>"
            + "<p><macro>DateTimeInputMacro content:SchedulerOrder_0ZYT+0ZYT</macro></p></layout>");
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = LayoutCache.getLayout(p.session, "schOrder", "dt.xml");
        root.checkErrorMessages();
        // The "+" in content joins the stored date and time columns, shown as month/day/year
        // hours:minutes in both macros.
        assertEquals("<p>01/05/2024 10:15</p><p>01/05/2024 10:15</p>", root.getHtml("", "viewonly", order(p)));
        String edit = root.getHtml("", "editonly", order(p));
        assertTrue(edit, edit.endsWith(" value=\"10:15\" size=8 maxlength=8></p>"));
    }

    @Test
    public void serverPrintOfAnImageNamesItsWholeFile() throws Exception
    {
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = new LayoutRoot("schOrder");
        Macro upload = Macro.getMacro("UploadButtonMacro printtype:server scantype:order scanname:scan source:x", new ArrayList<Macro>(), root);
        upload.check();
        // The '&', space and '#' would each break a URL if they were not encoded.
        String path = "order/1/a&b #1.jpg";
        String html = ((UploadButtonMacro) upload).putPrintButtons(path, order(p));
        Matcher m = Pattern.compile("cPrintURL=([^&']*)").matcher(html);
        assertTrue(html, m.find());
        // the print page's own parameters, as it reads them from the URL it is given
        String file = null;
        // The cPrintURL value is decoded once to get the print URL, and cFileName is decoded a
        // second time, so the path survives only if it was encoded twice.
        for (String param : URLDecoder.decode(m.group(1), "UTF-8").split("\\?|&"))
        {
            file = param.startsWith("cFileName=") ? URLDecoder.decode(param.substring(10), "UTF-8") : file;
        }
        assertEquals(path, file);
    }
}
