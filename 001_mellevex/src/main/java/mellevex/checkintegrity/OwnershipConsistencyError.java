/*
 * Records a study whose ownership status on the current device does not match its status on
 * another device, then chooses and applies a repair for it. calcRecoveryMethod builds the setting
 * name "OwnershipInconsistency.<self>.<device>" and lets one getSettingSuffixFor helper append a
 * suffix and register the allowed repair values in the inherited m_validSettings. A null suffix
 * marks the status pair as unhandled. The value read from the ErrorList becomes m_recoveryMethod,
 * so recover only works after calcRecoveryMethod. recover then edits the storestate, creates a
 * storestate on the peer device, removes the device's references, or synchronizes the study.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class OwnershipConsistencyError extends IntegrityError {
	String m_study;
	String m_device;
	/**
	 * Both status fields hold StudyIntegrity constants (NONE, STAGED, OWNER) and are rendered with
	 * ownerStatus2String in toString and in the setting name.
	 */
	int m_deviceOwnerStatus; // status on corresponding device: one of the
								// constants defined in StudyIntegrity
	int m_selfOwnerStatus; // status on current device: one of the constants
							// defined in StudyIntegrity

	public String getStudy() {
		return m_study;
	}

	public String getDevice() {
		return m_device;
	}

	public int getDeviceOwnerStatus() {
		return m_deviceOwnerStatus;
	}

	public int getSelfOwnerStatus() {
		return m_selfOwnerStatus;
	}

	public OwnershipConsistencyError(String study, String device,
			int deviceOwnerStatus, int selfOwnerStatus) {
		m_study = study;
		m_device = device;
		m_deviceOwnerStatus = deviceOwnerStatus;
		m_selfOwnerStatus = selfOwnerStatus;
	}

	public String toString() {
		return "Study ownership is inconsistent between current device ["
				+ StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "] and "
				+ m_device + "["
				+ StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus) + "]";
	}

	/**
	 * Returns "" rather than null, so this pair counts as handled with no suffix added; its only
	 * repair is adding the device to the staged list.
	 */
	String getSettingSuffixForNoneStaged() {
		m_validSettings.add("addToStaged");
		return "";
	}

	/**
	 * Handled only when the peer is known to DotcomConfig and is DB-only; for an unknown or
	 * non-DB-only peer the null result makes calcRecoveryMethod give up.
	 */
	String getSettingSuffixForStagedOwner() {
		DotcomDevice dev = DotcomConfig.getConfig().getDevice(m_device);
		
		if (dev != null && dev.isDbOnly()) {
			m_validSettings.add("synchronizeStudy");
			return ".DbOnlyParent";
		}
		
		return null;
	}

	String getSettingSuffixForStagedNone() throws IMException {
		// The study's storestate is loaded so the next device toward the study top can be compared
		// with m_device.
		StoreState storeState = new StoreState(m_study);
		storeState.load();

		// The DB-only parent test runs first, so it wins even when the parent is also the next
		// device toward the study top.
		if (DotcomConfig.isParentDbOnly()
				&& m_device.equals(DotcomConfig.selfDevice().getParent())) {
			// The parent is DbOnly and 'device' is the parent of the current
			// device.

			String processMode = storeState
					.getAttribute("ProcessMode", "UNKNOWN");
			
			// The suffix carries the ProcessMode attribute, falling back to "UNKNOWN" when it is
			// absent, which gives for example ".DbOnly.UNKNOWN".
			m_validSettings.add("synchronizeStudy");
			return ".DbOnly." + processMode;
		} else if (!m_device.equals(storeState.getNextToStudyTop(DotcomConfig
				.selfDevice()))) {
			// 'device' is not the next device toward the study top.
			m_validSettings.add("removeDeviceReference");
			return ".NotTowardArchive";
		} else {
			m_validSettings.add("createStorestateOnDevice");
			return ".TowardArchive";
		}
	}

	/** Current device is the device owner, while the corresponding device has
	 * no ownership status for the study. */
	String getSettingSuffixForOwnerNone() throws IMException {
		StoreState storeState = new StoreState(m_study);
		storeState.load();

		// Only a peer that is the next device toward the study top can be repaired here; for any
		// other peer the null result leaves the error unhandled.
		if (!m_device.equals(storeState.getNextToStudyTop(DotcomConfig
				.selfDevice()))) {
			return null;
		} else {
			m_validSettings.add("createStorestateOnDevice");
			return ".TowardArchive";
		}
	}

	/**
	 * Returns RECOVER_ERROR for an unhandled status pair, or when a non-ownership error is listed
	 * and no FixAlways setting is "true"; otherwise it stores the chosen setting value and returns
	 * RECOVER_OK.
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		m_settingName = "OwnershipInconsistency."
				+ StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "."
				+ StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus);
		String modifier = null;

		// Status pairs without a case here leave modifier null, for example OWNER on both sides.
		switch (m_selfOwnerStatus) {// current device
		case StudyIntegrity.NONE: // none
			switch (m_deviceOwnerStatus) {// corresponding device
			case StudyIntegrity.STAGED:// staged, standard case
				modifier = getSettingSuffixForNoneStaged();
				break;
			}

			break;
		case StudyIntegrity.STAGED: // staged
			switch (m_deviceOwnerStatus) {
			case StudyIntegrity.NONE: // none
				modifier = getSettingSuffixForStagedNone();
				break;
			case StudyIntegrity.OWNER:// device owner, standard case
				modifier = getSettingSuffixForStagedOwner();
				break;
			}
			break;
		case StudyIntegrity.OWNER: // device owner
			switch (m_deviceOwnerStatus) {
			case StudyIntegrity.NONE: // none
				modifier = getSettingSuffixForOwnerNone();
				break;
			}

			break;
		}
		
		if(modifier == null){
			// this type of ownership inconsistency is not yet handled
			DEBUG("This kind of Ownership Inconsistency is not yet handled");
			return RECOVER_ERROR;
		}
		
		// For example, self STAGED and peer OWNER on a DB-only peer gives the name
		// "OwnershipInconsistency.<STAGED>.<OWNER>.DbOnlyParent".
		m_settingName += modifier;
		

		// Now, we know how to fix it. Unless the user always wants this kind
		// of error fixed, we ask only if there is no other kind of
		// inconsistency in the list; otherwise we stop.
		HashSet validSettings = new HashSet();
		// "FixAlways.<settingName>" accepts only "true"; any other answer makes the check below
		// apply.
		validSettings.add("true");
		String userSetting = errorList.getSetting("FixAlways."  + m_settingName, validSettings);
		DEBUG("Always handle this ownership incocnsistency: "+ userSetting);
		if (!"true".equals(userSetting)) {
			DEBUG("Check if there are other incocnsistencies");
			// Other OwnershipConsistencyErrors in the list do not block the repair, but any error
			// of another class stops it.
			for (Iterator iter = errorList.iterator(); iter.hasNext();) {
				Object error = iter.next();
				if (!(error instanceof OwnershipConsistencyError)) {
					DEBUG("There are other inconsistencies to be fixed");
					return RECOVER_ERROR;
				}
			}
		}

		// The allowed values are the ones the suffix helper added, so the choice offered depends
		// on the branch taken above.
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;

		return RECOVER_OK;
	}

	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering OwnershipConsistencyError started. Recovery method is "
				+ m_recoveryMethod);
		// A null method means calcRecoveryMethod was not run, or no setting value was found.
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;
		StoreState storeState = new StoreState(m_study);
		storeState.load();
		if ("addToStaged".equals(m_recoveryMethod)) {
			DEBUG("Adding " + m_device
					+ " to the list of staged devices for study " + m_study);
			storeState.setMode(1);
			Vector arguments = new Vector();
			arguments.add("--setstaged");
			arguments.add(m_device);

			// Success depends only on the boolean that StoreState.modify returns for "--setstaged
			// <device>".
			if (storeState.modify(arguments)) {
				return RECOVER_OK;
			} else {
				DEBUG("Adding " + m_device
						+ " to the list of staged devices for study " + m_study
						+ " FAILED");
				return RECOVER_ERROR;
			}
		} else if ("createStorestateOnDevice".equals(m_recoveryMethod)) {
			String currentTop = storeState.getArchiveServer();
			// The placeholder "@TOP" is resolved by walking up the parents to the first device
			// whose archive settings have Archive=yes, or to the root if none does. For example,
			// self → A (no archive) → B (Archive=yes) resolves to B.
			if ("@TOP".equals(currentTop)) {
				// Use the nearest archiving device, starting from the current
				// device and going up the parents, as study top.
				DotcomDevice iter = DotcomConfig.selfDevice();
				while (iter.getParent() != null) {
					Properties archiveSettings = iter.getArchiveSettings();
					if (archiveSettings != null
							&& "yes".equals(archiveSettings
									.getProperty("Archive"))) {
						break;
					}
					iter = DotcomConfig.getConfig().getDevice(
							iter.getParent());
				}
				currentTop = iter.getId();
			}
			DEBUG("Create storestate.rec file on "
					+ m_device
					+ " [studyTop: "
					+ currentTop
					+ "; archiveDevice: "
					+ storeState.getAttribute("ArchiveDevice")
					+ "]");
			StorestateLinkRepairer storestateRepairer = new StorestateLinkRepairer(
					m_debugOut, m_study, currentTop);
			// The status given to the peer is "owner" when this device is STAGED and "staged"
			// otherwise, which here means this device is OWNER.
			String status = (m_selfOwnerStatus == StudyIntegrity.STAGED) ? "owner"
					: "staged";

			String result = storestateRepairer.addCurrentDeviceToPeer(m_device,
					"Deleted", storeState.getAttribute(
							"ArchiveDevice"), status);

			DEBUG("Result of creating storestate.rec file on " + m_device + " is: " + result);

			// Only the exact result string "OK" counts as success.
			if ("OK".equals(result))
				return RECOVER_OK;
			else
				return RECOVER_ERROR;
		} else if ("removeDeviceReference".equals(m_recoveryMethod)) {
			/*
			 * 1. need to remove reference in storestate.rec file 2. have to
			 * remove studydir reference
			 */

			storeState.setMode(1);

			// Removal has two steps, the storestate entry and then the STUDYDIR reference; if the
			// first step fails the second is not attempted.
			Vector arguments = new Vector();
			arguments.add("--removedevice");
			arguments.add(m_device);

			DEBUG("Removing " + m_device + " from the list of staged devices for study " + m_study);
			
			if (!storeState.modify(arguments)) {
				DEBUG("Removing " + m_device + " from the list of staged devices for study " + m_study + " failed");
				return RECOVER_ERROR;
			}

			DEBUG("Removing child_" + m_device + " reference from study " + m_study);
			
			// The STUDYDIR reference counter of the study names the peer as "child_<device>".
			if (!ReferenceCounter.removeReference(
					"STUDYDIR", m_study, "child_" + m_device)) {
				DEBUG("Removing child_" + m_device + " reference from study " + m_study + " failed");
				return RECOVER_ERROR;
			}
			
			return RECOVER_OK;

		} else if ("synchronizeStudy".equals(m_recoveryMethod)) {
			// Nothing is checked after runTask returns, so this branch reports RECOVER_OK unless
			// an exception is thrown.
			StudySynchronizer.runTask(null, m_study, true);
			return RECOVER_OK;
		}
		DEBUG("Invalid recovery method for Ownership Consistency Error: "
				+ m_recoveryMethod);
		return RECOVER_ERROR;
	}

	/**
	 * Orders by the superclass comparison, then by study, device, self status and peer status. The
	 * cast throws ClassCastException if super reports equality for an error of another class.
	 */
	public int compareTo(IntegrityError integrityError)
			throws ClassCastException {
		int retValue = super.compareTo(integrityError);
		if (retValue != 0)
			return retValue;
		OwnershipConsistencyError other = (OwnershipConsistencyError) integrityError;
		if (!m_study.equals(other.m_study))
			return m_study.compareTo(other.m_study);
		else if (!m_device.equals(other.m_device))
			return m_device.compareTo(other.m_device);
		else if (m_selfOwnerStatus != other.m_selfOwnerStatus)
			return (m_selfOwnerStatus - other.m_selfOwnerStatus);
		else
			return (m_deviceOwnerStatus - other.m_deviceOwnerStatus);
	}
}
