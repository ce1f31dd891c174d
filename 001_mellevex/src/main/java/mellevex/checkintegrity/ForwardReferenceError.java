package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.CreateTaskFile;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Handles forward_ references of object files.
 */
public class ForwardReferenceError extends ReferenceError{

	Reference m_fwdReference = null;


	public ForwardReferenceError(String study, String object, Reference ref) throws IMException{
		super(study, object, ref);
	}

	void checkReference() throws IMException{
	    if (!"OBJECTFILE".equals(m_reference.getType())) {
            throw new IMException("Invalid reference counter type was passed to Forward Reference Error: " + m_reference.getType());

	    } else {
	        String ref = m_reference.getReference();
	        if (ref == null || !ref.startsWith("forward_")) {
	            throw new IMException("Invalid reference was passed to Forward Reference Error: " + m_reference.getReference());
	        }
	    }
	}

	public void setFwdReference(Reference fwdReference) {
		m_fwdReference = fwdReference;
	}

	public String toString() {
		String str = super.toString();
		if (m_fwdReference != null) {
			str += " reference [" + m_fwdReference.toString() + "] was also found on study " + m_study;
		}
		return str;
	}


	/**
	 * Get the task(s) for this error
	 */
	List<Task> findTasks() throws IOException, IMException {
		String reference = m_reference.getReference();
        if (!reference.startsWith("forward_")) {
            throw new IMException("Invalid reference passed to ForwardReferenceError");
        }
		Properties vars = new Properties();
		vars.setProperty("STUDY", m_study);
		vars.setProperty("OBJECT", m_object);
		// substring(8) strips the 8-character "forward_" prefix: "forward_X" gives device "X".
		vars.setProperty("DEVICE", reference.substring(8));

		return collectTasks(null, vars);
	}


	/**
	 * Create a FORWARD_OBJECT task for the forward destination of this reference.
	 */
	int createTask() throws IOException, IMException {
		DEBUG("Create forward task for a Forward Reference");
		String reference = m_reference.getReference();
        if (!reference.startsWith("forward_")) {
            throw new IMException("Invalid reference was passed to ForwardReferenceError");
        }
		String device = reference.substring(8);
		String taskParams;
		String fwdReference = null;
		if (m_fwdReference != null) {
			String id = m_fwdReference.getId();
			// The part from "PbR." on is passed as -r. For example, "a/PbR.b" gives "PbR.b", with
			// the slash dropped.
			int from = id.indexOf("/PbR.");
			if (from == -1) {
				throw new IMException("Invalid reference fwd_ was passed to ForwardReferenceError (noPbR)");
			}

			fwdReference = id.substring(from+1);
			// This differs from the other branch only by the extra "-r <fwd reference>" argument.
			taskParams = "cases.ObjectForward -s " + m_study + " -r " + fwdReference
			+ " -i fwd." + m_study + "." + device
			+ " -m \"Error forwarding STUDY to " + device + " (" + m_study + ")\"" // FIXME make translatable, like <TASK desc="Error forwarding STUDY to @.UNIT_NAME@ ([@.STUDY_ID@])">
			+ " -o " + m_object
			+ " -H " + device;
		} else {
			taskParams = "cases.ObjectForward -s " + m_study + " -i fwd." + m_study + "." + device
			+ " -m \"Error forwarding STUDY to " + device + " (" + m_study + ")\"" // FIXME make translatable, like <TASK desc="Error forwarding STUDY to @.UNIT_NAME@ ([@.STUDY_ID@])">
			+ " -o " + m_object
			+ " -H " + device;
		}

		// Returning RECOVER_OK means only that the task file was requested, not that the object
		// was forwarded.
		CreateTaskFile.createTaskFileNative(
				"FORWARD_OBJECT",
				taskParams,
				"class",
				"DELTA_FORWARD_OBJECT_CHECKINTEGRITY"
		);

		return RECOVER_OK;
    }

	/**
	 * Remove the fwd_ type of reference also.
	 */
	protected int removeReference() throws IOException {
        // The fwd_ reference is removed first. If that fails, the base reference is left in place
        // and RECOVER_ERROR is returned.
        if (m_fwdReference != null) {
            DEBUG("Removing fwd_ reference: " + m_fwdReference.toString());
            if (!m_fwdReference.removeAll()) {
                DEBUG("fwd_ reference could not be removed");
                return RECOVER_ERROR;
            }
        }
        return super.removeReference();
    }

	public int compareTo(IntegrityError e) throws ClassCastException {
		int res = super.compareTo(e);
		if (res != 0) {
			return res; // already compared
		}
		ForwardReferenceError oe = (ForwardReferenceError) e;
		// An error without a fwd_ reference sorts before one with it. Two without one compare
		// equal.
		if (m_fwdReference == null) {
			return (oe.m_fwdReference == null ? 0 : -1);
		}
		if (oe.m_fwdReference == null) {
			return 1;
		}
		return m_fwdReference.compareTo(oe.m_fwdReference);
	}


	/**
	 * Check if this error matches the given device, study, object and forward destination.
	 *
	 * @param deviceId Device where the error should be handled.
	 * @param fwdType Forward destination of the reference (the part after "forward_").
	 * @return True if all of them match. False otherwise.
	 */
	public boolean isMatchingTo(String deviceId, String study, String object, String fwdType) {
		if (!m_object.equals(object)) {
			return false;
		}
		if (!m_study.equals(study)) {
			return false;
		}
		if (!m_deviceId.equals(deviceId)) {
			return false;
		}
		// fwdType is compared against the reference without its "forward_" prefix, so "X" matches
		// "forward_X".
		return m_reference.getReference().equals("forward_" + fwdType);
	}

}
