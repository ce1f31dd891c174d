package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * A storescp_reg reference of an object file: the file was received by the DICOM listener and
 * waits for its STORESCP_REG (cases.StorescpReg) registration task.
 */
public class StorescpRegReferenceError extends ReferenceError
{
	public StorescpRegReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}

	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to StorescpReg Reference Error: " + m_reference.getType());
		if (!"storescp_reg".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to StorescpReg Reference Error: " + m_reference.getReference());
	}

	/**
	 * Queues the registration of the file already in the study folder (-e), as DcFixall does.
	 */
	int createTask() throws IOException
	{
		DEBUG("Create StorescpReg task for a StorescpReg Reference");
		int rc = CreateTaskFile.createTaskFileNative(
			"STORESCP_REG",
			Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
				+ ".StorescpReg -e -f \"" + m_object + "\" -s \"" + m_study + "\"",
			"class",
			"DELTA_STORESCP_REG_REINDEX");
		return (rc == 0) ? RECOVER_OK : RECOVER_ERROR;
	}
}
