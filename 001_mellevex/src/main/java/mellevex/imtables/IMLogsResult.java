package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetLogsTraversal;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The operator log of every server of the dotcom tree, from the text logs: $LOG_HOME/viewlog.sh
 * (run on each server by GetLogsTraversal) prints the log lines from -s to -e (times
 * "yyyy-MM-dd HH:mm:ss"), each "Year Month Day Time Host Prog Action Level Code User Study
 * PatientName Modality FileName Peer Message" (LOG_LINE_FIELDS, "-" for an empty value, each field
 * encoded by Syslog.logValue). The merged lines get the line's uncorrected time (field44) after
 * these. The servers' answers start with "DEVICE=&lt;id&gt;" and
 * "STARTTIME=&lt;time&gt;"; their lines are merged by time, corrected by the clock differences the
 * "timestamp" lines tell (IMLogsResultDevice), and kept as rows of the log fields
 * (IMLogsFieldManager). The rows are from the last day unless the TaskDT filter starts with a time
 * "yyyyMMdd_HHmmss".
 */
public class IMLogsResult extends TextFileResult
{
    public static final String[] LOG_LINE_FIELDS = { "Year", "Month", "Day", "Time", "Host", "Prog", "Action",
        "Level", "Code", "User", "Study", "PatientName", "Modality", "FileName", "Peer", "Message", "field44" };

    /** Month names of the log lines by month number ("01" to "12"). */
    public static final Properties prpMonths = new Properties();
    static
    {
        String[] names = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        for (int i = 0; i < names.length; i++)
            prpMonths.setProperty(Helper.getIntWithZeros(i + 1, 2), names[i]);
    }

    /** The log of each server while the lines are merged (createTextFile holds the class lock). */
    public static List<IMLogsResultDevice> m_results = new ArrayList<IMLogsResultDevice>();

    private final IMSession m_session;

    public IMLogsResult(FieldManager fieldManager, TableParams tableParams, String[] fields, IMSession session)
    {
        super(fieldManager, tableParams, fields);
        m_session = session;
        objectInit();
    }

    /** @return the raw fields (LOG_LINE_FIELDS) of a log line */
    public static Properties basicParseLine(String line)
    {
        Properties p = new Properties();
        StringTokenizer st = new StringTokenizer(line == null ? "" : line, " ");
        for (int i = 0; i < LOG_LINE_FIELDS.length && st.hasMoreTokens(); i++)
        {
            if (i == LOG_LINE_FIELDS.length - 1)
                p.setProperty(LOG_LINE_FIELDS[i], st.nextToken("").trim());
            else
                p.setProperty(LOG_LINE_FIELDS[i], st.nextToken());
        }
        return p;
    }

    /** @return the log fields (IMLogsFieldManager colids) of a log line, decoded; "-" values are left out */
    public static Properties parseLine(String line)
    {
        Properties raw = basicParseLine(line);
        Properties p = new Properties();
        String time = logTime(raw.getProperty("Year"), raw.getProperty("Month"), raw.getProperty("Day"), raw.getProperty("Time"));
        if (time != null)
            p.setProperty(IMLogsFieldManager.FID_TASKDT, time);
        String[][] map = { { "Host", IMLogsFieldManager.FID_SERVER }, { "Prog", IMLogsFieldManager.FID_PROG },
            { "Action", IMLogsFieldManager.FID_ACTION }, { "Level", IMLogsFieldManager.FID_LEVEL },
            { "Code", IMLogsFieldManager.FID_TYPE }, { "User", IMLogsFieldManager.FID_USER },
            { "Study", IMLogsFieldManager.FID_STUDY }, { "PatientName", IMLogsFieldManager.FID_PATIENT },
            { "Modality", IMLogsFieldManager.FID_MODALITY }, { "FileName", IMLogsFieldManager.FID_FNAME },
            { "Peer", IMLogsFieldManager.FID_HOST }, { "Message", IMLogsFieldManager.FID_MESSAGE },
            { "field44", IMLogsFieldManager.FID_LOCALTIME } };
        for (String[] m : map)
        {
            String v = raw.getProperty(m[0]);
            if (v != null && !"-".equals(v))
                p.setProperty(m[1], Syslog.fromLogValue(v));
        }
        return p;
    }

    /** @return "yyyyMMdd_HHmmss" of a log line's date and time, or null */
    public static String logTime(String year, String month, String day, String time)
    {
        if (year == null || month == null || day == null || time == null)
            return null;
        String mm = null;
        for (String key : prpMonths.stringPropertyNames())
            if (prpMonths.getProperty(key).equalsIgnoreCase(month))
                mm = key;
        if (mm == null && month.matches("\\d{1,2}"))
            mm = Helper.getIntWithZeros(Integer.parseInt(month), 2);
        String t = time.replace(":", "");
        if (mm == null || !year.matches("\\d{4}") || !day.matches("\\d{1,2}") || !t.matches("\\d{6}"))
            return null;
        return year + mm + Helper.getIntWithZeros(Integer.parseInt(day), 2) + "_" + t;
    }

    /** @return the viewlog.sh form "yyyy-MM-dd HH:mm:ss" of "yyyyMMdd_HHmmss" */
    public static String tailorDTString(String dt) throws IMException
    {
        if (dt == null || !dt.matches("\\d{8}_\\d{6}"))
            throw new IMException("Bad date-time: " + dt);
        return dt.substring(0, 4) + "-" + dt.substring(4, 6) + "-" + dt.substring(6, 8) + " " + dt.substring(9, 11)
            + ":" + dt.substring(11, 13) + ":" + dt.substring(13, 15);
    }

    /** @return "yyyyMMdd_HHmmss" of the viewlog.sh form "yyyy-MM-dd HH:mm:ss" */
    public static String unTailorDTString(String s) throws IMException
    {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"))
            throw new IMException("Bad date-time: " + s);
        return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10) + "_" + s.substring(11, 13)
            + s.substring(14, 16) + s.substring(17, 19);
    }

    protected boolean createTextFile()
    {
        String now = Helper.calcDayTimeStr(new GregorianCalendar());
        String start = SchedulerInterface.addToDateTime(now, -24 * 3600);
        String filter = m_filters.getProperty(IMLogsFieldManager.FID_TASKDT, "").replaceAll("[^0-9_]", "");
        if (filter.matches("\\d{8}_\\d{6}.*"))
            start = filter.substring(0, 15);
        String logs;
        try
        {
            List<String> cmd = new ArrayList<String>();
            cmd.add(IMEnvBase.getEnv("LOG_HOME") + "/viewlog.sh");
            cmd.add("-s");
            cmd.add(tailorDTString(start));
            cmd.add("-e");
            cmd.add(tailorDTString(now));
            logs = new GetLogsTraversal(cmd).doAndCall(m_session);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("IMLogsResult.createTextFile", Helper.throwable2String(e));
            return false;
        }
        List<String[]> rows = new ArrayList<String[]>();
        synchronized (IMLogsResult.class)
        {
            m_results.clear();
            IMLogsResultDevice crt = null;
            for (String line : (logs == null ? "" : logs).split("\n"))
            {
                if (line.startsWith("DEVICE="))
                {
                    crt = new IMLogsResultDevice(line.substring("DEVICE=".length()));
                    m_results.add(crt);
                }
                else if (line.startsWith("STARTTIME=") && crt != null)
                    crt.m_startTime = line.substring("STARTTIME=".length());
                else if (crt != null && line.length() > 0)
                    crt.m_result += line + "\n";
            }
            String self = DotcomConfig.selfId();
            for (IMLogsResultDevice d : m_results)
                d.goAfterRealStart(!d.m_device.equals(self));
            for (IMLogsResultDevice d : m_results)
                d.calcCorrigTime();
            while (true)
            {
                IMLogsResultDevice min = null;
                for (IMLogsResultDevice d : m_results)
                {
                    String t = d.getActualTime();
                    if (t != null && (min == null || t.compareTo(min.getActualTime()) < 0))
                        min = d;
                }
                if (min == null)
                    break;
                Properties p = parseLine(min.getNextLine().trim());
                String[] row = new String[m_fields.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = p.getProperty(m_fields[i], "");
                rows.add(row);
            }
            m_results.clear();
        }
        m_content = rows.toArray(new String[0][]);
        m_metaData.setFields(m_fields);
        m_metaData.setSorts(new String[]{"a_" + IMLogsFieldManager.FID_TASKDT});
        writeContent();
        return true;
    }

    public String[] getIDFields()
    {
        return new String[]{IMLogsFieldManager.FID_TASKID};
    }
}
