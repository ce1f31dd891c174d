/*
 * Runs and talks to external sendman programs, one per send-process id. SendMan keeps a map from
 * id to SendProcess and gives each new process its own socket path under the work directory. A
 * SendProcess builds the sendman command line from the device's row in the target table and its
 * merged config, starts the program, then connects to it over a UNIX domain socket at that path.
 * Each sendObject writes a CMD ... ENDCMD block of lines and reads one RESULT line, which maps to
 * a SendResult. stop sends EXIT, closes the socket, waits for the program and removes the socket
 * file.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.Taskd;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SendMan 
{
    Map<String,SendProcess> m_processes;
    String                  m_workDir;
    /**
     * Advanced by each createProcess call that passes the duplicate check, so each such call gets
     * a distinct socket_N path in this work directory even when an earlier start failed.
     */
    int                     m_counter;
    
    public SendMan (String workdir)
    {
        m_workDir = workdir;
        m_processes = new Hashtable<String,SendProcess> ();
        m_counter = 0;
        File f = new File (m_workDir);
        if (!f.exists ()) {
            // Created up front because each socket path and each sendman log lives inside this
            // directory.
            f.mkdirs ();
        }
    }

    
    /**
       Sends object via send process with given ID.
    */
    public SendResult sendObject (String spid, String objs, String pbr, String jobid)
    {
        SendProcess proc = m_processes.get (spid);
        if (proc == null) {
            Helper.DEBUG ("SendMan::sendObject("+spid+") SendProcess is null");
            // An unknown id is reported as SEND_ERROR, whose exit code is 1.
            return SendResult.SEND_ERROR;
        }

        return proc.sendObject (objs, pbr, jobid);
    }



    public boolean createProcess (String spid, String dname)
    {
        IMEnv.debugLog  ("SendMan::createProcess("+spid+")");
        // A duplicate id is refused before anything is spawned, leaving the running process for
        // that id untouched.
        if (m_processes.containsKey (spid)) {
            IMEnv.debugLog  ("SendMan::createProcess("+spid+")"+
                             "  Process with this ID already exists");
            return false;
        }

        // m_counter is advanced even if the start below fails, so this instance does not reuse a
        // socket path.
        String fname = m_workDir+"/socket_"+m_counter++;
        SendProcess proc = new SendProcess (dname, fname);
        if (!proc.start ()) {
            IMEnv.debugLog  ("SendMan::createProcess("+spid+")"+
                             " starting SendProcess failed ("+fname+")");
            return false;
        }
        IMEnv.debugLog  ("SendMan::createProcess("+spid+")"+
                         " SendProcess started successfully ("+fname+")");

        // Stored only after both startSendman and connectUnix succeeded; a failed start leaves the
        // map unchanged.
        m_processes.put (spid, proc);
        return true;
    }

    
    public void deleteProcess (String spid)
    {
        // Removed from the map before stopping, so the id is free at once; an unknown id does
        // nothing.
        SendProcess proc = m_processes.remove (spid);
        if (proc == null) {
            return;
        }
        proc.stop ();
    }


    public enum SendResult
    {
        /**
         * Exit codes: SEND_OK and SEND_OK_APPLY are 0 and count as good, SEND_ERROR and
         * SEND_SOCKET share 1, and SEND_FAILED is -1.
         */
        SEND_OK(0), SEND_OK_APPLY(0), SEND_ERROR(1), SEND_FAILED(-1), SEND_SOCKET(1);

        int m_exitCode;
        SendResult (int c)
        {
            m_exitCode = c;
        }

        public int getExitCode ()
        {
            return m_exitCode;
        }
        public boolean isGood ()
        {
            return m_exitCode == 0;
        }
    }








    /**
       Class encapsulating sendman communication
    */
    public class SendProcess
    {
        // device name
        String  m_device;
        // socket path 
        String  m_socketPath;
        // sendman subprocess 
        Process m_process;
        /**
         * Standard output and error of sendman; only devNull reads them, and stopSendman closes
         * them.
         */
        InputStream m_procOut;
        InputStream m_procErr;
        // sendman socket
        AFUNIXSocket m_socket;
        /**
         * Streams of the connected socket; both are null until connectUnix succeeds and again
         * after closeUnix.
         */
        InputStream     m_sockIn;
        OutputStream    m_sockOut;

        // Constructor
        SendProcess (String device, String socket)
        {
            // Nothing is spawned here; start() must succeed before sendObject can use the socket.
            m_device = device;
            m_socketPath = socket;
            m_process = null;
            m_procOut = null;
            m_procErr = null;
            m_socket = null;
            m_sockIn = null;
            m_sockOut = null;
        }

        
        /**
         * A null or non-numeric timeout gives 0, which startSendman treats as unset and leaves out
         * of the command line.
         */
        int convTimeout(String tm)
        {
            try {
                return Integer.parseInt (tm);
            } catch (Throwable th) {
                return 0;
            }
        }
        
        
        /**
           Start sendman process
        */
        boolean startSendman()
        {
            // query data from the database
            String host;
            int    port;
            String ae;
            String proto; // protocol
            String type;  // type

            // Looks up HOST, PORT, AE, PROTOCOL and TYPE for m_device; a missing row or any SQL
            // error fails the start before anything is spawned.
            try (PreparedStatement psth = IMEnv.getDB().prepareStatement ( "select HOST,PORT,AE,PROTOCOL,TYPE from "+ IMEnvBase.getEnv ("TARGETTBL")+
                                                                          " where ID=?")) {
                psth.setString (1, m_device);
                ResultSet rs = psth.executeQuery ();
                if (!rs.next ()) {
                    return false;
                }
                host = rs.getString ("HOST");
                port = rs.getInt ("PORT");
                ae = rs.getString ("AE");
                proto = rs.getString ("PROTOCOL");
                type = rs.getString ("TYPE");
                rs.close ();
            }
            catch (SQLException ex) {
                return false;
            }

            // load config (global and then patch by device specific)
            Properties gcfg = IMEnv.getConfigProperties (IMEnvBase.getEnv("DICOM_VAR")+
                                                         "/pb-scp.cfg");
            IMProperties dcfg = IMEnv.getConfigProperties (IMEnvBase.getEnv("DICOM_VAR")+
                                                           "/devices/"+m_device+".cfg");

            // The global config is cloned and then overlaid with the device file, so a key set in
            // both takes the device value.
            Properties cfg = (Properties) gcfg.clone ();
            cfg.putAll (dcfg);

            // cfg contains modified attributes
            Vector<String> cl = new Vector<String> ();
            cl.add (IMEnvBase.getEnv("DICOM_HOME")+"/bin/sendman");
            cl.add ("-aet");
            cl.add (cfg.getProperty ("AE_TITLE", IMEnvBase.getEnv ("DICOM_AE_TITLE")));
            cl.add ("--call");
            cl.add (ae);
            cl.add ("--log");
            // The log name ends with the current time in milliseconds, so restarting on the same
            // socket path writes a new log file.
            cl.add (m_socketPath+".log."+System.currentTimeMillis ());

            // Types C and P get --pass-taskinfo; protocol S below adds the TLS options with the
            // site key and certificate taken from the environment.
            if ("C".equals (type) || "P".equals (type)) {
                cl.add ("--pass-taskinfo");
            }

            if ("S".equals (proto)) {
                cl.add ("+tls");
                cl.add (IMEnvBase.getEnv ("SSL_SITE_KEY"));
                cl.add (IMEnvBase.getEnv ("SSL_SITE_CERT"));
                cl.add ("-ic");
                cl.add ("+pd");
            }
            cl.add ("+E");
            cl.add (IMEnvBase.getEnv("DICOM_HOME")+"/bin/invalidpc.sh");
            
            // HARD_EDIT NO adds +an and YES adds +aa; any other value, including the AUTO default,
            // adds neither flag.
            String s_hardedit = cfg.getProperty ("HARD_EDIT", "AUTO");
            if ("NO".equals (s_hardedit)) {
                cl.add ("+an");
            }
            else if ("YES".equals (s_hardedit)) {
                cl.add ("+aa");
            }
                     

            s_hardedit = cfg.getProperty ("REMOVE_PRIVATE_TAGS", "NO");
            if ("YES".equals (s_hardedit)) {
                cl.add ("+pr");
            }
                     
            int tct = convTimeout (cfg.getProperty ("CONNECTION_TIMEOUT"));  
            int tst = convTimeout (cfg.getProperty ("SEND_TIMEOUT"));  
            int trt = convTimeout (cfg.getProperty ("RECEIVE_TIMEOUT"));  

            // Each timeout is passed only when positive: CONNECTION_TIMEOUT=30 adds -ct 30, while
            // 0 or an unset value adds nothing.
            if (tct > 0) {
                cl.add ("-ct");
                cl.add (""+tct);
            }
            if (tst > 0) {
                cl.add ("-st");
                cl.add (""+tst);
            }
            if (trt > 0) {
                cl.add ("-rt");
                cl.add (""+trt);
            }

            String fn1 = IMEnvBase.getEnv("DICOM_VAR") + "/devices/"+m_device+".lst";
            String fn2 = IMEnvBase.getEnv("DICOM_VAR") + "/storageSOPClasses.lst";
            // The device's own SOP class list wins over the shared storageSOPClasses.lst; if
            // neither file exists, no --sopclass-file is given.
            if (new File (fn1).exists ()) {
                cl.add ("--sopclass-file");
                cl.add (fn1);
            }
            else if (new File (fn2).exists ()) {
                cl.add ("--sopclass-file");
                cl.add (fn2);
            }
            
            // Defaults to -R when unset; the value is split into separate arguments by
            // IMScript.parseCommandLine, and an empty value adds nothing.
            String sflag = cfg.getProperty ("STORESCU_FLAG", "-R");
            if (sflag != null && !"".equals (sflag)) {
                cl.addAll (IMScript.parseCommandLine (sflag));
            }

            // Host, port and socket path are the last three arguments, after every option.
            cl.add (host);
            cl.add (""+port);
            cl.add (m_socketPath);

            try {
                // sendman's output goes nowhere, so a full pipe can never block it.
                m_process = new ProcessBuilder (cl).redirectOutput (ProcessBuilder.Redirect.DISCARD).redirectError (ProcessBuilder.Redirect.DISCARD).start ();
            }
            catch (IOException ex) {
                return false;
            }
            // With both streams redirected to DISCARD these are empty streams, so devNull finds
            // nothing to skip in them.
            m_procOut = m_process.getInputStream ();
            m_procErr = m_process.getErrorStream ();
            devNull ();
            return true;
        }

        /**
         * Skips only what available() reports, so it never blocks waiting for output; read errors
         * are ignored.
         */
        void devNull ()
        {
            try {
                int nb = m_procOut.available ();
                if (nb > 0) {
                    m_procOut.skip (nb);
                }
            }
            catch (IOException ex) {
            }
            try {
                int nb = m_procErr.available ();
                if (nb > 0) {
                    m_procErr.skip (nb);
                }
            }
            catch (IOException ex) {
            }
        }
        
        
        
        /**
           Stop sendman process
        */
        void stopSendman ()
        {
            devNull ();
            try {
                // Blocks with no timeout until sendman exits. stop() runs closeUnix, which writes
                // EXIT, before calling this, and an interrupt just moves on to destroy.
                m_process.waitFor ();
            }
            catch (InterruptedException ex) {
            }
            
            try {
                m_procOut.close ();
            }
            catch (IOException ex) {
            }
            try {
                m_procErr.close ();
            }
            catch (IOException ex) {
            }
            
            m_process.destroy ();

            // Removes the socket file so the path does not linger once the process is gone.
            File f = new File (m_socketPath);
            if (f.exists ()) {
                f.delete ();
            }
        }



        /**
           Connects to UNIX socket
        */
        boolean connectUnix ()
        {
            File f = new File (m_socketPath);
            int attempt;
            // Up to 50 connects spaced 10 ms apart, roughly half a second plus connect time, give
            // the freshly spawned sendman time to create its socket.
            for (attempt=0; attempt<50; attempt++) {
                try {
                    m_socket = AFUNIXSocket.newInstance ();
                    m_socket.connect (new AFUNIXSocketAddress (f));
                    break;
                }
                catch (IOException ex) {
                    IMEnv.debugLog ("SendMan::connectUnix("+m_socketPath+") can't connect["+attempt+"]: "+ex.toString ());
                }

                // After a failed connect, the half-made socket is closed and m_socket is reset to
                // null, so after 50 failures m_socket is null.
                try {
                    if (m_socket != null) {
                        IMEnv.debugLog ("SendMan::connectUnix("+m_socketPath+") closing after failed attempt["+attempt+"]");
                        m_socket.close ();
                        m_socket = null;
                    }
                    else {
                        IMEnv.debugLog ("SendMan::connectUnix("+m_socketPath+") m_socket is null");
                    }
                }
                catch (IOException ex2) {
                    IMEnv.debugLog ("SendMan::connectUnix("+m_socketPath+") error when closing after failed attempt["+attempt+"]: "+ex2.toString ());
                }
                try {
                    Thread.sleep (10);
                }
                catch (InterruptedException ex) {
                }
            }
                

            try {
                // If every attempt failed, m_socket is null and this throws NullPointerException.
                // The catch turns that into cleanup: it clears the socket state and kills the
                // sendman process.
                m_sockIn = m_socket.getInputStream ();
                m_sockOut = m_socket.getOutputStream ();
            }
            catch (Throwable th) {
                Helper.ERRORLOG ("SendMan","Can't connect to sendman via unix port: "+m_socketPath);
                closeUnix ();
                m_process.destroy ();
                return false;
            }

            try {
                // A keep-alive failure is only logged; the connection is still used.
                m_socket.setKeepAlive (true);
            }
            catch (SocketException ex) {
                Helper.ERRORLOG ("SendMan","Setting keep alive for "+m_socketPath+ " throwed exception "+ ex.toString ());
            }

            // connected!
            Helper.DEBUG ("SendMan", "Connected to "+m_socketPath);
            return true;
        }


        /**
           Sends command to sendman
        */
        void sendLine (String data) throws IOException
        {
            // String.getBytes uses the platform default charset. Each command ends with one
            // newline and is flushed at once, so sendman sees it without waiting for more data.
            m_sockOut.write (data.getBytes ());
            m_sockOut.write ('\n');
            m_sockOut.flush ();
        }


        /**
         * Reads one reply line up to its '\n' (excluded), or null at end of stream.
         */
        String readLine () throws IOException
        {
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream ();
            int c;
            // Reads one byte at a time up to the newline, so nothing past it is consumed. A last
            // line without a newline is still returned; null comes only when the stream ends
            // before any byte arrives.
            while ((c = m_sockIn.read ()) != -1 && c != '\n') {
                data.write (c);
            }
            if (c == -1 && data.size () == 0) {
                return null;
            }
            return data.toString ();
        }
        

        /**
           Closes unix connection
        */
        void closeUnix ()
        {
            if (m_sockOut != null) {
                try {
                    // EXIT is written before the output closes so sendman receives it. Failures
                    // are ignored, and each field is reset to null, so a second closeUnix call
                    // does nothing.
                    sendLine ("EXIT");
                    m_sockOut.close ();
                }
                catch (IOException ex) {
                }
                m_sockOut = null;
            }
            if (m_sockIn != null) {
                try {
                    m_sockIn.close ();
                }
                catch (IOException ex) {
                }
                m_sockIn = null;
            }
            if (m_socket != null) {
                try {
                    IMEnv.debugLog ("SendMan::closeUnix("+m_socketPath+") closing socket");
                    m_socket.close ();
                }
                catch (IOException ex) {
                    IMEnv.debugLog ("SendMan::closeUnix("+m_socketPath+") closing socket throwed exception: "+ex.toString ());
                }
                m_socket = null;
            }
        }

        

        /** 
            Starts sendman and establish connections
        */
        boolean start ()
        {
            // Short-circuit: the socket is tried only if the process started, and connectUnix
            // destroys the process itself when it cannot connect.
            return (startSendman () && connectUnix ());
        }



        /**
           Stops sendman and unix connection
        */
        void stop ()
        {
            // Socket first, then process: EXIT is sent and the socket closed before stopSendman
            // waits for the exit.
            closeUnix ();
            stopSendman ();
        }

        SendResult sendObject (String objs, String pbr, String jobid)
        {
            Helper.DEBUG ("SendProject::sendObject("+objs+", "+pbr+", "+jobid+")");
            // A null object list returns SEND_FAILED (exit code -1) without touching the socket; a
            // socket that was never connected or was closed gives SEND_SOCKET.
            if (objs == null) {
                return SendResult.SEND_FAILED;
            }

            if (m_socket == null) {
                return SendResult.SEND_SOCKET;
            }
            
            try {
                // Command block, one field per line: CMD, then JOBID when a job id is given,
                // followed by JOBINFO (left out when empty) and JOBPRIORITY (left out when "0"),
                // then OBJECT, an optional PBR, and ENDCMD.
                sendLine ("CMD");
                if (jobid != null) {
                    String ji = Taskd.getJobInfo (jobid);
                    String pr = Taskd.getRelPriority (jobid);
                    sendLine ("JOBID: "+jobid);
                    if (!"".equals (ji)) {
                        sendLine ("JOBINFO: "+ji);
                    }
                    if (!"0".equals (pr)) {
                        sendLine ("JOBPRIORITY: "+pr);
                    }
                }
                sendLine ("OBJECT: "+objs);
                if (pbr !=null) {
                    sendLine ("PBR: "+pbr);
                }
                sendLine ("ENDCMD");
            }
            catch (IOException ex) {
                // A write failure maps to SEND_SOCKET, the same result as a missing, empty or
                // unrecognised reply.
                Helper.ERRORLOG ("SendProject::sendObject", "("+objs+"; "+jobid+") IOExcpetion in send : "+Helper.throwable2String (ex));
                return SendResult.SEND_SOCKET;
            }
            
            String response;
            try {
                response = readLine ();
                if (response == null) {
                    return SendResult.SEND_SOCKET;
                }
                if (!response.startsWith ("RESULT: ")) {
                    return SendResult.SEND_SOCKET;
                }
            }
            catch (IOException ex) {
                Helper.ERRORLOG ("SendProject::sendObject", "("+objs+"; "+jobid+") IOExcpetion in readLine : "+Helper.throwable2String (ex));
                return SendResult.SEND_SOCKET;
            }
            
            Helper.DEBUG ("SendProject::sendObject("+objs+"; "+jobid+") RESPONSE: "+response);
            // "RESULT: " is 8 characters, so RESULT: OK-APPLY yields OK-APPLY and SEND_OK_APPLY;
            // any word other than OK, OK-APPLY or FAILED becomes SEND_ERROR.
            String lr = response.substring (8).trim ();
            if ("OK".equals (lr)) {
                return SendResult.SEND_OK;
            }
            else if ("OK-APPLY".equals (lr)) {
                return SendResult.SEND_OK_APPLY;
            }
            else if ("FAILED".equals (lr)) {
                return SendResult.SEND_FAILED;
            }
            else {
                return SendResult.SEND_ERROR;
            }
            
        }

    }
}
