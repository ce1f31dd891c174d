/*
 * Forwards one or more studies to a DICOM peer as a task script. parseArguments stores the options
 * as properties. runCommand splits the study list on whitespace and calls
 * StudyForwarder.forwardStudies for several studies, or forwardStudy for one, which also receives
 * the optional rule list. The boolean result becomes exit code 0 or 1, and the remaining methods
 * build labels and the resource list from the same properties.
 */
package cases;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Forward extends IMScript {

    static Syslog operLogger = new Syslog("Forward", 0,
                                          IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    protected
    boolean
    parseArguments(String[] args, Properties outProps)
    {
        if (args == null)
            return false;

        boolean ok_parse = true;

        try {
            // k is a bare flag stored as "true"; every other letter takes an argument. An
            // unrecognized option or a GetOpt error makes the parse return false.
            GetOpt options = new GetOpt(args, "H:t:u:s:r:k");
            String opt = null;

            while (null != (opt = options.getNextOption())) {
                if ("s".equals(opt)) {
                    outProps.setProperty("studies", options.getArgument());
                } else
                if ("H".equals(opt)) {
                    outProps.setProperty("hostid", options.getArgument());
                } else
                if ("t".equals(opt)) {
                    outProps.setProperty("logTime", options.getArgument());
                } else
                if ("r".equals(opt)) {
                    // -r may be repeated, with each value appended after a space, so "-r a -r b"
                    // stores "a b", which runCommand later splits back into tokens.
                    String rules = outProps.getProperty("rules");
                    String newRule = options.getArgument();
                    if (rules == null)
                        outProps.setProperty("rules", newRule);
                    else
                        outProps.setProperty("rules", rules + " " + newRule);
                } else
                if ("u".equals(opt))
                    outProps.setProperty("user", options.getArgument());
                else
                if ("k".equals(opt))
                    outProps.setProperty("sendUpdates", "true");
                else
                    ok_parse = false;
            }

            if (0 != options.getError())
                ok_parse = false;

        } catch (Throwable e) {
            ok_parse = false;
        }

        return ok_parse;
    }


    protected
    int
    runCommand(Properties props, int statusHandler, IMScriptContext asCtx)
    {
        String studyIds = props.getProperty("studies");
        String hostId = props.getProperty("hostid");
        String user = props.getProperty("user");
        String rules = props.getProperty("rules");
        boolean sendUpdates = "true".equals(props.getProperty("sendUpdates"));

        Vector<String> studyVec = new Vector<String>();
        StringTokenizer st = new StringTokenizer(studyIds);
        while (st.hasMoreTokens())
            studyVec.add(st.nextToken());

        boolean result;
        int toReturn = 0;

        // Two or more tokens, e.g. "S1 S2", go to forwardStudies with false as the last argument,
        // and the rules are not passed. A single token, or none, goes to forwardStudy with the
        // unsplit studies string.
        if (studyVec.size() > 1) {
            result = StudyForwarder.forwardStudies(asCtx, studyVec, hostId, user, sendUpdates, false);
        } else {
            Vector<String> rulesVec = null;

            // rulesVec stays null when no -r option was given and is passed on as null.
            if (rules != null) {
                rulesVec = new Vector<String>();

                StringTokenizer st2 = new StringTokenizer(rules);

                while (st2.hasMoreTokens())
                    rulesVec.add(st2.nextToken());
            }

            result = StudyForwarder.forwardStudy(asCtx, studyIds, hostId, user, sendUpdates, rulesVec);
        }
        // Only the success flag matters: true maps to 0 and false to 1.
        if (result)
            toReturn = 0;
        else
            toReturn = 1;

        return toReturn;
    }


    @Override
    protected
    String
    getDisplayName(Properties props)
    {
        return "Forwards study to DICOM device";
    }


    @Override
    protected
    String
    getProperty(String propName, Properties props)
    {
        // "1PST" returns the whole study list and "1PPE" the target host, each with a fallback
        // text when absent.
        if ("1PST".equals(propName))
            return props.getProperty("studies", "Unknown study");
        if ("1PPE".equals(propName))
            return props.getProperty("hostid",  "Unknown peer");

        return super.getProperty(propName, props);
    }


    protected
    List<String>
    getResources(Properties props)
    {
        ArrayList<String> resources = new ArrayList<String>();

        // The only resource listed is "System.CPU".
        resources.add("System.CPU");

        return resources;
    }

    protected
    String
    toPrintString(Properties props)
    {
        String studyIDs = props.getProperty("studies");
        String hostID = props.getProperty("hostid");
        String action = "Partial forward";

        // The label reads "Partial forward" when rules exist and "Forward" otherwise, e.g.
        // "Forward S1 S2 to hostA".
        if (props.getProperty("rules") == null)
        {
            action = "Forward";
        }
        return (action + " " + studyIDs + " to " + hostID);
    }

}
