/*
 * Represents a missing reference-counter file, either a study's STUDYDB counter (object name null)
 * or an object's OBJECTFILE counter, and decides and performs its repair. calcRecoveryMethod reads
 * the study's ProcessMode through StoreState and picks the setting name and allowed values for
 * each case. It then asks the ErrorList for the configured choice and stores the result in
 * m_recoveryMethod. recover acts only on that stored method, so calcRecoveryMethod must run first.
 * compareTo orders these errors by type, study and then object name.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

/** This class is for cases where the STUDYDB reference counter is not
 * present while the study table contains entries for the study or when
 * the OBJECTFILE reference counter is not present. */
public class NoRefCountFileError extends IntegrityError {
    /** Error type: STUDYDB or OBJECTFILE */
    String m_type;

    /** Study instance UID */
    String m_study;

    /** Object's file name if applicable */
    String m_object;

    /**
     * Pass null as objectName for the study-level case; toString picks its message from whether
     * the object name is null, not from thetype.
     */
    public NoRefCountFileError(String thetype, String studyUid, String objectName) {
        m_type= thetype;
        m_study= studyUid;
        m_object= objectName;
    }

    public String toString() {
        if (m_object == null)
            return "There are database entries in the study table but no STUDYDB reference counter found for " + m_study;
        return "No OBJECTFILE reference counter found for " + m_study + "/" + m_object;
    }

    public int calcRecoveryMethod(ErrorList errors) throws IOException, SQLException, IMException {
        StoreState state = new StoreState(m_study);
        state.load();
        // A missing ProcessMode attribute yields "Unknown", which every check below treats as not
        // Deleted.
        String processmode= state.getAttribute("ProcessMode", "Unknown");

        if ("OBJECTFILE".equals(m_type)) {
            // the object file may only be removed if the study is Deleted
            if (!"Deleted".equals(processmode)) {
                DEBUG("Study not Deleted: this case is not yet handled");
                return RECOVER_ERROR;
            }
            m_settingName= "ObjectFile.NoRefCount.Deleted";
            m_validSettings.add("removeIfArchived");
        }
        else if ("STUDYDB".equals(m_type)) {
            // the reference counter can be recreated if the study is not deleted
            if ("Deleted".equals(processmode)) {
                DEBUG("Deleted study table entries without STUDYDB reference counter not yet handled");
                throw new IMException("Invalid call: NoRefCountFileError " + m_type + " should not be raised for Deleted studies");
            }

            // If a MissingStudyTableEntryError exists for the same study, this error returns
            // RECOVER_LATER so that the other error is recovered first.
            for (Iterator it= errors.iterator(); it.hasNext();) {
                IntegrityError error= (IntegrityError)it.next();
                if (!(error instanceof MissingStudyTableEntryError)) continue;
                MissingStudyTableEntryError esteError= (MissingStudyTableEntryError)error;

                if (m_study.equals(esteError.m_study))
                    return RECOVER_LATER;
            }

            m_settingName= "StudyDb.NoRefCount";
            m_validSettings.add("reindexStudy");
        }
        else
            throw new IMException("Invalid call: NoRefCountFileError with reference counter type " + m_type);

        // get the recovery method
        m_settingValue= errors.getSetting(m_settingName, m_validSettings);

        // The configured value "removeIfArchived" becomes "remove" only when ArchiveChecker
        // confirms the object is archived; an unarchived object returns RECOVER_ERROR. Any other
        // configured value is stored unchanged as the recovery method.
        if ("removeIfArchived".equals(m_settingValue)) {
            ArchiveChecker checker= new ArchiveChecker(errors, m_debugOut, m_study, m_object);
            if (checker.isArchived()== false) {
                DEBUG("The object file is not archived: " + m_object);
                return RECOVER_ERROR;
            }
            m_recoveryMethod= "remove";
        }
        else
            m_recoveryMethod= m_settingValue;

        return RECOVER_OK;
    }

    public int recover() throws IOException, SQLException {
        DEBUG("Recovering NoRefCountFileError started. Recovery method is " + m_recoveryMethod);

        // m_recoveryMethod stays null until calcRecoveryMethod has set it, so calling recover
        // first returns RECOVER_ERROR.
        if (m_recoveryMethod == null)
            return RECOVER_ERROR;

        if ("remove".equals(m_recoveryMethod)) {
            DEBUG("Removing " + m_study + "/" + m_object);
            // The file path is the study's DATA repository location joined with the object file
            // name by a slash.
            String studyDir= RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
            File file= new File(studyDir + "/" + m_object);
            if (file.delete()== false) {
                // error
                DEBUG("Error deleting file: " + file.getAbsolutePath());
                return RECOVER_ERROR;
            }

            // The STUDYDIR reference and object-table rows are removed only after the file delete
            // succeeds; a failed delete returns early and leaves both in place.
            DEBUG("File deleted Successfully. Removing STUDYDIR reference for the deleted file");
            ReferenceCounter.removeReference("STUDYDIR", m_study, m_object);

            DEBUG("Removing object table entries, for deleted file if any");
            PreparedStatement stmt= IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL")
                                           + " where STYIUID=? and FNAME=?");
            try {
                stmt.setString(1, m_study);
                stmt.setString(2, m_object);
                stmt.executeUpdate();
            }
            finally {
                stmt.close();
            }

            // we are done
            return RECOVER_OK;
        }

        if ("removeDbEntry".equals(m_recoveryMethod)) {
            // TODO Removing DB entry
            DEBUG("removeDbEntry error handler not yet implemented for NoRefCountFileError");
            return RECOVER_ERROR;
        }

        if ("reindexStudy".equals(m_recoveryMethod)) {
            return CIHelper.reindexStudy(this, m_study)? RECOVER_OK : RECOVER_ERROR;
        }

        DEBUG("Invalid recovery method for No Reference Counter File Error: " + m_recoveryMethod);
        return RECOVER_ERROR;
    }

    public int compareTo(IntegrityError error) throws ClassCastException {
        int result= super.compareTo(error);
        if (result!= 0) return result;

        // The cast throws ClassCastException if error is not a NoRefCountFileError.
        NoRefCountFileError norefError= (NoRefCountFileError)error;
        if (!m_type.equals(norefError.m_type)) return m_type.compareTo(norefError.m_type);
        if (!m_study.equals(norefError.m_study)) return m_study.compareTo(norefError.m_study);

        // a missing object name sorts first
        if (m_object == null)
            return (norefError.m_object== null)? 0 : -1;
        // A null object name sorts first: null against "x" gives -1, "x" against null gives 1, and
        // two nulls compare equal.
        return (norefError.m_object== null)? 1 : m_object.compareTo(norefError.m_object);
    }
}
