/*
 * Describes how to find task files: a list of grep patterns, an optional legacy queue directory,
 * and a location setting that decides on which device the search applies. needRedirect tells a
 * caller whether the search must run on the target device instead. collectTasks applies the
 * location rules for local calls (no peer) and for calls from a peer, then searches the global
 * queue and falls back to the legacy queue. createTaskDescriptorRule yields a copy whose patterns
 * have their macros replaced from given properties.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

class TaskDescriptorRule extends MacroHandler {
	/**
	 * Location codes held in m_location and checked by needRedirect and collectTasks.
	 */
	public static final int LOCAL_ONLY							= 0;
	public static final int TARGET_DEVICE_ONLY					= 1;
	public static final int REMOTE_DEVICE_TOWARD_TARGET			= 2;
	public static final int ANY_DEVICE_TOWARD_TARGET			= 3;
		
	static String location2String(int location) {
		if (location == LOCAL_ONLY)
			return "Local device only";
		if (location == TARGET_DEVICE_ONLY)
			return "Target device only";
		if (location == REMOTE_DEVICE_TOWARD_TARGET)
			return "Any remote device toward target device";
		if (location == ANY_DEVICE_TOWARD_TARGET)
			return "Any device toward target device";
		return "Unrecognized location";
			
	}
	/**
	 * Read once when the class loads; it is the directory that collectTasks always searches first.
	 */
	public static final String GLOBAL_QUEUE = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
	
	String []	m_patterns;
	String 		m_legacyQueue;
	int			m_location;
	public TaskDescriptorRule(String legacyQueue, int location, String []patterns) {
		super();
		m_patterns = patterns;
		m_legacyQueue = legacyQueue;
		m_location = location;
	}
	/**
	 * LOCAL_ONLY never redirects. Every other location needs a target device, and a missing one
	 * throws IMException. A redirect happens only when the target differs from this device's own
	 * id.
	 */
	public boolean needRedirect(Writer tracer, String trgDevice) throws IOException, IMException {
		tracer.write("TaskDescriptorRule::needRedirect(): [Target Device: " + trgDevice + "]\n");
		if (m_location == LOCAL_ONLY) {
			tracer.write("Search for local tasks only: return false\n");
			return false;
		}
		if (trgDevice == null) {
			tracer.write("No target device specified for searching remote tasks\n");
			throw new IMException("No target device specified for searching remote tasks");
		}
		if (trgDevice.equals(DotcomConfig.selfId())) {
			tracer.write("current device is the target device: return false\n");
			return false;
		}
		tracer.write("current device is not the target device: return true\n");
		return true;
	}
	// escapes the characters that keep a special meaning inside double quotes of the shell
	private static String escapeForDoubleQuotes(String s) {
		// Each escaped character is prefixed with a backslash, so a$b becomes a\$b and the shell
		// hands $ to grep literally.
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int l = 0; l < s.length(); l++) {
			char c = s.charAt(l);
			if (c == '\\' || c == '"' || c == '$' || c == '`')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	int runGrep(Writer tracer, Collection<Task> taskList, String dir) throws IOException {
		Process proc;
		String [] cmdArr;
		int rc;
		BufferedReader rdr;
		String dataRead;
		
		int l;
		
		// build grep command
		cmdArr = new String[3];
		cmdArr[0] = "/bin/sh";
		cmdArr[1] = "-c";
		// The first pattern greps the directory recursively, and each further pattern filters the
		// previous output. A line is therefore kept only if it matches all patterns. With patterns
		// A and B the command is grep -r -e "A" dir | grep  -e "B" | sed ..., and the final sed
		// removes every double quote from the output.
		cmdArr[2] = "grep -r -e \"" + escapeForDoubleQuotes(m_patterns[0]) + "\" " + dir;
		for (l = 1; l < m_patterns.length; l++) {
			cmdArr[2] += " | grep  -e \"" + escapeForDoubleQuotes(m_patterns[l]) + "\"";
		}
		cmdArr[2] += " | sed 's;\";;g'";
		tracer.write("grep command: [" + cmdArr[2] + "]\n");
		// run grep command
		proc = Runtime.getRuntime().exec(cmdArr);
		rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		rc = 0;
		// grep -r prints path:text, so each line is split at its first colon into task file and
		// command; lines without a colon are skipped. Each match becomes a local task with dir as
		// its queue, and the count of matches is returned.
		while(null != (dataRead = rdr.readLine())) {
			int idx;
			idx = dataRead.indexOf(":");
			if (idx == -1)
				continue;
			String taskFName;
			String command;
			taskFName = dataRead.substring(0, idx);
			command = dataRead.substring(idx + 1);
			tracer.write("Task file found: " + taskFName + " ; command: " + command + "\n");
			Task task = new Task(dir, taskFName, command, DotcomConfig.selfId()); 
			taskList.add(task);
			rc++;
		}
		// The output is read to the end before waitFor. An interrupt during the wait restores the
		// thread's interrupt flag rather than being lost.
		rdr.close();
		try {
			proc.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		proc.destroy();
		return rc;
	}
	/**
	 * Returns false when the location rules skip the search and true once a search ran, even if it
	 * found nothing. The legacy queue is searched only when the global queue gave no match and the
	 * legacy directory exists.
	 */
	public boolean collectTasks(Writer tracer, String peer, String trgDevice, Collection<Task> taskList) throws IOException, IMException {
		tracer.write("TaskDescriptorRule::collectTasks(): [Peer: " + peer + "; Target Device: " + trgDevice + "]\n");
		tracer.write(toString());
		
		// A local call: TARGET_DEVICE_ONLY proceeds only if this device is the target,
		// REMOTE_DEVICE_TOWARD_TARGET is skipped, and LOCAL_ONLY and ANY_DEVICE_TOWARD_TARGET
		// search.
		if (peer == null) {
			if (m_location == TARGET_DEVICE_ONLY) {
				if (trgDevice == null || ! trgDevice.equals(DotcomConfig.selfId())) {
					tracer.write("current device is not the target device: skipped\n");
					return false;
				}
			} else if (m_location == REMOTE_DEVICE_TOWARD_TARGET) {
				tracer.write("called from local server: skipped\n");
				return false;
			}
		} else {
			// A call from a peer: LOCAL_ONLY is skipped, a missing target throws, and
			// TARGET_DEVICE_ONLY searches only on the target device.
			if (m_location == LOCAL_ONLY) {
				tracer.write("called from peer device but no remote task needed: skipped\n");
				return false;
			}
			if (trgDevice == null) {
				tracer.write("No target device specified for searching remote tasks\n");
				throw new IMException("No target device specified for searching remote tasks");
			}
			if (m_location == TARGET_DEVICE_ONLY) {
				if (! trgDevice.equals(DotcomConfig.selfId())) {
					tracer.write("current device is not the target device: skipped\n");
					return false;
				}
			}
		}
		
		// search task files in GLOBAL_QUEUE directory
		if (0 == runGrep(tracer, taskList, GLOBAL_QUEUE)) {
			// search task files in legacy directory only if no task found in new dir
			if ( (m_legacyQueue != null) && (new File(m_legacyQueue).exists()))
				runGrep(tracer, taskList, m_legacyQueue);
		}
		return true;
	}
	@Override
	public String toString() {
		StringBuilder res;

		res = new StringBuilder();
		res.append("Search for tasks");
		if (m_legacyQueue != null)
			res.append(" ( including legacy queue ").append(m_legacyQueue).append(")");
		res.append(" at ").append(location2String(m_location)).append(" using the following patterns:\n");
		if (m_patterns != null)
			for (int l = 0; l < m_patterns.length; l++)
				res.append("          [").append(m_patterns[l]).append("]\n");
		return res.toString();
	}
	/**
	 * Builds a new pattern array with macros replaced per pattern, copying the legacy queue and
	 * location unchanged. The original rule's patterns are left untouched.
	 */
	public TaskDescriptorRule createTaskDescriptorRule(Properties properties) {
		String [] patArr = new String[m_patterns.length];
		for (int i = 0; i < m_patterns.length; i++) {
			patArr[i] = replaceMacros(m_patterns[i], properties);
		}
		return new TaskDescriptorRule(m_legacyQueue, m_location, patArr);
	}
}
