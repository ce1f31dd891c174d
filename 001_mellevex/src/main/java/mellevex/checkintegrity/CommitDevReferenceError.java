/*
 * Handles errors on commit_dev_<type> references of an object file. calcRecoveryMethod compares
 * the text after commit_dev_ with the ExternalStore entry of archive.cfg under ARCHIVE_VAR to
 * choose a setting name, then reads the configured choice from the ErrorList. It may run an
 * ArchiveChecker before settling on removeReference. recover acts only on removeReference and
 * returns RECOVER_ERROR while no method is set, so calcRecoveryMethod has to run first.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.sql.SQLException;

public class CommitDevReferenceError extends ReferenceError
{
	public CommitDevReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}

	/**
	 * (non-Javadoc)
	 * @see mellevex.checkintegrity.ReferenceError#checkReference()
	 */
	@Override
	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to CommitDev Reference Error: " + m_reference.getType());
	
		String reference = m_reference.getReference();
		// Any suffix, or none, may follow commit_dev_; calcRecoveryMethod depends on this prefix
		// when it cuts it off.
		if (reference == null || !reference.startsWith("commit_dev_"))
			throw new IMException("Invalid reference was passed to Commit Dev Reference Error: " + m_reference.getReference());
	}


	/**
	 * calcRecoveryMethod
	 * 
	 * @param list
	 * @return
	 * @throws IOException 
	 * @throws IMException 
	 * @throws SQLException 
	 */
	@Override
	public int calcRecoveryMethod(ErrorList list) throws IOException, SQLException, IMException
	{
		// For commit_dev_xyz, the suffix xyz is compared with the configured external store.
		String optype = m_reference.getReference().substring("commit_dev_".length());

		String externalStore = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore");

		// Setting names derive from the reference's config prefix: prefix.NoArchiveConfigured,
		// prefix.ArchiveMismatch, or the bare prefix on a match. Only a match allows assumeOK and
		// removeReferenceIfArchived.
		if (externalStore == null)
		{
			m_settingName = m_reference.getConfigPrefix() + ".NoArchiveConfigured";
			m_validSettings.add("removeReference");
		}
		else if (!externalStore.equals(optype))
		{
			m_settingName = m_reference.getConfigPrefix() + ".ArchiveMismatch";
			m_validSettings.add("removeReference");
		}
		else   // optype.equals(externalStore)
		{
			m_settingName = m_reference.getConfigPrefix();
			m_validSettings.add("assumeOK");
			m_validSettings.add("removeReferenceIfArchived");
		}

		// getSetting receives the allowed values for the chosen setting name.
		m_settingValue = list.getSetting(m_settingName, m_validSettings);

		if ("removeReferenceIfArchived".equals(m_settingValue))
		{
			// Test if object is archived
			ArchiveChecker ac = new ArchiveChecker(list, m_debugOut, m_study, m_object);

    	// An unarchived object leaves m_recoveryMethod unset and returns RECOVER_ERROR.
    	if (!ac.isArchived())
      {
      	DEBUG("Object is not archived, doing nothing.");
    	  return RECOVER_ERROR;
      }
    	
    	m_recoveryMethod = "removeReference";
		}
		else if ("assumeOK".equals(m_settingValue))
		{
			// assumeOK returns RECOVER_LATER without setting any recovery method.
			return RECOVER_LATER;
		}
		else
		{
			// Any other value, such as removeReference, becomes the method directly.
			m_recoveryMethod = m_settingValue; 
		}

		return RECOVER_OK;
	}

	
	/**
	 * recover()
	 * 
	 * @return
	 * @throws IOException
	 * @throws SQLException 
	 * @throws IMException 
	 */
	@Override
	public int recover() throws IOException, SQLException, IMException
	{
		DEBUG("Recovering CommitDevReferenceError started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		// removeReference is the only method acted on; every other value is logged and returns
		// RECOVER_ERROR.
		if ("removeReference".equals(m_recoveryMethod))
			return removeReference();
		else 
		{
			DEBUG("Invalid recovery method for Reference Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}	
	}
}
