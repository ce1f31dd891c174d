package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Date type (DICOM DA, stored "YYYYMMDD"). It is shown and typed in the format of the file
 * $CONF/dateformat.cfg (made of YYYY, YY, MM, DD and separators; default MM/DD/YYYY).
 * Filters are date ranges (see IMTypeDate).
 */
public class IMTypeDA extends IMTypeDate
{
    public static final String DEFAULTFORMAT = "MM/DD/YYYY";
    private static String ACTFORMAT = DEFAULTFORMAT;

    static
    {
        String format = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/dateformat.cfg");
        if (format != null && format.trim().length() > 0)
            ACTFORMAT = format.trim();
    }

    /** The date format, also shown as a hint beside date inputs. */
    public static String getReportDateFormat()
    {
        return ACTFORMAT;
    }

    /**
     * A year of four digits. With fill, one or two digits are completed into the century that
     * puts the year at most 20 years ahead of now ("24" gives 2024, "75" 1975).
     */
    public static String yearCheckAndFill(String year, boolean fill)
    {
        String y = year == null ? "" : year.trim();
        if (!y.matches("\\d{1,3}"))
            return y;
        if (fill && y.length() <= 2)
        {
            int now = new GregorianCalendar().get(Calendar.YEAR);
            int yy = Integer.parseInt(y);
            int century = now / 100 * 100;
            return String.valueOf(century + yy > now + 20 ? century - 100 + yy : century + yy);
        }
        return ("000" + y).substring(y.length() - 1);
    }

    /** Compares two dates by their canonical form (empty ones first). */
    public static int compare(String date1, String date2)
    {
        IMTypeDA da = new IMTypeDA();
        return da.canonize(date1).compareTo(da.canonize(date2));
    }

    protected String getDicomVR()
    {
        return "DA";
    }

    /** "YYYYMMDD", the date part as IMTypeDA_TM.parseDateTime reads it. */
    public String canonize(String value)
    {
        return value == null ? "" : IMTypeDA_TM.parseDateTime(value)[0];
    }

    public String displayText(String value)
    {
        String d = canonize(value);
        if (!d.matches("\\d{8}"))
            return value == null ? "" : value;
        return ACTFORMAT.replace("YYYY", d.substring(0, 4)).replace("YY", d.substring(2, 4))
            .replace("MM", d.substring(4, 6)).replace("DD", d.substring(6, 8));
    }

    /**
     * A date text input named exactly <code>name</code>; jsMode: the JavaScript setting it in form f.
     */
    public String inputShort(String name, String value, boolean jsMode, Properties properties) throws IOException
    {
        String shown = value == null || value.length() == 0 ? "" : displayText(value);
        if (jsMode)
            return "f." + name + ".value='" + jsConvert(shown) + "';\n";
        return "<INPUT type=text name=\"" + name + "\" id=\"" + name + "\" value=\"" + Helper.htmlEncode(shown)
            + "\" size=10 maxlength=10" + inputAttributes(properties) + ">";
    }

    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        return inputShort(name, value, jsMode, properties);
    }

    public String getInputFocusID(String name)
    {
        return "qi_" + name;
    }

    /** The date typed in qi_&lt;name&gt; (in the date format, or as YYYYMMDD), "" if empty. */
    public String convertNewValue(HttpServletRequest request, String name) throws IMException
    {
        return parseInput(request.getParameter("qi_" + name));
    }

    /** The date typed in the part "value" as "YYYYMMDD"; text that is no date is kept as typed. */
    public String convertInput(Properties parts)
    {
        String text = parts.getProperty("value", "");
        try
        {
            return parseInput(text);
        }
        catch (IMException e)
        {
            return text;
        }
    }

    /** "YYYYMMDD" of a date typed in the date format. */
    public static String parseInput(String text) throws IMException
    {
        String t = text == null ? "" : text.trim();
        if (t.length() == 0 || t.matches("\\d{8}"))
            return t;
        String[] g = t.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        if (g.length != 3)
            throw new IMException("Illegal date: " + text + " (format " + ACTFORMAT + ")");
        int y = ACTFORMAT.indexOf('Y'), m = ACTFORMAT.indexOf('M'), d = ACTFORMAT.indexOf('D');
        int iy = (y > m ? 1 : 0) + (y > d ? 1 : 0);
        int im = (m > y ? 1 : 0) + (m > d ? 1 : 0);
        int id = (d > y ? 1 : 0) + (d > m ? 1 : 0);
        String date = yearCheckAndFill(g[iy], true) + IMTypeTM.checkAndFill(g[im], "01", true)
            + IMTypeTM.checkAndFill(g[id], "01", true);
        GregorianCalendar c = new GregorianCalendar();
        c.setLenient(false);
        try
        {
            c.clear();
            c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                  Integer.parseInt(date.substring(6, 8)));
            c.getTime();
        }
        catch (RuntimeException e)
        {
            throw new IMException("Illegal date: " + text + " (format " + ACTFORMAT + ")");
        }
        return date;
    }

    public String filterSQLClauseAND(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilDate ]";
        return rangeFilterSQL(column, filter, DATE);
    }

    public boolean isMatching(String filter, String value, boolean desc)
    {
        return rangeFilterMatches(value == null ? null : canonize(value), filter, DATE, desc);
    }

    public String createQRClause(String group, String filter)
    {
        return "(" + group + ") DA [" + qrRange(filter, DATE) + "]\n";
    }
}
