/*
 * Checks, for the LO string type, that the SQL clause a type builds from a filter string keeps the
 * same descriptions as the type's isMatching, and that filter errors come back as bracketed text
 * in place of a clause. keep fills Dcstudy with the DESCS rows and one NULL row. It builds the
 * expected list with isMatching, runs the clause and compares the two. It returns the kept list,
 * which each test then checks against a literal.
 */
package mellevex.filters;

import mellevex.TestSupport;
import mellevex.types.IMType;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The filter syntax of the list fields (qf_): the SQL clause a field's type makes of a filter
 * string keeps the same rows as the type's isMatching (used on lists held in memory).
 */
public class IMFilterStringTest
{
    /**
     * '%', '_' and the backslash are characters SQL LIKE treats specially, so the filters '%' and
     * '_' below check that they match literally. The empty string is the one row that !Empty
     * leaves out.
     */
    static final String[] DESCS = { "CT Head", "MR Knee", "Head\\Neck", "50% dose", "a_b", "", "Thorax" };

    /** The descriptions the type's SQL clause keeps; checks that isMatching keeps the same. */
    static String keep(IMType type, String filter) throws Exception
    {
        TestSupport.clear("Dcstudy");
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < DESCS.length; i++)
        {
            // Each row's key is its index as a string, so ordering by STYIUID gives back DESCS
            // order for these seven rows.
            TestSupport.sql("insert into Dcstudy (STYIUID, STYDESC) values (?,?)", "" + i, DESCS[i]);
            if (type.isMatching(filter, DESCS[i], false))
                expected.add(DESCS[i]);
        }
        // Added after the expected list is built and left out of got by STYIUID<>'n', so the NULL
        // row only matters to the IS NULL check at the end of the test.
        TestSupport.sql("insert into Dcstudy (STYIUID, STYDESC) values ('n', NULL)");
        List<String> got = new ArrayList<String>();
        for (String[] row : TestSupport.rows("select STYDESC from Dcstudy where " + type.filterSQLClauseAND("STYDESC", filter)
            + " and STYIUID<>'n' order by STYIUID"))
            got.add(row[0]);
        // The filter is the failure message, so it names the filter on which SQL and memory
        // disagreed.
        assertEquals(filter, expected, got);
        return got.toString();
    }

    @Test
    public void stringFiltersSearchInsideAnchorWithQuotesAndSplitAlternatives() throws Exception
    {
        IMType s = IMType.getTypeFor("LO");
        assertEquals("[CT Head, Head\\Neck]", keep(s, "head"));
        // A leading quote anchors the match at the start, which drops 'CT Head'.
        assertEquals("[Head\\Neck]", keep(s, "\"Head"));
        assertEquals("[CT Head, Head\\Neck]", keep(s, "Head\""));
        // Alternatives split at ';' are ORed, so a row matching either quoted word is kept.
        assertEquals("[Head\\Neck, Thorax]", keep(s, "\"Neck\";\"Thorax\""));
        // M, one character, anything, then ee: only 'MR Knee' fits.
        assertEquals("[MR Knee]", keep(s, "M?*ee"));
        assertEquals("[50% dose]", keep(s, "%"));
        assertEquals("[a_b]", keep(s, "_"));
        assertEquals("[]", keep(s, "False"));
        assertEquals("[CT Head, MR Knee, Head\\Neck, 50% dose, a_b, Thorax]", keep(s, "!Empty"));
        // Negation keeps the empty row, and the next assertion shows it also keeps the NULL row.
        assertEquals("[MR Knee, 50% dose, a_b, , Thorax]", keep(s, "!Head"));
        assertEquals(1, TestSupport.rows("select STYIUID from Dcstudy where " + s.filterSQLClauseAND("STYDESC", "!Head")
            + " and STYDESC IS NULL").size());
    }

    @Test
    public void filterErrorsAreShownInPlaceOfTheClause()
    {
        assertEquals("[ Misplaced quote in filter: a\"b ]", IMType.getTypeFor("LO").filterSQLClauseAND("STYDESC", "a\"b"));
        assertEquals("[ illegal number at FilNum ]", IMType.getTypeFor("IS").filterSQLClauseAND("NUMSERIES", "1:x"));
        assertEquals("[ Illegal date: 2024x at FilDate ]", IMType.getTypeFor("DA").filterSQLClauseAND("STYDATE", "2024x"));
        assertEquals("[ empty dbName at FilStr ]", IMType.getTypeFor("LO").filterSQLClauseAND("", "x"));
    }
}
