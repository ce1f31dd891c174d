package mellevex.taskd;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

/**

  This object stores the information about jobs for IMScriptContext:
  the job info, the relative priority and a table of its subjobs,
  keyed by subjob ID.

 */

class JobIDTableObject {

  /**
   * Time in minutes when the job ID will be deleted from the table.
   */
  private static final int KILLTIME = 61;

  private Properties m_jobInfo;
  private int        m_relPriority;

  /**
   * The subjobs created within this job, keyed by subjob ID.
   */
  private Hashtable<String,SubjobIDTableObject> m_subjobIDTable;

  /**
   * The number of subjobs (sub tasks) within this job.
   */
  private int m_jobNumber;

  /**
   * The date and time to remove the jobID from the subjobID table.
   */
  private GregorianCalendar m_killDateTime;

  /**
   * When this objects is created to make sure that
   * all created tasks get a context,
   * this is true
   */
  private boolean m_temporary;

  JobIDTableObject(Properties jobInfo, int relPriority) {
    m_jobInfo=jobInfo;
    m_relPriority=relPriority;
    // The count starts at 1, so a single taskOver with no countTask brings it to 0 and starts the
    // kill timer.
    m_jobNumber=1;
    m_killDateTime=null;
    m_subjobIDTable = new Hashtable<String,SubjobIDTableObject>();
    this.m_temporary = false;
  }

  /**
   * A placeholder that starts with empty job info, so that tasks created before the job info is
   * known still have a context.
   */
  JobIDTableObject(int relPriority) {
    m_jobInfo=new Properties();
    m_relPriority=relPriority;
    m_jobNumber=1;
    m_killDateTime=null;
    m_subjobIDTable = new Hashtable<String,SubjobIDTableObject>();
    this.m_temporary = true;
  }

  public boolean isTemporary() {
    return m_temporary;
  }
  
  public void setTemporary(boolean temp) {
    m_temporary=temp;
  }
  
  public Properties getJobInfo() {
    return m_jobInfo;
  }
  public String getJobInfoProp(String key) {
    return m_jobInfo.getProperty(key);
  }
  public void setJobInfo(Properties jobInfo) {
    m_jobInfo=jobInfo;
  }
  public int getRelPriority() {
    return m_relPriority;
  }
  public void setRelPriority(int relPriority) {
    m_relPriority=relPriority;
  }
  public Hashtable<String,SubjobIDTableObject> getSubjobIDTable() {
    return m_subjobIDTable;
  }
  public void setSubjobIDTable(Hashtable<String,SubjobIDTableObject> tab) {
    m_subjobIDTable=tab;
  }
  
  public SubjobIDTableObject getSubjobObj(String subJobID) {
    return m_subjobIDTable.get(subJobID);
  }
  public SubjobIDTableObject createNewSubjobObj(TaskObject task) {
    SubjobIDTableObject subJob=new
      SubjobIDTableObject(task.getOrigResourceNames(), task.getSubjobName());
    // An existing entry under the same sub job ID is replaced.
    m_subjobIDTable.put(task.getSubjobID(), subJob);
    return subJob;
  }

  /**
   * Increases the number of jobs in this task. Synchronized because
   * it is synch with taskOver
   */
  synchronized public void countTask() {
    this.m_jobNumber++;
  }

  /**
   * Decreases the subtask counter, and sets #m_killDateTime when no
   * more tasks are running. This way this object can be deleted after
   * a set amount of time. Synchronized with #countTask
   */
  synchronized public void taskOver() {
    // Each taskOver at or below zero restarts the 61-minute timer from that moment.
    m_jobNumber--;
    if (m_jobNumber<=0) {
      m_killDateTime=new GregorianCalendar();
      m_killDateTime.add(Calendar.MINUTE, KILLTIME);
    }
  }

  /**
   * Returns true if this job is old, i.e. there are no running tasks,
   * and the timeout for deleting has passed
   */
  public boolean isOld() {
    // A countTask after the timer has started makes the count positive again, which keeps the job
    // from being old even though m_killDateTime remains set.
    return m_jobNumber<=0 && m_killDateTime!=null &&
	   m_killDateTime.before(new GregorianCalendar());
  }
}
