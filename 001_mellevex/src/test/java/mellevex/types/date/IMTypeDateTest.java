/*
 * Checks the date and time helpers without the database: parseDateTime splits stored or typed
 * values into date and time, parseInput reads the configured date format, filter strings become
 * SQL range clauses or in-memory matches, and createQRClause turns filters into DICOM query lines.
 * Types are looked up by VR name alone.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Date and time rules: reading typed and stored values, canonising them, date ranges of filters
 * and the DICOM query lines of date filters.
 */
public class IMTypeDateTest
{
    /**
     * Form parts with the single "value" key that the DA input reads.
     */
    static Properties parts(String value)
    {
        Properties p = new Properties();
        p.setProperty("value", value);
        return p;
    }

    @Test
    public void storedAndTypedValuesAreReadIntoDateAndTime() throws Exception
    {
        // The part after "_" is the time, kept as typed digits without colons; here 1030 has no
        // seconds.
        assertArrayEquals(new String[] { "20240105", "1030" }, IMTypeDA_TM.parseDateTime("2024/1/5_10:30"));
        // "-" separates too, and 24 becomes 2024.
        assertArrayEquals(new String[] { "20240105", "" }, IMTypeDA_TM.parseDateTime("24-1-5"));
        // "." separates as well, and 75 becomes 1975.
        assertArrayEquals(new String[] { "19751203", "" }, IMTypeDA_TM.parseDateTime("75.12.3"));
        assertArrayEquals(new String[] { "20240105", "103000.123" }, IMTypeDA_TM.parseDateTime("20240105_103000.123"));
        // A leading "_" gives an empty date; each time part is padded to two digits.
        assertArrayEquals(new String[] { "", "070503" }, IMTypeDA_TM.parseDateTime("_7:5:3"));
        // The text NULL reads as an empty date and an empty time.
        assertArrayEquals(new String[] { "", "" }, IMTypeDA_TM.parseDateTime("NULL"));
        // Canonising a date alone keeps the "_" before an empty time.
        assertEquals("20240105_", IMType.getTypeFor("DA_TM").canonize("20240105"));
        // An hour alone is filled with zero minutes and seconds.
        assertEquals("100000", IMType.getTypeFor("TM").canonize("10"));
        // typed in the date format (MM/DD/YYYY without $CONF/dateformat.cfg), years of two digits
        // in the century that puts them at most 20 years ahead
        assertEquals("19750105", IMTypeDA.parseInput("1/5/75"));
        // February 29 is accepted in the leap year 2024.
        assertEquals("20240229", IMTypeDA.parseInput("02/29/24"));
        try
        {
            // February 30 does not exist, so parseInput throws with the expected format in the
            // message.
            IMTypeDA.parseInput("2/30/2024");
            fail();
        }
        catch (IMException e)
        {
            assertEquals("Illegal date: 2/30/2024 (format MM/DD/YYYY)", e.getMessage());
        }
        // convertInput returns the same invalid date unchanged instead of throwing.
        assertEquals("2/30/2024", IMType.getTypeFor("DA").convertInput(parts("2/30/2024")));
    }

    @Test
    public void filterRangesAreClosedOpenOrRelative()
    {
        IMType da = IMType.getTypeFor("DA");
        // "-3 day" reaches back: 20240105-3 day gives 20240102 to 20240105, both ends included.
        assertEquals("((D>='20240102' AND D<='20240105'))", da.filterSQLClauseAND("D", "20240105-3 day"));
        // "+1 week" runs forward to 20240112 inclusive; 20240113 falls outside.
        assertTrue(da.isMatching("20240105+1 week", "20240112", false));
        assertFalse(da.isMatching("20240105+1 week", "20240113", false));
        // A year followed by "-" is an open range from its first day.
        assertEquals("((D>='20240101'))", da.filterSQLClauseAND("D", "2024-"));
        assertEquals("20240105_100000", IMTypeDate.parseDate("20240105 10", false));
        // Unreadable text gives an empty string.
        assertEquals("", IMTypeDate.parseDate("x", false));
        IMType dt = IMType.getTypeFor("DA_TM");
        // One group holding only a date matches any time on that date.
        assertTrue(dt.isMatching("(20240105)", "20240105_103000", false));
        // A third group "11-" asks for 11:00 or later, so 10:30 fails.
        assertFalse(dt.isMatching("()()(11-)", "20240105_103000", false));
        // A negated filter matches a null value.
        assertTrue(dt.isMatching("!20240105", null, false));
    }

    @Test
    public void dicomQueryLinesAskForWhatDicomCanExpress()
    {
        IMType dt = IMType.getTypeFor("DA_TM");
        // A range within one day gives a DA line with that date and a TM range from hour 10 to the
        // end of hour 12, 100000-125959.
        assertEquals("(0008,0020) DA [20240105]\n(0008,0030) TM [100000-125959]\n",
                     dt.createQRClause("0008,0020_0008,0030", "20240105 10-20240105 12"));
        // A range over several days keeps the DA range and leaves the TM value empty.
        assertEquals("(0008,0020) DA [20240101-20240131]\n(0008,0030) TM []\n",
                     dt.createQRClause("0008,0020_0008,0030", "20240101-20240131"));
        // Two conditions joined by ";" are not sent, so the DA value stays empty.
        assertEquals("(0008,0020) DA []\n", IMType.getTypeFor("DA").createQRClause("0008,0020", "20240101-20240131;20240301"));
        assertEquals("(0008,0030) TM [100000-125959]\n", IMType.getTypeFor("TM").createQRClause("0008,0030", "10-12"));
    }
}
