package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

/** Reference counter check for database references, regarding objects */
public class ObjectDatabaseReferenceError extends ReferenceError {
    // m_reference has values in the constructor: type is "OBJECTFILE"
    // reference is "database"

    ErrorType m_errorType;
    public ObjectDatabaseReferenceError(String study, String object, Reference reference,
                                        ErrorType errorType) throws IMException {
        super(study, object, reference);
        m_errorType= errorType;
    }

    /**
     * Accepts only an OBJECTFILE counter with the referrer "database". Anything else throws
     * IMException.
     */
    void checkReference() throws IMException {
        if (!"OBJECTFILE".equals(m_reference.getType()))
            throw new IMException("Invalid reference counter type was passed to OBJECT Database Reference Error: " + m_reference.getType());
        if (!"database".equals(m_reference.getReference()))
            throw new IMException("Invalid reference was passed to OBJECT Database Reference Error: " + m_reference.getReference());
    }

    public int calcRecoveryMethod(ErrorList errors) throws IOException, IMException, SQLException {
        // The setting name is the reference's config prefix plus the error type string, e.g.
        // "<prefix>.MissingReference" or "<prefix>.NoStudyDB". MISSING_REFERENCE offers only
        // addReference.
        m_settingName= m_reference.getConfigPrefix() + "." + m_errorType.getType();
        // Available choices depend on the error type.

        // if applicable add addReference to the list of valid methods
        if (m_errorType == ErrorType.MISSING_REFERENCE)
            m_validSettings.add("addReference");

        // For a study that is not Deleted (an "Unknown" mode included), this error depends on a
        // STUDYDB NoRefCountFileError for the same study. If none is in the list, IMException is
        // thrown. Otherwise 1 is returned and no recovery method is set.
        if (m_errorType == ErrorType.NO_STUDYDB_REFERENCE) {
            // if the study is not deleted a NoRefCountFileError for the
            // STUDYDB reference counter must have been raised, and this
            // error depends on it. we check this here:
            StoreState state= new StoreState(m_study);
            state.load();
            String processMode= state.getAttribute("ProcessMode", "Unknown");

            if ("Deleted".equals(processMode)== false) {
                // not deleted
                boolean found= false;
                for (Iterator it= errors.iterator(); it.hasNext();) {
                    IntegrityError error= (IntegrityError)it.next();

                    if (!(error instanceof NoRefCountFileError)) continue;
                    NoRefCountFileError norefCountError= (NoRefCountFileError)error;

                    if (!"STUDYDB".equals(norefCountError.m_type)) continue;

                    if (m_study.equals(norefCountError.m_study)) {
                        found= true;
                        break;
                    }
                }

                if (!found)
                    throw new IMException("No NoRefCountFileError was raised for missing STUDYDB reference counter for a not deleted study");

                return RECOVER_LATER;
            }

            // for deleted studies we have two recovery methods:
            // removeReference, removeReferenceIfArchived
            m_validSettings.add("removeReference");
            m_validSettings.add("removeReferenceIfArchived");
        }

        // get the recovery method
        m_settingValue= errors.getSetting(m_settingName, m_validSettings);

        // is removeReferenceIfArchived given? If so, check the archive
        if ("removeReferenceIfArchived".equals(m_settingValue)) {
            // Works like removeReference, but only when the archive check confirms the object.
            // Otherwise no recovery method is set and recover() returns 2.
            ArchiveChecker checker= new ArchiveChecker(errors, m_debugOut, m_study, m_object);
            if (checker.isArchived()== false) {
                DEBUG("Object is not archived, doing nothing.");
                return RECOVER_ERROR;
            }

            // the object is archived: we can remove the reference
            m_recoveryMethod= "removeReference";
        }
        else
            m_recoveryMethod= m_settingValue;

        return RECOVER_OK;
    }

    public int recover() throws IOException, SQLException, IMException {
        DEBUG("Recovering OBJECT databse reference error started. Recovery method is " + m_recoveryMethod);

        if (m_recoveryMethod == null)
            return RECOVER_ERROR;

        if ("removeReference".equals(m_recoveryMethod))
            return removeReference();

        // The counter key is "study/object", the same key ObjectIntegrity loads.
        if ("addReference".equals(m_recoveryMethod))
            return ReferenceCounter.createReference("OBJECTFILE", m_study + "/" + m_object, "database")? RECOVER_OK : RECOVER_ERROR;

        DEBUG("Invalid recovery method for Reference Error: " + m_recoveryMethod);

        return RECOVER_ERROR;
    }

    /**
     * Orders by error type in enum declaration order, then study, then object name.
     */
    public int compareTo(IntegrityError error) throws ClassCastException {
        int result= super.compareTo(error);
        if (result!= 0) return result;
        ObjectDatabaseReferenceError orderror= (ObjectDatabaseReferenceError)error;
        if (!m_errorType.equals(orderror.m_errorType)) return m_errorType.compareTo(orderror.m_errorType);
        if (!m_study.equals(orderror.m_study)) return m_study.compareTo(orderror.m_study);
        return m_object.compareTo(orderror.m_object);
    }

    /**
     * getType supplies the suffix of the setting name, so changing these strings changes which
     * configuration entries are read.
     */
    enum ErrorType {
        MISSING_REFERENCE("MissingReference"),
        NO_STUDYDB_REFERENCE("NoStudyDB");

        String m_type;
        ErrorType(String type) {
            m_type= type;
        }
        String getType() {
            return m_type;
        }
    }
}
