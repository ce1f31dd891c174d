package mellevex.taskd;

import mellevex.util.DrWatson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * The per-incoming-TCP-connection script executer class TaskSession
 * implements a loop, which reads commands from the socket,
 * then runs them and sends the result back.
 */
class TaskSession implements Runnable {
    Socket m_socket;
    String m_threadName;

    TaskSession(Socket sock) {
        m_socket = sock;
        m_threadName = "??";
    }

    protected void finalize() {
        TaskdListener.debugPrint("TaskSession of [" + m_threadName + "] finalized");
    }

    public void run() {
        try {
            TaskdListener.debugPrint("Thread starts");
            // Read timeout
            m_socket.setSoTimeout(60000);
            // Linger for at most 60 sec when closing
            m_socket.setSoLinger(true, 60);

            BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));

            // Now is the time
            for (;;) {

                // If we got an exit signal
                if (Taskd.isStopped()) {
                    break;
                }

                String readLine = in.readLine();
                if (readLine == null) {
                    break;
                }
                TaskdListener.debugPrint("START command: " + readLine);

                // PING
                // In: ping
                // OK: OK
                // (and close this connection)
                // FAIL: connect timeout
                if ("ping".equals(readLine)) {
                    TaskdListener.debugPrint("Ping");
                    out.write("OK\n");
                    out.flush();
                    m_socket.close();
                    break;
                }

                // PING 2
                // In: ping2
                // OK: OK
                // FAIL: connect timeout and uber ping
                if ("ping2".equals(readLine)) {
                    TaskdListener.debugPrint("Ping 2");
                    out.write("OK\n");
                    out.flush();
                    continue;
                }

                // EXIT
                // In: exit
                // OK: nope, it it closed immediately...
                // FAIL: -
                if ("exit".equals(readLine)) {
                    TaskdListener.debugPrint("Exit");
                    m_socket.close();
                    break;
                }

                // KILL
                // In: kill
                // OK: nope, it it closed immediately, nad Taskd is killed anyway
                // FAIL: -
                if ("kill".equals(readLine)) {
                    TaskdListener.debugPrint("Kill");
                    m_socket.close();
                    Taskd.stop();
                    break;
                }

                // GARBAGE COLLECTOR
                // In: gc
                // OK: OK
                // FAIL: -
                if (readLine.startsWith("gc")) {
                    TaskdListener.debugPrint("Call Garbage collector");
                    System.gc();
                    out.write("OK\n");
                    out.flush();
                    m_socket.close();
                    break;
                }

                // Neither of the above, that means, it is a command, which must
                // be run.
                // In format: [method] script-name options, example:
                // print bnktm delete-logfiles -d https
                String errorMsg = null;
                int retCode = -1;

                // Now is the time
                for (;;) {

                    try {

                        Vector args = IMScript.parseCommandLine(readLine);
                        if (args == null) {
                            throw new Throwable("Error when parsing commandline.");
                        }

                        String method = (String) args.get(0);
                        String scriptName = (String) args.get(1);
                        String[] parameters = (String[]) args.subList(2, args.size()).toArray(new String[0]);

                        if (scriptName == null) {
                            throw new Throwable("Missing scriptname.");
                        }

                        int retry = 0;

                        boolean doPrint = false;
                        boolean doCleanup = false;
                        if ("print".equals(method)) {
                            doPrint = true;
                        } else if ("cleanup".equals(method)) {
                            doCleanup = true;
                        } else {
                            try {
                                retry = Integer.parseInt(method);
                            } catch (Throwable t) {
                                // Not a number: run with retry 0
                            }
                        }

                        // Most fusson egy sessionben
                        IMScript cpSingle = Taskd.getScript(scriptName);

                        if (doPrint) {
                            cpSingle.print(out, parameters);
                            retCode = 0;
                        } else if (doCleanup) {
                            cpSingle.cleanup(parameters);
                            retCode = 0;
                        } else {
                            retCode = cpSingle.run(parameters, retry, null, null);
                            DrWatson watson = cpSingle.getWatsonMessage(parameters, retry, retCode);
                            if (watson != null) {
                                watson.CheckAndSend();
                            }
                            if (retCode == 0) {
                                cpSingle.cleanup(parameters);
                            } else if (retCode > 0) {
                                retCode = cpSingle.getRetrySec(retry);
                            }
                        }

                    } catch (Throwable t) {
                        errorMsg = t.toString();
                        if (errorMsg == null) {
                            errorMsg = "Exception caught.";
                        }
                    }
                    break;
                }

                TaskdListener.debugPrint("END command: " + readLine);
                if (errorMsg == null) {
                    out.write("OK " + retCode + "\n");
                } else {
                    out.write("ERROR " + errorMsg + "\n");
                }
                out.flush();

            }
        } catch (IOException e) {
            TaskdListener.debugPrint("IO Exception" + e);
        }

        TaskdListener.debugPrint("Thread ends");
        try {
            m_socket.close();
        } catch (IOException e) {
            TaskdListener.debugPrint("Error closing socket");
        }

        TaskdListener.debugPrint("Thread really ends");

    }
}
