package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Baseclass that extends {@link IMScript} and adds functionality to have dependency on source or destination peers.
 * A virtual function {@link #getPeer(Properties)} has to be implemented that returns the peer name used.
 * If the peer is down, the task will be <em>posponed</em> .
 * <p>
 * The class contains detach and attach functions, which can be used to
 * detach or reattach peers locally, i.e. create or delete a down file manually.
 * <p>
 * To indicate that the connection is down, it creates a file in $VAR directory with the name: peer.down where peer is the name of the peer.
 * @see mellevex.taskd.IMScript
 * 
 */
abstract public class IMNetScript extends IMScript {

    /**
     * Tests if the peer is down.
     * A file has to be created in $VAR directory with the name peer.down where peer is the name of the peer.
     * The file may contain the number of minutes the peer stays down, counted from the file's last modification.
     * @param peer the name of the peer (destination or source)
     * @return true if the peer is down false otherwise
     */
    public static boolean isPeerDown(String peer) {
        
        // The peer name goes into the file name unchanged, so every check and edit for one peer
        // must use the same spelling.
        File downptr = new File(IMEnvBase.getEnv("VAR")+"/"+peer+".down");
        if (!downptr.exists())
            return false;

	// A missing, empty, unreadable or non-numeric file is only logged and leaves dowmin at 0,
	// which then falls back to the default.
	long dowmin = 0;
	try {
	    String minstr = Helper.readTextFile(downptr.getAbsolutePath()).trim();
	    dowmin = Long.parseLong(minstr);
	}
	catch (Throwable th) {
	    IMEnv.debugLog("isPeerDown() Exception caught: " + th.toString());
	}

	// Zero means 2880 minutes. A negative value stays as it is, which puts the expiry before the
	// modification time, so the peer reads as up.
	if (dowmin == 0)
	    dowmin = 48 * 60;  // default of 48 hours

	// have file, get last modified time
	return (downptr.lastModified() + dowmin*60000) > System.currentTimeMillis();
    }

    /**
     * Returns 0 when there is no down file, otherwise the expiry in milliseconds, which may
     * already be past. It uses the same parsing and default as isPeerDown.
     */
    public static long getPeerDownExpireTime(String peer) {
        
        File downptr = new File(IMEnvBase.getEnv("VAR")+"/"+peer+".down");
        if (!downptr.exists())
            return 0;

	long dowmin = 0;
	try {
	    String minstr = Helper.readTextFile(downptr.getAbsolutePath()).trim();
	    IMEnv.debugLog(minstr);
	    dowmin = Long.parseLong(minstr);
	}
	catch (Throwable th) {
	    IMEnv.debugLog("getPeerDownExpireTime() Exception caught: " + th.toString());
	}

	if (dowmin == 0)
	    dowmin = 48 * 60;  // default of 48 hours

	return downptr.lastModified() + dowmin * 60000;
    }
    
    /**
     * Deletes the peer.down file where the exact peer name is peer
     * @param peer the name of the peer (destination or source)
     * @return true if the file was deleted
     */
    public static boolean attachPeer(String peer) {
        
        File downptr = new File(IMEnvBase.getEnv("VAR")+"/"+peer+".down");
        // Returns false both when the file is absent and when it cannot be deleted.
        return downptr.delete();
    }
    
    /**
     * Creates a peer.down file in the position where the exact peer name is peer
     * @param peer the name of the peer (destination or source)
     * @param minutes the number of minutes to leave it detached
     */
    public static void detachPeer(String peer, long minutes) {

	// A write failure is only logged, so the caller cannot tell whether the peer was detached.
	try {
	    String filename = new File(IMEnvBase.getEnv("VAR")+"/"+peer+".down").getAbsolutePath();

	    Helper.writeTextFile(filename, new Long(minutes).toString());
	}
	catch (Throwable th) {
	    IMEnv.debugLog("detachPeer() Exception caught: " + th.toString());
	}
    }
    
    /**
     * This method returns the peer name. It gets the name of the destination or source peer.
     * The tasks depends on this peer and will not be run if the peer is down.
     */
    abstract protected String getPeer(Properties data);
    
    /**
     * Returns the name of the peer if getProperty is called with the string "1PPE".
     * Returns the value of the superclass for other property strings.
     * @see IMScript#getProperty(String,Properties)
     */
    protected String getProperty(String variable, Properties args) {
        if ("1PPE".equals(variable)) {
            String result = getPeer(args);
            // If the subclass reports no peer, the base class placeholder is used.
            if (result!=null) {
                return result;
            }
        }
        return super.getProperty(variable,args);
    }
    
    /**
     * This method runs the script. It takes the following parameters:
     * @param args a String array representing the command line parameters of the program.
     * @param taskid The task ID.
     * @param jobid The job ID (returned by taskd by the user)
     * @param subjobid The sub job ID (returned by taskd by the user)
     * Returns -1 if some error occured, 0 if the command ran sucessfully.
     * Returns 1 if the peer is down.
     * @see IMScript#run(String[], int, String, String)
     */
    public int run(String[] args, int taskid, String jobid, String subjobid) {

        Properties props = new Properties();
        if (!parseArguments(args, props)) {
            return -1;
        }

        // getPeer reads the parsed properties, so it must come after parseArguments.
        String peer = getPeer(props);
        if (peer != null) {
            // The peer string may hold several names separated by whitespace. If any one of them
            // is down, the task is postponed without running.
            StringTokenizer st = new StringTokenizer(peer);
            while (st.hasMoreTokens()) {
                String peer_name = st.nextToken();
                if (isPeerDown(peer_name)) {
                    return 1;
                }
            }
        }
        
        return runCommand(props, taskid, new IMScriptContext(jobid,subjobid));
    }
}
