/*
 * Writes a user SRDS.lst into the user type config directory and reads it through ConfigFileResult
 * in two ways. With table parameters, a sort and a filter decide the rows, and filter 'a' keeps
 * every line containing an a in either case. With a file name, a prefix and two flags, the prefix
 * keeps only lines that start with it. rows joins one column's values of every row with spaces.
 */
package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A config list: the lines of $CONF/types/&lt;colid&gt;.lst (over the shipped file of the same
 * name), filtered and sorted as the table parameters say, or those starting with a prefix.
 */
public class ConfigFileResultTest
{
    static String rows(ConfigFileResult r, String colid)
    {
        StringBuffer sb = new StringBuffer();
        while (r.next())
            sb.append(r.getValue(colid)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void configListIsFilteredSortedAndCutByPrefix() throws Exception
    {
        TestSupport.dir("CONF");
        new java.io.File(ConfigFileResult.getUserTypeConfDir()).mkdirs();
        // The lines mix case and order, so each sort and filter below gives a distinct result.
        // Ascending order is by character code, capitals first: Ankle Chest Head abdomen hand.
        Helper.writeTextFile(ConfigFileResult.getUserTypeConfDir() + "/SRDS.lst", "Head\nabdomen\nChest\nAnkle\nhand\n");

        PageSession p = new PageSession("doc", "AI");
        TableDescriptor td = new TableDescriptor("/imadmin/config.jsp", true, true, false, false);
        TableParams tp = new TableParams();
        tp.setFields(new String[]{"SRDS"});
        tp.setSort(new String[]{"d_SRDS"});
        td.setTableParams(tp);
        td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
        td.setResult(new ConfigFileResult("SRDS", tp));
        new Table(td).print(p.session);
        // d_SRDS sorts descending, the exact reverse of the code order, so lowercase lines come
        // first.
        assertTrue(p.text(), p.text().matches("(?s).*>hand<.*>abdomen<.*>Head<.*>Chest<.*>Ankle<.*"));

        // the descending list leaves the cached ascending one as it is
        tp.setSort(null);
        assertEquals("Ankle Chest Head abdomen hand", rows(new ConfigFileResult("SRDS", tp), "SRDS"));
        Properties f = new Properties();
        f.setProperty("SRDS", "a");
        tp.setFilters(f);
        assertEquals("Ankle Head abdomen hand", rows(new ConfigFileResult("SRDS", tp), "SRDS"));
        // With prefix empty and the flags true, false, the lines come back in file order,
        // unsorted.
        assertEquals("Head abdomen Chest Ankle hand", rows(new ConfigFileResult("SRDS", "SRDS.lst", "", true, false), "SRDS"));
        // With the second flag set, prefix 'a' also takes 'Ankle'; the rows keep file order.
        assertEquals("abdomen Ankle", rows(new ConfigFileResult("SRDS", "SRDS.lst", "a", false, true), "SRDS"));
        // With both flags false, only the lowercase 'abdomen' matches the prefix.
        assertEquals("abdomen", rows(new ConfigFileResult("SRDS", "SRDS.lst", "a", false, false), "SRDS"));
    }
}
