package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

/**
 * This error is needed when
 *   - directory with object files and reference file is found
 *   - there is no corresponding entry in STUDIES database
 *   - (reference for STUDYDB)
 *
 * This normally means that the whole study has been deleted from archive and that
 * the remains are to be deleted also. However, there may be some special conditions
 * where the study directory does not have the entry to STUDIES database.
 */
public class MissingStudyTableEntryError extends IntegrityError {

	String 			m_study;
	Set<String>		m_objectReferences;
	Set<String> 	m_dirReferences;
	int				m_numFiles;


	public MissingStudyTableEntryError(String study, Set<String> objectReferences, Set<String> dirReferences, int numFiles) {
		m_study = study;
		m_objectReferences = objectReferences;
		m_dirReferences = dirReferences;
		m_numFiles = numFiles;
	}


	/**
	 * Checks if dcreg, storescp_reg or archive get references exist.
	 * These references are there after image capture for Dicom Capture listeners.There are two ways
	 * to configure a listener:
	 *		- in some cases (for example for DI CT scanner) the images are store automatically to the
	 *			archive. In this case the object files are marked with an archive reference.
	 *		- in other cases the listener is configured to "retrieve" the images to the work server or some
	 *			3rd party computer.
	 *
	 * If any of above references is found, this error is left to be recovered by other error
	 * by returning RECOVER_LATER.
	 *
	 */
	public int calcRecoveryMethod(ErrorList errors) throws IOException, SQLException, IMException {

		// dcreg means that this is from dicom capure.
		if (m_objectReferences.contains("dcreg")) {
			// RECOVER_LATER leaves no setting name, so print() reports no configuration setting.
			// ErrorList then drops this error.
			DEBUG("Missing study table entry for study but dcreg reference found on object file(s)");
			return IntegrityError.RECOVER_LATER;
		}
		if (m_objectReferences.contains("storescp_reg")) {
			DEBUG("Missing study table entry for study but storescp_reg reference found on object file(s)");
			return IntegrityError.RECOVER_LATER;
		}
		Iterator<String> it = m_dirReferences.iterator();
		String str;
		while(it.hasNext()) {
			str = it.next();
			// For example, "archive_X_get" defers recovery, while "archive_X" alone does not.
			if (str.startsWith("archive_") && str.endsWith("_get")) {
				DEBUG("Missing study table entry for study but '" + str + "' reference found on study directory");
				return IntegrityError.RECOVER_LATER;
			}
		}

		// If there are object files, there must be some action to do. The study entry to STUDIES
		// database could be accidentally deleted or something like that.
		if (m_numFiles > 0) {
			// The setting depends on the file count. Zero or a negative count selects the
			// NoObjectFiles setting.
			m_settingName = "MissingStudyTableEntry.HasObjectFiles";
			m_validSettings.add("reindexStudy");

			// FIXME Maybe we should search the object files and add missing MakeProxy tasks
			// and Deep Query update tasks. There should be also mechanism to check if they exist in
			// the message queue...

		// If there are no object files, a placeholder entry can be created.
		} else {
			m_settingName = "MissingStudyTableEntry.NoObjectFiles";
			m_validSettings.add("createPlaceholder");
		}
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		// This is null if the setting is unset or invalid, and handle() then returns
		// RECOVER_ERROR.
		m_recoveryMethod = m_settingValue; // ('ignore', 'reindexStudy', 'createPlaceholder' ...)
		return RECOVER_OK;
	}


	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering MissingStudyTableEntryError started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null) {
			return RECOVER_ERROR;
		}

		// The study exists in the work database or Q/R database, but there is no entry in
		// the STUDIES database
		// We should add the entry (reindex) and then the states might be fine.
		if ("reindexStudy".equals(m_recoveryMethod)) {
			// Succeeds only if reindexing reports success.
			return CIHelper.reindexStudy(this, m_study) ? RECOVER_OK : RECOVER_ERROR;

		// The study only had placeholder object files.
		// FIXME For now the only solution is to create a placeholder entry.
		// As the first thing, we check the source attribute of the object and use that while we create
		// the placeholder entry.
		} else if ("createPlaceholder".equals(m_recoveryMethod)) {
			StoreState storeState = new StoreState(m_study);
			storeState.load();
			// The third argument is true only when the ProcessMode attribute is exactly "Deleted".
			CIHelper.createPlaceholderEntry(m_study, storeState.getSourceStudy(true), "Deleted".equals(storeState.getAttribute("ProcessMode")));
			// Reports success whenever no exception was thrown.
			return RECOVER_OK;

		// Unknown recovery method.
		} else {
			DEBUG("Invalid recovery method for No Reference Counter File Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}
	}


	/**
	 * Simple toString which is used when needed in logging.
	 */
	public String toString() {
		return "There is no Study table entry for study " + m_study;
	}
}
