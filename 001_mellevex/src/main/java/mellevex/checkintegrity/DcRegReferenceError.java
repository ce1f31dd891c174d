package mellevex.checkintegrity;

import mellevex.util.CreateTaskFile;

import java.util.List;

/**
	To handle references to Dcreg in a particular study
 */
public class DcRegReferenceError extends ReferenceError {

	public DcRegReferenceError(String deviceId, String study, Reference ref) throws mellevex.exception.IMException {
		super(deviceId, study, ref);
	} 


	/*****************************************************
		Overridden methods
	******************************************************/

	// Check what kind of reference we got.
	void checkReference() throws mellevex.exception.IMException {
		// Only an OBJECTFILE counter holding the "dcreg" reference is accepted. Anything else
		// throws.
		if("OBJECTFILE".equals(m_reference.getType()) == false) {
			throw new mellevex.exception.IMException("Invalid reference counter type was passed to Dcreg Reference Error: " + m_reference.getType());
		}
		if("dcreg".equals(m_reference.getReference()) == false) {
			throw new mellevex.exception.IMException("Invalid reference was passed to Dcreg Reference Error: " + m_reference.getReference());
		}
	}

	// creates new DCREG task in asynchronous manner
	int createTask() throws java.io.IOException {
		DEBUG("Create Dcreg task for a DcReg Reference");
		// Only writes a task file and returns 0 at once. The Dcreg run itself happens later and
		// its outcome is not seen here.
		CreateTaskFile.createTaskFileNative("DCREG", "cases.Dcreg -s " + m_study + " -f " + m_object + " -r", "class", "DELTA_DCREG_CHECKINTEGRITY");
		return RECOVER_OK;
	}

		/**
	    Returns with the list of Task objects, which are related to the given error.
	    @throws IOException Error.
	    @return Returns with the list of Task objects, which are related to the given error.
	*/
	List<Task> findTasks() throws java.io.IOException {
		// Related tasks are selected by study and object properties.
		java.util.Properties props = new java.util.Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		return collectTasks(null, props);		
	}

	/**
	 * All three of device, study and object must be equal. A null argument never matches.
	 */
	boolean isMatchingTo(String devId, String study, String object) {
		if(m_deviceId.equals(devId) == false) {
			return false;
		}
		if(m_study.equals(study) == false) {
			return false;
		}
		if(m_object.equals(object) == false) {
			return false;
		}
		return true;
	}

}
