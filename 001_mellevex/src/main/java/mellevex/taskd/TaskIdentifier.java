package mellevex.taskd;

/** Collect ids of Taskd to a single place */
class TaskIdentifier {
    public String m_jobID;
    public String m_subjobID;
    public String m_taskID;

    public TaskIdentifier(String jobID, String subjobID, String taskID) {
        m_jobID = jobID;
        m_subjobID = subjobID;
        m_taskID = taskID;
    }
}
