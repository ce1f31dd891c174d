package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * This class keeps the taskd job handling context, and forwards it to
 * subtasks. This includes the job id, and job information, including
 * the user and the job name. It also helps to create subtasks with
 * the right sequence number, taking into account whether it is the
 * first or second level job, etc.
 *
 * Use the {@link IMScript#run(String[], int, String, String)} method to get
 * an instance of this class for a task.
 *
 * @see IMScript
 */
public class IMScriptContext {
    /** The ID (IID) of this job */
    private String m_jobID = null;

    /** The ID (IID) of this subjob, relative to m_jobID.
	If null, it means that this IMScriptContext is not
	associated with a taskd subjob (e.g. a servlet or
	a plugin of an http server)
    */
    private String m_subJobID = null;

    /** Job information string, to be passed to subtasks */
    private JobInfo m_jobInfo;

    /** Job information string, in Properties format,
	the value of IMJobInfo property passed from caller */
    private final String m_peerJobInfo;

    /** The relative priority property passed from caller */
    private final int m_peerRelativePriority;

    /**
     * This is a container object for childNums, assigned according to
     * key names
     */
    private class ChildType {
	/**
	 * Fixed on creation, so a key keeps the same child number for the life of the context.
	 */
	private final int m_childNum;

	ChildType(int childNum) {
	    m_childNum=childNum;
	}

	int getChildNum() {
	    return m_childNum;
	}
    }
	
    /**
     * Stores all used keys. The value is a ChildType, encapsulates a
     * permanent childNum
     */
    private final HashMap<String,ChildType> m_childMap;

    /**
     * Returns the ChildType object for this key. If this is the first
     * time the key is used, creates a new entry
     */
    ChildType getChildType(String key) {
	ChildType ct=m_childMap.get(key);
	if (ct==null) {
	    // The number is the map size plus 1 at first use: the first key gets 1 and the second gets
	    // 2. Entries added by setChildID count toward the size as well, and a number already
	    // held by another key is skipped.
	    int num=m_childMap.size()+1;
	    while (isChildNumUsed(num)) {
		num++;
	    }
	    ct=new ChildType(num);
	    m_childMap.put(key, ct);
	}
	return ct;
    }

    /**
     * Returns true if some key already holds the given child number
     */
    private boolean isChildNumUsed(int num) {
	for (ChildType c : m_childMap.values()) {
	    if (c.getChildNum()==num) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Sets the subtask number for a given key, unless the key already
     * has one.
     */
    public void setChildID(String key, int childID) {
	// A key that is already present keeps its number, and the call has no effect.
	ChildType ct=m_childMap.get(key);
	if (ct==null) {
	    ct=new ChildType(childID);
	    m_childMap.put(key, ct);
	}
    }

    /**
     * Creates a fresh new IMScriptContext object, that has a new job
     * ID assigned. This is used to indicate that this script will be
     * a first level task, and all subtasks will get a new job ID with
     * this root ID.
     */
    public IMScriptContext() {
	this.m_childMap=new HashMap<String,ChildType>();
	// If the native generator returns null, m_jobID stays null.
	generateNewJobID();
	this.m_subJobID=null;
	this.m_jobInfo=null;
	this.m_peerJobInfo=null;
	this.m_peerRelativePriority=0;
    }

    /**
     * Creates a normal IMScriptContext that has an inherited JID.
     * This is the default for second level tasks, and means that
     * subtasks will get a JID that contains this ID as a root, i.e.
     * this is what will be used for all subtasks started.
     * @param jobID job ID of the job
     * @param subJobID job sub ID of the job, int form.
     */
    public IMScriptContext(String jobID, String subJobID) {
	// m_jobInfo stays null, so children inherit job info only when it is passed explicitly.
	this.m_jobID=jobID;
	this.m_subJobID=subJobID;
	this.m_childMap=new HashMap<String,ChildType>();
	this.m_peerJobInfo=null;
	this.m_peerRelativePriority=0;
    }

    /**
     * Creates an IMScriptContext object that is associated with the
     * given JobInfo object. This may be used by IMScript objects to
     * get the job information displayed in Taskd queues among their
     * subtasks.
     */
    public IMScriptContext(JobInfo jobInfo) {
	// this() has already generated a new job ID before the info is attached.
	this();
	this.m_jobInfo=jobInfo;
    }

    /**
     * Constructor for PeerTask. Use the JobID and JobInfo string that
     * has arrived from the peer.
     *
     * The m_subJobID is always null in this case.
     * @param jobID JobID string, in dotted form
     * @param jobInfo userinformation
     * @param relPriority parent job relative priority
     */
    IMScriptContext(String jobID, String jobInfo, 
		    int relPriority) {
	// m_subJobID stays null, so children created from this context get a null sub job ID.
	this.m_jobID=jobID;
	this.m_peerJobInfo=jobInfo;
	this.m_peerRelativePriority=relPriority;
	this.m_childMap=new HashMap<String,ChildType>();
    }

    /**
     * Create an IMScriptContext corresponding to an HTTP servlet for a given job context
     */
    public static IMScriptContext readJobContextFrom(HttpServletRequest req) {
	Helper.DEBUG("jobcontext","Reading JOB context from HTTP request");
	String jobID = req.getHeader("IMJobID");
	// Without IMJobID, the request starts its own job with a freshly generated ID.
	if (jobID == null) {
	    Helper.DEBUG("jobcontext","There is no JOB context in the HTTP request");
	    return new IMScriptContext();
	}
	String jobInfo = req.getHeader("IMJobInfo");
	int relPriority=0;
	try {
	    // A missing or non-numeric header makes parseInt throw, which leaves the priority at 0.
	    relPriority = Integer.parseInt(req.getHeader("IMJobRelativePriority"));
	}
	catch (Throwable th) {
	}
	Helper.DEBUG("jobcontext","JOB context read from HTTP request : " + jobID + " [" + jobInfo + "; " + relPriority + "] ");
	return new IMScriptContext(jobID, jobInfo, relPriority);
    }

    /**
     * Add job context information to passed properties object, by using the jobID
     * given. The output is in a form that can be picked up from HTTP
     * req and passed to the task of jobID
     */
    public static void addJobContextTo(String jobID, Properties props) {
	if (jobID==null) {
	    return;
	}
	props.setProperty("IMJobID", jobID);
	String jobInfo = Taskd.getJobInfo(jobID);
	String relPriority = Taskd.getRelPriority(jobID);
	Helper.DEBUG("jobcontext", "Adding JOB context to HTTP request: " + jobID + " [" + jobInfo + "; " + relPriority + "] ");
	// An empty info and priority "0" are left out. readJobContextFrom then reads them back as null
	// and 0.
	if (!"".equals(jobInfo))
	    props.setProperty("IMJobInfo", jobInfo);
	if (!"0".equals(relPriority))
	    props.setProperty("IMJobRelativePriority", relPriority);
    }

    /**
     * Same as static addJobContextTo, but using this objects jobID
     */
    public void addJobContextTo(Properties props) {
	addJobContextTo(m_jobID, props);
    }

    /**
     * Returns the job ID of this context
     */
    public String getJobId() {
	return this.m_jobID;
    }

    /**
     * Create a new subtask of this task. All arguments except the first
     * two are optional, got defaults from the context
     * @param relPriorityType the relPriorityType used for the task
     * @param args argument line, already formatted for the executing binary
     * @param workDir working directory. If null, taskd will use the current wd.
     * @param logFile output log file for the created script. If null there won't
     * be any output.
     * @param jobInfo the job information string
     * Its format is:
     * #1USE=USERNAME #1JNA=JOB_NAME ... 
     * @param childKey the childKey used to generate the child number
     */
    public boolean createChildTask(String relPriorityType, String args, String workDir,
				   String logFile, String jobInfo, String childKey) {
	if (relPriorityType==null || args==null) {
	    Helper.ERRORLOG("IMScript.createChildScript", "No priorityType or command!");
	    return false;
	}

	if (childKey==null) {
	    // The default key depends only on the priority type, so every child of one type gets the
	    // same key. The first type used gets "1".
	    ChildType ct = getChildType(relPriorityType);
	    childKey=""+ct.getChildNum();
	}
	
	String newJID=null;
	// For example, sub job "3_1" with child key "2" gives "4_1_2", and "5" with key "2" gives
	// "6_2". A non-numeric leading part counts as 0, giving 1.
	if (m_subJobID!=null) {
	    int jn=m_subJobID.indexOf('_');
	    String suffix=m_subJobID;
	    String m_jobNum;
	    if (jn==-1) {
		m_jobNum=m_subJobID;
		suffix="";
	    }
	    else {
		m_jobNum=m_subJobID.substring(0,jn);
		suffix=m_subJobID.substring(jn);
	    }
	    int ijp=0;
	    try {
		ijp=Integer.parseInt(m_jobNum);
	    }
	    catch (Throwable th) {
	    }
	    ijp++;
	    // now build up new jobnum
	    if (childKey!=null) {
		suffix=suffix+"_"+childKey;
	    }
	    // add the child key
	    newJID=ijp+suffix;
	}

	// The order of preference is the explicit argument, then the info received from the peer, then
	// m_jobInfo. All three may be null.
	if (jobInfo==null) {
	    // if not set, set up whatever is in m_jobInfo into output
	    // i.e, pass down previous value.
	    if (m_peerJobInfo!=null) {
		// this is the case of a PeerTask of a PeerTask
		jobInfo = m_peerJobInfo;
	    }
	    else if (m_jobInfo!=null) {
		jobInfo=m_jobInfo.getJobInfo();
	    }
	}

	// The child is filed under m_jobID, and success means the native call returned 0.
	return CreateTaskFile.createTaskFileNative(relPriorityType, args, workDir, logFile, m_jobID, newJID, jobInfo, m_peerRelativePriority)==0;
    }

    /**
     * Create a new subtask of this task.
     * @param relPriorityType the relPriorityType used for the task
     * @param args argument line, already formatted for the executing binary
     */
    public boolean createChildTask(String relPriorityType, String args) {
	return createChildTask(relPriorityType, args, null, null, null, null);
    }

    /**
     * Create a new subtask of this task.
     * @param relPriorityType the relPriorityType used for the task
     * @param args argument line, already formatted for the executing binary
     * @param workDir working directory. If null, taskd will use the current wd.
     */
    public boolean createChildTask(String relPriorityType, String args, String workDir) {
	return createChildTask(relPriorityType, args, workDir, null, null, null);
    }

    /**
     * Create a new subtask of this task.
     * @param relPriorityType the relPriorityType used for the task
     * @param args argument line, already formatted for the executing binary
     * @param workDir working directory. If null, taskd will use the current wd.
     * @param logFile output log file for the created script. If null there won't
     * be any output.
     */
    public boolean createChildTask(String relPriorityType, String args, String workDir, String logFile) {
	return createChildTask(relPriorityType, args, workDir, logFile, null, null);
    }

    /**
     * Create a new subtask of this task.
     * @param relPriorityType the relPriorityType used for the task
     * @param args argument line, already formatted for the executing binary
     * @param workDir working directory. If null, taskd will use the current wd.
     * @param logFile output log file for the created script. If null there won't
     * be any output.
     * @param jobInfo the job information string
     * Its format is:
     * #1USE=USERNAME #1JNA=JOB_NAME ... 
     */
    public boolean createChildTask(String relPriorityType, String args, String workDir, String logFile, String jobInfo) {
	return createChildTask(relPriorityType, args, workDir, logFile, jobInfo, null);
    }

    /**
     * Generate a fresh new jobID, and store it for this context. This
     * way, all new calls to #createChildTask will produce tasks with
     * this new subJobID hierarchy.
     */
    public void generateNewJobID() {
	String jobID=CreateTaskFile.generateJobIDNative();
	// On failure the previous ID is kept.
	if (jobID==null) {
	    Helper.ERRORLOG("IMScriptContext", "Job ID generated is null");
	}
	else {
	    m_jobID=jobID;
	}
    }

    /**
     * This structure holds the user and job display name information
     * for the current job, and its task.
     */
    public static class JobInfo {
	String m_user;
	String m_displayName;

	/**
	 * Sets the user name and display name of current task to
	 * be passed downwards to subtasks.
	 * @param user username information of creator 
	 * @param displayName name to be displayed in subtask name
	 */
	public JobInfo(String user, String displayName) {
	    this.m_user=user;
	    this.m_displayName=displayName;
	}

	String getJobInfo() {
	    // No separator is put between the fields. For example, user u1 and name scan give
	    // "#1USE=u1#1JNA=scan". An empty string is still appended.
	    StringBuffer buf=new StringBuffer(256);
	    if (m_user!=null) {
		buf.append("#1USE=").append(m_user);
	    }
	    if (m_displayName!=null) {
		buf.append("#1JNA=").append(m_displayName);
	    }
	    // null rather than "" when neither field is set, so that createChildTask passes null on.
	    if (buf.length()==0) {
		return null;
	    }
	    return buf.toString();
	}
    }
}
