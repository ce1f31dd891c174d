package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.CreateTaskFile;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * A fwd_&lt;object&gt;_&lt;device&gt; reference of a report (PbR) file: the report is held while
 * &lt;object&gt; of the study is forwarded to &lt;device&gt; (cases.ObjectForward -r). When the
 * forward_&lt;device&gt; reference of that object is found as well, StudyIntegrity hands this
 * reference to its ForwardReferenceError, which recovers both.
 */
public class FwdReferenceError extends ReferenceError
{
	/** The forwarded object and the device, from the referrer; null when it can't be split */
	String m_fwdObject;
	String m_fwdDevice;

	public FwdReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
		// device ids hold no '_' (host names), object names may
		String rest = reference.getReference().substring("fwd_".length());
		int sep = rest.lastIndexOf('_');
		if (sep > 0 && sep < rest.length() - 1)
		{
			m_fwdObject = rest.substring(0, sep);
			m_fwdDevice = rest.substring(sep + 1);
		}
	}

	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Fwd Reference Error: " + m_reference.getType());
		String ref = m_reference.getReference();
		if (ref == null || !ref.startsWith("fwd_"))
			throw new IMException("Invalid reference was passed to Fwd Reference Error: " + ref);
	}

	List<Task> findTasks() throws IOException, IMException
	{
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("PBR", m_object);
		if (m_fwdObject != null)
		{
			props.setProperty("OBJECT", m_fwdObject);
			props.setProperty("DEVICE", m_fwdDevice);
		}
		return collectTasks(null, props);
	}

	/**
	 * Queues the forward of the object with this report again.
	 */
	int createTask() throws IOException, IMException
	{
		if (m_fwdObject == null)
			throw new IMException("Invalid fwd_ reference was passed to FwdReferenceError: " + m_reference.getReference());
		DEBUG("Create forward task for a Fwd Reference");
		String taskParams = "cases.ObjectForward -s " + m_study + " -r " + m_object
			+ " -i fwd." + m_study + "." + m_fwdDevice
			+ " -m \"Error forwarding STUDY to " + m_fwdDevice + " (" + m_study + ")\""
			+ " -o " + m_fwdObject
			+ " -H " + m_fwdDevice;
		int rc = CreateTaskFile.createTaskFileNative("FORWARD_OBJECT", taskParams, "class", "DELTA_FORWARD_OBJECT_CHECKINTEGRITY");
		return (rc == 0) ? RECOVER_OK : RECOVER_ERROR;
	}
}
