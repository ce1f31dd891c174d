package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

public abstract class IntegrityError extends CIObject implements Comparable<IntegrityError> {

	/**
	 * To assign priority (sorting your to-do-list)
	 *
	 * NOTE!!! These must be unique.
	 */


	static protected Properties m_PRIORITIES;



	static {
		// Keyed by fully qualified runtime class name. Lower numbers are handled first by
		// ErrorList. Ties fall through to subclass compareTo methods, which cast to their own
		// class, so two classes sharing a number could raise ClassCastException.
		m_PRIORITIES = new Properties();
        m_PRIORITIES.setProperty("mellevex.checkintegrity.OwnershipConsistencyError",   "100");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.CommitReferenceError", 		"200");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.CommitDevReferenceError", 	"205");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.FwdReferenceError", 			"210");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveGetReferenceError",    "220");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.QrGetReferenceError", 		"230");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveReferenceError", 	    "240");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.DeviceReferenceError", 		"250");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.StorestateOwnerInconsistency","255");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.ChildReferenceError", 		"260");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.ForwardReferenceError", 		"270");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.AutoRetrieveReferenceError",  "290");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.TaskNotFoundForReferenceError","300");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.TaskFoundError", 			    "310");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.UnRegisteredObjectError",		"400");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.DcRegReferenceError", 		"410");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.AutoFwdReferenceError", 		"420");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.OTEntryWithoutObjectFileError","430");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.StudyDirEmptyError", 			"440");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.NoStudyDirRefCountEntry", 	"450");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ObjectDatabaseReferenceError","455");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.NoRefCountFileError", 		"460");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.MissingStudyTableEntryError", "470");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.DeletedFlagMismatchError",    "480");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.StorescpRegReferenceError",   "510");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.MultipleDatabaseReferences",  "530");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.StudyDirReferenceEmpty", 	    "540");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.FolderEntryWithoutReference", "600");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ShortcutReferenceError",      "610");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.DBAndStudyTableReferencesDiff",   "620");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ProcessModeStudyDBMismatch", "640");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.CWLDatabaseReferenceError",	"700");
		m_PRIORITIES.setProperty("mellevex.checkintegrity.UnknownReferenceError",		"900");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveError",		        "950");
		// Highest number, so these sort after every listed error.
		m_PRIORITIES.setProperty("mellevex.checkintegrity.UnhandledIntegrityError", 	"1000");
	}

	protected int m_priority;

	/**
	 * DeviceId tells the other end about which device this should be handled.
	 */
	protected String m_deviceId = DotcomConfig.selfId();

    protected boolean m_isWarning;

	/**
	 * Name of the error for the configuration
	 */
	protected String	m_settingName;


	/**
	 * List of valid configs for this error
	 *
	 * TODO SecureConfiguration does not have method to check if setting is valid.
	 * Maybe that method should be added there also. It could be overloaded to work also
	 * with Strings.
	 */
	protected HashSet<String> m_validSettings;

	/**
	 * Value of the configuration setting for this error.
	 */
	protected String m_settingValue;

	/**
	 * What was the calculated recovery method for this IntegrityError.
	 * This will be <code>null</null> before the calcRecoveryMethod() succeeds. If this is not null,
	 * then it means that some successful recovery method was selected from the possible recovery
	 * methods for this IntegrityError.
	 */
	protected String m_recoveryMethod;

	/**
	 * After invoking the handle() method of the IntegirtyError, the return value can tell what to
	 * do with the IntegrityError.
	 *
	 * RECOVER_OK means that the IntegrityError was recovered successfully.
	 *
	 * RECOVER_LATER means that some other error will recover this error or that some other error
	 * should be solved before a recovery can be attempted.
	 *
	 * RECOVER_ERROR means that this error cannot be recovered.
	 */
	public static final int RECOVER_OK 			= 0;
	public static final int RECOVER_LATER		= 1;		// FIXME this must be split to REPLACE_OK and CHECK_LATER
	public static final int RECOVER_ERROR		= 2;

    protected static final int CHECK_IN_ARCHIVE = 0x118;
    /**
     * Same value as the priority given to DBAndStudyTableReferencesDiff above.
     */
    protected static final int DB_AND_STUDY_TABLE_REFERENCES_DIFF = 620;



	public IntegrityError() {
		// Starts with no debug writer. ErrorList.add() attaches one.
		this(null);
	}

	IntegrityError(Writer dbg) {
        // Priority is looked up from the runtime class, so subclasses set nothing themselves. An
        // unlisted class gets 999, which sorts after ArchiveError (950) and before
        // UnhandledIntegrityError (1000).
        super(dbg);        
		// Get 999 as default to make it clear that the error was not defined in the constructor.
		m_priority =  Integer.parseInt(m_PRIORITIES.getProperty(this.getClass().getName(), "999"));
        m_isWarning = false;
		m_recoveryMethod = null;
		m_settingName = null;
		m_validSettings = new HashSet<String>();
		m_settingValue = null;
	}

    protected boolean isWarning() {
        return m_isWarning;
    }

	public String getSettingName() {
		return m_settingName;
	}

	public HashSet<String> getValidSettings() {
		return m_validSettings;
	}

	public String getSettingValue() {
		return m_settingValue;
	}

	public String getRecoveryMethod() {
		return m_recoveryMethod;
	}

    /**
     * Returns RECOVER_OK. The warning flag makes ErrorList file the error under
     * warnings instead of fixed errors.
     */
    protected int ignore() {
        m_isWarning = true;
        return RECOVER_OK;
    }
    
    /**
	 * Return String representation of "Human readable error description"
	 *
	 * NOTE! Implement to the specific error class
	 *
	 * @return
	 */
	public abstract String toString();


	/**
	 * Prints logging information to logging sink, and "human readable error description" to writer.
	 * This should be called after calcRecoveryMethod() was called.
	 *
	 * ToString serves the descriptional information of the error.
	 *
	 * @param writer
	 * @throws IOException
	 */
	public final void print(Writer writer) throws IOException {
        // Format: "<deviceId>: <description>", then an indented settings line, then a blank line.
        writer.write(m_deviceId + ": "+ this.toString() + "\n"); // TODO should the device id show at all?
		// Settings.
		if (m_settingName != null) {
			writer.write("    [Configuration setting: '" + m_settingName + "'. Valid values: " + m_validSettings.toString() + " or 'ignore']\n");
			writer.write("    [");
			if (m_settingValue == null) {
				writer.write("No value set for this setting in the config file.");
			} else {
				writer.write("Configured value: '" + m_settingValue + "'.");
			}
			if (m_recoveryMethod != null) {
				writer.write(" Recovery method is '" + m_recoveryMethod + "'.");
			}
			writer.write("]\n");
		} else {
			writer.write("    [No configuration setting for this inconsistency]\n");
			if (m_recoveryMethod != null) {
				// No newline here; the final write below ends this line.
				writer.write("    [Recovery method is '" + m_recoveryMethod + "']");
			}
		}
		writer.write("\n");
	}



	/**
	 * Launch the error recovery.
	 *
	 * calcRecoveryMethod() is called. If it fails, an error code is returned.
	 *
	 * If calcRecoveryMethod() succeeds, then the recover() is called to actually
	 * recover this inconsistency.
	 *
	 * Return value is SUCCESS / RECOVER_LATER / ERROR.
	 *
	 * @param errors			List of all errors that is currently found.
	 * @return					Return value:
	 * 								SUCCESS 		== Error is recovered
	 * 								RECOVER_LATER 	== Recovery must be done by other recovery method of some other error
	 * 								ERROR			== ALL recovery methods failed. Error is not actually recovered,
	 * 												    but other errors might be fixed and integrity might be fixed.
	 * @throws IOException
	 */
	public final int handle(ErrorList errors) throws IOException, SQLException, IMException {
		int recoveryResult = 0;

		// Runs in check-only mode too, so the printed report shows the setting and method that
		// would be used.
		recoveryResult = calcRecoveryMethod(errors);

		// Printed after calcRecoveryMethod() so that the setting name and value are filled in.
		if (m_debugOut != null) {
			print(m_debugOut);
		}
		if (recoveryResult == RECOVER_ERROR) {
			DEBUG("calcRecoveryMethod() returned error");
			return RECOVER_ERROR;
		} else if (recoveryResult == RECOVER_LATER) {
			DEBUG("calcRecoveryMethod() returned this inconsistency to be recovered by other error");
			return RECOVER_LATER;
		} else if (recoveryResult != RECOVER_OK) {
			// Invalid return value
			DEBUG("calcRecoveryMethod() returned invalid code");
			return RECOVER_ERROR;
		}

		if (m_recoveryMethod == null) {
			DEBUG("calcRecoveryMethod() returned OK, but no recovery method was set");
			return RECOVER_ERROR;
		}
		// Checked before check-only mode, so ignored errors become warnings in both modes.
		if ("ignore".equals(m_recoveryMethod)) {
			DEBUG("Ignoring error");
			return ignore();
		}

		// Check-only mode leaves the error unrecovered, so ErrorList keeps it as remaining.
		if (errors.isCheckOnly()) {
			DEBUG("Recovery method would be used in recovery mode is: " + m_recoveryMethod);
			return RECOVER_ERROR;		// Recovery should always fail in check mode.
		} else {
			return recover();
		}
	}


	/**
	 * Select the valid recovery method that should be used to recover the errors.
	 * This should basically read the settings from configuration.
	 *
	 * This method should not check if recovery would fail. Recovering may fail
	 * due to some external factor, like the other end of the network might be broken. Such
	 * things must be reported. So, if this method does not fail, it must be assumed that
	 * valid recovery method has been selected. In other words, chances for successful
	 * recovery are pretty high.
	 *
	 *
	 * RECOVER_OK method was set.
	 * RECOVER_LATER means that the actual recovery should be done by other error.
	 * RECOVER_ERROR means that some happend during the recovery method selection and the
	 * recover() should not be called for this inconsistency.
	 *
	 * @param errors        List of all errors that is currently found.
	 * @return              Return value RECOVER_OK, RECOVER_ERROR or RECOVER_LATER.
	 * @throws IOException
	 */
    public abstract int calcRecoveryMethod(ErrorList errors) throws IOException, SQLException, IMException;


	/**
	 * Do the actual recovery process for this inconsistency.
	 * @return              Return value RECOVER_OK or RECOVER_ERROR.
	 * @throws IOException
	 */
    public abstract int recover() throws IOException, SQLException, IMException;


	/**
	 * Implements comparison of IntegrityErrors according to "priority".
	 */
	public int compareTo(IntegrityError e) {
		if (m_priority != e.m_priority) {
			// Priorities are small positive values (at most 1000 as configured), so the
			// subtraction cannot overflow.
			return m_priority - e.m_priority;
		}

		// Since in some rare cases the ownership attribute that defines the id
		// of the device where the error should be handled can be null, this
		// must allow null values.
		if (m_deviceId == null) {
			// A null device sorts before any non-null device. Two nulls compare equal.
			return (e.m_deviceId == null ? 0 : -1);
		}
		return (e.m_deviceId == null? 1 : m_deviceId.compareTo(e.m_deviceId));
	}


}
