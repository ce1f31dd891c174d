package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import org.junit.Before;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the lists rest on: filter clauses (fields of several columns, of the objects of a
 * study, fields without a column or not filterable), sorts, pages and counts, and merged sources.
 */
public class ListRulesTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy", "Dcobject");
        String[][] studies = {{"4.1", "Ab^A", "CT", "20240101", "0900", "9"}, {"4.2", "Cd^C", "CT", "20240101", "1000", "10"},
            {"4.3", "Ef^E", "MR", "20240102", "0800", "10"}, {"4.4", "Gh^G", "MR", "20240103", "0800", "2"},
            {"4.5", "ij^I", "CT", "20240104", "0800", "9"}};
        for (String[] s : studies)
            TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, STYDATE, STYTIME, NUMSERIES) values (?,?,?,?,?,?)",
                (Object[]) s);
        TestSupport.sql("insert into Dcobject (STYIUID, FNAME, SERDESC, IMGSIZE) values ('4.1', 'a', 'Head', 5),"
            + " ('4.1', 'b', 'Neck', 5), ('4.3', 'c', 'Head', 7), ('4.4', 'd', 'Knee', 9)");
    }

    static TableDescriptor worklist(String[] fields, String[] sort, int page, int pageSize, String... filters)
    {
        TableDescriptor td = new TableDescriptor("/cases/index.jsp");
        td.setFieldManager(new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
            new String[]{"Dcstudy", "Dcobject"}));
        WorklistTableParams tp = new WorklistTableParams(null, "boss", true, false);
        tp.setFields(fields);
        tp.setSort(sort);
        tp.setPage(page);
        tp.setPageSize(pageSize);
        Properties f = new Properties();
        for (int i = 0; i + 1 < filters.length; i += 2)
            f.setProperty(filters[i], filters[i + 1]);
        tp.setFilters(f);
        td.setTableParams(tp);
        return td;
    }

    static String rows(Result r, String field)
    {
        StringBuffer sb = new StringBuffer();
        while (r.next())
            sb.append(r.getValue(field)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void filterClauses()
    {
        String[] f = {"SYUI", "SRDS"};
        String[] sort = {"a_SYUI"};
        // a field of the objects: the studies having such an object, showing all their values
        TableDescriptor td = worklist(f, sort, 1, 0, "SRDS", "Head");
        WorklistResult r = new WorklistResult(null, td, false);
        assertTrue(r.next());
        assertEquals("4.1", r.getValue("SYUI"));
        assertTrue(r.getValue("SRDS").equals("Head\\Neck") || r.getValue("SRDS").equals("Neck\\Head"));
        assertEquals("4.3 / Head", r.next() ? r.getValue("SYUI") + " / " + r.getValue("SRDS") : "");
        assertFalse(r.next());
        // a field of a date and a time column; unknown, unfilterable (IMSZ) and empty filters are left out
        td = worklist(f, sort, 1, 0, "DATE", "20240101", "NOPE", "x", "IMSZ", "5", "PANM", "");
        assertEquals("4.1 4.2", rows(new WorklistResult(null, td, false), "SYUI"));
        // RSRC is not a column of the archives' tables: its filter is the sources' business
        ArchivesFieldManager am = new ArchivesFieldManager(ArchivesFieldManager.EP_ARCHIVES);
        Properties filters = new Properties();
        filters.setProperty("RSRC", "x");
        filters.setProperty("PAID", "7");
        assertEquals(" AND ((ARCHST>=0)) AND ((PID LIKE '%7%'))", am.createFilterClause(filters, null));
        assertFalse(filters.containsKey("ARCS"));
        assertEquals(" AND ((PID LIKE '%7%'))", am.createFilterClause(filters, new String[]{"ARCS"}));
    }

    @Test
    public void sortPagesAndCounts()
    {
        String[] f = {"SYUI", "NSER"};
        // numbers sort as numbers, then the second key; the page is cut from all rows, counted
        TableDescriptor td = worklist(f, new String[]{"d_NSER", "a_PANM"}, 1, 2);
        assertEquals("4.2 4.3", rows(new WorklistResult(null, td, false), "SYUI"));
        td = worklist(f, new String[]{"d_NSER", "a_PANM"}, 3, 2);
        WorklistResult r = new WorklistResult(null, td, false);
        assertEquals("4.4", rows(r, "SYUI"));
        assertEquals(5, r.countAll());
        td = worklist(f, new String[]{"a_PANM"}, 2, 0, "MODY", "CT");
        r = new WorklistResult(null, td, false);
        assertEquals("4.1 4.2 4.5", rows(r, "SYUI"));
        assertEquals(3, r.countAll());
        // an object's field does not sort (one row per study)
        td = worklist(f, new String[]{"a_SRDS", "d_SYUI"}, 1, 2);
        assertEquals("4.5 4.4", rows(new WorklistResult(null, td, false), "SYUI"));
    }

    @Test
    public void mergedSourcesKeepTheSortAndTellIfComplete()
    {
        IMFieldManager fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "Dcstudy");
        TableParams ct = new TableParams();
        ct.setFields(new String[]{"SYUI", "NSER", "PANM"});
        ct.setSort(new String[]{"d_NSER", "a_PANM"});
        TableParams mr = new TableParams();
        mr.setFields(ct.getFields());
        mr.setSort(ct.getSort());
        Properties p = new Properties();
        p.setProperty("MODY", "CT");
        ct.setFilters(p);
        p.setProperty("MODY", "MR");
        mr.setFilters(p);
        // 4.3 from both sources: the first one's row is kept
        Result[] sources = {new LimitedSQLResult(fm, ct, null, 0), new LimitedSQLResult(fm, mr, null, 0),
            new LimitedSQLResult(fm, mr, null, 0)};
        LimitedMergeResult m = new LimitedMergeResult(sources, fm, ct, new String[]{"SYUI"});
        assertEquals("4.2 4.3 4.1 4.5 4.4", rows(m, "SYUI"));
        assertTrue(m.isComplete());
        // a source cut at its limit makes the merge incomplete
        sources = new Result[]{new LimitedSQLResult(fm, ct, null, 2), new LimitedSQLResult(fm, mr, null, 0)};
        m = new LimitedMergeResult(sources, fm, ct, new String[]{"SYUI"});
        assertEquals("4.2 4.3 4.1 4.4", rows(m, "SYUI"));
        assertFalse(m.isComplete());
    }
}
