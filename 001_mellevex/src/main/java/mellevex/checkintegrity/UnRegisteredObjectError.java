package mellevex.checkintegrity;

import java.io.IOException;

/**
 * An object file in the study folder without its object table entry, and no registration (dcreg
 * or storescp_reg reference) pending for it. The setting "ObjectFileWithoutObjectEntry" (valid:
 * reindexObject) chooses the recovery: registering the file again by a DCREG task.
 */
public class UnRegisteredObjectError extends IntegrityError
{
	String m_study;
	String m_object;

	public UnRegisteredObjectError(String study, String object)
	{
		m_study = study;
		m_object = object;
	}

	public String toString()
	{
		return "Object file without object table entry (" + m_study + "/" + m_object + ")";
	}

	public int calcRecoveryMethod(ErrorList errors) throws IOException
	{
		m_settingName = "ObjectFileWithoutObjectEntry";
		m_validSettings.add("reindexObject");
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}

	public int recover() throws IOException
	{
		DEBUG("Recovering UnRegisteredObjectError started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		if ("reindexObject".equals(m_recoveryMethod))
			return CIHelper.reindexObject(this, m_study, m_object) ? RECOVER_OK : RECOVER_ERROR;

		DEBUG("Invalid recovery method for Unregistered Object Error: " + m_recoveryMethod);
		return RECOVER_ERROR;
	}

	/**
	 * Orders by the base comparison, then study and object name.
	 */
	public int compareTo(IntegrityError e)
	{
		int res = super.compareTo(e);
		if (res != 0)
			return res;
		UnRegisteredObjectError other = (UnRegisteredObjectError) e;
		if (!m_study.equals(other.m_study))
			return m_study.compareTo(other.m_study);
		return m_object.compareTo(other.m_object);
	}
}
