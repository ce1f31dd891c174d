/*
 * Reports a folder study-table entry that has no STUDYDB reference: calcRecoveryMethod reads the
 * setting named after the folder, and recover then adds the folder reference to the study's
 * STUDYDB counter when that setting is addReference.
 */
package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;

@Deprecated
public class FolderEntryWithoutReference extends IntegrityError {

	String m_study;
	String m_folder;

	public FolderEntryWithoutReference(String study, String folder) {
		m_study = study;
		m_folder = folder;
	}

	public String toString() {
		return "Folder study table entry without STUDYDB reference: " + m_folder;
	}

	/**
	 * Add a FOLDER Reference to STUDYDB of this study.
	 */
	public int calcRecoveryMethod(ErrorList errors) throws IOException {
		m_settingName = "Reference.STUDYDB.MissingFolderReference." + m_folder.replace(' ','.'); // "IMD Image Collection" -> "IMD.Image.Collection"
		m_validSettings.add("addReference");
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;

		// Returns OK even when the setting is unset or invalid; handle() then finds a null
		// recovery method and reports RECOVER_ERROR.
		return RECOVER_OK;
	}

	public int recover() throws IOException {
		DEBUG("Recovering FolderEntryWithoutReference started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null) {
			return RECOVER_ERROR;
		}

		if ("addReference".equals(m_recoveryMethod)) {
			DEBUG("Add folder reference to STUDYDB");
			if (!ReferenceCounter.addReference("STUDYDB", m_study, m_folder)) {
				DEBUG("Adding folder reference to STUDYDB reference counter failed");
				return RECOVER_ERROR;
			}
			return RECOVER_OK;

		} else {
			DEBUG("Invalid recovery method for Folder Entry Without Reference Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}
	}

	public int compareTo(IntegrityError e) throws ClassCastException {
		int res = super.compareTo(e);
		if (res != 0) {
			return res;
		}
		// A tie on priority and device means the other error also has priority 600, which the
		// table gives only to this class, so the cast holds; order then goes by study, then
		// folder.
		FolderEntryWithoutReference oe = (FolderEntryWithoutReference) e;
		if (!m_study.equals(oe.m_study)) {
			return m_study.compareTo(oe.m_study);
		}
		return m_folder.compareTo(oe.m_folder);
	}
}
