/*
 * Handles an error on the per-object archive reference. checkReference accepts only an OBJECTFILE
 * entry named exactly archive. findTasks looks for pending tasks by study and object. createTask
 * queues an ARCHIVE_PUT task that stores the object.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ArchiveReferenceError extends ReferenceError
{
	/**
	 * Creates a new ArchiveReferenceError instance. 
	 * 
	 * @param study   Name of the study
	 * @param object  Name of the object
	 * @param reference Reference of the error
	 */
	public ArchiveReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}
	
	/**
	 * checkReference
	 * 
	 * @throws IMException
	 */
	@Override
	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Archive Reference Error: "
								+ m_reference.getType());

		if (!"archive".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to Archive Reference Error: "
								+ m_reference.getReference());
	}

	
	/**
	 * createTask
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	int createTask() throws IOException
	{
	  DEBUG("Create put.sh task for an Archive Reference");

		// The task class is the ARCHIVE_HOME path converted by Helper.convertPathForJavaTask, with
		// .Put appended. Study and object are passed unquoted as -s and -f.
		CreateTaskFile.createTaskFileNative(
			"ARCHIVE_PUT",
			Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME")) + ".Put -s " + m_study + " -f " + m_object, 
			"class", 
			"DELTA_ARCHIVE_PUT_CHECKINTEGRITY");

		// RECOVER_OK is returned whenever the task-file call completes without throwing.
		return RECOVER_OK;
	}

	@Override
	List<Task> findTasks() throws IOException
	{
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		
		// No device is given, so the search is keyed only on STUDY and OBJECT.
		return collectTasks(null, props); 
	}

}
