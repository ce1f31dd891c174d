package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.CreateTaskFile;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;

/**
 * Error for an object in a study that is not archived correctly.
 */
public class ArchiveError extends IntegrityError
{

	/**
	 * Study, object and code are all dereferenced in compareTo, so none of them may be null.
	 */
	String m_study;
	String m_object;
	String m_code;


	/**
	 * Creates a new ArchiveError instance. 
	 * 
	 * @param study	Study containing the object to be checked
	 * @param object	Object to be checked for archival
	 * @param code	The error code. (e.g. OBJECT_NOT_IN_DIR, NO_ARCHIVE_CONFIGURED, ...)
	 */
	public ArchiveError(String study, String object, String code)
	{
		m_study = study;
		m_object = object;
		m_code = code;
	}
	
	@Override
	public String toString()
	{
		return "Object is not archived correctly: " + m_study + "/" + m_object + " " +
			"[" + m_code + "]"; 
	}


	/**
	 * (non-Javadoc)
	 * @see mellevex.checkintegrity.IntegrityError#calcRecoveryMethod(mellevex.checkintegrity.ErrorList)
	 */
	@Override
	public int calcRecoveryMethod(ErrorList list) throws IOException, IMException
	{
		// Each known code sets the setting name and the values allowed for it. Any other code
		// leaves m_settingName unset, and the null check below turns that into a return of 2.
		if ("NO_ARCHIVE_CONFIGURED".equals(m_code))
		{
			m_settingName = "ArchiveChecker.NoArchiveConfigured";
			m_validSettings.add("assumeOK");
		}
		else if ("OBJECT_NOT_IN_DIR".equals(m_code))
		{
			// For a missing object, the setting name depends on the study's ProcessMode. A null
			// mode gives ".Unknown", "Deleted" gives ".Deleted", and anything else gives
			// ".NotDeleted". All three allow only "reforward".
			StoreState  stateStore = new StoreState(m_study);
			stateStore.load();
			
			String processMode = stateStore.getAttribute("ProcessMode");
			
			if (null == processMode)
				m_settingName = "Archive.ObjectNotInDir.Unknown";
			else if ("Deleted".equals(processMode))
				m_settingName = "Archive.ObjectNotInDir.Deleted"; 
			else 
				m_settingName = "Archive.ObjectNotInDir.NotDeleted";
			
			m_validSettings.add("reforward");
		}
		else if ("LOCAL_DB_MISMATCH_ARCHIVE_FILTER".equals(m_code))
		{
			m_settingName = "ArchiveChecker.ArchiveList.DontArchive.UsingLocalDb";
			m_validSettings.add("assumeOK");
		}
		else if ("CALLER_DB_MISMATCH_ARCHIVE_FILTER".equals(m_code))
		{
			m_settingName = "ArchiveChecker.ArchiveList.DontArchive.UsingCallerDb";
			m_validSettings.add("assumeOK");
		}
		else if ("CALLER_FILES_MISMATCH_ARCHIVE_FILTER".equals(m_code))
		{
			m_settingName = "ArchiveChecker.ArchiveList.DontArchive.UsingCallerFiles";
			m_validSettings.add("assumeOK");
		}

		if (m_settingName == null)
		{
			DEBUG("This kind of Archive Error is not handled and could not be recovered");
			return RECOVER_ERROR;
		}

		m_settingValue = list.getSetting(m_settingName, m_validSettings);
		// The configured value is used as the method unchanged.
		m_recoveryMethod = m_settingValue; 
		return RECOVER_OK;
	}

	/**
	 * (non-Javadoc)
	 * @see mellevex.checkintegrity.IntegrityError#recover()
	 */
	@Override
	public int recover() throws IOException
	{
		DEBUG("Recovering ArchiveError started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		if ("reforward".equals(m_recoveryMethod))
		{
			DEBUG("Start re-forwarding " + m_object + " toward the archive");
			return reforwardObject();
		}
		else if ("assumeOK".equals(m_recoveryMethod))
			return RECOVER_OK;
		else 
		{
			DEBUG("Invalid recovery method for Archive Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}	
	}

	
	/**
	 * Reforwards an object toward the next node on the path to the archive
	 * by adding a OBJECTFILE autofwd reference to it and creating a task for
	 * DcAutoForward
	 */
	private int reforwardObject() throws IOException 
	{
		DEBUG("Start autoforwarding " + m_object );

		// The reference key is "<study>/<object>", the same form reindexObject uses for its dcreg
		// reference.
		ReferenceCounter.addReference(
			"OBJECTFILE",
			m_study + "/" + m_object,
			"autofwd");
			
		// Study and object are quoted here, unlike the AUTO_FORWARD task built by
		// AutoFwdReferenceError.
		CreateTaskFile.createTaskFileNative(
			"AUTO_FORWARD",
		    "cases.DcAutoForward -f \"" + m_object + "\" -s \"" + m_study + "\"",
			"class");

		return RECOVER_OK;
	}

	
	/**
	* Comparison:
	* 1. compare study
	* 2. compare object
	* 3. compare code
	*/
	@Override
	public int compareTo(IntegrityError integrityError) throws ClassCastException
	{
		// The cast below relies on super.compareTo returning 0 only for two ArchiveErrors. Any
		// other class throws ClassCastException.
		int res = super.compareTo(integrityError);
		if (res != 0)
			return res;

		ArchiveError archiveError = (ArchiveError) integrityError;
		
		// Ordering is by study, then object, then code, each compared as plain strings.
		if (!m_study.equals(archiveError.m_study))
			return m_study.compareTo(archiveError.m_study);
		
		if (!m_object.equals(archiveError.m_object))
			return m_object.compareTo(archiveError.m_object);

		return m_code.compareTo(archiveError.m_code);
	}

}
