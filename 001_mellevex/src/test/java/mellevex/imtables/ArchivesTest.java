package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import org.junit.Test;

import java.io.StringWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The archives list of this server without peers or query/retrieve devices: the studies of the
 * local archive table, as the archives page prints them and as a peer gets them (writeFor).
 */
public class ArchivesTest
{
    /** Forgets the dotcom configuration this VM keeps (the Target rows of other tests). */
    static void forgetPeers() throws Exception
    {
        java.lang.reflect.Field config = mellevex.dotcom.DotcomConfig.class.getDeclaredField("s_config");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    public void archivesListOfTheLocalServer() throws Exception
    {
        TestSupport.clear("Archive", "Target", "Devserv", "Dcstudy", "Access");
        forgetPeers();
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('doc', 'I', '')");
        TestSupport.sql("insert into Archive (STYIUID, PNAME, PID, MODALITY, STYDATE, ARCHST) values"
            + " ('3.1', 'Doe^Ann', 'P1', 'CT', '20240101', 1), ('3.2', 'Roe^Bob', 'P2', 'MR', '20240102', 2),"
            + " ('3.3', 'Poe^Cid', 'P3', 'CT', '20240103', 1)");
        // 3.1 is here already: no retrieve icon
        TestSupport.sql("insert into Dcstudy (STYIUID, PNAME) values ('3.1', 'Doe^Ann')");

        PageSession p = new PageSession("doc", "I", "cFields", "PANM,MODY,DATE", "cSort_0", "a_PANM", "qf_MODY", "CT");
        IMSession s = p.session;
        TableDescriptor td = new TableDescriptor("/archive/index.jsp");
        td.setFieldManager(new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES));
        td.setTableParams(new WorklistTableParams(s, s.getProfileUser(), s.hasRight("A"), s.isRegisteredViewer()));
        td.addCell(new ActionCell(td, "SYUI", new Action[]{new ArchiveCheckbox(td.getTableProperties()),
            new ArchiveAction(td, "SYUI", "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$")}), null);
        ArchivesResult r = new ArchivesResult(td, null);
        td.setResult(r);
        new Table(td).print(s);
        String page = p.text();
        String self = mellevex.dotcom.DotcomConfig.selfId();
        assertTrue(page, page.matches("(?s).*value=\"" + self + " 3.1\">.*&nbsp;.*Doe, Ann.*"
            + "value=\"" + self + " 3.3\">.*href=\"/archive/get.jsp\\?cDevStudy=" + self + "\\+3.3\".*Poe, Cid.*Page 1 of 1 \\(2\\).*"));
        assertTrue(r.isComplete());

        // a peer asking for the list (dotcom/getArchives.jsp)
        StringWriter peer = new StringWriter();
        new ArchivesResult(td, "other").writeFor(peer);
        assertEquals("&ISCOMPLETE=true\n&PANM=Doe%5EAnn&MODY=CT&DATE=20240101_&SYUI=3.1&RSRC=" + self + "\n"
            + "&PANM=Poe%5ECid&MODY=CT&DATE=20240103_&SYUI=3.3&RSRC=" + self + "\n", peer.toString());
    }
}
