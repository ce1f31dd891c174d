/*
 * Stands for a reference-counter entry with an unrecognised referrer. checkReference rejects any
 * reference without a type or referrer name, and calcRecoveryMethod picks the recovery from a
 * setting named after both, accepting only removeReference.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;

/**
 * A referrer no job of this program is known to hold. The setting
 * "Reference.&lt;type&gt;.Unknown.&lt;referrer&gt;" (valid: removeReference) chooses the recovery.
 */
public class UnknownReferenceError extends ReferenceError
{
	public UnknownReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}

	void checkReference() throws IMException
	{
		if (m_reference.getType() == null || m_reference.getReference() == null)
			throw new IMException("Invalid reference was passed to Unknown Reference Error: " + m_reference);
	}

	public String toString()
	{
		return "Unknown reference '" + m_reference.getReference() + "' (" + m_reference.getCount() + ") on the "
			+ m_reference.getType() + " reference counter of " + m_reference.getId();
	}

	public int calcRecoveryMethod(ErrorList errors) throws IOException
	{
		// For example, type STUDYDB and referrer x give "Reference.STUDYDB.Unknown.x", so each
		// referrer is configured on its own.
		m_settingName = "Reference." + m_reference.getType() + ".Unknown." + m_reference.getReference();
		m_validSettings.add("removeReference");
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		// RECOVER_OK is returned whatever value the setting lookup yields.
		return RECOVER_OK;
	}
}
