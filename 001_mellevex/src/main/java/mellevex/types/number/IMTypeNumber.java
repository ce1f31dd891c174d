/*
 * Reads number filters into inclusive BigDecimal ranges with parseNumFilter, which is shared by
 * three consumers: SQL generation (filterSQLClauseANDNum), matching in memory (isMatching,
 * isMatching1, matchesRange) and the DICOM query clause (createQRClause). Alternatives are joined
 * by OR, and a leading "!" negates the whole result. Input is a plain text field, and blank values
 * are stored as NULL.
 */
package mellevex.types.number;

import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Numeric field type. A filter is <code>[!]alt[;alt...]</code> where an alternative is a number,
 * an inclusive range <code>from:to</code> (either end may be left open) or <code>Empty</code>.
 * Example: <code>0:</code> keeps the values from 0 up.
 */
public class IMTypeNumber extends IMType
{
    protected String getDicomVR()
    {
        // Falls back to "IS" whenever isDicomVR does not accept m_vr.
        return isDicomVR(m_vr) ? m_vr : "IS";
    }

    /** The onkeydown attribute of the input (none: any key). */
    protected String getOnKeyDownPart(String name)
    {
        return "";
    }

    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        if (jsMode)
            return super.input(name, value, jsMode, session, properties);
        // The edited name is used for both name and id, and getOnKeyDownPart receives it so that
        // subclasses can address the field.
        String n = editName(name);
        return "<INPUT type=text name=\"" + n + "\" id=\"" + n + "\" value=\"" + Helper.htmlEncode(value == null ? "" : value)
            + "\"" + inputAttributes(properties) + getOnKeyDownPart(n) + ">";
    }

    /** Empty values are stored as NULL. */
    public String convertSQL(String value)
    {
        // Example: "  " gives null, and " 12 " gives "12".
        if (value == null || value.trim().length() == 0)
            return null;
        return value.trim();
    }

    /** A parsed number filter: ranges {from, to} (null: open end); EMPTY stands for "Empty". */
    private static final BigDecimal[] EMPTY = new BigDecimal[0];

    /**
     * Each alternative is split at its first colon, and one without a colon gives both ends: "5"
     * gives {5,5}, "0:" gives {0,null} and ":" gives {null,null}. Text that is not a number throws
     * NumberFormatException, which every caller catches.
     */
    private static List<BigDecimal[]> parseNumFilter(String filter)
    {
        List<BigDecimal[]> ranges = new ArrayList<BigDecimal[]>();
        for (String alt : filter.split(";"))
        {
            alt = alt.trim();
            if (alt.length() == 0)
                continue;
            // "Empty" must match exactly, case included, and always adds the one shared EMPTY
            // array, so callers test for it by identity.
            if ("Empty".equals(alt))
                ranges.add(EMPTY);
            else
            {
                int colon = alt.indexOf(':');
                String from = colon == -1 ? alt : alt.substring(0, colon).trim();
                String to = colon == -1 ? alt : alt.substring(colon + 1).trim();
                ranges.add(new BigDecimal[] { from.length() == 0 ? null : new BigDecimal(from),
                                              to.length() == 0 ? null : new BigDecimal(to) });
            }
        }
        return ranges;
    }

    /**
     * SQL condition of a number filter; "[ ... at FilNum ]" for a filter that cannot be read.
     */
    public static String filterSQLClauseANDNum(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilNum ]";
        if (filter == null || filter.trim().length() == 0)
            return "[ empty query string at FilNum ]";
        String f = filter.trim();
        boolean negated = f.startsWith("!");
        List<BigDecimal[]> ranges;
        try
        {
            ranges = parseNumFilter(negated ? f.substring(1) : f);
        }
        catch (NumberFormatException e)
        {
            return "[ illegal number at FilNum ]";
        }
        // A filter such as "!" or ";;" holds no alternative, so the condition is "1", which
        // matches every row even when negated.
        if (ranges.isEmpty())
            return "1";
        StringBuilder sb = new StringBuilder();
        for (BigDecimal[] r : ranges)
        {
            sb.append(sb.length() == 0 ? "" : " OR ");
            // Example: "!Empty;3;1:5" gives NOT COALESCE(((c IS NULL) OR (c=3) OR (c>=1 AND
            // c<=5)),0). COALESCE turns a NULL result into 0, so such rows pass the negated
            // filter.
            if (r == EMPTY)
                sb.append("(" + column + " IS NULL)");
            else if (r[0] != null && r[1] != null && r[0].compareTo(r[1]) == 0)
                sb.append("(" + column + "=" + r[0].toPlainString() + ")");
            else if (r[0] == null && r[1] == null)
                sb.append("(" + column + " IS NOT NULL)");
            else
                sb.append("(" + (r[0] == null ? "" : column + ">=" + r[0].toPlainString())
                    + (r[0] != null && r[1] != null ? " AND " : "")
                    + (r[1] == null ? "" : column + "<=" + r[1].toPlainString()) + ")");
        }
        return negated ? "NOT COALESCE((" + sb + "),0)" : "(" + sb + ")";
    }

    public String filterSQLClauseAND(String column, String filter)
    {
        return filterSQLClauseANDNum(column, filter);
    }

    /**
     * A blank or empty filter passes every value, a filter that cannot be read passes none, and a
     * null value gives negated XOR desc. Example: with "!1:5", the value "3" falls in 1..5, so the
     * result is true XOR true, which is false.
     */
    public boolean isMatching(String filter, String value, boolean desc)
    {
        String f = filter == null ? "" : filter.trim();
        boolean negated = f.startsWith("!");
        if (negated)
            f = f.substring(1);
        List<BigDecimal[]> ranges;
        try
        {
            ranges = parseNumFilter(f);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (ranges.isEmpty())
            return true;
        if (value == null)
            return negated ^ desc;
        boolean ok = false;
        for (BigDecimal[] r : ranges)
            ok |= matchesRange(r, value);
        return ok ^ negated;
    }

    /**
     * The word must give exactly one range; "1;2" gives two ranges and never matches.
     */
    public boolean isMatching1(String word, String value, boolean desc)
    {
        if (value == null)
            return desc;
        try
        {
            List<BigDecimal[]> ranges = parseNumFilter(word);
            return ranges.size() == 1 && matchesRange(ranges.get(0), value);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private static boolean matchesRange(BigDecimal[] range, String value)
    {
        // An "Empty" alternative matches blank text only.
        if (range == EMPTY)
            return value.trim().length() == 0;
        BigDecimal v;
        try
        {
            v = new BigDecimal(value.trim());
        }
        catch (NumberFormatException e)
        {
            // Text that is not a number fails every numeric range.
            return false;
        }
        // Both ends are inclusive, and a null end is open.
        return (range[0] == null || v.compareTo(range[0]) >= 0) && (range[1] == null || v.compareTo(range[1]) <= 0);
    }

    /** DICOM can ask for a single number only; ranges ask for any value. */
    public String createQRClause(String group, String filter)
    {
        String f = filter == null ? "" : filter.trim();
        String value = "";
        try
        {
            List<BigDecimal[]> ranges = parseNumFilter(f);
            // Only one exact number is sent, e.g. "7" gives "[7]". Ranges, lists, "Empty" and
            // negations ("!7" cannot be read) leave the value empty.
            if (ranges.size() == 1 && ranges.get(0) != EMPTY && ranges.get(0)[0] != null && ranges.get(0)[1] != null
                && ranges.get(0)[0].compareTo(ranges.get(0)[1]) == 0)
                value = ranges.get(0)[0].toPlainString();
        }
        catch (NumberFormatException e)
        {
        }
        return "(" + group + ") " + getDicomVR() + " [" + value + "]\n";
    }
}
