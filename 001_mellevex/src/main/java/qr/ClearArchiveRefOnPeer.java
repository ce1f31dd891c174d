/*
 * Removes an archive reference from a study on one peer host by requesting /qr/clearArchiveRef.jsp
 * there through Dotcom.getHttpPage. The -H value, stored as "hostid", is both the peer that
 * getPeer reports and the device that getResources claims. runCommand returns 0 when the response
 * holds a "#RESULT: OK" line or when an argument is missing, and otherwise logs the response or
 * exception and returns 1.
 */
package qr;

import mellevex.dotcom.Dotcom;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Removes archive_get reference from study after
 * unsuccessful retrieve attempt.
 *
 */
public class ClearArchiveRefOnPeer extends IMNetScript {

    /**
     * Returns the host id parsed from -H, or null when none was given.
     */
    protected String getPeer(Properties arguments) {
        return arguments.getProperty("hostid");
    }

    protected boolean parseArguments(String[] args, Properties arguments) {
        if (args == null) {
            return false;
        }

        boolean result = true;

        try {
            GetOpt opt = new GetOpt(args, "s:H:r:");
            String flag = null;

            while ((null != (flag = opt.getNextOption()))){
                if ("s".equals(flag)) {
                    arguments.setProperty("study", opt.getArgument());
                } else if ("H".equals(flag)) {
                    arguments.setProperty("hostid", opt.getArgument());
                } else if ("r".equals(flag)) {
                    arguments.setProperty("reference", opt.getArgument());
                } else {
                    result = false;
                }
            }
            if ((0 != opt.getError())) {
                result = false;
            }

        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    protected int runCommand(Properties arguments, int state, IMScriptContext scriptContext) {
        String studyId = arguments.getProperty("study");
        String hostId = arguments.getProperty("hostid");
        String reference = arguments.getProperty("reference");

        // As in ClearArchiveRef, a missing argument ends the task with 0 instead of an error.
        if (studyId == null || hostId == null || reference == null) {
            return 0;
        }

        try {
            StringBuffer requestBuffer = new StringBuffer();
            // Study and reference go through Helper.URLEncode before being placed in the cStudy
            // and cReference query parameters.
            requestBuffer.append("/qr/clearArchiveRef.jsp?cStudy=");
            requestBuffer.append(Helper.URLEncode(studyId));
            requestBuffer.append("&cReference=");
            requestBuffer.append(Helper.URLEncode(reference));

            Properties jobContext = null;
            // Job context is forwarded only when a script context exists; otherwise null is passed
            // to getHttpPage.
            if (scriptContext != null) {
                jobContext = new Properties();
                scriptContext.addJobContextTo(jobContext);
            }

            String resultHtml = Dotcom.getHttpPage(hostId, requestBuffer.toString(), null, jobContext, null);

            // Scans the response line by line for a line starting with "#RESULT: "; the text after
            // those 9 characters, trimmed, must equal "OK", so "#RESULT: OK " succeeds while
            // "#RESULT: FAILED" keeps the scan going.
            BufferedReader bufReader = new BufferedReader(new StringReader(resultHtml));

            String line = null;
            while (true) {
                if (null == (line = bufReader.readLine())) {
                    // Reaching the end of the response without an OK line logs the whole response
                    // and falls through to return 1.
                    Helper.ERRORLOG("ClearArchiveRefOnPeer", "Error clearing " + reference + " reference on peer (" + studyId + " " + hostId + ") [RESPONSE: " + resultHtml + "]");
                    break;
                } else if (line.startsWith("#RESULT: ") && "OK".equals(line.substring(9).trim())) {
                    return 0;
                }
            }

        } catch (Throwable t) {
            // Any throwable, for example from a failed request or from a null response reaching
            // StringReader, is logged and also leads to 1.
            Helper.ERRORLOG("ClearArchiveRefOnPeer", "Error clearing " + reference + " reference on peer (" + studyId + " " + hostId + ")  [" + Helper.throwable2String(t) + "]");
        }
        return 1;
    }

    protected String getDisplayName(Properties arguments) {
        return "Removes archive_get reference from study after unsuccessful retrieve attempt on peer";
    }

    @Override
    protected String getProperty(String name, Properties properties) {
        if ("1PST".equals(name)) {
            return properties.getProperty("study", "Unknown study");
        }
        return super.getProperty(name, properties);
    }

    /**
     * Without a host the task claims the generic "System" resource; with one it claims a
     * per-device resource, e.g. "System.NET.Devices:PEER1" for host PEER1.
     */
    protected List<String> getResources(Properties arguments) {
        String deviceAlias = getPeer(arguments);

        List<String> resources = new ArrayList<String>();
        if (deviceAlias == null) {
            resources.add("System");
        } else {
            resources.add("System.NET.Devices:"+deviceAlias);
        }
        return resources;
    }

    protected String toPrintString(Properties arguments) {
        String studyId = arguments.getProperty("study");
        String hostId = arguments.getProperty("hostid");
        String reference = arguments.getProperty("reference");
        // Any argument that was not parsed prints as "null" in this text.
        return "Remove " + reference + " reference from study " + studyId + " at " + hostId;
    }
}
