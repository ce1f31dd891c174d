/*
 * Flags a study whose storestate.rec ownership attributes are inconsistent: according to toString,
 * either both StudyOwner and OwnerDevice are set (BOTH) or neither is (NONE). Only NONE can be
 * repaired. It reads the setting "StorestateOwnerInconsistency.NoneSet", whose only allowed value
 * is setStudyOwner. recover applies that value by calling StoreState.modify with "--owner yes".
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

public class StorestateOwnerInconsistency extends IntegrityError {
	String m_study;
	TYPE m_type;

	public StorestateOwnerInconsistency(String study, TYPE type) {
		super();
		m_study = study;
		m_type = type;
	}
	public int calcRecoveryMethod( ErrorList errorList ) throws IOException, SQLException, IMException{
		// BOTH returns before any setting name or valid value is set, so m_recoveryMethod stays
		// unset and a later recover returns RECOVER_ERROR.
		if( m_type == TYPE.BOTH ){
			DEBUG( "This kind of StudyOwner/OwnerDevice inconsistency is not yet handled" );
			return RECOVER_ERROR;
		}
		
		m_settingName = "StorestateOwnerInconsistency.NoneSet";
		m_validSettings.add("setStudyOwner");
		
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}
	public int recover() throws IOException, SQLException, IMException{
		DEBUG( "Recovering StorestateOwnerInconsistency started. Recovery method is " + m_recoveryMethod );
		if( m_recoveryMethod == null ) return RECOVER_ERROR;
		if( "setStudyOwner".equals( m_recoveryMethod ) ){
			StoreState ss = new StoreState( m_study );
			Vector arguments = new Vector();
			arguments.add( "--owner" );
			arguments.add( "yes" );
			ss.setMode( 1 );
			// The outcome follows the boolean from modify alone; any value other than
			// setStudyOwner falls to the error branch below.
			if (ss.modify(arguments)) {
                                return RECOVER_OK;
                        } else {
                                return RECOVER_ERROR;
                        }
		}else{
			DEBUG( "Invalid recovery method for Ownership Consistency Error: " + m_recoveryMethod );
			return RECOVER_ERROR;
		}
	}
	public String toString() {
		if( m_type == TYPE.BOTH )
			return "Ownership inconsistency in storestate.rec: both StudyOwner and OwnerDevice attributes are set";
		else
			return "Ownership inconsistency in storestate.rec: Neither StudyOwner nor OwnerDevice attribute is set";
	}
	/**
	 * NONE and BOTH select both the toString message and whether calcRecoveryMethod can proceed.
	 */
	enum TYPE{ NONE, BOTH };
}
