package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Time type (DICOM TM, stored "hhmmss[.ffffff]"). It is shown in the format of the file
 * $CONF/timeformat.cfg (made of HH, mm, ss and separators; default HH:mm:ss); reports leave out
 * the seconds. Filters are time ranges (see IMTypeDate).
 */
public class IMTypeTM extends IMTypeDate
{
    public static final String DEFAULTFORMAT = "HH:mm:ss";
    private static String ACTFORMAT = DEFAULTFORMAT;

    static
    {
        String format = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/timeformat.cfg");
        if (format != null && format.trim().length() > 0)
            ACTFORMAT = format.trim();
    }

    /** The time format. */
    public static String getFormat()
    {
        return ACTFORMAT;
    }

    /** The time format of reports: without seconds. */
    public static String getReportTimeFormat()
    {
        return ACTFORMAT.replace(":ss", "").replace("ss", "");
    }

    /**
     * A two-digit number part (month, day, hour ...): def when it is empty or not a number, with
     * fill a single digit gets a leading zero.
     */
    public static String checkAndFill(String s, String def, boolean fill)
    {
        String v = s == null ? "" : s.trim();
        if (!v.matches("\\d+"))
            return def;
        return fill && v.length() == 1 ? "0" + v : v;
    }

    /** Compares two times by their canonical form (empty ones first). */
    public static int compare(String time1, String time2)
    {
        IMTypeTM tm = new IMTypeTM();
        return tm.canonize(time1).compareTo(tm.canonize(time2));
    }

    /** A time text input for reports, named exactly <code>name</code>, showing hours and minutes. */
    public static String getReportTimeInput(String name, String value)
    {
        String t = new IMTypeTM().canonize(value);
        String shown = t.matches("\\d{6}.*") ? format(t, getReportTimeFormat()) : "";
        return "<INPUT type=text name=\"" + name + "\" id=\"" + name + "\" value=\"" + Helper.htmlEncode(shown)
            + "\" size=8 maxlength=8>";
    }

    protected static String format(String canonical, String format)
    {
        return format.replace("HH", canonical.substring(0, 2)).replace("mm", canonical.substring(2, 4))
            .replace("ss", canonical.substring(4, 6));
    }

    protected String getDicomVR()
    {
        return "TM";
    }

    /** "hhmmss" (with the fraction, if any); hours or hours and minutes alone get zeros. */
    public String canonize(String value)
    {
        if (value == null)
            return "";
        String t = IMTypeDA_TM.parseDateTime(value.indexOf('_') == -1 ? "_" + value : value)[1];
        int dot = t.indexOf('.');
        String digits = dot == -1 ? t : t.substring(0, dot);
        if (digits.matches("\\d{2}|\\d{4}"))
            t = digits + "0000".substring(digits.length() - 2) + (dot == -1 ? "" : t.substring(dot));
        return t;
    }

    public String displayText(String value)
    {
        String t = canonize(value);
        if (!t.matches("\\d{6}.*"))
            return value == null ? "" : value;
        return format(t, ACTFORMAT);
    }

    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        String shown = value == null || value.length() == 0 ? "" : displayText(value);
        if (jsMode)
            return "f." + name + ".value='" + jsConvert(shown) + "';\n";
        return "<INPUT type=text name=\"" + name + "\" id=\"" + name + "\" value=\"" + Helper.htmlEncode(shown)
            + "\" size=8 maxlength=15" + inputAttributes(properties) + ">";
    }

    public String getInputFocusID(String name)
    {
        return "qi_" + name;
    }

    /** The time typed in the part "value" as "hhmmss[.ffffff]". */
    public String convertInput(Properties parts)
    {
        return canonize(parts.getProperty("value", "").trim());
    }

    /** The time typed in qi_&lt;name&gt; as "hhmmss[.ffffff]", "" if empty. */
    public String convertNewValue(HttpServletRequest request, String name) throws IMException
    {
        String text = request.getParameter("qi_" + name);
        if (text == null || text.trim().length() == 0)
            return "";
        String t = canonize(text.trim());
        if (!t.matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d(\\.\\d+)?"))
            throw new IMException("Illegal time: " + text + " (format " + ACTFORMAT + ")");
        return t;
    }

    public String filterSQLClauseAND(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilDate ]";
        return rangeFilterSQL("RPAD(" + column + ",6,'0')", filter, TIME);
    }

    public boolean isMatching(String filter, String value, boolean desc)
    {
        String t = value == null ? null : canonize(value);
        return rangeFilterMatches(t == null || t.length() < 6 ? t : t.substring(0, 6), filter, TIME, desc);
    }

    public String createQRClause(String group, String filter)
    {
        return "(" + group + ") TM [" + qrRange(filter, TIME) + "]\n";
    }
}
