package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Field descriptor class for Tasks tables
 */

public class TasksFieldManager extends IMFieldManager {

    String m_fid[];
    String m_subType;
    /**
     * Constructor
     *
     * @param subType A sub-type of the table
     */
    public TasksFieldManager(String subType) {
        super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
            subType);
        m_subType = subType;
        m_filterMode = 0;
        // Starts from an empty table, so only the fields listed below have descriptors.
        m_fieldDescriptors = new Hashtable<String, DBFieldDescriptor>();


        // Each row is ID, display name, VR, type. Row order becomes the order getFields returns,
        // and IDs must be unique within a table because they key the descriptor table.
        String tasksFields[][] = { // ID, name, VR, type
            { "1QUE", "Queue",              "qu",    "CHAR" },
            { "1JID", "Job ID",             "ti",   "CHAR" },
            { "1SID", "Subjob ID",          "td",   "CHAR" },
            { "1PRI", "System Priority",    "IS",   "INT" },
            { "1TID", "Task ID",            "LO",   "CHAR" },
            { "1DAT", "Creation Time",      "DA_TM", "CHAR" },
            { "1JNA", "Job Name",           "LO",   "CHAR" },
            { "1SCN", "Command Script Name","LO",   "CHAR" },
            { "1COM", "Command",            "ST",   "CHAR" },
            { "1SNA", "Subjob Name",        "LO",   "CHAR" },
            { "1TYP", "Type",               "LO",   "CHAR" },
            { "1BPR", "Base Priority",      "IS",   "INT" },
            { "1RPR", "Relative Priority",  "IS",   "INT" },
            { "1RET", "Retry Number",       "IS",   "INT" },
            { "1RTI", "Next Retry Time",    "DA_TM","CHAR" },
            { "1RES", "Resources",          "LT",   "CHAR" },
            { "1PPE", "Peer",               "LT",   "CHAR" },
            { "1PST", "Study UID",          "LT",   "CHAR" },
            { "1USE", "Initiating User",    "LT",   "CHAR" }};
        // Shared IDs do not always share a VR: 1SID is "td" for tasks but "LO" here, and 1TNO is
        // "ts" here but "tn" for jobs.
        String subjobFields[][] = { // ID, name, VR, type
            { "1JID", "Job ID",             "ti",   "CHAR" },
            { "1SID", "Subjob ID",          "LO",   "CHAR" },
            { "1JNA", "Job Name",           "LO",   "CHAR" },
            { "1SNA", "Subjob Name",        "LO",   "CHAR" },
            { "1RPR", "Relative Priority",  "IS",   "INT" },
            { "1RES", "Resources",          "LT",   "CHAR" },
            { "1QUE", "Queue",              "qu",   "CHAR" },
            { "1TNO", "No. of Tasks",       "ts",   "INT" },
            { "1PRI", "System Priority",    "IS",   "INT" },
            { "1COM", "Command",            "ST",   "CHAR" },
            { "1TYP", "Type",               "LO",   "CHAR" },
            { "1BPR", "Base Priority",      "IS",   "INT" },
            { "1SCN", "Command Script Name","LO",   "CHAR" },
            { "1PPE", "Peer",               "LT",   "CHAR" },
            { "1PST", "Study UID",          "LT",   "CHAR" },
            { "1USE", "Initiating User",    "LT",   "CHAR" },
            { "1DAT", "Creation Time",      "DA_TM", "CHAR" }};

        String jobFields[][] = { // ID, name, VR, type
            { "1JID", "Job ID",             "LO",   "CHAR" },
            { "1JNA", "Job Name",           "LO",   "CHAR" },
            { "1QUE", "Queue",              "qu",   "CHAR" },
            { "1RPR", "Relative Priority",  "IS",   "INT" },
            { "1BPR", "Base Priority",      "IS",   "INT" },
            { "1PRI", "System Priority",    "IS",   "INT" },
            { "1SNO", "No. of Subjobs",     "tj",   "INT" },
            { "1TNO", "No. of Tasks",       "tn",   "INT" },
            { "1TYP", "Type",               "LO",   "CHAR" },
            { "1SCN", "Command Script Name","LO",   "CHAR" },
            { "1RES", "Resources",          "LT",   "CHAR" },
            { "1PST", "Study UID",          "LT",   "CHAR" },
            { "1USE", "Initiating User",    "LT",   "CHAR" },
            { "1PPE", "Peer",               "LT",   "CHAR" },
            { "1DAT", "Creation Time",      "DA_TM", "CHAR" }};


        // Any sub-type other than "Task" or "Subjob", null included, gets the job field set.
        String x[][] = jobFields;
        if ("Task".equals(subType))
           x = tasksFields;
        else if ("Subjob".equals(subType)) 
           x = subjobFields;
        int cnt=x.length;
        m_fid = new String[cnt];
        for (int i=0;i<cnt;i++)
            m_fid[i]=x[i][0];
        String colwidth = "";
        String align = "";
        String sorder = "";
        String key = "";
        Set hidden=new HashSet();

        // One hidden set, holding only the sub-type, is shared by every descriptor; flen 64 and
        // refc 0 apply to all fields alike.
        hidden.add(m_subType);
        String flen = "64";
        int refc=0;
        for (int i=0;i<m_fid.length;i++) {
            // The constructor takes type, name, VR in that order, so row columns 3, 1, 2 are
            // passed rather than the row order.
            DBFieldDescriptor fd = new DBFieldDescriptor(
                     key, x[i][3], x[i][1], x[i][2], colwidth, align, sorder,
                     "", hidden, flen, refc);
            m_fieldDescriptors.put(m_fid[i], fd);
        }
    }

    /**
     * Gets the field IDs
     *
     * @return The field IDs
     */
    public String[] getFields() {
        // The internal array is returned, so writes by a caller change this manager's field list.
        return m_fid;
    }

    /**
     * Gets the table name, which is the sub-type (task/job/subjob)
     *
     * @param fieldName The field name
     * @return The sub-type String
     */
    public String getTableName(String fieldName) {
        // The field name is ignored; every field belongs to the sub-type table.
        return m_subType;
    }

    /**
     * Display the given field with given result
     *
     * @param content The field value in String
     * @param id The field ID
     * @param result The result that this field to be displayed into
     * @param sipf Secondary information URL parameter table
     * @param session The session to display
     */
    public String display(String content, String id, Result result, Properties sipf, IMSession session) {
        // Null or empty values render as a non-breaking space entity.
        if (content == null || "".equals(content)) return "&nbsp;";
        String vr = getVR(id);
        IMType type = IMType.getTypeFor(id, vr);
        return type.displayField(content, id, result, sipf, session);
    }

    /**
     * Display the given multiple field with given result, which just display the first value of the fields.
     *
     * @param contents The array of field values in String
     * @param id The field ID
     * @param result The result that this field to be displayed into
     * @param sipf Secondary information URL parameter table
     * @param session The session to display
     */
    public String display(String [] contents, String id, Result result, Properties sipf, IMSession session) {
        if (contents == null) return "&nbsp;";
        // Only the first value is shown; a non-null array must hold at least one element.
        return display(contents[0],id,result,sipf,session);
    }
}
