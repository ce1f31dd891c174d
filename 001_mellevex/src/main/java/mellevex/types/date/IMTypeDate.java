package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the date and time types. Filters are ranges:
 * <ul>
 * <li><code>A-B</code> from A to B (either end may be left open), <code>A</code> alone: that
 *     day (or time); A and B as in IMTypeDA_TM.parseDateTime, e.g. 20240105, 2024/1/5_10:30,
 *     20240105 103000;</li>
 * <li><code>-N unit</code> the last N units up to now, <code>+N unit</code> the next N units
 *     (units second, minute, hour, day, week, month, year; A before the sign replaces now);</li>
 * <li>alternatives joined by ';', a leading '!' negates.</li>
 * </ul>
 * This base handles joint date/time values (stored in one column "YYYYMMDD_hhmmss" or in the two
 * columns "dateColumn,timeColumn"); their filter may be <code>(datetime range)(date range)(time range)</code>,
 * all given ranges applying. IMTypeDA and IMTypeTM compare dates or times only.
 */
public abstract class IMTypeDate extends IMType
{
    protected static final int DATETIME = 0;
    protected static final int DATE = 1;
    protected static final int TIME = 2;

    private static final Pattern RELATIVE = Pattern.compile("(\\d+)\\s*([A-Za-z]+)");

    private static int unitField(String unit) throws IMException
    {
        String u = unit.toLowerCase();
        if (u.startsWith("mo"))
            return Calendar.MONTH;
        if (u.startsWith("mi"))
            return Calendar.MINUTE;
        switch (u.charAt(0))
        {
            case 's': return Calendar.SECOND;
            case 'h': return Calendar.HOUR_OF_DAY;
            case 'd': return Calendar.DAY_OF_MONTH;
            case 'w': return Calendar.WEEK_OF_YEAR;
            case 'y': return Calendar.YEAR;
            default: throw new IMException("Unknown time unit: " + unit);
        }
    }

    /** "YYYYMMDDhhmmss" of a calendar. */
    private static String format14(Calendar c)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setCalendar(c);
        return f.format(c.getTime());
    }

    private static GregorianCalendar calendar14(String b)
    {
        GregorianCalendar c = new GregorianCalendar();
        c.clear();
        c.set(Integer.parseInt(b.substring(0, 4)), Integer.parseInt(b.substring(4, 6)) - 1, Integer.parseInt(b.substring(6, 8)),
              Integer.parseInt(b.substring(8, 10)), Integer.parseInt(b.substring(10, 12)), Integer.parseInt(b.substring(12, 14)));
        return c;
    }

    /** Completes a date ("YYYY[MM[DD]]") or time ("hh[mm[ss]]") with the earliest or latest rest. */
    private static String pad(String digits, int len, boolean upper)
    {
        String fill = len == 8 ? (upper ? "00001231" : "00000101") : (upper ? "235959" : "000000");
        return digits + fill.substring(digits.length());
    }

    /**
     * A range bound "YYYYMMDDhhmmss" (TIME: "hhmmss"); missing parts are the earliest (lower) or
     * latest (upper) ones.
     */
    protected static String bound(String s, boolean upper, int mode) throws IMException
    {
        s = s.trim().replaceFirst("^(\\d{8})\\s+(\\d)", "$1_$2");
        if (mode == TIME)
        {
            String t = IMTypeDA_TM.parseDateTime(s.indexOf('_') == -1 ? "_" + s : s)[1];
            int dot = t.indexOf('.');
            t = dot == -1 ? t : t.substring(0, dot);
            if (!t.matches("\\d{2}|\\d{4}|\\d{6}"))
                throw new IMException("Illegal time: " + s);
            return pad(t, 6, upper);
        }
        String[] dt = IMTypeDA_TM.parseDateTime(s);
        String t = dt[1];
        int dot = t.indexOf('.');
        t = dot == -1 ? t : t.substring(0, dot);
        if (!dt[0].matches("\\d{4}|\\d{6}|\\d{8}") || !t.matches("|\\d{2}|\\d{4}|\\d{6}"))
            throw new IMException("Illegal date: " + s);
        return pad(dt[0], 8, upper) + pad(t, 6, upper);
    }

    /** One range {from, to} of a filter alternative; null for an open end. */
    protected static String[] parseRange(String spec, int mode) throws IMException
    {
        String s = spec.trim();
        int op = s.indexOf('+');
        if (op == -1)
            op = s.indexOf('-');
        if (op == -1)
            return new String[] { bound(s, false, mode), bound(s, true, mode) };
        String left = s.substring(0, op).trim();
        String right = s.substring(op + 1).trim();
        Matcher m = RELATIVE.matcher(right);
        if (m.matches())
        {
            GregorianCalendar base = left.length() == 0 ? new GregorianCalendar() : calendar14(bound(left, false, DATETIME));
            String b1 = format14(base);
            base.add(unitField(m.group(2)), (s.charAt(op) == '-' ? -1 : 1) * Integer.parseInt(m.group(1)));
            String b2 = format14(base);
            String from = s.charAt(op) == '-' ? b2 : b1;
            String to = s.charAt(op) == '-' ? b1 : b2;
            return mode == TIME ? new String[] { from.substring(8), to.substring(8) } : new String[] { from, to };
        }
        return new String[] { left.length() == 0 ? null : bound(left, false, mode),
                              right.length() == 0 ? null : bound(right, true, mode) };
    }

    /**
     * The start of a date filter term as "YYYYMMDD_hhmmss": a date(time), or (with a space or a
     * unit) "N unit" before (minus) or after now. "" if it cannot be read.
     */
    public static String parseDate(String spec, boolean minus)
    {
        try
        {
            String s = spec == null ? "" : spec.trim();
            if (s.length() == 0)
                return "";
            String b;
            if (RELATIVE.matcher(s).matches())
                b = parseRange((minus ? "-" : "+") + s, DATETIME)[minus ? 0 : 1];
            else
                b = bound(s, false, DATETIME);
            return b.substring(0, 8) + "_" + b.substring(8);
        }
        catch (Throwable t)
        {
            Helper.DEBUG("IMTypeDate.parseDate", "cannot read \"" + spec + "\": " + t);
            return "";
        }
    }

    /** The ranges of a filter (alternatives); element 0 of the result is null, or "!" if negated. */
    protected static List<String[]> parseRanges(String filter, int mode) throws IMException
    {
        List<String[]> ranges = new ArrayList<String[]>();
        String f = filter == null ? "" : filter.trim();
        ranges.add(f.startsWith("!") ? new String[] { "!" } : null);
        if (f.startsWith("!"))
            f = f.substring(1);
        for (String alt : f.split(";"))
            if (alt.trim().length() > 0)
            {
                String[] r = parseRange(alt, mode);
                if (mode == TIME && r[0] != null && r[1] != null && r[0].compareTo(r[1]) > 0)
                {
                    ranges.add(new String[] { r[0], null });
                    ranges.add(new String[] { null, r[1] });
                }
                else
                    ranges.add(r);
            }
        return ranges;
    }

    private static String cut(String b, int mode)
    {
        return b == null || mode != DATE ? b : b.substring(0, 8);
    }

    /** SQL condition of a range filter on an SQL expression holding dates, times or date-times. */
    protected static String rangeFilterSQL(String expr, String filter, int mode)
    {
        List<String[]> ranges;
        try
        {
            ranges = parseRanges(filter, mode);
        }
        catch (IMException e)
        {
            return "[ " + e.getMessage().replace("]", ")") + " at FilDate ]";
        }
        if (ranges.size() == 1)
            return "1";
        StringBuilder sb = new StringBuilder();
        for (String[] r : ranges.subList(1, ranges.size()))
        {
            String from = cut(r[0], mode), to = cut(r[1], mode);
            sb.append(sb.length() == 0 ? "(" : " OR (");
            if (from == null && to == null)
                sb.append(expr + " IS NOT NULL");
            sb.append(from == null ? "" : expr + ">='" + from + "'");
            sb.append(from != null && to != null ? " AND " : "");
            sb.append(to == null ? "" : expr + "<='" + to + "'").append(")");
        }
        return ranges.get(0) != null ? "NOT COALESCE((" + sb + "),0)" : "(" + sb + ")";
    }

    /**
     * True if a value (in the mode's form: "YYYYMMDDhhmmss", "YYYYMMDD" or "hhmmss") passes the
     * range filter.
     */
    protected static boolean rangeFilterMatches(String value, String filter, int mode, boolean desc)
    {
        List<String[]> ranges;
        try
        {
            ranges = parseRanges(filter, mode);
        }
        catch (IMException e)
        {
            return false;
        }
        if (ranges.size() == 1)
            return true;
        boolean negated = ranges.get(0) != null;
        if (value == null || value.length() == 0)
            return negated ^ desc;
        boolean ok = false;
        for (String[] r : ranges.subList(1, ranges.size()))
        {
            String from = cut(r[0], mode), to = cut(r[1], mode);
            ok |= (from == null || value.compareTo(from) >= 0) && (to == null || value.compareTo(to) <= 0);
        }
        return ok ^ negated;
    }

    /** The groups of a date-time filter: (datetime range)(date range)(time range). */
    private static String[] groups(String filter)
    {
        String f = filter == null ? "" : filter.trim();
        String[] g = new String[] { f, "", "" };
        if (f.startsWith("("))
        {
            g[0] = "";
            int i = 0, pos = 0;
            while (i < 3 && pos < f.length() && f.charAt(pos) == '(')
            {
                int close = f.indexOf(')', pos);
                if (close == -1)
                    break;
                g[i++] = f.substring(pos + 1, close);
                pos = close + 1;
            }
        }
        return g;
    }

    /** "YYYYMMDDhhmmss" of a stored date/time value ("" if it has no date). */
    private static String value14(String value)
    {
        String[] dt = IMTypeDA_TM.parseDateTime(value);
        String t = dt[1];
        int dot = t.indexOf('.');
        t = dot == -1 ? t : t.substring(0, dot);
        if (!dt[0].matches("\\d{8}") || !t.matches("\\d*"))
            return "";
        return dt[0] + (t + "000000").substring(0, 6);
    }

    public String filterSQLClauseAND(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilDate ]";
        int comma = column.indexOf(',');
        String date, time, both;
        if (comma == -1)
        {
            both = "RPAD(REPLACE(" + column + ",'_',''),14,'0')";
            date = "LEFT(" + column + ",8)";
            time = "SUBSTRING(" + both + ",9,6)";
        }
        else
        {
            date = column.substring(0, comma).trim();
            time = "RPAD(" + column.substring(comma + 1).trim() + ",6,'0')";
            both = "CONCAT(" + date + ",RPAD(IFNULL(" + column.substring(comma + 1).trim() + ",''),6,'0'))";
        }
        String[] g = groups(filter);
        String[] exprs = { both, date, time };
        String clause = "";
        for (int i = 0; i < 3; i++)
            if (g[i].trim().length() > 0)
                clause += (clause.length() == 0 ? "" : " AND ") + rangeFilterSQL(exprs[i], g[i], i);
        return clause.length() == 0 ? "1" : "(" + clause + ")";
    }

    public boolean isMatching(String filter, String value, boolean desc)
    {
        String[] g = groups(filter);
        String v = value == null ? null : value14(value);
        boolean ok = true;
        for (int i = 0; i < 3; i++)
        {
            if (g[i].trim().length() > 0)
            {
                String vi = v == null || v.length() == 0 ? v : i == DATE ? v.substring(0, 8) : i == TIME ? v.substring(8) : v;
                ok &= rangeFilterMatches(vi, g[i], i, desc);
            }
        }
        return ok;
    }

    public boolean isMatching1(String word, String value, boolean desc)
    {
        return isMatching(word, value, desc);
    }

    /** The DICOM range "from-to" of a single range filter ("" if DICOM cannot ask for it). */
    protected static String qrRange(String filter, int mode)
    {
        try
        {
            List<String[]> ranges = parseRanges(filter, mode);
            if (ranges.size() != 2 || ranges.get(0) != null)
                return "";
            String[] r = ranges.get(1);
            String from = r[0] == null ? "" : mode == DATETIME ? r[0].substring(0, 8) : cut(r[0], mode);
            String to = r[1] == null ? "" : mode == DATETIME ? r[1].substring(0, 8) : cut(r[1], mode);
            return from.equals(to) ? from : from + "-" + to;
        }
        catch (IMException e)
        {
            return "";
        }
    }

    /**
     * DICOM query lines for a date-time filter: the group is "dateTag_timeTag" (or one date tag).
     * The time range is asked for only within a single day.
     */
    public String createQRClause(String group, String filter)
    {
        String[] g = groups(filter);
        int us = group.indexOf('_');
        String dateRange = qrRange(g[0], DATETIME);
        if (dateRange.length() == 0 && g[0].trim().length() == 0)
            dateRange = qrRange(g[1], DATE);
        String res = "(" + (us == -1 ? group : group.substring(0, us)) + ") DA [" + dateRange + "]\n";
        if (us != -1)
        {
            String timeRange = qrRange(g[2], TIME);
            if (g[2].trim().length() == 0 && dateRange.length() == 8 && dateRange.indexOf('-') == -1)
            {
                try
                {
                    String[] r = parseRange(g[0], DATETIME);
                    timeRange = "000000-235959".equals(r[0].substring(8) + "-" + r[1].substring(8)) ? ""
                        : r[0].substring(8) + "-" + r[1].substring(8);
                }
                catch (Throwable t)
                {
                    timeRange = "";
                }
            }
            res += "(" + group.substring(us + 1) + ") TM [" + timeRange + "]\n";
        }
        return res;
    }
}
