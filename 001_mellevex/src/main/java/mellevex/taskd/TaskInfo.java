/*
 * Declares the remote (RMI) operations for listing and controlling work. Every call returns a
 * boolean, and the schedule and delete overloads take either a job ID alone or the full job,
 * subjob and task triple.
 */
package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TaskInfo extends Remote {
    boolean writeInfo(String[] colids, String subType, String queueFilter, String jobID) throws RemoteException;
    boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) throws Throwable;
    boolean suspend(String jobID, String subjobID, String taskID) throws Throwable;
    boolean schedule(String jobID) throws Throwable;
    boolean schedule(String jobID, String subjobID, String taskID) throws Throwable;
    boolean delete(String jobID) throws Throwable;
    boolean delete(String jobID, String subjobID, String taskID) throws Throwable;
}
