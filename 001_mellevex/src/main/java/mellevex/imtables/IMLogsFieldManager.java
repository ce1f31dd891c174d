/*
 * Field manager for the Logs table whose field descriptors are fixed in code instead of loaded.
 * The constructor runs the parent setup for table "Logs". Afterwards it replaces
 * m_fieldDescriptors with the shared static table and sets m_filterMode to 0, so these values
 * override whatever the parent init set. Every field is sortable and filterable, and each field
 * reports the single table name.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The Logs table and its fields.
 */
public class IMLogsFieldManager extends IMFieldManager {

	public static final String FID_TASKDT = "TaskDT";	
	public static final String FID_PROG = "Prog";
	public static final String FID_TYPE = "TTYP";
	public static final String FID_LEVEL = "TLVL";
	public static final String FID_ACTION = "ACTN";
	public static final String FID_USER = "USID";
	public static final String FID_FNAME = "FNAM";
	public static final String FID_STUDY = "SYUI";
	public static final String FID_PATIENT = "PANM";
	public static final String FID_PATIENTID = "PAID";
	public static final String FID_ACCNO = "ACCN";
	public static final String FID_STUDYDT = "DATE";
	public static final String FID_MODALITY = "MODA";
	public static final String FID_HOST = "Host";
	public static final String FID_SIZE = "OSIZ";
	public static final String FID_PARTIAL = "Partial";
	public static final String FID_CHANGES = "Changes";
	public static final String FID_MESSAGE = "Message";
	public static final String FID_TASKID = "TaskID";
    public static final String FID_SERVER = "LogServer";
    public static final String FID_LOCALTIME = "LocalTime";

	/**
	 * Field IDs returned by getFields, in display order; each has an entry in
	 * LOGSFIELDDESCRIPTORS.
	 */
	static final String[] m_fid = { FID_TASKID, FID_TASKDT, FID_PROG, FID_TYPE, 
		FID_LEVEL, FID_ACTION, FID_USER, FID_FNAME, FID_STUDY, FID_PATIENT, 
		FID_MODALITY, FID_HOST, FID_SIZE, 
		FID_PARTIAL, FID_CHANGES, FID_MESSAGE, FID_SERVER, FID_LOCALTIME };

	/**
	 * One table shared by all instances. Every descriptor has the db type CHAR, the same {"Logs"}
	 * table-name set and width "64"; they differ only in label and fourth argument.
	 */
	static final Hashtable<String, FieldDescriptor> LOGSFIELDDESCRIPTORS = new Hashtable<>();
	static {
		Set tableNames = new HashSet();
		tableNames.add("Logs");
		LOGSFIELDDESCRIPTORS.put(FID_TASKID, new DBFieldDescriptor("","CHAR","Task ID","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_TASKDT, new DBFieldDescriptor("","CHAR","Log Date","DA_TM","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_PROG, new DBFieldDescriptor("","CHAR","Program","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_TYPE, new DBFieldDescriptor("","CHAR","Task type","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_LEVEL, new DBFieldDescriptor("","CHAR","Task level","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_ACTION, new DBFieldDescriptor("","CHAR","Action","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_USER, new DBFieldDescriptor("","CHAR","Initiating user","ui","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_FNAME, new DBFieldDescriptor("","CHAR","Filename","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_STUDY, new DBFieldDescriptor("","CHAR","Study","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_PATIENT, new DBFieldDescriptor("","CHAR","Patient Name","PN","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_MODALITY, new DBFieldDescriptor("","CHAR","Modality","CS","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_HOST, new DBFieldDescriptor("","CHAR","Peer device","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_SIZE, new DBFieldDescriptor("","CHAR","Object Size","US","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_PARTIAL, new DBFieldDescriptor("","CHAR","Partial Rules","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_CHANGES, new DBFieldDescriptor("","CHAR","Changed value","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_MESSAGE, new DBFieldDescriptor("","CHAR","Message","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_SERVER, new DBFieldDescriptor("","CHAR","Logging Server","LO","","","","",tableNames,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_LOCALTIME, new DBFieldDescriptor("","CHAR","Log Date Local Time","DA_TM","","","","",tableNames,"64",0));
	} 
	public IMLogsFieldManager() {
		super(IMEnvBase.getEnv("FIELDSTBL"),IMEnvBase.getEnv("TYPESTBL"),new String[] { "Logs" });
		// Both assignments come after super(), so they replace the values set by the parent
		// initialisation.
		m_filterMode = 0;
		m_fieldDescriptors = LOGSFIELDDESCRIPTORS;
	}
	@Override
	public String[] getFields() {
		return m_fid;
	}	
	@Override
	public String getTableName(String fieldId) {
		// Ignores fieldId and always returns the first configured table name, "Logs" from the
		// constructor.
		return m_tableNames[0];
	}
	
	@Override
	public boolean isSortable(String fieldId) {
		return true;
	}

	@Override
	public boolean isFilterable(String fieldId) {
		return true;
	}

}
