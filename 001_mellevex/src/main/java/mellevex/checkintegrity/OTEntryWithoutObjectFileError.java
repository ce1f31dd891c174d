package mellevex.checkintegrity;

import mellevex.dicom.RegisterDicomFile;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

/** This class is for registered files, ie. where there's an entry in
 * the object table but there's no object file in the store */
public class OTEntryWithoutObjectFileError extends IntegrityError {
    String m_study;
    String m_object;
    boolean m_isLast;

    public OTEntryWithoutObjectFileError(String study, String object) {
        m_study= study;
        m_object= object;
        m_isLast= false;
    }

    public String toString() {
        return "Object table entry without study table entry (" + m_study + "/" + m_object + ")";
    }

    /**
     * The only valid setting is "remove". The loop leaves m_isLast true only when no other
     * OTEntryWithoutObjectFileError of the same study follows this one in list order. So at most
     * one such error per study in the list carries the flag.
     */
    public int calcRecoveryMethod(ErrorList errors) throws IOException {
        m_validSettings.add("remove");
        m_settingName= "ObjectEntryWithoutObjectFile";
        m_settingValue= errors.getSetting(m_settingName, m_validSettings);

        // ok now check if this is the last error
        boolean foundThisError= false;
        for (Iterator it= errors.iterator(); it.hasNext();) {
            IntegrityError error= (IntegrityError)it.next();
            if (!(error instanceof OTEntryWithoutObjectFileError)) continue;
            if (!m_study.equals(((OTEntryWithoutObjectFileError)error).m_study)) continue;
            // compareTo returns 0 for the entry with the same study and object name, normally this
            // instance itself.
            if (compareTo(error) == 0) {
                foundThisError= true;
                m_isLast= true;
            }
            else if (foundThisError)
                m_isLast= false;
        }

        m_recoveryMethod= m_settingValue;

        return RECOVER_OK;
    }

    public int recover() throws IOException, SQLException, IMException {
        DEBUG("Recovering OTEntryWithoutObjectFileError started. Recovery method is " + m_recoveryMethod);

        if (m_recoveryMethod == null)
            return RECOVER_ERROR;

        if ("remove".equals(m_recoveryMethod)) {
            DEBUG("Removing object table entry for " + m_study + "/" + m_object);
            PreparedStatement stmt= IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL")
                                           + " where STYIUID=?"
                                           + " AND FNAME=?");
            try {
                stmt.setString(1, m_study);
                stmt.setString(2, m_object);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
            // Only the error flagged as last refreshes the study from the object table. This way
            // the refresh runs once instead of after every deleted row.
            if (m_isLast)
                RegisterDicomFile.updateStudyOnObjectTable(m_study);
            return RECOVER_OK;
        }

        DEBUG("Invalid recovery method for Object Table Entry Without 'database' Reference Error: " + m_recoveryMethod);

        return RECOVER_ERROR;
    }

    /**
     * Orders by study, then object name. Neither may be null.
     */
    public int compareTo(IntegrityError error) throws ClassCastException {
        int result= super.compareTo(error);
        if (result!= 0) return result;
        OTEntryWithoutObjectFileError otError= (OTEntryWithoutObjectFileError)error;
        if (!m_study.equals(otError.m_study)) return m_study.compareTo(otError.m_study);
        return m_object.compareTo(otError.m_object);
    }
}
