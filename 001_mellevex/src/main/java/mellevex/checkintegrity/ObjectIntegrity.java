package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/** Checks the references of a single object file */
public class ObjectIntegrity {
    /**
     * m_referrers maps referrer name to reference count. It stays null until checkAndLoadRefs
     * loads it.
     */
    String m_study;
    String m_object;
    Map<String, Integer> m_referrers;
    StudyIntegrity m_studyIntegrity;

    /** Error list; a new one is created if null is passed */
    ErrorList m_errors;
    
    /** Set it null for no debug messages. */
    Writer m_debugOutput;

    /** Constructor.
     * @param studyIntegrity study integrity object
     * @param objectName object file name
     * @param errors error list to add the found errors to
     * @param debugOutput Writer to print debug messages */
    public ObjectIntegrity(StudyIntegrity studyIntegrity, String objectName,
                           ErrorList errors, Writer debugOutput) {
        m_studyIntegrity= studyIntegrity;
        // The study UID is taken from studyIntegrity, which therefore must not be null.
        m_study= m_studyIntegrity.m_study;
        m_object= objectName;
        m_referrers= null;
        m_errors= errors;
        if (m_errors == null)
            m_errors= new ErrorList(debugOutput);
        m_debugOutput= debugOutput;
    }

    /**
     * Flushes after every line so messages are written even if the check later aborts with an
     * exception.
     */
    void DEBUG(String str) throws IOException {
        if (m_debugOutput != null) {
            m_debugOutput.write(str);
            m_debugOutput.write("\n");
            m_debugOutput.flush();
        }
    }

    /** Loads OBJECTFILE references on the first call to this
     * method.
     * @exception IOException if reference counter file cannot be read for some reason
     * @return always true */
    boolean checkAndLoadRefs() throws IOException {
        // The counter is loaded at most once per instance. Later calls reuse the copied map.
        DEBUG("Check if OBJECTFILE references have already been loaded");
        if (m_referrers== null) {
            DEBUG("Load OBJECTFILE references");
            ReferenceCounter refs= new ReferenceCounter("OBJECTFILE", m_study + "/" + m_object);
            refs.load();
            m_referrers= refs.copyReferrers();
        }
        return true;
    }

    /** Checks database references */
    void checkDatabaseRefs() throws IOException, SQLException, IMException {
        // Requires m_referrers to be loaded by checkAndLoadRefs. A missing "database" key counts
        // as zero references.
        int numberOfDatabases= 0;

        // check reference counterfile
        DEBUG("Check 'database' references");
        Integer databaseRefCount= m_referrers.get("database");
        if (databaseRefCount!= null) numberOfDatabases= databaseRefCount.intValue();

        DEBUG("Number of 'database' references: " + numberOfDatabases);

        // if more than 1 raise an error
        if (numberOfDatabases>1){
            // More than one database reference is reported, but the table checks below still run.
            m_errors.add(new MultipleDatabaseReferences(m_study, m_object, new Reference("OBJECTFILE", m_study + "/" + m_object, "database", numberOfDatabases)));
        }

        // now see database references
        PreparedStatement stmt= IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
                                                         + " where STYIUID=?"
                                                         + " AND FNAME=?");
        boolean found;
        try {
            stmt.setString(1, m_study);
            stmt.setString(2, m_object);
            ResultSet rset= stmt.executeQuery();
            try {
                found= rset.next();
            } finally {
                rset.close();
            }
        } finally {
            stmt.close();
        }
        // Without an object table row, the STUDYDB comparison below is skipped. A dcreg or
        // storescp_reg referrer suppresses UnRegisteredObjectError because those errors cover the
        // case.
        if (found== false) {
            // there's no entry for the object file in the object table

            // if there are dcreg or storescp_reg references, their
            // errors cover this case, so no additional error is added

            DEBUG("object file has no object table entry");
            if (m_referrers.containsKey("dcreg")==false && m_referrers.containsKey("storescp_reg")==false){
                DEBUG("ERROR added: object file has no object table entry");
                m_errors.add(new UnRegisteredObjectError(m_study, m_object));
            } else {
                DEBUG("dcreg or storescp_reg reference was found for the object file");
            }

            return;
        }

        // check studydb references, we need it here in any case
        boolean exists= m_studyIntegrity.checkAndLoadStudyDbRefs();

        // Counter present with no database reference gives MISSING_REFERENCE, with count 1 being
        // the reference to add. Database references without a STUDYDB counter give
        // NO_STUDYDB_REFERENCE with the found count. Both present or both absent adds nothing
        // here.
        if (exists && numberOfDatabases==0) {
            // object missing 'database' reference
            DEBUG("Missing OBJECTFILE database reference while STUDYDB reference counter exists");
            // if there are dcreg or storescp_reg references, we do not add
            // this error
            if (m_referrers.containsKey("dcreg") || m_referrers.containsKey("storescp_reg")) {
                DEBUG("dcreg or storescp_reg reference was found for the object file");
            }
            else {
                m_errors.add(new ObjectDatabaseReferenceError(m_study, m_object, new Reference("OBJECTFILE", m_study + "/" + m_object, "database", 1), ObjectDatabaseReferenceError.ErrorType.MISSING_REFERENCE));
            }
        }
        else if (exists== false && numberOfDatabases > 0) {
            // the object has 'database' references, but there's no
            // STUDYDB reference counter for the study
            DEBUG("OBJECTFILE database references without STUDYDB reference counter");
            m_errors.add(new ObjectDatabaseReferenceError(m_study, m_object, new Reference("OBJECTFILE", m_study + "/" + m_object, "database", numberOfDatabases), ObjectDatabaseReferenceError.ErrorType.NO_STUDYDB_REFERENCE));
        }
    }

    public void check() throws IOException, SQLException, IMException {
        int refCount;
        Reference ref= null;

        DEBUG("Check object " + m_study + "/" + m_object + " started.");
        if (checkAndLoadRefs()== false) {
            // error: no reference counter file associated with the object file!
            m_errors.add(new NoRefCountFileError("OBJECTFILE", m_study, m_object));
        } else {
            // checkDatabaseRefs must follow the load because it reads m_referrers.
            checkDatabaseRefs();

            // check archive, task, forward and other OBJECTFILE references
            DEBUG("Check references");

            // Every referrer, "database" included, is recorded in the study's m_objectRefs before
            // it is classified.
            for (Iterator it= m_referrers.keySet().iterator(); it.hasNext(); ) {
                String referrer= (String)it.next();
                refCount= m_referrers.get(referrer).intValue();

                // add reference to object reference list
                m_studyIntegrity.m_objectRefs.add(referrer);

                ref= new Reference("OBJECTFILE", m_study + "/" + m_object, referrer, refCount);
                DEBUG("REFERRER: " + referrer + " (" + refCount + ")");

                // Each known referrer kind always adds an error of its own class, and checking
                // that reference is left to that error.
                if ("database".equals(referrer)) {
                    // checked above
                    continue;
                }
                else if ("archive".equals(referrer)) {
                    DEBUG("ERROR added: archive reference error");
                    m_errors.add(new ArchiveReferenceError(m_study, m_object, ref));
                    continue;
                }
                else if ("storescp_reg".equals(referrer)) {
                    DEBUG("ERROR added: storescp_reg reference requires task");
                    m_errors.add(new StorescpRegReferenceError(m_study, m_object, ref));
                    continue;
                }
                else if ("dcreg".equals(referrer)) {
                    DEBUG("ERROR added: dcreg reference requires task");
                    m_errors.add(new DcRegReferenceError(m_study, m_object, ref));
                    continue;
                }
                else if (referrer.startsWith("fwd_")){
                    DEBUG("ERROR added: fwd reference requires task");
                    m_errors.add(new FwdReferenceError(m_study, m_object ,ref)); 
                    continue;
                }
                else if (referrer.startsWith("forward_")){
                    DEBUG("ERROR added: forward reference requires task");
                    m_errors.add(new ForwardReferenceError(m_study, m_object ,ref)); 
                    continue;
                }
                else if (referrer.startsWith("commit_dev_")){		
                    DEBUG("ERROR added to check commit_dev_");
                    m_errors.add(new CommitDevReferenceError(m_study, m_object, ref));    
                    continue;
                }
                else if (referrer.startsWith("commit_") && referrer.startsWith("commit_dev_")==false){
                    DEBUG("ERROR added: commit reference requires task");
                    m_errors.add(new CommitReferenceError(m_study, m_object, ref));
                    continue;
                }
                else if ("autofwd".equalsIgnoreCase(referrer)) {		
                    DEBUG("ERROR added: autofwd reference requires task");
                    m_errors.add(new AutoFwdReferenceError(m_study, m_object ,ref));
                    continue;
                } 
                else {
                    // check for user-defined reference
                    if ("Database".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode")))  {
                        // Any other referrer is reported as unknown unless self.rec in the CONF
                        // directory sets ProcessMode to Database.
                        DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
                    }
                    else {
                        DEBUG("ERROR added: unhandled reference");
                        m_errors.add(new UnknownReferenceError(m_study, m_object, ref));
                    }
                }
            }
            DEBUG("Check object " + m_study + "/" + m_object + " finished.");
        }
    }
}
