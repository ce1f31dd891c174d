/*
 * Publishes the TaskInfo operations over Java RMI. main exports one instance and binds its stub in
 * a registry on the local host under a fixed name, and stop removes that name again. Each remote
 * method passes its arguments unchanged to the static Taskd method of the same name and returns
 * that method's result. Both main and stop read the registry port from the RMIREGISTRY_PORT value
 * given by IMEnvBase, so they must see the same value.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class TaskInfoObject implements TaskInfo {
    // Starting rmi server
    public static void main(String args[]) {
        try {
            TaskInfo obj = new TaskInfoObject();
            TaskInfo stub;
            // Port 0 lets RMI pick any free port for the exported object; only the registry's own
            // port is fixed.
            stub = (TaskInfo) UnicastRemoteObject.exportObject(obj, 0);
            Registry reg = LocateRegistry.getRegistry("127.0.0.1",
                    Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            // bind throws if the name is already bound, for example when main runs twice; like a
            // missing or non-numeric port value, that exception is only logged.
            reg.bind("EradTaskInfo", stub);
        } catch (Exception e) {
            Helper.ERRORLOG("NewTaskd remote interface (1)", "Exception: " + e.toString());
        }
    }

    // Stopping the server
    public static void stop() {
        try {
            Registry reg = LocateRegistry.getRegistry("127.0.0.1",
                    Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            // Only the registry entry is removed here; the exported object is not unexported.
            reg.unbind("EradTaskInfo");
        } catch (Exception e) {
            Helper.ERRORLOG("NewTaskd remote interface stop", "Exception: " + e.toString());
        }

    }

    // The remote methods delegate to the methods of Taskd
    public boolean writeInfo(String[] colids, String subType, String queueFilter, String jobID) throws RemoteException {
        return Taskd.writeInfo(colids, subType, queueFilter, jobID);
    }
    public boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) throws Throwable {
        return Taskd.changeRelPriority(jobID, relPriority, subjobID, taskID);
    }
    public boolean suspend(String jobID, String subjobID, String taskID) throws Throwable {
        return Taskd.suspend(jobID, subjobID, taskID);
    }
    public boolean schedule(String jobID) throws Throwable {
        return Taskd.schedule(jobID);
    }
    public boolean schedule(String jobID, String subjobID, String taskID) throws Throwable {
        return Taskd.schedule(jobID, subjobID, taskID);
    }
    public boolean delete(String jobID) throws Throwable {
        return Taskd.delete(jobID);
    }
    public boolean delete(String jobID, String subjobID, String taskID) throws Throwable {
        return Taskd.delete(jobID, subjobID, taskID);

    }
}
