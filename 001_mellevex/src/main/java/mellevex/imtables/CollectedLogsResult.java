/*
 * Builds a merged, time-ordered text file from log lines fetched from several devices.
 * createTextFile moves the 0LED date-time filter back by TIMESTAMP_SECONDS, runs a
 * GetDBLogsTraversal and splits its output into one CollectedLogsResultDevice per DEVICE= header.
 * It then repeatedly takes the device whose current line has the earliest corrected time and
 * appends that line to the file. The devices live in the static m_results list, which
 * CollectedLogsResultDevice also reads to find a parent device. Filling, positioning, time
 * correction and merging therefore all happen inside one synchronized block, and the list is
 * cleared at the end.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetDBLogsTraversal;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CollectedLogsResult extends TextFileResult
{
  /**
   * Number of seconds passed, negated, to Helper.shiftLogDTFilter for the 0LED filter before the
   * logs are queried.
   */
  public static final int TIMESTAMP_SECONDS = 330;
  private IMSession       m_is;
  
  /**
   * Shared by all instances and read by CollectedLogsResultDevice.goAfterRealStart when it looks
   * up a parent device; it is only changed here while synchronized on itself.
   */
  public static List<CollectedLogsResultDevice> m_results = new ArrayList<CollectedLogsResultDevice>();

  public CollectedLogsResult(FieldManager fm, TableParams tpars,
      String[] fields, IMSession is)
  {
    super(fm, tpars, fields);
    m_is = is;
    super.objectInit();
  }

  protected boolean createTextFile()
  {
    String m_targetFile = IMEnvBase.getEnv("TMP") + "/" + "txt"
        + "." + m_resultID + ".content";

    String sLogs = "";
    String sQueryFilter = m_filters.getProperty("0LED", "()()()");
    String sTmpQueryFilter = Helper.shiftLogDTFilter(sQueryFilter,
        -TIMESTAMP_SECONDS);
    Helper.DEBUG("DTFILTER:" + sTmpQueryFilter);
    // The shifted filter is stored under qf_0LED on the request of the session that is handed to
    // the traversal below.
    m_is.imRequest.setProperty("qf_0LED", sTmpQueryFilter);
    GetDBLogsTraversal t = new GetDBLogsTraversal(m_fields);
    try
    {
      sLogs = t.doAndCall(m_is);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("IMLogsResult.generateResult", "EXCEPTION: "
          + Helper.throwable2String(e));
      // A failed traversal ends the result here, before any device is built or any file is
      // written.
      return (false);
    }

    // Serializes the use of the static list across concurrent results. goAfterRealStart looks up
    // parents in this same list, so the list must hold every device before that pass starts.
    synchronized (m_results)
    {
    m_results.clear();
    String sCurrentDevice = null;

    CollectedLogsResultDevice crt = null;

    StringTokenizer st = new StringTokenizer(sLogs, "\n");
    String sAllText = "";
    while (st.hasMoreTokens())
    {
      String sLine = st.nextToken();
      if (sLine.startsWith("DEVICE="))
      {
        sCurrentDevice = sLine.substring("DEVICE=".length());
        // Each header starts a new device, and the following lines go to it. Lines that arrive
        // before the first header belong to no device.
        crt = new CollectedLogsResultDevice(sCurrentDevice, m_fields);
        m_results.add(crt);

        if (st.hasMoreTokens())
        {
          // the line after the device header carries the start time after a 10 character prefix
          String sLine2 = st.nextToken();
          sLine2 = sLine2.substring(10);
          crt.m_startTime = sLine2;
        }
      }
      else
      {
        sAllText = sAllText + sLine + "\n";
        if (crt != null)
        {
          crt.m_result = crt.m_result + sLine + "\n";
        }
      }
    }

    String sFinalResult = "";
    boolean bFinal = false;

    String sSelfDevice = DotcomConfig.selfId();

    // Devices other than the local one, DotcomConfig.selfId, take their time offset and parent
    // from a timestamp line. This pass must finish for every device before calcCorrigTime runs,
    // because that method reads the parent's offset.
    for (int i = 0; i < m_results.size(); i++)
    {
      CollectedLogsResultDevice r;
      r = m_results.get(i);
      r.goAfterRealStart(!r.m_device.equals(sSelfDevice));

    }
    
    for(int i = 0;i<m_results.size();i++)
    {
      // Each device adds its parent's offset once, in list order. A parent listed earlier has
      // therefore already added its own parent's offset when a child reads it.
      m_results.get(i).calcCorrigTime();
    }

    // Each pass picks the device whose current line has the smallest corrected time, comparing the
    // strings lexicographically, and appends that one line. On equal times the device earlier in
    // the list wins, because the comparison is strict. The loop ends when every device returns
    // null.
    while (!bFinal)
    {
      // A sentinel that sorts after every valid date-time string, so the first non-null time
      // always replaces it.
      String sFirstDateTime = "99999999_999999";
      CollectedLogsResultDevice eMinDevice = null;
      for (int i = 0; i < m_results.size(); i++)
      {
        CollectedLogsResultDevice r;
        r = m_results.get(i);
        String sCurrentDateTime = r.getActualTime();
        if (sCurrentDateTime != null)
        {
          if (sCurrentDateTime.compareTo(sFirstDateTime) < 0)
          {
            sFirstDateTime = sCurrentDateTime;
            eMinDevice = r;
          }
        }
      }

      if (eMinDevice != null)
      {
        sFinalResult = sFinalResult + eMinDevice.getNextLine();
      }
      else
        bFinal = true;

    }

    // Emptied before leaving the lock, so the next call and its parent lookups start with no
    // devices.
    m_results.clear();
    Helper.writeTextFile(m_targetFile, sFinalResult);
    m_metaData.setFields(m_fields);
    m_metaData.setSorts(new String[]
    { "a_0LED" });
    return (true);
    }
  }

  public String[] getIDFields()
  {
    // Rows of this result are identified by the 0LID field.
    return (new String[]
    { "0LID" });
  }
}
