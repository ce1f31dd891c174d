package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * A reference of a reference counter that some job holds (a task to run, a forward, a
 * commitment ...). The error is real only when no queued task holds the reference any more: the
 * default recovery looks for the tasks (findTasks) and leaves the reference to a task that is
 * still queued. Otherwise the setting "&lt;config prefix&gt;.NoTask" (valid: createTask,
 * removeReference) or ".TaskFailed" / ".TaskSuspended" (valid: rescheduleTask, removeReference)
 * chooses the recovery.
 */
public abstract class ReferenceError extends IntegrityError
{
	static final String CPU_QUEUE = IMEnvBase.getEnv("TASKD_CPU_QUEUE");
	static final String NET_QUEUE = IMEnvBase.getEnv("TASKD_NET_QUEUE");

	/**
	 * The tasks that hold each kind of reference, by error class name. The patterns are matched
	 * against the task files (their first line is the command); the macros @.STUDY@, @.OBJECT@,
	 * @.DEVICE@, @.PBR@ are replaced by the values findTasks gives, and a rule with a macro left
	 * without a value does not apply.
	 */
	static final HashMap<String, TaskDescriptorRule[]> s_taskRules = new HashMap<String, TaskDescriptorRule[]>();

	static
	{
		String study = arg("-s", "STUDY");
		addRules("ArchiveReferenceError",
			new TaskDescriptorRule(NET_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.Put ", study, arg("-f", "OBJECT") }));
		addRules("DcRegReferenceError",
			new TaskDescriptorRule(CPU_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.Dcreg ", study, arg("-f", "OBJECT") }));
		addRules("StorescpRegReferenceError",
			new TaskDescriptorRule(CPU_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.StorescpReg ", study, arg("-f", "OBJECT") }));
		addRules("AutoFwdReferenceError",
			new TaskDescriptorRule(NET_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.DcAutoForward ", study, arg("-f", "OBJECT") }));
		addRules("ForwardReferenceError",
			new TaskDescriptorRule(NET_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.ObjectForward ", study, arg("-o", "OBJECT"), arg("-H", "DEVICE") }));
		addRules("FwdReferenceError",
			new TaskDescriptorRule(NET_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.ObjectForward ", study, arg("-r", "PBR"), arg("-o", "OBJECT"), arg("-H", "DEVICE") }));
		addRules("CommitReferenceError",
			new TaskDescriptorRule(NET_QUEUE, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.ObjectForward ", study, arg("-o", "OBJECT"), arg("-H", "DEVICE") }),
			new TaskDescriptorRule(null, TaskDescriptorRule.REMOTE_DEVICE_TOWARD_TARGET, new String[] { "\\.CommitmentSender ", study, arg("-o", "OBJECT") }),
			new TaskDescriptorRule(null, TaskDescriptorRule.REMOTE_DEVICE_TOWARD_TARGET, new String[] { "\\.CommitChild ", study, arg("-f", "OBJECT") }));
		addRules("ArchiveGetReferenceError",
			new TaskDescriptorRule(null, TaskDescriptorRule.ANY_DEVICE_TOWARD_TARGET, new String[] { "\\.Get ", study }),
			new TaskDescriptorRule(null, TaskDescriptorRule.LOCAL_ONLY, new String[] { "\\.ClearArchiveRef ", study }));
	}

	static void addRules(String errorClass, TaskDescriptorRule... rules)
	{
		s_taskRules.put("mellevex.checkintegrity." + errorClass, rules);
	}

	/**
	 * A grep pattern for the option with the macro's value as its argument, quoted or not.
	 */
	static String arg(String option, String macro)
	{
		return option + " \"\\?" + MacroHandler.MACRO_START + macro + MacroHandler.MACRO_END + "\"\\?\\( \\|$\\)";
	}

	String m_study;
	String m_object;
	Reference m_reference;

	/**
	 * The tasks calcRecoveryMethod found for the reference (null before, or when they can't be
	 * told).
	 */
	List<Task> m_tasks;

	public ReferenceError(String study, String object, Reference reference) throws IMException
	{
		m_study = study;
		m_object = object;
		m_reference = reference;
		checkReference();
	}

	public ReferenceError(String study, Reference reference) throws IMException
	{
		this(study, null, reference);
	}

	/**
	 * Throws when the reference is not of the kind this error handles.
	 */
	abstract void checkReference() throws IMException;

	/**
	 * Queues a task that takes the reference over again.
	 *
	 * @return RECOVER_OK when the task was created
	 */
	int createTask() throws IOException, IMException
	{
		DEBUG("No task can be created for this kind of reference: " + m_reference);
		return RECOVER_ERROR;
	}

	/**
	 * @return the queued tasks that hold the reference, or null when they can't be told
	 */
	List<Task> findTasks() throws IOException, IMException
	{
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		if (m_object != null)
			props.setProperty("OBJECT", m_object);
		return collectTasks(null, props);
	}

	/**
	 * Searches the task queues of this device with the rules of this error class.
	 *
	 * @param trgDevice the device the rules toward a target are about (null: this device)
	 * @param props the values of the macros in the rules' patterns
	 * @return the tasks found; null when none was found here and the rules ask for a search on
	 *         other devices, which can't be done from here
	 */
	List<Task> collectTasks(String trgDevice, Properties props) throws IOException
	{
		List<Task> tasks = new ArrayList<Task>();
		TaskDescriptorRule[] rules = s_taskRules.get(getClass().getName());
		if (rules == null)
		{
			DEBUG("No task is known to hold this kind of reference");
			return tasks;
		}
		Writer tracer = (m_debugOut != null) ? m_debugOut : new StringWriter();
		boolean remoteUnknown = false;
		for (int i = 0; i < rules.length; i++)
		{
			TaskDescriptorRule rule = rules[i].createTaskDescriptorRule(props);
			boolean applies = true;
			for (int p = 0; p < rule.m_patterns.length; p++)
				applies &= !MacroHandler.hasMacros(rule.m_patterns[p]);
			if (!applies)
			{
				DEBUG("Rule does not apply, a value is missing: " + rule);
				continue;
			}
			try
			{
				if (rule.needRedirect(tracer, trgDevice))
				{
					DEBUG("The tasks of the devices toward " + trgDevice + " can't be searched from here");
					remoteUnknown = true;
				}
				rule.collectTasks(tracer, null, trgDevice, tasks);
			}
			catch (IMException e)
			{
				DEBUG("Searching tasks failed: " + e.getMessage());
				remoteUnknown = true;
			}
		}
		tracer.flush();
		return (tasks.isEmpty() && remoteUnknown) ? null : tasks;
	}

	/**
	 * Removes every reference of the referrer.
	 */
	protected int removeReference() throws IOException
	{
		DEBUG("Removing reference: " + m_reference);
		if (!m_reference.removeAll())
		{
			DEBUG("Reference could not be removed");
			return RECOVER_ERROR;
		}
		return RECOVER_OK;
	}

	/**
	 * A reference held by a queued (waiting, running or retrying) task is no error: RECOVER_LATER
	 * leaves it to the task.
	 */
	public int calcRecoveryMethod(ErrorList errors) throws IOException, SQLException, IMException
	{
		m_tasks = findTasks();
		if (m_tasks == null)
		{
			DEBUG("The tasks holding " + m_reference + " can't be told");
			return RECOVER_ERROR;
		}
		String state = "NoTask";
		for (Task task : m_tasks)
		{
			DEBUG("Task found: " + task.getFileName() + " [" + task.getTypeString() + "]");
			int type = task.getType();
			if (type == Task.UNSCHEDULED || type == Task.SCHEDULED || type == Task.RETRY)
			{
				DEBUG("The reference is held by a queued task");
				return RECOVER_LATER;
			}
			state = (type == Task.SUSPENDED) ? "TaskSuspended" : "TaskFailed";
		}
		m_settingName = m_reference.getConfigPrefix() + "." + state;
		m_validSettings.add(m_tasks.isEmpty() ? "createTask" : "rescheduleTask");
		m_validSettings.add("removeReference");
		m_settingValue = errors.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}

	public int recover() throws IOException, SQLException, IMException
	{
		DEBUG("Recovering " + getClass().getName() + " started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		if ("removeReference".equals(m_recoveryMethod))
		{
			// a stuck task would give the reference up again when it runs
			if (m_tasks != null)
			{
				for (Task task : m_tasks)
				{
					if (!task.remove())
					{
						DEBUG("Task could not be removed: " + task.getFileName());
						return RECOVER_ERROR;
					}
				}
			}
			return removeReference();
		}
		if ("createTask".equals(m_recoveryMethod))
			return (createTask() == RECOVER_OK) ? RECOVER_OK : RECOVER_ERROR;
		if ("rescheduleTask".equals(m_recoveryMethod))
		{
			boolean ok = (m_tasks != null && !m_tasks.isEmpty());
			for (int i = 0; ok && i < m_tasks.size(); i++)
				ok = m_tasks.get(i).reschedule();
			return ok ? RECOVER_OK : RECOVER_ERROR;
		}
		DEBUG("Invalid recovery method for Reference Error: " + m_recoveryMethod);
		return RECOVER_ERROR;
	}

	public String toString()
	{
		return "Inconsistent reference '" + m_reference.getReference() + "' (" + m_reference.getCount()
			+ ") on the " + m_reference.getType() + " reference counter of " + m_reference.getId()
			+ " [" + getClass().getSimpleName() + "]";
	}

	/**
	 * Orders by the base comparison, then class, study, object (none first) and reference.
	 */
	public int compareTo(IntegrityError e)
	{
		int res = super.compareTo(e);
		if (res != 0)
			return res;
		if (e.getClass() != getClass())
			return getClass().getName().compareTo(e.getClass().getName());
		ReferenceError other = (ReferenceError) e;
		res = m_study.compareTo(other.m_study);
		if (res != 0)
			return res;
		if (m_object == null || other.m_object == null)
		{
			if (m_object != other.m_object)
				return (m_object == null) ? -1 : 1;
		}
		else if (!m_object.equals(other.m_object))
			return m_object.compareTo(other.m_object);
		return m_reference.compareTo(other.m_reference);
	}
}
