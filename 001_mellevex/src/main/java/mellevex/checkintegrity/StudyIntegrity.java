package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Checks one study on this device: its folder and object files (ObjectIntegrity per file), its
 * rows in the study and object tables, its STUDYDB and STUDYDIR reference counters and its
 * storestate, and adds an error to the list for each inconsistency found.
 * <p>
 * Mode "partial" checks this device only; "full" also asks each neighbour device how its
 * storestate of the study links this device (OwnershipConsistencyError).
 */
public class StudyIntegrity extends CIObject
{
	/**
	 * How a storestate links a neighbour device for a study: the device is toward the study
	 * owner (OwnerDevice), holds a staged copy (StagedDevices), or is not linked.
	 */
	public static final int OWNER = 1;
	public static final int STAGED = 2;
	public static final int NONE = 3;

	String m_study;
	ErrorList m_errors;
	/** The device that asked for this check; null when it was asked here */
	String m_caller;
	/** Hops from the device where the check started; only there (0) are the neighbours asked */
	int m_depth;
	String m_mode;

	/** The referrers of the study's OBJECTFILE reference counters, filled by ObjectIntegrity */
	Set<String> m_objectRefs = new TreeSet<String>();

	/** The STUDYDB referrers, loaded by checkAndLoadStudyDbRefs */
	Map<String, Integer> m_studyDbRefs = null;

	StoreState m_state;
	boolean m_stateExists;
	int m_numObjectRows;

	/**
	 * @param study study instance UID
	 * @param errors the list the errors go to; a new one when null
	 * @param debugOut debug messages, may be null
	 * @param caller the device that asked for the check, or null
	 * @param depth hops from the device where the check started
	 * @param mode "partial" or "full"
	 */
	public StudyIntegrity(String study, ErrorList errors, Writer debugOut, String caller, int depth, String mode)
	{
		super(debugOut);
		m_study = study;
		m_errors = (errors == null) ? new ErrorList(debugOut) : errors;
		m_caller = caller;
		m_depth = depth;
		m_mode = (mode == null) ? "partial" : mode;
	}

	public static String ownerStatus2String(int status)
	{
		if (status == OWNER)
			return "Owner";
		if (status == STAGED)
			return "Staged";
		if (status == NONE)
			return "None";
		return "Unknown";
	}

	/**
	 * @return how the storestate links the device: OWNER, STAGED or NONE
	 */
	static int ownerStatusOf(StoreState state, String device)
	{
		if (device.equals(state.getAttribute("OwnerDevice")))
			return OWNER;
		if (state.getStagedDevices().contains(device))
			return STAGED;
		return NONE;
	}

	static boolean isDevice(String value)
	{
		return value != null && value.length() > 0 && !"NULL".equals(value);
	}

	/**
	 * Loads the STUDYDB referrers on the first call.
	 *
	 * @return true when the STUDYDB reference counter exists
	 */
	boolean checkAndLoadStudyDbRefs() throws IOException
	{
		if (m_studyDbRefs == null)
		{
			DEBUG("Load STUDYDB references");
			ReferenceCounter refs = new ReferenceCounter("STUDYDB", m_study);
			refs.load();
			m_studyDbRefs = refs.copyReferrers();
		}
		// an empty counter is removed, so one without referrers does not exist
		return !m_studyDbRefs.isEmpty();
	}

	public void check() throws IOException, SQLException, IMException
	{
		DEBUG("Check study " + m_study + " started [mode: " + m_mode + "; depth: " + m_depth + "]");
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		if (location == null)
			throw new IMException("Invalid study: " + m_study);
		File studyDir = new File(location);
		if (!studyDir.isDirectory())
		{
			StudyDirEmptyError.check((m_debugOut != null) ? m_debugOut : new StringWriter(), m_study, m_errors);
			DEBUG("Check study " + m_study + " finished.");
			return;
		}

		m_state = new StoreState(m_study);
		m_stateExists = m_state.load();

		List<String> files = new ArrayList<String>();
		File[] entries = studyDir.listFiles();
		for (int i = 0; entries != null && i < entries.length; i++)
		{
			if (entries[i].isFile() && !entries[i].getName().startsWith("."))
				files.add(entries[i].getName());
		}
		Collections.sort(files);
		for (String file : files)
			new ObjectIntegrity(this, file, m_errors, m_debugOut).check();
		linkForwardReferences();

		checkObjectTable(files);
		Map<String, Integer> dirRefs = checkStudyDirReferences();
		checkStudyTable(studyDir, files.size(), dirRefs);
		checkShortcuts();
		if (m_stateExists)
			checkStorestate();
		if ("full".equals(m_mode) && m_depth == 0)
			checkOwnership();
		DEBUG("Check study " + m_study + " finished.");
	}

	/**
	 * A fwd_&lt;object&gt;_&lt;device&gt; reference of a report belongs to the forward of that object:
	 * the ForwardReferenceError of the object's forward_&lt;device&gt; reference takes it over.
	 */
	void linkForwardReferences()
	{
		List<FwdReferenceError> fwds = new ArrayList<FwdReferenceError>();
		List<ForwardReferenceError> forwards = new ArrayList<ForwardReferenceError>();
		for (Iterator<IntegrityError> it = m_errors.iterator(); it.hasNext();)
		{
			IntegrityError e = it.next();
			if (e instanceof FwdReferenceError)
				fwds.add((FwdReferenceError) e);
			else if (e instanceof ForwardReferenceError)
				forwards.add((ForwardReferenceError) e);
		}
		for (FwdReferenceError fwd : fwds)
		{
			if (fwd.m_fwdObject == null)
				continue;
			for (ForwardReferenceError forward : forwards)
			{
				if (forward.m_fwdReference == null
					&& forward.isMatchingTo(fwd.m_deviceId, fwd.m_study, fwd.m_fwdObject, fwd.m_fwdDevice))
				{
					// the ordering changes with the fwd_ reference: out of the list while it does
					m_errors.remove(forward);
					forward.setFwdReference(fwd.m_reference);
					m_errors.add(forward);
					m_errors.remove(fwd);
					break;
				}
			}
		}
	}

	/**
	 * Object table entries whose object file is not in the study folder.
	 */
	void checkObjectTable(List<String> files) throws IOException, SQLException
	{
		DEBUG("Check object table entries");
		Set<String> fileSet = new HashSet<String>(files);
		PreparedStatement stmt = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
			+ " where STYIUID=?");
		stmt.setString(1, m_study);
		ResultSet rset = stmt.executeQuery();
		m_numObjectRows = 0;
		while (rset.next())
		{
			m_numObjectRows++;
			String fname = rset.getString("FNAME");
			if (!fileSet.contains(fname))
			{
				DEBUG("ERROR added: object table entry without object file: " + fname);
				m_errors.add(new OTEntryWithoutObjectFileError(m_study, fname));
			}
		}
		rset.close();
		stmt.close();
	}

	/**
	 * The STUDYDIR reference counter's archive get references.
	 *
	 * @return the STUDYDIR referrers
	 */
	Map<String, Integer> checkStudyDirReferences() throws IOException, IMException
	{
		DEBUG("Check STUDYDIR references");
		ReferenceCounter counter = new ReferenceCounter("STUDYDIR", m_study);
		counter.load();
		Map<String, Integer> refs = counter.copyReferrers();
		for (Map.Entry<String, Integer> ref : refs.entrySet())
		{
			String referrer = ref.getKey();
			if (referrer.startsWith("archive_") && referrer.endsWith("_get"))
			{
				DEBUG("ERROR added: archive get reference requires task: " + referrer);
				m_errors.add(new ArchiveGetReferenceError(m_study,
					new Reference("STUDYDIR", m_study, referrer, ref.getValue().intValue())));
			}
		}
		return refs;
	}

	/**
	 * The study table entries against the STUDYDB reference counter and the storestate. The
	 * worklist entry (FOLDER '') holds the reference "database", each folder entry the reference
	 * named by its folder. A study counts as deleted when its ProcessMode is Deleted, and its
	 * worklist entry when Dcstudy_D is yes.
	 * <p>
	 * A study folder without object files and references, with a worklist entry and no STUDYDB
	 * counter, is a placeholder (CIHelper.createPlaceholderEntry) and is consistent; any other
	 * folder without STUDYDIR references is StudyDirReferenceEmpty.
	 */
	void checkStudyTable(File studyDir, int numFiles, Map<String, Integer> dirRefs) throws IOException, SQLException
	{
		DEBUG("Check study table entries");
		PreparedStatement stmt = IMEnv.getDB().prepareStatement("select FOLDER, Dcstudy_D from " + IMEnvBase.getEnv("STUDYTBL")
			+ " where STYIUID=?");
		stmt.setString(1, m_study);
		ResultSet rset = stmt.executeQuery();
		int mainRows = 0;
		boolean dbDeleted = false;
		List<String> folders = new ArrayList<String>();
		while (rset.next())
		{
			String folder = rset.getString("FOLDER");
			if (folder == null || folder.length() == 0)
			{
				mainRows++;
				dbDeleted |= "yes".equals(rset.getString("Dcstudy_D"));
			}
			else
				folders.add(folder);
		}
		rset.close();
		stmt.close();

		boolean counterExists = checkAndLoadStudyDbRefs();
		boolean hasDbRef = m_studyDbRefs.containsKey("database");
		boolean pmDeleted = m_stateExists && "Deleted".equals(m_state.getAttribute("ProcessMode"));
		DEBUG("Study table: " + mainRows + " worklist entries (deleted: " + dbDeleted + "), folders " + folders
			+ "; object table entries: " + m_numObjectRows + "; STUDYDB counter: " + counterExists
			+ " ('database': " + hasDbRef + "); ProcessMode Deleted: " + pmDeleted);

		if (dirRefs.isEmpty() && (numFiles > 0 || mainRows == 0))
		{
			DEBUG("ERROR added: study folder without STUDYDIR reference counter");
			m_errors.add(new StudyDirReferenceEmpty(m_study, studyDir));
		}
		// an empty, unreferenced folder is released (StudyDirReferenceEmpty), not registered
		if (mainRows == 0 && (numFiles > 0 || !dirRefs.isEmpty()))
		{
			DEBUG("ERROR added: no study table entry");
			m_errors.add(new MissingStudyTableEntryError(m_study, m_objectRefs, dirRefs.keySet(), numFiles));
		}

		if (!counterExists && !pmDeleted && (m_numObjectRows > 0 || (mainRows > 0 && numFiles > 0)))
		{
			DEBUG("ERROR added: database entries without STUDYDB reference counter");
			m_errors.add(new NoRefCountFileError("STUDYDB", m_study, null));
		}

		// without the counter, a study that is not deleted is left to NoRefCountFileError
		if (mainRows > 0 && m_stateExists && (counterExists || pmDeleted))
		{
			boolean consistent = (pmDeleted && dbDeleted && !hasDbRef) || (!pmDeleted && !dbDeleted && hasDbRef);
			if (!consistent)
			{
				DEBUG("ERROR added: deleted flag mismatch");
				m_errors.add(new DeletedFlagMismatchError(m_study, pmDeleted, dbDeleted, hasDbRef));
			}
		}

		// without a storestate the deleted flags can't be compared: the counts are
		if (mainRows > 0 && !m_stateExists && counterExists && !hasDbRef)
		{
			DEBUG("ERROR added: study table entry without 'database' reference");
			m_errors.add(new DBAndStudyTableReferencesDiff(m_study, 0, 1));
		}
		if (mainRows == 0 && hasDbRef && pmDeleted)
		{
			DEBUG("ERROR added: 'database' reference without study table entry");
			m_errors.add(new DBAndStudyTableReferencesDiff(m_study, 1, 0));
		}

		for (String folder : folders)
		{
			if (counterExists && !m_studyDbRefs.containsKey(folder))
			{
				DEBUG("ERROR added: folder entry without STUDYDB reference: " + folder);
				m_errors.add(new FolderEntryWithoutReference(m_study, folder));
			}
		}
	}

	/**
	 * The link_&lt;shortcut&gt; references of the STUDYDB counter: each must name a shortcut study
	 * whose source study is this one.
	 */
	void checkShortcuts() throws IOException, IMException
	{
		checkAndLoadStudyDbRefs();
		for (Map.Entry<String, Integer> ref : m_studyDbRefs.entrySet())
		{
			String referrer = ref.getKey();
			if (!referrer.startsWith("link_"))
				continue;
			String shortcut = referrer.substring("link_".length());
			ShortcutReferenceError.ERROR_TYPE type = null;
			StoreState state = new StoreState(shortcut);
			boolean exists;
			try
			{
				exists = RepositoryHandler.getLocation(RepositoryHandler.DATA, shortcut) != null && state.load();
			}
			catch (IMException e)
			{
				exists = false;
			}
			if (!exists)
				type = ShortcutReferenceError.ERROR_TYPE.MISSING;
			else if (state.getSourceStudy(false) == null)
				type = ShortcutReferenceError.ERROR_TYPE.NOT_SHORTCUT;
			else if (!m_study.equals(state.getSourceStudy(false)))
				type = ShortcutReferenceError.ERROR_TYPE.BAD_SHORTCUT;
			if (type != null)
			{
				DEBUG("ERROR added: shortcut reference " + referrer + " [" + type + "]");
				m_errors.add(new ShortcutReferenceError(m_study,
					new Reference("STUDYDB", m_study, referrer, ref.getValue().intValue()), type));
			}
		}
	}

	/**
	 * @return the DeviceReferenceError code for a device the storestate names, -1 when it is a
	 *         neighbour of this device
	 */
	static int deviceError(DotcomConfig config, DotcomDevice self, String device)
	{
		if (config.getDevice(device) == null)
			return DeviceReferenceError.NON_DOTCOM;
		if (!self.isParent(device) && !self.isChild(device))
			return DeviceReferenceError.NON_NEIGHBOR;
		return -1;
	}

	/**
	 * The devices the storestate names, and its owner attributes.
	 */
	void checkStorestate() throws IOException, IMException
	{
		DEBUG("Check storestate");
		String owner = m_state.getAttribute("OwnerDevice");
		boolean studyOwner = "yes".equals(m_state.getAttribute("StudyOwner"));
		boolean pmDeleted = "Deleted".equals(m_state.getAttribute("ProcessMode"));
		Set<String> staged = m_state.getStagedDevices();
		DotcomConfig config = DotcomConfig.getConfig();
		DotcomDevice self = (config == null) ? null : config.getDevice(config.getSelfId());
		if (self == null)
		{
			DEBUG("No dotcom configuration: the devices of the storestate are not checked");
			if (studyOwner == isDevice(owner))
				m_errors.add(new StorestateOwnerInconsistency(m_study,
					studyOwner ? StorestateOwnerInconsistency.TYPE.BOTH : StorestateOwnerInconsistency.TYPE.NONE));
			return;
		}

		// an owner device that is not valid is removed, one toward a database-only server staged
		int ownerError = -1;
		if (isDevice(owner))
		{
			ownerError = deviceError(config, self, owner);
			if (ownerError == -1 && config.getDevice(owner).isDbOnly())
				ownerError = DeviceReferenceError.TO_DB_ONLY;
			if (ownerError != -1)
			{
				DEBUG("ERROR added: owner device " + owner + " [" + DeviceReferenceError.errorCode2String(ownerError) + "]");
				m_errors.add(new DeviceReferenceError(m_study, owner, ownerError, DeviceReferenceError.OWNER_DEVICE_REFERENCE));
			}
		}
		boolean validOwner = isDevice(owner) && ownerError == -1;
		if (studyOwner && validOwner)
		{
			DEBUG("ERROR added: both StudyOwner and OwnerDevice are set");
			m_errors.add(new StorestateOwnerInconsistency(m_study, StorestateOwnerInconsistency.TYPE.BOTH));
		}
		else if (!studyOwner && !validOwner && ownerError != DeviceReferenceError.TO_DB_ONLY)
		{
			DEBUG("ERROR added: neither StudyOwner nor OwnerDevice is set");
			m_errors.add(new StorestateOwnerInconsistency(m_study, StorestateOwnerInconsistency.TYPE.NONE));
		}

		for (String device : staged)
		{
			int error = deviceError(config, self, device);
			if (error != -1)
			{
				DEBUG("ERROR added: staged device " + device + " [" + DeviceReferenceError.errorCode2String(error) + "]");
				m_errors.add(new DeviceReferenceError(m_study, device, error, DeviceReferenceError.STAGED_DEVICE_REFERENCE));
			}
		}

		// a database-only parent holds every study of its children
		String parent = self.getParent();
		DotcomDevice parentDevice = config.getDevice(parent);
		if (parentDevice != null && parentDevice.isDbOnly() && !pmDeleted
			&& !staged.contains(parent) && !parent.equals(owner))
		{
			DEBUG("ERROR added: database-only parent " + parent + " is not staged");
			m_errors.add(new DeviceReferenceError(m_study, parent, DeviceReferenceError.MISSING_TO_DB_ONLY,
				DeviceReferenceError.STAGED_DEVICE_REFERENCE));
		}

		for (String referrer : m_objectRefs)
		{
			if (!referrer.startsWith("forward_"))
				continue;
			String device = referrer.substring("forward_".length());
			DotcomDevice dev = config.getDevice(device);
			if (dev != null && dev.isDbOnly())
			{
				DEBUG("ERROR added: forward toward database-only device " + device);
				m_errors.add(new DeviceReferenceError(m_study, device, DeviceReferenceError.TO_DB_ONLY,
					DeviceReferenceError.FORWARD_DEVICE_REFERENCE));
			}
		}
	}

	/**
	 * Asks each neighbour device (and each device the storestate names) how its storestate links
	 * this device, and compares that with how this storestate links it. Consistent: the peer is
	 * our owner device and we are staged in its storestate, the peer is staged here and we are
	 * its owner device, or neither links the other.
	 */
	void checkOwnership() throws IOException, IMException
	{
		DEBUG("Check ownership on the neighbour devices");
		DotcomConfig config = DotcomConfig.getConfig();
		DotcomDevice self = (config == null) ? null : config.getDevice(config.getSelfId());
		if (self == null)
		{
			DEBUG("No dotcom configuration: ownership is not checked");
			return;
		}
		Set<String> devices = new TreeSet<String>(self.getNeighbors());
		if (m_stateExists)
			devices.addAll(Arrays.asList(m_state.getDotcomDevices()));
		for (String device : devices)
		{
			if (device.equals(m_caller) || config.getDevice(device) == null)
				continue;
			int selfStatus = ownerStatusOf(m_state, device);
			String answer = new StorestateLinkRepairer(m_debugOut, m_study, null).getOwnerStatusOnPeer(device);
			// a failed or missing result is an UnhandledIntegrityError
			m_errors.read(answer);
			int link = -1;
			for (String line : answer.split("\n"))
			{
				line = line.trim();
				if (line.startsWith("Ownership: ") && line.length() == "Ownership: ".length() + 1)
					link = Character.digit(line.charAt(line.length() - 1), 10);
			}
			if (link != OWNER && link != STAGED && link != NONE)
				continue;
			// the peer linking us as its owner device holds a staged copy, and the other way round
			int deviceStatus = (link == OWNER) ? STAGED : (link == STAGED) ? OWNER : NONE;
			DEBUG("Ownership on " + device + ": here " + ownerStatus2String(selfStatus) + ", there "
				+ ownerStatus2String(deviceStatus));
			if (selfStatus != deviceStatus)
			{
				DEBUG("ERROR added: ownership inconsistency with " + device);
				m_errors.add(new OwnershipConsistencyError(m_study, device, deviceStatus, selfStatus));
			}
		}
	}
}
