/*
 * Handles an object file whose object table entry holds more than one 'database' reference. The
 * ReferenceError constructor runs checkReference, so a wrong counter type or referrer fails at
 * construction. calcRecoveryMethod must run before recover: recover returns RECOVER_ERROR while no
 * recovery method is set.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.util.Map;

/**
 * An object file held more than once by its object table entry ('database' reference count
 * above 1). The setting "&lt;config prefix&gt;.Multiple" (valid: setSingleReference) chooses the
 * recovery: taking the extra references away.
 */
public class MultipleDatabaseReferences extends ReferenceError
{
	public MultipleDatabaseReferences(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}

	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Multiple Database References: " + m_reference.getType());
		if (!"database".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to Multiple Database References: " + m_reference.getReference());
	}

	public String toString()
	{
		return "Object file " + m_study + "/" + m_object + " has " + m_reference.getCount() + " 'database' references";
	}

	public int calcRecoveryMethod(ErrorList errors) throws IOException
	{
		// For the 'database' referrer the prefix is "Reference.OBJECTFILE.database", so the
		// setting read is "Reference.OBJECTFILE.database.Multiple".
		m_settingName = m_reference.getConfigPrefix() + ".Multiple";
		m_validSettings.add("setSingleReference");
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}

	public int recover() throws IOException
	{
		DEBUG("Recovering MultipleDatabaseReferences started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		if ("setSingleReference".equals(m_recoveryMethod))
		{
			// the count as it is now; the last reference stays
			ReferenceCounter counter = new ReferenceCounter(m_reference.getType(), m_reference.getId());
			// Reloads the counter because the count may have changed since the check found it.
			counter.load();
			Map<String, Integer> referrers = counter.copyReferrers();
			Integer count = referrers.get(m_reference.getReference());
			// Removes count minus one references: a count of 3 runs i=3 and i=2, leaving one. A
			// count of 1, or none at all, removes nothing.
			for (int i = (count == null) ? 0 : count.intValue(); i > 1; i--)
			{
				// Stops at the first failed removal; references removed before it stay removed.
				if (!ReferenceCounter.removeReference(m_reference.getType(), m_reference.getId(), m_reference.getReference()))
				{
					DEBUG("Removing an extra 'database' reference failed");
					return RECOVER_ERROR;
				}
			}
			return RECOVER_OK;
		}

		DEBUG("Invalid recovery method for Multiple Database References: " + m_recoveryMethod);
		return RECOVER_ERROR;
	}
}
