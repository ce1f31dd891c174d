/*
 * Checks, for person names, dates, times, date-times, amounts, intervals, order states and rights,
 * how each IMType turns stored values into display text, canonises typed input, builds a form
 * value from Properties parts, filters real rows and writes DICOM modify lines. Most types are
 * found by colid together with the VR the default field manager gives it, and some by VR name
 * alone. Row tests empty a table through TestSupport, insert their own rows, append an AND clause
 * after "where 1" and compare the sorted first column as a list string, so each test relies only
 * on the rows it wrote.
 */
package mellevex.types;

import mellevex.TestSupport;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.flag.IMTypeur;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The type work of the tables and forms: each column's type from its colid and VR (Dcfields),
 * its display text, the canonised form input, its filter clause run on rows of the database, and
 * its DICOM modify line.
 */
public class IMTypeTest
{
    /**
     * Shared default field manager that supplies both the VR of a colid and the filter clauses, so
     * type() and rows() see the same column mapping.
     */
    static final IMBaseFieldManager FM = IMBaseFieldManager.DEFAULTFIELDMANAGER;

    static IMType type(String colid)
    {
        // Resolves the type as a table column would, from the colid plus its VR in FM, unlike the
        // tests that call getTypeFor with a VR name alone.
        return IMType.getTypeFor(colid, FM.getVR(colid));
    }

    /** The values of the column in the rows the filter of the field keeps, as a list asks for them. */
    static String rows(String table, String column, String colid, String filter) throws Exception
    {
        // The clause comes back starting with AND, ready to follow the "where 1" of values().
        return values(table, column, FM.getFilterAndClause(filter, colid, ""));
    }

    static String values(String table, String column, String andClause) throws Exception
    {
        List<String> values = new ArrayList<String>();
        // "where 1" lets an AND clause follow, and an empty andClause keeps every row; "order by
        // 1" sorts on the selected column so the expected list has one fixed order.
        for (String[] row : TestSupport.rows("select " + column + " from " + table + " where 1" + andClause + " order by 1"))
            values.add(row[0]);
        // List.toString gives "[a, b]", and a NULL column shows as "null", as the amount test
        // expects.
        return values.toString();
    }

    /**
     * Turns alternating key and value arguments into form parts, e.g. parts("last", "Doe",
     * "first", "Jane"); the count must be even or kv[i + 1] throws.
     */
    static Properties parts(String... kv)
    {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    static void insert(String table, String column, String... values) throws Exception
    {
        // Empties the table first so the filters see only the rows inserted here.
        TestSupport.clear(table);
        // Row i gets the key i as text; Dcstudy keys on STYIUID and every other table on ID.
        for (int i = 0; i < values.length; i++)
            TestSupport.sql("insert into " + table + " (" + (table.equals("Dcstudy") ? "STYIUID" : "ID") + ", " + column
                + ") values (?,?)", "" + i, values[i]);
    }

    @Test
    public void personName() throws Exception
    {
        IMType pn = type("PANM");
        // The list form is "family, first middle suffix." with the fourth part (Dr) left out and a
        // period after the suffix.
        assertEquals("Doe, Jane Q Jr.", pn.displayText("Doe^Jane^Q^Dr^Jr"));
        // Canonising pads the name to five "^"-separated parts.
        assertEquals("Doe^Jane^^^", pn.canonize("Doe^Jane"));
        // The form parts are joined with "^", and the empty middle name adds no trailing
        // separator.
        assertEquals("Doe^Jane", pn.convertInput(parts("last", "Doe", "first", "Jane", "mi", "")));
        insert("Dcstudy", "PNAME", "Doe^Jane^Q^Dr^Jr", "Doe^John", "Smith^Ann^^^", "O'Brien^Pat", "Doe", "Doe^^^^");
        // A quoted family name matches only names with no other part set, so Doe and Doe^^^^ are
        // kept and Doe^John is not.
        assertEquals("[Doe, Doe^^^^]", rows("Dcstudy", "PNAME", "PANM", "\"Doe\""));
        // Doe^J* needs family Doe and a first name starting with J.
        assertEquals("[Doe^Jane^Q^Dr^Jr, Doe^John]", rows("Dcstudy", "PNAME", "PANM", "Doe^J*"));
        assertEquals("[Doe^John]", rows("Dcstudy", "PNAME", "PANM", "\"Doe^John\""));
        // "!" negates the filter, so every row with family Doe is left out.
        assertEquals("[O'Brien^Pat, Smith^Ann^^^]", rows("Dcstudy", "PNAME", "PANM", "!Doe"));
        // The modify line names tag and VR PN and puts a backslash before the double quote and the
        // backslash of the value.
        assertEquals("-t \"(0010,0010)\" -r PN -v \"O\\\"Brien^P\\\\J\"\n", pn.createModFileEntry("PANM", "O\"Brien^P\\J", FM));
    }

    @Test
    public void date() throws Exception
    {
        IMType da = type("SYDT");
        // Stored YYYYMMDD is shown as MM/DD/YYYY.
        assertEquals("01/05/2024", da.displayText("20240105"));
        // Month and day are zero-padded: 2024/1/5 becomes 20240105.
        assertEquals("20240105", da.canonize("2024/1/5"));
        // A two-digit year is read in the typed form: 1/5/24 becomes 20240105.
        assertEquals("20240105", da.convertInput(parts("value", "1/5/24")));
        insert("Dcstudy", "THEDATE", "20240105", "20231231", "19991231", "20240201");
        // A from-to range includes both ends: 20231231 and 20240105 lie inside, 19991231 and
        // 20240201 outside.
        assertEquals("[20231231, 20240105]", rows("Dcstudy", "THEDATE", "THDA", "20231201-20240131"));
        assertEquals("[19991231, 20240201]", rows("Dcstudy", "THEDATE", "THDA", "!20231201-20240131"));
        // An open start keeps every date up to and including 20231231.
        assertEquals("[19991231, 20231231]", rows("Dcstudy", "THEDATE", "THDA", "-20231231"));
        assertEquals("-t \"(0008,0020)\" -r DA -v \"20240105\"\n", da.createModFileEntry("SYDT", "20240105", FM));
    }

    @Test
    public void time() throws Exception
    {
        // Looked up by VR name alone, with no colid.
        IMType tm = IMType.getTypeFor("TM");
        // Fractional seconds are dropped from the display.
        assertEquals("10:30:00", tm.displayText("103000.5"));
        assertEquals("103000", tm.canonize("10:30"));
        // A one-digit hour gets a leading zero: 8:30 becomes 083000.
        assertEquals("083000", tm.convertInput(parts("value", "8:30")));
        insert("Dcstudy", "STYTIME", "080000", "103000", "12", "235959");
        // The range 10-12 keeps 103000 and the hour-only value 12, but not 080000 or 235959.
        assertEquals("[103000, 12]", values("Dcstudy", "STYTIME", " AND " + tm.filterSQLClauseAND("STYTIME", "10-12")));
        // the last 3 hours before 01:00 run over midnight
        assertEquals("[235959]", values("Dcstudy", "STYTIME", " AND " + tm.filterSQLClauseAND("STYTIME", "20240105 01-3 hour")));
    }

    @Test
    public void dateTime() throws Exception
    {
        // The DATE value joins a date and a time with "_".
        IMType dt = type("DATE");
        assertEquals("01/05/2024 10:30:00", dt.displayText("20240105_103000"));
        assertEquals("20240105_103000", dt.canonize("2024/1/5_10:30"));
        // The d part in MM/DD/YYYY and the t part 10:30 give the same value as the canonize line
        // above.
        assertEquals("20240105_103000", dt.convertInput(parts("d", "01/05/2024", "t", "10:30")));
        TestSupport.clear("Dcstudy");
        TestSupport.sql("insert into Dcstudy (STYIUID, STYDATE, STYTIME) values ('1','20240105','080000'),"
            + "('2','20240105','103000'),('3','20240106','090000'),('4','20231231','235959')");
        // Selects each row's date and time joined with "_" so the result reads like DATE values.
        String dateTime = "concat(STYDATE,'_',STYTIME)";
        // A date alone keeps every time on that day: both 20240105 rows.
        assertEquals("[20240105_080000, 20240105_103000]", rows("Dcstudy", dateTime, "DATE", "20240105"));
        // From hour 10 on the 5th to hour 09 on the 6th: 080000 on the 5th is too early and 090000
        // on the 6th is kept.
        assertEquals("[20240105_103000, 20240106_090000]", rows("Dcstudy", dateTime, "DATE", "20240105 10-20240106 09"));
        // With three groups, a date in the second and "09-" in the third, only the 103000 row of
        // 20240105 is kept.
        assertEquals("[20240105_103000]", rows("Dcstudy", dateTime, "DATE", "()(20240105)(09-)"));
        // A date-time writes two modify lines, a DA line for the part before "_" and a TM line for
        // the part after it.
        assertEquals("-t \"(0008,0020)\" -r DA -v \"20240105\"\n-t \"(0008,0030)\" -r TM -v \"103000\"\n",
                     dt.createModFileEntry("DATE", "20240105_103000", FM));
    }

    @Test
    public void amount() throws Exception
    {
        IMType am = IMType.getTypeFor("AM");
        // The SSIZ column shows its number unformatted, unlike the AM type.
        assertEquals("1234567", type("SSIZ").displayText("1234567"));
        // AM shows dollars with thousands separators and two decimals; a minus sign comes after
        // the dollar sign.
        assertEquals("$1,234,567.00", am.displayText("1234567"));
        assertEquals("$-123.00", am.displayText("-123"));
        // Blank input converts to an SQL null.
        assertEquals(null, am.convertSQL(am.convertInput(parts("value", " "))));
        TestSupport.clear("Dcstudy");
        TestSupport.sql("insert into Dcstudy (STYIUID, SUMSIZE) values ('1',0),('2',42),('3',NULL),('4',1234567)");
        // ":" marks a range that includes both ends, so 0:100 keeps 0 and 42.
        assertEquals("[0, 42]", rows("Dcstudy", "SUMSIZE", "SSIZ", "0:100"));
        // ";" joins conditions with OR: Empty keeps the NULL row and 1000: keeps 1234567.
        assertEquals("[null, 1234567]", rows("Dcstudy", "SUMSIZE", "SSIZ", "Empty;1000:"));
        // A negated number keeps the NULL row too, so only 42 is left out.
        assertEquals("[null, 0, 1234567]", rows("Dcstudy", "SUMSIZE", "SSIZ", "!42"));
    }

    @Test
    public void interval() throws Exception
    {
        IMType iv = IMType.getTypeFor("DateTimeInterval");
        // 90061 seconds = 1 day + 3661 s, shown as 1 days, 01:01:01.
        assertEquals("1 days, 01:01:01", iv.displayText("90061"));
        assertEquals("-01:00:00", iv.displayText("-3600"));
        // 16777217 = 194 × 86400 + 15617, and 15617 s is 04:20:17.
        assertEquals("194 days, 04:20:17", iv.displayText("16777217"));
        // In filter text a day is written "d.": 90000 = 1 day + 3600 s.
        assertEquals("01:00:00-1 d. 01:00:00", iv.displayFilter("3600:90000"));
        TestSupport.clear("Dcstudy");
        TestSupport.sql("insert into Dcstudy (STYIUID, NUMOBJECTS) values ('1',60),('2',3600),('3',90061)");
        // An open-ended range keeps 3600 and everything above.
        assertEquals("[3600, 90061]", values("Dcstudy", "NUMOBJECTS", " AND " + iv.filterSQLClauseAND("NUMOBJECTS", "3600:")));
    }

    @Test
    public void status() throws Exception
    {
        IMType os = type("0ZST");
        assertEquals("Final", os.displayText("100"));
        // An empty state is shown as "-".
        assertEquals("-", os.displayText(""));
        TestSupport.clear("SchedulerOrder");
        for (int s : new int[] { -80, -35, 0, 50, 100 })
            TestSupport.sql("insert into SchedulerOrder (ORDERSTATE) values (?)", s);
        // ";" picks single states, ":" a range including both ends, "!" excludes one state.
        assertEquals("[-80, 100]", rows("SchedulerOrder", "ORDERSTATE", "0ZST", "-80;100"));
        assertEquals("[-80, -35, 0]", rows("SchedulerOrder", "ORDERSTATE", "0ZST", "-80:0"));
        assertEquals("[-80, -35, 0, 50]", rows("SchedulerOrder", "ORDERSTATE", "0ZST", "!100"));
    }

    @Test
    public void rights() throws Exception
    {
        IMType ur = type("URGT");
        // The "@" of a stored rights string is shown as X.
        assertEquals("AXO", ur.displayText("A@O"));
        // The long text has one right name per line, in stored order.
        assertEquals("Admin\nSupport\nOpen", ((IMTypeur) ur).displayLongText("A@O"));
        // The parts O, A and X come out as AO: sorted, and without X.
        assertEquals("AO", IMTypeur.applyForcedRights(ur.convertInput(parts("r0", "O", "r1", "A", "r2", "X"))));
        insert("Access", "RIGHTS", "AO", "LO", "gL", "A@O", "");
        // "AO" keeps rows holding both A and O, so A@O matches as well.
        assertEquals("[A@O, AO]", rows("Access", "RIGHTS", "URGT", "AO"));
        // "O;g" keeps rows holding either O or g.
        assertEquals("[A@O, AO, gL, LO]", rows("Access", "RIGHTS", "URGT", "O;g"));
        // "!A" keeps rows without A, including the empty one.
        assertEquals("[, gL, LO]", rows("Access", "RIGHTS", "URGT", "!A"));
        // Letters compare by case, so lower-case a matches no row.
        assertEquals("[]", rows("Access", "RIGHTS", "URGT", "a"));
        // Rights write no DICOM modify line.
        assertEquals("", ur.createModFileEntry("URGT", "AO", FM));
    }
}
