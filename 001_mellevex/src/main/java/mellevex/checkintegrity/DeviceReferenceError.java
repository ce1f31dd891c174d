/*
 * Records one faulty device reference in a study's storestate: the study, the device, which role
 * the reference has (owner, staged or forward) and what is wrong with it. calcRecoveryMethod turns
 * the role and error code into a setting name ending in the device id, offers "removeDevice" plus
 * at most one extra choice, and takes the chosen value from the ErrorList. recover then applies
 * that choice by editing the storestate through StoreState.modify, and runs a study resync for
 * setStagedAndResync. compareTo orders errors by the parent order, then study, device, error type
 * and reference type.
 */
package mellevex.checkintegrity;

import mellevex.util.StoreState;

import java.util.Vector;

public class DeviceReferenceError extends IntegrityError {
	/**
	 * Error codes are kept in m_errorType and have their own numbering, separate from the
	 * reference roles below, so 0 here means NON_DOTCOM while 0 as a role means owner.
	 */
	public static final int NON_DOTCOM = 0;		// Reference to a non dotcom device

	public static final int NON_NEIGHBOR = 1;		// Reference to a device that is neither parent nor child
	
	public static final int TO_DB_ONLY = 3;			// Reference points toward the consolidation worklist (database only) server

	public static final int MISSING_TO_DB_ONLY = 4;        // Reference is missing toward the consolidation worklist (database only) server

	/**
	 * Reference roles are kept in m_referenceType.
	 */
	public static final int OWNER_DEVICE_REFERENCE = 0;
	public static final int STAGED_DEVICE_REFERENCE = 1;
	public static final int FORWARD_DEVICE_REFERENCE = 2;

	/**
	 * Any code other than the four constants, 2 included, gets the generic text of the last
	 * branch.
	 */
	public static String errorCode2String(int errorCode) {
		if(errorCode == NON_DOTCOM) {
			return "Reference to a non dotcom device";
		} else if(errorCode == NON_NEIGHBOR) {
			return "Reference to a device neither parent nor child";
		} else if(errorCode == TO_DB_ONLY) {
			return "Reference toward consolidation worklist (database only) server";
		} else if(errorCode == MISSING_TO_DB_ONLY) {
			return "Reference is missing toward consolidation worklist (database only) server";
		} else {
			return "Unhandled Owner/Staged reference error";
		}
	}

	static String referenceType2String(int ref) {
		if(ref == OWNER_DEVICE_REFERENCE)
			return "Owner device reference";
		if(ref == STAGED_DEVICE_REFERENCE)
			return "Staged device reference";
		if(ref == FORWARD_DEVICE_REFERENCE)
			return "Forward device reference";
		return "Unrecognized device reference";
	}

	String m_study;
	int m_errorType;
	String m_device;
	int m_referenceType;

	public DeviceReferenceError(String study, String device, int errorType, int referenceType) {
		m_study = study;
		m_errorType = errorType;
		m_device = device;
		m_referenceType = referenceType;
	}
	
	public String toString() {
		return referenceType2String(m_referenceType) + " error to " + m_device + " (" + errorCode2String(m_errorType) + ") on " + m_study;
	}

	/**
	 * Only some role and code pairs get a setting name; for example a forward reference with
	 * NON_DOTCOM, or an owner reference with MISSING_TO_DB_ONLY, leaves m_settingName null and
	 * returns RECOVER_ERROR. An owner reference to device D with TO_DB_ONLY gives
	 * "Storestate.OwnerDevice.ToDbOnly.D" with the choices removeDevice and setStaged.
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws java.io.IOException, mellevex.exception.IMException {
		m_validSettings.add("removeDevice");
		
		if(m_referenceType == OWNER_DEVICE_REFERENCE) {
			if(m_errorType == NON_DOTCOM) {
				m_settingName = "Storestate.OwnerDevice.NonDotcom." + m_device;
			} else if(m_errorType == NON_NEIGHBOR) {
				m_settingName = "Storestate.OwnerDevice.NonNeighbor." + m_device;
			} else if(m_errorType == TO_DB_ONLY) {
				m_settingName = "Storestate.OwnerDevice.ToDbOnly." + m_device;
				m_validSettings.add("setStaged");
			}
		} else if(m_referenceType == STAGED_DEVICE_REFERENCE) {
			if(m_errorType == NON_DOTCOM) {
				m_settingName = "Storestate.StagedDevice.NonDotcom." + m_device;
			} else if(m_errorType == NON_NEIGHBOR) {
				m_settingName = "Storestate.StagedDevice.NonNeighbor." + m_device;
			} else if(m_errorType == MISSING_TO_DB_ONLY) {
				m_settingName = "Storestate.StagedDevice.MissingToDbOnly." + m_device;
				m_validSettings.add("setStagedAndResync");
			}
		} else if(m_referenceType == FORWARD_DEVICE_REFERENCE) {
			if(m_errorType == TO_DB_ONLY) {
				m_settingName = "Storestate.ForwardDevice.ToDbOnly." + m_device;
			}
		}

		if(m_settingName == null) {
			DEBUG("This kind of device reference error is not yet handled. The error could not be recovered");
			return RECOVER_ERROR;
		}
		
		// The value from the ErrorList becomes the recovery method as is; recover() returns
		// RECOVER_ERROR for a null or unknown value.
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}

	public int recover() throws java.io.IOException, mellevex.exception.IMException {
		DEBUG("Recovering DeviceReferenceError started. Recovery method is " + m_recoveryMethod);
		if(m_recoveryMethod == null) {
			return RECOVER_ERROR;
		}
		
		if("removeDevice".equals(m_recoveryMethod)) {
			DEBUG("Removing " + referenceType2String(m_referenceType) + " to " + m_device + " from study: " + m_study);
			StoreState study = new StoreState(m_study);
			study.load();
			Vector modParams = new Vector();
			modParams.add("--removedevice");
			modParams.add(m_device);

			// For a forward reference the same modify call also carries --setowner or --setstaged
			// for the device when it is the study's OwnerDevice or one of its staged devices; the
			// owner check wins when both hold.
			if(m_referenceType == FORWARD_DEVICE_REFERENCE) {
				if(m_device.equals(study.getAttribute("OwnerDevice"))) {
					modParams.add("--setowner");
					modParams.add(m_device);
				} else if(study.getStagedDevices().contains(m_device)) {
					modParams.add("--setstaged");
					modParams.add(m_device);
				}
			}

			// All flags go to StoreState in a single modify call, and a false result is reported
			// as RECOVER_ERROR.
			if(!study.modify(modParams)) {
				DEBUG("Manipulating storestate.rec file failed");
				return RECOVER_ERROR;
			}
		} else if("setStaged".equals(m_recoveryMethod)) {
			DEBUG("Setting " + referenceType2String(m_referenceType) + " to " + m_device + " to be staged for study: " + m_study);
			StoreState study = new StoreState(m_study);
			study.load();
			Vector modParams = new Vector();
			modParams.add("--setstaged");
			modParams.add(m_device);
			modParams.add("--owner");
			modParams.add("yes");

			if(!study.modify(modParams)) {
				DEBUG("Manipulating storestate.rec file failed");
				return RECOVER_ERROR;
			}
		} else if("setStagedAndResync".equals(m_recoveryMethod)) {
			DEBUG("Setting " + referenceType2String(m_referenceType) + " to " + m_device + " to be staged for study: " + m_study);
			StoreState study = new StoreState(m_study);
			study.load();
			Vector modParams = new Vector();
			modParams.add("--setstaged");
			modParams.add(m_device);	
			// The resync below runs only after this storestate edit succeeds; a failed edit
			// returns before it.
			if(!study.modify(modParams)) {
				DEBUG("Manipulating storestate.rec file failed");
				return RECOVER_ERROR;
			}

			// resync study
			mellevex.dotcom.StudySynchronizer.runTask(null, m_study, true);
		} else {
			DEBUG("Invalid recovery method for Device Reference Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}

		
		return RECOVER_OK;
	}
	
	/**
		Compares two IntegrityError object.
		Throws exception if the two are of different class types.
		This method relies on the parent compareTo function
		but when the two passed DeviceReferenceError objects have
		the same study UID, then their device, error type and reference
		type are compared.
	*/
	public int compareTo(IntegrityError cmpWith) throws ClassCastException {
		// The cast below assumes that a result of 0 from the parent comparison means both objects
		// are DeviceReferenceError instances.
		int result = super.compareTo(cmpWith);
		if(result != 0) {
			return result;
		}
		
		DeviceReferenceError cmp = (DeviceReferenceError) cmpWith;
		if(m_study.equals(cmp.m_study) == false) {
			return m_study.compareTo(cmp.m_study);
		}
		
		if(m_device.equals(cmp.m_device) == false) {
			return m_device.compareTo(cmp.m_device);
		}
		
		if(m_errorType != cmp.m_errorType) {
			// Error codes and roles are small constants, so the subtraction cannot overflow; a
			// lower code or role sorts first.
			return m_errorType - cmp.m_errorType;
		}

		return m_referenceType - cmp.m_referenceType;
	}
}
