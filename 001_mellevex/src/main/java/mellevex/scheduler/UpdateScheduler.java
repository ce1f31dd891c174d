package mellevex.scheduler;

import mellevex.http.tabs.TabBean;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * IMScript for updating the status/information of scheduler orders.
 */
public class UpdateScheduler extends IMScript {


    /**
     * The base-class calls this function for parsing the
     * command line arguments for the subclass.
     * @param args the argument vector for the command.
     * @param options the Properties object which is
     * filled with the parsed settings.
     * @return true if parsing has been successful,
     * false if parsing has been unsuccessful.
     */
    protected boolean parseArguments(String[] args, Properties options) {
        // Null arguments fail. An empty array succeeds without "file", which runCommand then
        // rejects with -1.
        if (args == null)
            return false;

        boolean result = true;
        try {
            GetOpt getopt = new GetOpt(args, "f:");

            String c;
            while((c = getopt.getNextOption()) != null) {
                if ("f".equals(c)) {
                    options.setProperty("file", getopt.getArgument());
                } else
                    result = false;
            }

            if (getopt.getError() != 0)
                result = false;
        } catch(Throwable t) {
            result = false;
        }

        return result;
    }

    protected int runCommand( Properties params, int numJobs, IMScriptContext ctx ) {
        // Returns 0 on success; -1 when no file is given, no scheduler license exists, or the
        // order number or status is missing.
        int rc = 0;

        String fileName = params.getProperty("file");
        if (fileName == null) {
            rc = -1;
        } else {
            if (!TabBean.hasSchedulerLicense()) { // Do nothing if no scheduler license exists
                rc = -1;
            } else {
                IMProperties props = new IMProperties();
                props.recRead(fileName); // Read the File

                String orderNumber = props.getProperty("SchedulerOrderNumber");
                String status = props.getProperty("Status");
                String sDate = props.getProperty("StudyDate");
                String sTime = props.getProperty("StudyTime");
                String rDate = props.getProperty("ReportDate");
                String rTime = props.getProperty("ReportTime");
                String aDate = props.getProperty("ApprovalDate");
                String aTime = props.getProperty("ApprovalTime");

                if ((orderNumber == null) || (status == null)) {
                    rc = -1;
                } else {
                    // Status DELETED removes the order, and the date and time properties are
                    // ignored.
                    if ("DELETED".equals(status)) {
                        SchedulerInterface.orderDelete( orderNumber);
                    } else {
                        Properties upd = new Properties();
                        // status is never null here, as the check above shows.
                        if (status!=null) upd.setProperty("0ZST", status);
                        // Date and time are joined with "_", for example "D" and "T" give "D_T". A
                        // time without a date is dropped. The same pattern follows for report and
                        // approval.
                        if (sDate!=null) { // Study date available
                            if (sTime!=null) { // Study time available
                                upd.setProperty("0ZYT", sDate + "_" + sTime);
                            } else {
                                upd.setProperty("0ZYT", sDate);
                            }
                        }
                        if (rDate!=null) { // Report date available
                            if (rTime!=null) { // Report time available
                                upd.setProperty("0ZRT", rDate + "_" + rTime);
                            } else {
                                upd.setProperty("0ZRT", rDate);
                            }
                        }
                        if (aDate!=null) { // approval date available
                            if (aTime!=null) { // approval time available
                                upd.setProperty("0ZAT", aDate + "_" + aTime);
                            } else {
                                upd.setProperty("0ZAT", aDate);
                            }
                        }
                        SchedulerInterface.orderChangeState( orderNumber, upd);
                    }
                }

            }
        }
        return rc;
    }

    /**
     * returns a display name of the script
     * @param params parameters of the script
     * @return the name
     *
     */
    protected String getDisplayName(Properties params) {
        return "Updates order status/information in scheduler";
    }

}
