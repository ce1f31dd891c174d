package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

/**
 * Class is designed to gather information about database reference and study table mismatches
 */
public class DBAndStudyTableReferencesDiff extends IntegrityError {
	String m_study;
	int m_numDBRefs;	// number of 'database' references found for study (0 or 1)
	int m_numDBEntries;	// number of Dcstudy entries (0 or 1)

	public DBAndStudyTableReferencesDiff(String study, int numDBRefs, int numDBEntries) {
		m_study = study;
		m_numDBRefs = numDBRefs;
		m_numDBEntries = numDBEntries;
	}
	
	public String toString() {
		return "Number of 'database' references (" + m_numDBRefs + ") and study table entries (" + m_numDBEntries + ") are mismatch for " + m_study;
	}

	/**
	 * Only two combinations are accepted: no reference with exactly one study table entry, or one
	 * reference with no entry. Any other pair throws before the storestate is read.
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws java.io.IOException, mellevex.exception.IMException {
		if(m_numDBRefs == 0) {
			// if there is no 'database' reference, then there should be a single Dcstudy entry (according to the number of study folders on the disk)
			if(m_numDBEntries != 1) {
				throw new mellevex.exception.IMException("Invalid number of DB entries (" + m_numDBEntries + ") has been passed to DBAndStudyTableReferencesDiff when number of database references is 0");
			}
		} else if(m_numDBRefs == 1) {
			// if there is a single 'database' reference then there mustn't be any Dcstudy entry
			if(m_numDBEntries != 0) {
				throw new mellevex.exception.IMException("Invalid number of DB entries (" + m_numDBEntries + ") has been passed to DBAndStudyTableReferencesDiff when number of database references is 1");
			}
		} else {
			// number of database references is neither 0 nor 1
			throw new mellevex.exception.IMException("Invalid number of database references (" + m_numDBRefs + ") has been passed to DBAndStudyTableReferencesDiff");
		}
		
		// The storestate's ProcessMode selects the setting. Only the exact value "Deleted" counts
		// as deleted; a missing attribute counts as not deleted.
		StoreState study = new StoreState(m_study);
		study.load();
		String processMode = study.getAttribute("ProcessMode");
		
		// A reference with no entry for a study that is not Deleted selects no setting, so it ends
		// in the unrecoverable return below.
		if(m_numDBRefs != 0) {
			DEBUG("There is a database reference, but no study table entry");
			if("Deleted".equals(processMode)) {
				m_settingName = "Reference.STUDYDB.database.NoDbEntry.Deleted";
				m_validSettings.add("removeReference");
			}
		} else {
			DEBUG("There is no database reference, but study table entry exists");

			if("Deleted".equals(processMode)) {
				m_settingName = "Reference.STUDYDB.database.Missing.Deleted";
				m_validSettings.add("removeDbEntry");
			} else {
				m_settingName = "Reference.STUDYDB.database.Missing.NotDeleted";
				m_validSettings.add("addReference");				
			}
		}
		
		// Returns 2 when no setting applies. Returns 0 once a recovery method has been taken from
		// the error list.
		if(m_settingName == null) {
			DEBUG("This kind of DBAndStudyTableReferencesDiff error could not be recovered");
			return RECOVER_ERROR;
		}
		
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}

	public int recover() throws java.io.IOException, java.sql.SQLException {
		DEBUG("Recovering DBAndStudyTableReferencesDiff started. Recovery method is " + m_recoveryMethod);
		if(m_recoveryMethod == null) {
			return RECOVER_ERROR;
		}
		
		if("removeReference".equals(m_recoveryMethod)) {
			DEBUG("Removing database reference from STUDYDB reference counter");
			if(ReferenceCounter.removeReference("STUDYDB", m_study, "database") == false) {
				DEBUG("STUDYDB/database reference could not be removed");
				return RECOVER_ERROR;
			} else {
				return RECOVER_OK;
			}
		} else if("addReference".equals(m_recoveryMethod)) {
			DEBUG("Adding database reference to STUDYDB reference counter");
			if(ReferenceCounter.addReference("STUDYDB", m_study, "database") == false) {
				DEBUG("STUDYDB/database reference could not be added");
				return RECOVER_ERROR;
			} else {
				return RECOVER_OK;
			}
		} else if("removeDbEntry".equals(m_recoveryMethod)) {
			DEBUG("Deleting Dcstudy entry for " + m_study);
			// Deletes only rows for this study UID whose FOLDER is empty. The affected row count
			// is not checked, so 0 is returned even when no row matched.
			java.sql.PreparedStatement stmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? AND FOLDER=''");
			try {
				stmt.setString(1, m_study);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			return RECOVER_OK;
		}
		
		DEBUG("Invalid recovery method for Database Reference and Study Table Entry Mismatch Error: " + m_recoveryMethod);
		return RECOVER_ERROR;
	}


	
	/**
		Compares two IntegrityError object.
		Throws exception if the two are of different class types.
		This method primarily relies on the parent compareTo function
		but when the two passed DBAndStudyTableReferencesDiff objects have
		the same study UID, then their numbers of database references and
		study table entries are compared.
	*/
	public int compareTo(IntegrityError cmpWith) throws ClassCastException {
		int result = super.compareTo(cmpWith);
		if(result != 0) {
			return result;
		}
		
		DBAndStudyTableReferencesDiff cmp = (DBAndStudyTableReferencesDiff) cmpWith;
		// Orders by study UID ascending, then by reference count and entry count descending. For
		// example, refs 1 against 0 gives 0 - 1 = -1, so the error with the reference sorts first.
		if(m_study.equals(cmp.m_study) == false) {
			return m_study.compareTo(cmp.m_study);
		}
		
		if(m_numDBRefs != cmp.m_numDBRefs) {
			return cmp.m_numDBRefs - m_numDBRefs;
		}

		return cmp.m_numDBEntries - m_numDBEntries;
	}
	

}
