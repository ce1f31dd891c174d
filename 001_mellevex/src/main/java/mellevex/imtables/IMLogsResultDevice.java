/*
 * Holds one device's raw log text and reads it line by line, with an optional clock correction.
 * goAfterRealStart must run first, since it creates the tokenizer. It can also take a correction
 * offset and a parent device from the first timestamp line, and it skips to the first line later
 * than m_startTime. getActualTime gives the current line's time minus the correction. getNextLine
 * formats the current line and moves on. calcCorrigTime adds the parent's offset, so the parent
 * must be corrected first.
 */
package mellevex.imtables;

import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.StringTokenizer;

/* stores a log result per device */
public class IMLogsResultDevice
{
    public String m_device;
    /**
     * Whole newline-separated log text, split by goAfterRealStart.
     */
    public String m_result;
    /**
     * Lines whose time is not after this value are skipped; an empty string skips nothing.
     */
    public String m_startTime;

    private StringTokenizer m_lines;
    private String m_line;
    /**
     * Seconds subtracted from each line's time when it is non-zero.
     */
    private int m_corrigSeconds = 0;
    private IMLogsResultDevice m_parent = null;
    private Properties m_prpLine = null;

    public IMLogsResultDevice(String device)
    {
        m_device = device;
        m_result = "";
        m_startTime = "";
    }
    
    
    public void calcCorrigTime()
    {
        if (m_parent!=null) {
            // Adds the parent's current total, so chains add up; for example, a parent at 30 and
            // own 10 give 40.
            m_corrigSeconds += m_parent.m_corrigSeconds;
        }
    }
    
    
    public void goAfterRealStart(boolean realTimeCorrect)
    {
        m_lines = new StringTokenizer(m_result,"\n");
        boolean found = false;
        boolean started = false;
        // Stops at the first line that qualifies, which stays in m_prpLine as the current line.
        while (m_lines.hasMoreTokens() && !found) 
        {
            m_line = m_lines.nextToken();
            m_prpLine = IMLogsResult.basicParseLine(m_line);
            String lTime = IMLogsResult.logTime(
                m_prpLine.getProperty("Year"),
                m_prpLine.getProperty("Month"),
                m_prpLine.getProperty("Day"),
                m_prpLine.getProperty("Time"));

            // Only the first timestamp line is used, and only when realTimeCorrect is true.
            if (realTimeCorrect && !started)
            {
                if ("timestamp".equals(m_prpLine.getProperty("Action")))
                {
                    started = true;
                    // a timestamp line names the parent device in Study and the offset in seconds in FileName
                    String study = m_prpLine.getProperty("Study");
                    String secs = m_prpLine.getProperty("FileName");
                    if (study!=null && secs!=null && lTime!=null)
                    {
                        try 
                        {
                            // An unparsable value keeps the previous offset, but the parent lookup
                            // still runs.
                            m_corrigSeconds = Integer.parseInt(secs);
                        }
                        catch (Exception ex) 
                        {
                            Helper.DEBUG("Couldnt parse corrig seconds: "+secs);
                        }
                        // The parent is the first entry in the shared result list whose device
                        // equals the Study value.
                        for (int i=0; i<IMLogsResult.m_results.size(); i++)
                        {
                            IMLogsResultDevice prevR = IMLogsResult.m_results.get(i);
                            if (study.equals(prevR.m_device))
                            {
                                m_parent = prevR;
                                break;
                            }
                        }
                    }
                }
            }
            
            
            if (!"".equals(m_startTime)) 
            {
                // Times are compared as strings; a line with no time is always skipped once a
                // start time is set.
                if (lTime == null || m_startTime.compareTo(lTime)>=0)
                    continue;
            }
            found = true;
        }
        // With no qualifying line, getNextLine returns "" and getActualTime returns null.
        if (!found)
        {
            m_prpLine = null;
        }
    }
    
    
    public String getActualTime()
    {
        if (m_prpLine == null)
            return null;
            
        String lTime = IMLogsResult.logTime(
            m_prpLine.getProperty("Year"),
            m_prpLine.getProperty("Month"),
            m_prpLine.getProperty("Day"),
            m_prpLine.getProperty("Time"));
            
        if (m_corrigSeconds!=0)
            lTime = ((SchedulerInterface.addToDateTime(lTime, -m_corrigSeconds)));

        return lTime;
    }
    
    public String getNextLine()
    {
        if (m_prpLine==null)
            return "";

        String ret = "";

        String lTime = IMLogsResult.logTime(
            m_prpLine.getProperty("Year"),
            m_prpLine.getProperty("Month"),
            m_prpLine.getProperty("Day"),
            m_prpLine.getProperty("Time"));

        // Keeps the uncorrected time in field44 before any correction is applied.
        m_prpLine.setProperty("field44", lTime);
            
        if (m_corrigSeconds!=0) // realtime correction
        {
            lTime = getActualTime();
            
            if (lTime!=null)
            {
                // Indices read 0-4 as year, 4-6 as month, 6-8 as day and 9-15 as hour, minute and
                // second; index 8 is skipped, and the month goes through prpMonths.
                m_prpLine.setProperty("Year", lTime.substring(0, 4));
                m_prpLine.setProperty("Month", IMLogsResult.prpMonths.getProperty(lTime.substring(4, 6)));
                m_prpLine.setProperty("Day", lTime.substring(6, 8));
                m_prpLine.setProperty("Time", lTime.substring(9, 11)+":"+
                    lTime.substring(11, 13)+":"+lTime.substring(13, 15));
            }
        }

        // Fields are space-separated, a missing field is written as "-", and the line ends with a
        // newline.
        for (int i=0;i<IMLogsResult.LOG_LINE_FIELDS.length;i++)
        {
            ret += m_prpLine.getProperty(
                IMLogsResult.LOG_LINE_FIELDS[i], "-");
            
            if (i==IMLogsResult.LOG_LINE_FIELDS.length-1)
            {
                ret += "\n";
            }
            else
            {
                ret += " ";
            }
        }

        // The next line is parsed as is, without the start-time skip or timestamp handling.
        if (m_lines.hasMoreTokens())
        {
            m_line = m_lines.nextToken();
            m_prpLine = IMLogsResult.basicParseLine(m_line);
        }
        else
        {
            m_line = null;
            m_prpLine = null;
        }

        return ret;
    }
}
