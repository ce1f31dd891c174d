/*
 * Represents an error on a study-directory reference whose name has the form archive_…_get.
 * checkReference rejects any other type or name. findTasks reads the study's stored state to pick
 * the archive server, then builds the properties that collectTasks uses to look for matching
 * tasks. The server name @TOP is resolved by walking up the device parent chain. An archive device
 * written as prefix@server adds a QRDEV property. When no server name is known, findTasks returns
 * null rather than a list.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ArchiveGetReferenceError extends ReferenceError
{
	/**
	 * Creates a new ArchiveGetReferenceError instance. 
	 * 
	 * @param study   Name of the study
	 * @param reference Reference of the error
	 */
	public ArchiveGetReferenceError(String study, Reference reference) throws IMException
	{
		super(study, reference);
	}

	/**
	 * checkReference
	 * 
	 * @throws IMException
	 */
	@Override
	void checkReference() throws IMException
	{
		// Only STUDYDIR counter entries are accepted; any other type throws IMException.
		if (!"STUDYDIR".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Archive Get Reference Error: " + m_reference.getType());
	
		String reference = m_reference.getReference();
		// The name must start with archive_ and end with _get: archive_x_get passes, while
		// archive_x, archive_get_y and null all throw.
		if (reference == null || !reference.startsWith("archive_") || !reference.endsWith("_get")) 
			throw new IMException("Invalid reference was passed to Archive Get Reference Error: " + m_reference.getReference());
	}
	

	/**
	 * findTasks
	 * 
	 * @return
	 * @throws IOException
	 * @throws IMException
	 */
	@Override
	List<Task> findTasks() throws IOException, IMException
	{
    DEBUG("Find tasks for ArchiveGetReferenceError started");

		// The state must be loaded before the archive server and archive device are read from it.
		StoreState  stateStore = new StoreState(m_study);
		stateStore.load();
		
		String devName = stateStore.getArchiveServer();
		String archiveQrDev = stateStore.getArchiveDevice();

		Properties props = new Properties();
		
		if ("@TOP".equals(devName))
		{
			// walk up to the topmost parent that is not a DB-only device
			DotcomDevice selfDev = DotcomConfig.selfDevice();
			// The walk stops at the root, or before the first parent that is DB-only, so devName
			// ends up as the highest non-DB-only ancestor. If the direct parent is already
			// DB-only, it is this device itself.
			while (selfDev.getParent() != null)
			{
				DotcomDevice dev = DotcomConfig.getConfig().getDevice(selfDev.getParent());
				if (dev.isDbOnly())
					break;
					
				selfDev = dev;
			}
			
			devName = selfDev.getId();
		}
		else if (   null != archiveQrDev
		         && archiveQrDev.endsWith("@"+devName) )
		{ 
			// check for external archive / QR device
			DEBUG("Retrieve from external archive / QR device");
			// With archiveQrDev "qr1@srv" and devName "srv", QRDEV becomes "qr1", the text before
			// the first @.
			props.setProperty("QRDEV", archiveQrDev.substring(0, archiveQrDev.indexOf("@")));
		}

		// No archive server in the stored state yields null, not an empty list.
		if (null == devName)
			return null;
		
		// DEVICE and STUDY are always set, and QRDEV only in the external-device case; the device
		// name is also passed to collectTasks.
		props.setProperty("DEVICE", devName);
		props.setProperty("STUDY", m_study);
		
		DEBUG("Collect tasks for archive get reference up to " + devName + ")");
		return collectTasks(devName, props); 
	}
}
