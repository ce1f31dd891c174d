/*
 * Holds one device's share of the collected log text and walks it line by line as one input of the
 * merge in CollectedLogsResult. The caller fills m_result and m_startTime and then calls
 * goAfterRealStart, which moves to the first line after the start time and, for foreign devices,
 * reads a time offset and a parent. It then calls calcCorrigTime and alternates getActualTime and
 * getNextLine. Each line is split on spaces into Properties keyed by the field names. m_prpLine
 * holds the current parsed line and is null once the device has nothing left.
 */
package mellevex.imtables;

import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.StringTokenizer;

public class CollectedLogsResultDevice
{
  public String          m_device;
  public String          m_result;
  
  public String          m_startTime;
  
  private StringTokenizer m_lines;
  private String         m_line;
  /**
   * Seconds subtracted from each line's 0LED. After calcCorrigTime it also includes the parent's
   * offset.
   */
  private int            m_corrigSeconds = 0;
  /**
   * The device named by the timestamp line's 0LTP, found in CollectedLogsResult.m_results.
   */
  private CollectedLogsResultDevice m_parent = null;
  
  private Properties     m_prpLine = null;
  private String[]       m_fields = null;

  public CollectedLogsResultDevice(String s,String[] fields)
 {
   m_device = s;
   m_result = "";
   m_startTime = "";
   m_fields = fields;
 }
  
  public void calcCorrigTime()
  {
    if(m_parent != null)
    {
      m_corrigSeconds += m_parent.m_corrigSeconds;
    }
  }
  
  private Properties basicParseLine(String s)
  {
    Properties result = new Properties();
    StringTokenizer st2 = new StringTokenizer(s, " ");
    int counter = 0;
    // Tokens beyond the number of fields are dropped, and fields without a token are absent from
    // the Properties.
    while (st2.hasMoreTokens() && counter < m_fields.length)
    {
      String sLineCell = st2.nextToken();
      result.setProperty(m_fields[counter], sLineCell);
      counter++;
    }
    return(result);
  }
  
  public void goAfterRealStart(boolean bCorrig)
  {
    m_lines = new StringTokenizer(m_result,"\n");
    boolean finished = false;
    boolean bParsedTimestamp = false;
    while(m_lines.hasMoreTokens() && !finished)
    {
      m_line = m_lines.nextToken();
      m_prpLine = basicParseLine(m_line);
      String sCurrentDateTime = m_prpLine.getProperty("0LED");
      
      // Only the first timestamp line is used, and only among the lines scanned up to and
      // including the first line after the start time. Later timestamp lines are never examined.
      if(bCorrig && !bParsedTimestamp)
      {
        if("timestamp".equals(m_prpLine.getProperty("0LAC")))
        {
          bParsedTimestamp = true;
          String sParentDevice = m_prpLine.getProperty("0LTP");
          String sTimeDiff = m_prpLine.getProperty("0LTD");
          if(sParentDevice != null && sTimeDiff != null && sCurrentDateTime != null)
          {
            try
            {
              // If 0LTD is not an integer the offset stays 0, but the parent is still linked
              // below.
              m_corrigSeconds = Integer.parseInt(sTimeDiff);
            }
            catch(Exception e)
            {
              Helper.DEBUG("Couldnt parse corrig seconds: "+sTimeDiff);
            }
            
            // The parent is looked up by device id in the shared list. All headers have been added
            // to it before this pass runs, so a parent may appear before or after this device.
            for(int i = 0; i<CollectedLogsResult.m_results.size();i++)
            {
              CollectedLogsResultDevice parentCand = CollectedLogsResult.m_results.get(i);
              if(sParentDevice.equals(parentCand.m_device))
              {
                m_parent = parentCand;
                break;
              }
            }
          }
        }
      }
      
      // Stops on the first line when no start time was given, and otherwise on the first line
      // whose 0LED sorts after m_startTime; that line becomes the current one. Lines without 0LED
      // never stop the scan.
      if(m_startTime.equals("") || (sCurrentDateTime != null && m_startTime.compareTo(sCurrentDateTime)<0))
      {
        finished = true;
      }
    }
    
    // No line passed the start time, so this device contributes nothing to the merge.
    if(!finished)
    {      
      m_prpLine = null;
    }   
  }
  
  public String getActualTime()
  {
    if(m_prpLine == null) return(null);
    String sOriginalTime = m_prpLine.getProperty("0LED");
    
    // First check if date time is ok
    if(sOriginalTime==null || sOriginalTime.length() != 15)
    {
      // A 0LED that is missing or not 15 characters long is replaced by a fixed early value. Such
      // a line then sorts ahead of every later valid time in the merge.
      Helper.DEBUG("Correcting incorrect date-time:"+sOriginalTime);
      sOriginalTime = "19700101_000000";
    }
    
    String sOriginalTime2 = sOriginalTime;
    
    // With an offset of 30 the returned time is 30 seconds before the logged one; a negative
    // offset moves it later.
    if(m_corrigSeconds != 0)
    {
      sOriginalTime2 = SchedulerInterface.addToDateTime(sOriginalTime
          , -m_corrigSeconds);
    }
    
    return(sOriginalTime2);
  }
 
  public String getNextLine()
  {
    if(m_prpLine == null) return("");
    String newLine = "";
    
    // insert real time
    String sRealTime = m_prpLine.getProperty("0LED");
    if(sRealTime != null)
    {      
      // The uncorrected time is kept in 0LLD before 0LED is overwritten. It appears in the output
      // only if 0LLD is among m_fields.
      m_prpLine.setProperty("0LLD", sRealTime);
    }
    
    if(m_corrigSeconds!=0)
    {      
      String sActualTime = getActualTime();
      if(sActualTime!=null)
      {
        m_prpLine.setProperty("0LED", sActualTime);
      }
    }
    
    for(int i = 0;i<m_fields.length;i++)
    {
      // Missing fields and fields holding - are both written as empty strings. Fields are joined
      // by single spaces, with a newline after the last one.
      String sValue = m_prpLine.getProperty(m_fields[i],"-");
      if("-".equals(sValue))
      {
        sValue="";
      }
      
      newLine+=sValue;
      if(i==m_fields.length-1)
      {
        newLine+="\n";
      }
      else
      {
        newLine+=" ";
      }
    }
    // Advances after the line is built. Unlike goAfterRealStart, no start-time check is made here.
    if(m_lines.hasMoreTokens())
    {
      m_line = m_lines.nextToken();
      m_prpLine = basicParseLine(m_line);
    }
    else
    {
      m_line = null;
      m_prpLine = null;
    }

    return(newLine);    

  }
}
