package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.util.Vector;

public class DeletedFlagMismatchError extends IntegrityError {
	String m_study;
	boolean m_isProcessModeDeleted;			// true if the process mode in the StoreState file set to Deleted
	boolean m_isDatabaseDeleted;			// true if the database recored marks the study as Deleted
	boolean m_hasDatabaseReference;			// true if database has reference to the study on the current device

	public DeletedFlagMismatchError(String study, boolean isProcessModeDeleted, boolean isDatabaseDeleted, boolean hasDatabaseReference) {
		m_study = study;
		m_isProcessModeDeleted = isProcessModeDeleted;
		m_isDatabaseDeleted = isDatabaseDeleted;
		m_hasDatabaseReference = hasDatabaseReference;
	}
	
	public String toString() {
		String errText = "Deleted flag mismatch: ";
		errText += m_isProcessModeDeleted ? "ProcessMode is 'Deleted'; " : "ProcessMode is NOT Deleted; ";
		errText += m_isDatabaseDeleted ? "Study table entry is 'Deleted'; " : "Study table entry is NOT Deleted; ";
		errText += m_hasDatabaseReference ? "has 'database' reference" : " has NO 'database' reference";
		return errText;
	}

	/**
	 * Decision table (storestate deleted, table deleted, reference). (T,T,F) and (F,F,T) are
	 * consistent and throw. (T,T,T) is ExtraStudyDBReference and (T,F,any) is
	 * StudyTableNotDeleted. (F,T,T) is HasStudyDBReference, (F,T,F) is NoStudyDBReference and
	 * (F,F,F) is MissingStudyDBReference.
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws java.io.IOException, mellevex.exception.IMException, java.sql.SQLException {
		String prefix = "DeletedFlagMismatch.";
		
		// process mode files are the supreme way to determine deleted state of the study
		if(m_isProcessModeDeleted) {
			if(m_isDatabaseDeleted) {
				if(!m_hasDatabaseReference) {
					// Everything matches. No problem should be found here.
					throw new mellevex.exception.IMException("No mismatch in deleted flags");
				}

				// DB and StoreState are matching about deleted status, but study db reference is present
				m_settingName = prefix + "ExtraStudyDBReference";
				m_validSettings.add("removeReference");
				m_validSettings.add("removeReferenceIfArchived");
			} else {
				// study table indicates that the study has not been deleted while the process mode file says otherwise
				m_settingName = prefix + "StudyTableNotDeleted";
				m_validSettings.add("setDBDeleted");
			}
		} else {
			if(m_isDatabaseDeleted) {
				// study is marked as deleted in the study table

				String opt_prefix = prefix + "StudyTableDeleted.";
				if(m_hasDatabaseReference) {
					m_settingName = opt_prefix + "HasStudyDBReference";
					m_validSettings.add("reindexStudy");
				} else {
					m_settingName = opt_prefix + "NoStudyDBReference";
					m_validSettings.add("reindexStudy");
					m_validSettings.add("setStorestateDeleted");
				}

			} else {
				// database table also indicates that the study should not be considered as deleted. If so, then there should be a database reference
				if(m_hasDatabaseReference) {
					// Everything matches. No problem should be found here.
					throw new mellevex.exception.IMException("No mismatch in deleted flags");
				}

				// missing database reference to study stored on the current device
				m_settingName = prefix + "MissingStudyDBReference";
				m_validSettings.add("addReference");
			}
		}

		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		// removeReferenceIfArchived is resolved here rather than in recover(). Every file not
		// starting with "." must pass ArchiveChecker before the method becomes "removeReference".
		// Otherwise 2 is returned and no method is set.
		if("removeReferenceIfArchived".equals(m_settingValue)) {
			java.io.File study = new java.io.File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study));
			String files[] = study.list();
			if(files == null) {
				DEBUG("Cannot list files of the study - fail");
				return RECOVER_ERROR;
			}
			boolean allArchived = true;

			// Checking continues after the first failure so that every unarchived file is logged.
			for(int i=0; i<files.length; ++i) {
				if(files[i].startsWith(".")) {
					continue;
				}
				DEBUG("Check if file is archived: " + files[i]);
				ArchiveChecker ac = new ArchiveChecker(errorList, m_debugOut, m_study, files[i]);
				if(ac.isArchived() == false) {
					DEBUG("File is not properly archived: " + files[i]);
					allArchived = false;
				}
			}
			if(allArchived) {
				DEBUG("All files in the study archived properly: releasing study database");
				m_recoveryMethod = "removeReference";
			} else {
				DEBUG("There are objects not properly archived - fail");
				return RECOVER_ERROR;
			}
		} else {
			m_recoveryMethod = m_settingValue;
		}
		return RECOVER_OK;
	}

	public int recover() throws java.io.IOException, java.sql.SQLException, mellevex.exception.IMException {
		DEBUG("Recovering DeletedFlagMismatchError started. Recovery method is " + m_recoveryMethod);
		if(m_recoveryMethod == null) {
			return RECOVER_ERROR;
		}
		
		if("reindexStudy".equals(m_recoveryMethod)) {
			return CIHelper.reindexStudy(this, m_study) ? RECOVER_OK : RECOVER_ERROR;
		} else if("removeReference".equals(m_recoveryMethod)) {
			return ReferenceCounter.removeReference("STUDYDB", m_study, "database") ? RECOVER_OK : RECOVER_ERROR;
		} else if("addReference".equals(m_recoveryMethod)) {
			// A missing reference is created with createReference, not incremented with
			// addReference.
			return ReferenceCounter.createReference("STUDYDB", m_study, "database") ? RECOVER_OK : RECOVER_ERROR;
		} else if("setDBDeleted".equals(m_recoveryMethod)) {
			// This branch reports no result of its own and reaches the final return 0.
			CIHelper.setStudyTableEntryDeleted(m_study, true);
		} else if("setStorestateDeleted".equals(m_recoveryMethod)) {
			StoreState study = new StoreState(m_study);
			// Writes ProcessMode Deleted into the storestate through modify parameters. The file
			// is not loaded first.
			Vector params = new Vector();
			params.add("--processmode");
			params.add("Deleted");
			study.setMode(1);
			return study.modify(params) ? RECOVER_OK : RECOVER_ERROR;
		} else {
			DEBUG("Invalid recovery method for Process Mode and Study Table Entry Mismatch Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}

		return RECOVER_OK;
	}
	
	/**
		Compares two IntegrityError object.
		Throws exception if the two are of different class types.
		This method primarily relies on the parent compareTo function
		but when the two passed DeletedFlagMismatchError objects have
		the same study UID, then their process mode, database reference
		and study table deleted flags are compared.
	*/
	public int compareTo(IntegrityError cmpWith) throws ClassCastException {
		int result = super.compareTo(cmpWith);
		if(result != 0) {
			return result;
		}
		
		DeletedFlagMismatchError cmp = (DeletedFlagMismatchError) cmpWith;
		if(m_study.equals(cmp.m_study) == false) {
			return m_study.compareTo(cmp.m_study);
		}

		// Study equal: storestate deleted sorts after not deleted, then the same for reference
		// presence, then for the table deleted flag.
		if(m_isProcessModeDeleted != cmp.m_isProcessModeDeleted) {
			return m_isProcessModeDeleted ? 1 : -1;
		}

		if(m_hasDatabaseReference != cmp.m_hasDatabaseReference) {
			return m_hasDatabaseReference ? 1 : -1;
		}

		if(m_isDatabaseDeleted != cmp.m_isDatabaseDeleted) {
			return m_isDatabaseDeleted ? 1 : -1;
		}
		
		return 0;
	}
	

}
