package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Template for dotcom actions (e.g. notify, delete) to implement.
 *  This template defines
 *  File structure: .rec file of patients saved to with name as
 *  ${USER_HOME}/filters/${LIST}${EXTENSION}
 */ 
public abstract class DcAction {

   
    /** corresponds to ${USER_HOME}/filters/${LIST}${EXTENSION} */
    protected String m_list;
    protected String m_user;

    /** .rec of StyUIDs is stored in this directory = ${USER_HOME}/filters  */
    protected String m_filterDir;
    /** file representing query (corresponds with ${USER}/filter/.. ) */
    protected String m_listFileName;
    /** file where styuids are saved to */
    protected String m_studyFileName;
    /** temp file for current query */
    protected String m_updateTmpName;
    /** file where styuids that will be added to listFile on next update are stored */
    protected String m_addFileName;
    /** file where this actions config is saved */
    protected String m_configName;
    /** file where all access right for given list are saved */
    protected String m_accessFileName;
    protected IMProperties m_prop;
    /** Identifies group action and group name */
    protected String m_group; // "mammo"

    /** for group lists true */
    protected boolean m_isGroupAction; // initalized in setGroupList method

    static LockMgr m_lockManager = new LockMgr();
   
    public void setList(String user, String list) {
        m_list = list;
        m_user = user;
        m_group = null;
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." 
            + IMEnvBase.getEnv("SERVERIP") + "." + getExtension(); 
        m_configName = m_studyFileName + ".cfg";
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";

        m_prop = new IMProperties();
        m_prop.recRead(m_configName);
        m_accessFileName = m_filterDir + "/.access.rec";
        m_isGroupAction = false;
    }

    /** {@link #setList(java.lang.String, java.lang.String)} */
    public void setGroupList(String user, String list, String group) {
        m_list = list;
        m_user = user;
        m_group = group;
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/#" + group + "/filters";
        String userFilterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." 
            + IMEnvBase.getEnv("SERVERIP") + "." + getExtension() + ".usr." + m_user;
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";
        m_configName = m_filterDir + "/" + m_list + "." 
            + IMEnvBase.getEnv("SERVERIP") + "." + getExtension() + ".cfg";

        m_prop = new IMProperties();
        m_prop.recRead(m_configName);
        m_accessFileName = userFilterDir + "/.access.rec";
        m_isGroupAction = true;
    }
    /** for unduplicated merging of CASES/SERIES, to preserve alphabetical order */
    private void insert(List<String> v, String newEl) {
        if (v.contains(newEl))
            return;
        int a = 0, b = v.size();
        while (a != b) {
            int mid = (a + b) / 2;
            String midEl = v.get(mid);
            if (newEl.compareTo(midEl) < 0)
                b = mid;
            else
                a = mid + 1;
        }
        v.add(a, newEl);
    }
   
    /**
     * runs user's query, returns a list of StyUIDs which are saved into .rec
     * If it is CASES listing then all SERIES are concatenated after their CASE
     */
    String getCurrentState(IMSession s) throws SQLException {
        // have to do this because queries are executed through Imtables
        // and Imtables uses regID ....not user name (m_user)
        String oldRegID = s.regID;
        s.regID = m_user;
        WorklistResult res = null;
        try {
        res = WorklistToolbox.getListContentForAction(s, m_user, m_list);
        boolean expanded = res.isExpanded();

        if (!expanded) { // list of cases
            StringBuffer outp = new StringBuffer("");
            while (res.next())
                outp.append(res.getPrefetchFieldValue("STYIUID") + "\n");
            res.close();
            res = null;
            s.regID = oldRegID;

            return outp.toString();
        } else { // expanded (we have a list of SYUIs)
            List v = new ArrayList();
            while (res.next()) {
                String styuid = res.getPrefetchFieldValue("STYIUID");

                insert(v, styuid);

                if (expanded) {
                    SingleRowResult[] rs = res.expandRow(s, false);
                    for (int i = 0; i < rs.length; i++) {
                        String syui = rs[i].getValue("SYUI");
                        if (syui != null && syui.length() > 0)
                            insert(v, syui);
                    }
                }
            }
            res.close();
            res = null;
            s.regID = oldRegID;

            StringBuffer outp = new StringBuffer("");
            for (Iterator it = v.iterator(); it.hasNext();)
                outp.append(((String) it.next()) + "\n");
            return outp.toString();
        }
        } finally {
            if (res != null)
                res.close();
            s.regID = oldRegID;
        }
    }
    
    
    
    /** Runs action for user's particular list being called with newStudy (this is one SyUI) */
    public void runAction1(IMSession s, String newStudy) throws Exception {

        s.out.println(" - running " + getName() + " for " + m_user + "'s \"" + m_list
            + "\" list with new study: " + newStudy + "</BR>");
    }

    /** Is passed a space delimited list of new SYUIs */
    public void runActions(IMSession s, String newStudies) throws Exception {
        String sessionName = "ListSaving";
        if (m_user != null) {
            sessionName += "_" + m_user;
        }
        if (m_list != null) {
            sessionName += "_" + m_list;
        }
        m_lockManager.lock(sessionName);
        try {            
            s.out.println("Running " + getName() + " for " + m_user + "'s \"" + m_list
               + "\" list with new studies: " + newStudies + "<BR>");

           // new runAction1 for each study ...needed for each study delete/print etc.
           StringTokenizer st = new StringTokenizer(newStudies);
           while (st.hasMoreTokens()) {
               runAction1(s, st.nextToken());
           }
        } finally {
            m_lockManager.release(sessionName);
        }
    } // runActions
   
   
    /**
     * For cleaning up list, if fileName is valid file it returns name without list or extension
     *  e.g. .../filters/mylist.${SERVERIP}.notify --> mylist
     */
    public String listNameOfActionFile(String fileName) {
        if (fileName.endsWith("." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()))
            return fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()
                 - IMEnvBase.getEnv("SERVERIP").length() - getExtension().length() - 2);
        else
            return null;
    }

    
    public void checkAction(IMSession s) throws Exception {
        if (!new File(m_listFileName).exists()) {
        // nothing (***listFileName needs another check)
            s.out.println("No list for this action, deleting");
            Helper.writeTextFile(m_studyFileName, null);
            Helper.writeTextFile(m_configName, null);
        } else {
            String schedule = m_prop.getProperty("SCHEDULE");
            if (schedule != null && schedule.equals("daily")) {
                String schedTime = m_prop.getProperty("SCHTIME");
                int hour = -1;
                try {
                    hour = Integer.parseInt(schedTime);
                } catch (Throwable t) {
                }
                if (hour < 0 || hour >= 24)
                    return;
                String currentTime = Helper.getTimeDate();// todo timezone
                String thr = currentTime.substring(0, 11) + 
                    (hour < 10 ? "0" : "") + hour + ":00:00"; // 11 dd + one space char
                String nthr = currentTime.substring(0, 11) + 
                    (hour + 1 < 10 ? "0" : "") + (hour + 1) + ":00:00"; // 11 dd + one space char
                s.out.println("  -- daily at " + schedTime + " (between "
                    + thr + " and " + nthr + " -- current time is " + currentTime + "<BR>\n");
                if (currentTime.compareTo(thr) < 0
                    || currentTime.compareTo(nthr) >= 0)
                    return; // not in hour
                String lastUpdate = m_prop.getProperty("SCHLAST");
                if (lastUpdate == null)
                    lastUpdate = "";
                if (lastUpdate.equals(currentTime.substring(0, 10))) { // already run today
                    s.out.println(" -- has run already</BR>");
                    return; // not needed           
                }           
                // change last run
                m_prop.setProperty("SCHLAST", currentTime.substring(0, 10));
                m_prop.recWrite(m_configName);
                s.out.println(" -- check now<BR>");                    
            }
            String oldList;
            if (m_isGroupAction && !new File(m_studyFileName).exists()) {
               oldList = Helper.readTextFile(m_filterDir + "/" + m_list + "." 
                 + IMEnvBase.getEnv("SERVERIP") + "." + getExtension());
               s.out.println("reading actual list from: #"  + m_group + "<BR>");
            } else {
               oldList = Helper.readTextFile(m_studyFileName);
               if (m_isGroupAction) {
                  s.out.println("Group's action!<BR>");
               }
               s.out.println("reading actual list from: "  + m_user + "<BR>");
            }
            try {
                String curList = getCurrentState(s);
                Helper.writeTextFile(m_studyFileName + ".tmp", curList);
                String newStudies = Helper.diffStrings(curList, oldList);
                Helper.DEBUG("checkAction", "Searching for add file: " + m_addFileName);
                String addList = Helper.readTextFile(m_addFileName);
                if (addList != null) {
                    newStudies = Helper.unionStrings(newStudies, addList);
                    Helper.DEBUG("checkAction", "Add file merged, union: " + newStudies);
                }
                if (!newStudies.equals("") || m_user.startsWith("#")) {
                    s.out.println("Call " + getName() + " for studies: " + newStudies + "<BR>");
                    try {                
                        runActions(s, newStudies);
                    } catch (Throwable t) {
                        Helper.ERRORLOG("checkActions", "Exception in runActions: " 
                            + Helper.throwable2String(t));
                        return;
                    }
                    s.out.println("called<BR>");
                }
                File f;
                f = new File(m_studyFileName);
                if (f.exists()) {
                    f.delete();
                }
                File addFile = new File(m_addFileName);
                if (addFile.exists()) {
                    addFile.delete();
                }
                (new File(m_studyFileName + ".tmp")).renameTo(f);
            } catch (SQLException sqle) {
                Helper.DEBUG("DcAction.checkAction", Helper.throwable2String(sqle));
            }        
        }
    }


 
   /**
     * Part of CASES-SERIES action process. Performance reasons. Dumps current query records to file.
     * Uses m_updateTmpName global string that should enventually match with m_studyFileName
     */
    public void generateCurrentStateTmpFile(IMSession s) {
        String curList = "";
        try {
            curList = getCurrentState(s);
            Helper.writeTextFile(m_updateTmpName, curList);
        } catch (SQLException sqle) {
            Helper.DEBUG("EXCEPTION in DCAction.generateCurrentStateTmpFile: "
                , Helper.throwable2String(sqle));
        }
    }

    /** {@link #generateCurrentStateTmpFile(mellevex.imsession.IMSession)} */
    public void renameStateTmpFile(IMSession s) {
        File file = new File(m_updateTmpName);

        if (file.exists()) {
            file.renameTo(new File(m_studyFileName));
        }
    }

    /**
     * Part of CASES-SERIES query process. Is run after new update of CASES-SERIES list.
     * Stores newly returned query records into file "querry.studyFileName.add"
     */
    public void generateAddList(IMSession s) {
        String oldList;
        try {
            if (m_isGroupAction && !new File(m_studyFileName).exists()) {
               oldList = Helper.readTextFile(m_filterDir + "/" + m_list + "." 
                  + IMEnvBase.getEnv("SERVERIP") + "." + getExtension());
               s.out.println("reading actual list from: #"  + m_group + "<BR>");
            } else {
               oldList = Helper.readTextFile(m_studyFileName);
               if (m_isGroupAction) {
                  s.out.println("Group's action!<BR>");
               }
               s.out.println("reading actual list from: "  + m_user + "<BR>");
            }

            String newStudies = Helper.diffStrings(getCurrentState(s), oldList);
            if (!newStudies.equals("")) {
                // diff is "newly appeared syuis"
                String oldAdd = Helper.readTextFile(m_addFileName);
                if (oldAdd != null)
                    newStudies = Helper.unionStrings(newStudies, oldAdd);
                Helper.writeTextFile(m_addFileName, newStudies);
            }
        } catch (Exception e) {
            Helper.DEBUG("DcAction.generateAddList", Helper.throwable2String(e));
        }
    }
     
    /** return input fields for additional parameters */
    public String createParamInput(IMSession s) {
       return "";
    }
    
    public String getEnableWarning() {
        return null;
    }
    
    /**
     * need to create a submit button custom on action. Cant return null.
     * only needed when custom form is needed -> calling javascript does submit anyway
     */
    public String getSubmitForm() {
        return "";
    }
    
    /**
     * create rows with current configuration and options, must start with <TR>
     * rows are inserted into configuration dialog
     * m_prop is loaded with current configuration
     */
    public String createInput(IMSession s) {
        String enableWarning = getEnableWarning();
        String enableEvent = enableWarning == null ? "" : 
            " onChange=\"alert('" + enableWarning + "');\""; 
        
        StringBuffer outp = new StringBuffer();
        outp.append("<TD align=right>Enable:</TD><TD><INPUT type=\"checkbox\" name=\"cEnabled\"");
        if (new File(m_studyFileName).exists())
            outp.append(" checked>\n");
        else
            outp.append(enableEvent + ">\n");
        outp.append("</TD>\n");
        // scheduling 
        String schedule = m_prop.getProperty("SCHEDULE");
        String schedTime = m_prop.getProperty("SCHTIME");
        if (schedule == null) schedule = "immediately";
        if (schedTime == null) schedTime = "";
        outp.append("</TR>\n"); // close tr after enable
        outp.append("<TR class=BgShadow>\n" +
          "<TD align=right>Apply to current content:</TD><TD><INPUT type=\"checkbox\" name=\"cApplyToCurrent\" value=\"true\">\n" +
          "</TD></tr>\n");
        outp.append("<TR class=BgShadow>\n" + 
          "<TD align=right>Scheduling:</TD>" +
          "<TD><SELECT name=\"cSchedule\">\n" +
          "<OPTION" + (schedule.equals("immediately") ? " selected" : "") + " onSelect=\"alert('boo');\">immediately\n" +
          "<OPTION" + (schedule.equals("daily") ? " selected" : "") + ">daily\n" +
          "</SELECT>" +
          " at <INPUT name=\"cSchedTime\" type=text maxlength=2 size=2 value='" + escapeAttr(schedTime) + "'>\n");
        outp.append("<INPUT type=\"hidden\" name=\"cAction\" value=\"" +getName()+ "\">:00</TD>\n");
        outp.append(createParamInput(s));

        return outp.toString();
    }
    
    /** encodes text for use inside an HTML attribute value */
    private static String escapeAttr(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** is run on init */
    public void initAction() {
    }

    /**
     * Receives parameters from input and stores it to m_prop
     */
    public void processParamInput(Map<String, String[]> h, IMSession st) {
    }
    
    
    /**
     * should be called on enable / disable
     *  @param emptyListing for faster lists creation we can allow empty listing on newly created lists.
     *         if scheduling: <> immediately. Could cause trouble when for example list starts at 12:15 for checkActions() running only on full hours.
     */
    public void enableAction(IMSession s, boolean enable, String executor, boolean emptyListing) throws SQLException {
        Syslog log = new Syslog("cases_listop", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        if (enable) {
            File f=new File(m_studyFileName);
            if (!f.exists()) {
                // empty lists allowed
                if (!emptyListing) {
                    String curList = getCurrentState(s);
                    Helper.writeTextFile(m_studyFileName, curList);
                }
                initAction();
                // 6 = syslog INFO level
                log.syslog(6, "INFO LIST enableAction " + m_user + " " + m_list + " " + 
                    getName().replace(' ', '_') + " executor: " + executor);
            } else {
                log.syslog(6, "INFO LIST edit Action " + m_user + " " + m_list + " " + 
                    getName().replace(' ', '_') + " executor: " + executor);
            }
            if(emptyListing) {
				 Helper.writeTextFile(m_studyFileName, "");
			}
        } else {
            log.syslog(6, "INFO LIST disable Action " + m_user + " " + m_list + " " + 
                getName().replace(' ', '_') + " executor: " + executor);           
            Helper.writeTextFile(m_studyFileName, null);
        }
    }


    public boolean isEnable() {
        Helper.DEBUG("isEnable", "studyFileName: " + m_studyFileName);
        return new File(m_studyFileName).exists();
    }

    /** action is enabled: check, disabled: enableAction */
    public void processInput(IMSession s, Map<String, String[]> n, String executor) throws SQLException {
        String applyToCurrentValue[] = n.get( "cApplyToCurrent");
        boolean emptyListing = (applyToCurrentValue != null) && (applyToCurrentValue.length > 0) && "true".equals(applyToCurrentValue[0]);
        enableAction(s, (n.get("cEnabled") != null), executor, emptyListing);
        
        m_prop.clear();
        String schedType[] = n.get( "cSchedule");
        String schedTime[] = n.get( "cSchedTime");
        if (schedType != null && schedType.length == 1 && schedType[0] != null) {
            m_prop.setProperty("SCHEDULE", schedType[0]);
            if (schedType[0].equals("daily") && schedTime != null && schedTime.length == 1 
                && schedTime[0] != null)
                m_prop.setProperty("SCHTIME", schedTime[0]);
        }
        processParamInput(n, s);
        if (!m_prop.isEmpty())
            m_prop.recWrite(m_configName);
        else
            Helper.writeTextFile(m_configName, null);
    }


    /** is this to run this action as query changes ? Or at the end of day? */
    public boolean runNow(String fileName) {
        return true;
    }


    public abstract String getExtension();

    public abstract String getName();
    
    public abstract String getFID();
    
    /** should return TabBean: null (for all) or iView:adminuseraccess or a:adminuseraccess etc */
    public String getReqRights() {
        return "";
    }

    public String getListFileName() {
        return m_listFileName;
    }

    public String getStudyFileName() {
        return m_studyFileName;
    }

    /** return array of [2] keys for dc.save_rename_report function */
    public String[] rename(String newName) {
        String oldName[] = null;

        // replace old name of the list with new name of it
        if (isEnable()) {
            String oldPath = m_studyFileName;
            File file = new File(oldPath);
            int begList = oldPath.lastIndexOf("/");
            int endList = oldPath.indexOf(m_list, begList);
            String newPath = oldPath.substring(0, endList)
                + Helper.replace(oldPath.substring(endList), m_list, newName);
            file.renameTo(new File(newPath));
        }
        // rename notify for each user of the group
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File[] files = (new File(m_filterDir)).listFiles();
            File file = null;
            String oldPath, newPath;
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().indexOf(m_list) != -1 && files[i].getName().indexOf(getExtension() + ".usr.") != -1) {
                    oldPath = files[i].getName();
                    int begList = oldPath.lastIndexOf("/");
                    int endList = oldPath.indexOf(m_list, begList);
                    oldPath = oldPath.substring(endList);
                    newPath = m_filterDir + "/" + newName + oldPath.substring(m_list.length());
                    file = new File(newPath);
                    files[i].renameTo(file);
                }
            }
        }
        // replace old name of configuration with new name
        File file = new File(m_configName);
        if (file.exists()) {
            String oldPath = m_configName;
            int begList = oldPath.lastIndexOf("/");
            int endList = oldPath.indexOf(m_list, begList);
            String newPath = oldPath.substring(0, endList)
                + Helper.replace(oldPath.substring(endList), m_list, newName);
            file.renameTo(new File(newPath));
            oldName = new String[2];
            oldName[0] = oldPath;
            oldName[1] = newPath;
        }
        return oldName;
    } // rename

    /** returns the name of the deleted configuration file, or null */
    public String delete() {
        String oldName = null;
        if (isEnable()) {
            (new File(m_studyFileName)).delete();
        }
        // delete notify for each user of the group
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File[] files = (new File(m_filterDir)).listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().indexOf(m_list) != -1 
                    && files[i].getName().indexOf(getExtension() + ".usr.") != -1) {
                    (files[i]).delete();
                }
            }
        }
        // delete configuration
        File file = new File(m_configName);
        if (file.exists()) {
            file.delete();
            oldName = m_configName;
        }
        return oldName;
    } // delete

}
