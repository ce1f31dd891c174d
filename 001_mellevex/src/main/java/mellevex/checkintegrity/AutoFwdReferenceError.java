/*
 * Handles an error on the autofwd reference of an object file. Validation rejects anything but an
 * OBJECTFILE entry named autofwd. createTask queues an AUTO_FORWARD task that runs
 * cases.DcAutoForward for the study and object. findTasks searches pending tasks by STUDY and
 * OBJECT, with no device.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.CreateTaskFile;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class AutoFwdReferenceError extends ReferenceError
{
	public AutoFwdReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}
	
	@Override
	void checkReference() throws IMException
	{
		// Type and name are both checked, and either mismatch throws IMException with the
		// offending value.
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to AutoForward Reference Error: "
																	+ m_reference.getType());
	
		if (!"autofwd".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to AutoForward Reference Error: "
																	+ m_reference.getReference());
		
	}

	@Override
	int createTask() throws IOException
	{
    DEBUG("Create autoforward task for an AutoForward Reference");

		CreateTaskFile.createTaskFileNative(
			"AUTO_FORWARD",
			"cases.DcAutoForward -s " + m_study + " -f " + m_object, 
			"class");

		// Success is reported as soon as createTaskFileNative returns without throwing.
		return RECOVER_OK;
	}
	
	@Override
	List<Task> findTasks() throws IOException
	{
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		
		// The null device means the search is keyed only on study and object.
		return collectTasks(null, props); 
	}
}
