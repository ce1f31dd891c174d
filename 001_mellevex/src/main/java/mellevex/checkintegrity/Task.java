/*
 * Represents one task file found by the integrity check, classified by which queue it lies in and
 * by its state within that queue. The public constructor finds the queue type by comparing the
 * queue against three environment variables, and finds the state from the path below the queue.
 * readNextTask and print read and write the same TASK START/TASK END block, so a saved task is
 * restored with its stored classification rather than reclassified. remove and reschedule act only
 * on tasks of the local device, handing TaskToolbox the file's base name. Tasks sort by device,
 * then by file name.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.TaskToolbox;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class Task extends CIObject implements Comparable<Task> {
	/**
	 * State codes stored in m_type. The two negative values mark paths that are outside the queue
	 * or not understood.
	 */
	public static int OUT_OF_QUEUE	= -2;
	public static int UNRECOGNIZED	= -1;
	public static int UNSCHEDULED	=  0;
	public static int SCHEDULED		=  1;
	public static int RETRY			=  2;
	public static int FAILED	    =  3;
	public static int SUSPENDED		=  4;

	/**
	 * Queue codes stored in m_queueType. CPU and NET are treated as legacy by isLegacyQueue and
	 * getTypeString.
	 */
	public static int QUEUE_UNKNOWN	= 0;
	public static int QUEUE_CPU		= 1;
	public static int QUEUE_NET		= 2;
	public static int QUEUE_GLOBAL	= 3;
	
	String m_fileName;
	String m_command;
	String m_device;
	int    m_type;
	int    m_queueType;
	String m_unrecognizedQueue;
	
	void calcTaskType(String queue) {
		// set queue Type
		if (IMEnvBase.getEnv("TASKD_GLOBALQUEUE").equals(queue)) {
			m_queueType = QUEUE_GLOBAL;
		} else if (IMEnvBase.getEnv("TASKD_CPU_QUEUE").equals(queue)) {
			m_queueType = QUEUE_CPU;
		} else if (IMEnvBase.getEnv("TASKD_NET_QUEUE").equals(queue)) {
			m_queueType = QUEUE_NET;
		}
		
		// This is only a prefix test. A file outside the queue is OUT_OF_QUEUE and gets no
		// queue-relative state.
		if (! m_fileName.startsWith(queue)) {
			m_type = OUT_OF_QUEUE;
			return;
		}
		// The extra character skipped is the separator after the queue. For queue /q: /q/.retry/t1
		// gives .retry/t1, so RETRY; /q/t1 gives t1, so UNSCHEDULED; /q/sub/t1 gives UNRECOGNIZED
		// with m_unrecognizedQueue set to sub.
		String addPathStr = m_fileName.substring(queue.length() + 1);
		if (addPathStr.startsWith(".scheduled/")) {
			m_type = SCHEDULED;
			return;
		}
		if (addPathStr.startsWith(".retry/")) {
			m_type = RETRY;
			return;
		}
		if (addPathStr.startsWith(".failed/")) {
			m_type = FAILED;
			return;
		}
		if (addPathStr.startsWith(".suspended/")) {
			m_type = SUSPENDED;
			return;
		}
		
		// lastIndexOf keeps every directory level before the file name, so /q/a/b/t1 records a/b
		// as the unrecognized queue.
		int slashIndex = addPathStr.lastIndexOf('/');
		if (slashIndex == -1) {
			m_type = UNSCHEDULED;
			return;
		}
		m_type = UNRECOGNIZED;
		m_unrecognizedQueue = addPathStr.substring(0, slashIndex);
	}
	public Task(String queue, String fileName, String command, String device) {
		super();
		m_fileName			= fileName;
		m_command			= command;
		m_queueType			= QUEUE_UNKNOWN;
		m_type				= UNRECOGNIZED;
		m_unrecognizedQueue	= null;
		m_device			= device;
		calcTaskType(queue);
	}
	/**
	 * Restores all fields exactly as they were read back and skips calcTaskType, so no environment
	 * lookup takes place.
	 */
	private Task(String device, String fileName, String command,
				int queueType, int type, String unrecognizedQueue) {
		super();
		m_device			= device;
		m_fileName			= fileName;
		m_command			= command;
		m_queueType			= queueType;
		m_type				= type;
		m_unrecognizedQueue	= unrecognizedQueue;
	}
	/**
	 * Skips lines until TASK START, then takes keyed lines until TASK END and ignores unknown
	 * lines. If the stream ends before either marker, the method returns null, so a truncated
	 * block is dropped. Keys that are absent leave fields null, QUEUE_UNKNOWN or UNRECOGNIZED, and
	 * a non-numeric QueueType or Type throws NumberFormatException.
	 */
	public static Task readNextTask(BufferedReader rdr) throws IOException {
		String dataRead = null;
		String fileName = null;
		String command = null;
		String device = null;
		int queueType = QUEUE_UNKNOWN;
		int type = UNRECOGNIZED;
		String unrecognizedQueue = null;

		while ( (null != (dataRead = rdr.readLine()))
				 && ! "TASK START".equals(dataRead)
				 )
			;
		if (dataRead == null)
			return null;
		while ( (null != (dataRead = rdr.readLine()))
				&& ! "TASK END".equals(dataRead)
				) {
			if (dataRead.startsWith("FileName: ")) {
				fileName = Helper.decodeProcessable(dataRead.substring("FileName: ".length()));
				continue;
			}
			if (dataRead.startsWith("Command: ")) {
				command = Helper.decodeProcessable(dataRead.substring("Command: ".length()));
				continue;
			}
			if (dataRead.startsWith("Device: ")) {
				device = Helper.decodeProcessable(dataRead.substring("Device: ".length()));
				continue;
			}
			if (dataRead.startsWith("UnrecognizedQueue: ")) {
				unrecognizedQueue = Helper.decodeProcessable(dataRead.substring("UnrecognizedQueue: ".length()));
				continue;
			}
			if (dataRead.startsWith("QueueType: ")) {
				String val = dataRead.substring("QueueType: ".length());
				queueType = Integer.parseInt(val);
				continue;
			}
			if (dataRead.startsWith("Type: ")) {
				String val = dataRead.substring("Type: ".length());
				type = Integer.parseInt(val);
				continue;
			}
		}
		if (dataRead == null)
			return null;
		return new Task(device, fileName, command, queueType, type, unrecognizedQueue);
	}
	/**
	 * Null string fields are left out rather than written empty. QueueType and Type are always
	 * written, which is the format readNextTask parses back.
	 */
	public void print(Writer wr) throws IOException {
		wr.write("TASK START\n");
		if (m_fileName != null)
			wr.write("FileName: " + Helper.encodeProcessable(m_fileName) + "\n");
		if (m_command != null)
			wr.write("Command: " + Helper.encodeProcessable(m_command) + "\n");
		if (m_device != null)
			wr.write("Device: " + Helper.encodeProcessable(m_device) + "\n");
		if (m_unrecognizedQueue != null)
			wr.write("UnrecognizedQueue: " + Helper.encodeProcessable(m_unrecognizedQueue) + "\n");
		wr.write("QueueType: " + m_queueType + "\n");
		wr.write("Type: " + m_type + "\n");
		wr.write("TASK END\n");
	}
	public String getFileName() {
		return m_fileName;
	}
	public int getType() {
		return m_type;
	}
	public boolean isLegacyQueue() {
		return m_queueType == QUEUE_CPU || m_queueType == QUEUE_NET;
	}
	/**
	 * Only CPU and NET queues add a prefix. A retry task in the CPU queue gives LegacyCPU.RETRY,
	 * while one in the global queue gives plain RETRY.
	 */
	public String getTypeString() {
		String queuePrefix = "";
		if (m_queueType == QUEUE_CPU)
			queuePrefix = "LegacyCPU.";
		if (m_queueType == QUEUE_NET)
			queuePrefix = "LegacyNET.";
		if (m_type == OUT_OF_QUEUE)
			return queuePrefix + "OUT_OF_QUEUE";
		if (m_type == SCHEDULED)
			return queuePrefix + "SCHEDULED";
		if (m_type == RETRY)
			return queuePrefix + "RETRY";
		if (m_type == FAILED)
			return queuePrefix + "FAILED";
		if (m_type == SUSPENDED)
			return queuePrefix + "SUSPENDED";
		if (m_type == UNSCHEDULED)
			return queuePrefix + "UNSCHEDULED";
		return queuePrefix + "UNRECOGNIZED";
	}
	public String getCommand() {
		return m_command;
	}
	/**
	 * Takes the part before the first space, then cuts it differently depending on whether it
	 * contains a slash. /opt/bin/run.sh -x gives /opt/bin/run.sh, and the first dot after the last
	 * slash yields run. Without a slash the text after the last dot is used, so a.b.Main arg
	 * yields Main, and /opt/x yields x.
	 */
	public String getShortCommand() {
		int spaceIdx;
		int slIdx;
		int dotIdx;
		String cmd;
		
		spaceIdx = m_command.indexOf(" ");
		// a command without arguments is taken as a whole
		cmd = spaceIdx == -1 ? m_command : m_command.substring(0, spaceIdx);
		
		slIdx = cmd.lastIndexOf("/");
		if (slIdx == -1) {
			// no slash
			dotIdx = cmd.lastIndexOf(".");
		    if (dotIdx == -1) 
				return cmd;
		    return cmd.substring(dotIdx + 1);
		}
		dotIdx = cmd.indexOf(".", slIdx);
		if (dotIdx == -1)
			return cmd.substring(slIdx + 1);
		return cmd.substring(slIdx + 1, dotIdx);		
	}
	public String getDevice() {
		return m_device;
	}
	public String getUnrecognizedQueue() {
		return m_unrecognizedQueue;
	}
	/**
	 * Tasks of other devices are left in place and reported as false. Deletion uses only the base
	 * name of the file, and any Throwable is logged and turned into false.
	 */
	public boolean remove() throws IOException {
		if (! m_device.equals(DotcomConfig.selfId())) {
			DEBUG("Task resides on a remote server (" + m_device
					+ "). Removing tasks from remote servers is not yet implemented.");
			return false;
		}
		boolean rc = false;
		int rc_int = 0;
		File taskFile = new File(m_fileName);
		try {
			rc = TaskToolbox.deleteVMIndependent(taskFile.getName());
			DEBUG("Removing task returned " + rc);
		} catch (Throwable t) {
			DEBUG("Removing task [" + m_fileName + "] failed " + Helper.throwable2String(t));
			rc = false;
		}
		return rc;
	}
	/**
	 * Follows the same local-only rule as remove, handing the base name to
	 * TaskToolbox.scheduleVMIndependent and mapping any Throwable to false.
	 */
	public boolean reschedule() throws IOException {
		if (! m_device.equals(DotcomConfig.selfId())) {
			DEBUG("Task resides on a remote server (" + m_device
					+ "). Rescheduling tasks on remote servers is not yet implemented.");
			return false;
		}
		boolean rc = false;
		File taskFile = new File(m_fileName);
		try {
			rc = TaskToolbox.scheduleVMIndependent(taskFile.getName());
			DEBUG("(Re)scheduling task returned " + rc);
		} catch (Throwable t) {
			DEBUG("(Re)scheduling task [" + m_fileName + "] failed " + Helper.throwable2String(t));
			rc = false;
		}
		return rc;
	}
	public int compareTo(Task tk) {
		if (! m_device.equals(tk.m_device))
			return m_device.compareTo(tk.m_device);
		return m_fileName.compareTo(tk.m_fileName);
	}	
}
