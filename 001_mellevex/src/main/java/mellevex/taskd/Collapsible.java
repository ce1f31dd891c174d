package mellevex.taskd;

import java.util.Properties;

/**
 * If a script implements this interface, the tasks run by that script
 * will be "collapsed" with the criteria returned by
 * getDuplicateID(). Tasks will be collapsed if the start and end time
 * stamp of the task, and the criterium is the same.
 * 
 */
public interface Collapsible {
	
	/**
	 * Returns the criteria with which tasks will be collapsed.
	 * Returns null if the task will not be collapsed.
	 *@param args the command line parameters as a properties object
	 *@return the ID with  which tasks will be collapsed.
	 */
	TaskDuplicate getDuplicateID(Properties args);
}
