package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * A commit_&lt;device&gt; reference of an object file: the object was forwarded to the next
 * device toward the study top (cases.ObjectForward) and waits for its storage commitment from
 * there.
 */
public class CommitReferenceError extends ReferenceError
{
	public CommitReferenceError(String study, String object, Reference reference) throws IMException
	{
		super(study, object, reference);
	}

	void checkReference() throws IMException
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Commit Reference Error: " + m_reference.getType());
		String ref = m_reference.getReference();
		if (ref == null || !ref.startsWith("commit_") || ref.startsWith("commit_dev_"))
			throw new IMException("Invalid reference was passed to Commit Reference Error: " + ref);
	}

	/**
	 * The forward here, or the commitment on the device the object went to.
	 */
	List<Task> findTasks() throws IOException, IMException
	{
		String device = m_reference.getReference().substring("commit_".length());
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		props.setProperty("DEVICE", device);
		return collectTasks(device, props);
	}
}
