package mellevex.taskd;

/**
 * An instance of a task with a unique id that
 * may occur several times in the scheduled or
 * retry tree, together with its priority.
 */
public class TaskDuplicate {
    private String m_duplicateID;
    private int m_priority;

    public TaskDuplicate(String duplicateID, int priority) {
        m_duplicateID = duplicateID;
        m_priority = priority;
    }

    public String getDuplicateID() {
        return m_duplicateID;
    }

    public void setDuplicateID(String duplicateID) {
        m_duplicateID = duplicateID;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int priority) {
        m_priority = priority;
    }
}
