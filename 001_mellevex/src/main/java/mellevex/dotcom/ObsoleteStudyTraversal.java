/*
 * Marks a study obsolete on the traversal's leaf devices, except the target device, and then
 * removes shortcut studies made from it. On devices listed as keep hubs it first checks that the
 * study directory holds no file missing from a listing file written for the session. addParams and
 * readParams carry cStudy, cSession, cUser, cTarget and the repeated cKeepHubs between devices.
 * doJob writes one operation log entry, reusing it for each failure. It returns progress text that
 * ends in "#RESULT: OK" or contains "#RESULT: ERROR".
 */
package mellevex.dotcom;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public class ObsoleteStudyTraversal extends DotcomTraversal {

    private String m_study;
    private String m_session;
    private String m_user;
    private String m_target;
    /**
     * Device ids on which doJob checks for new objects before obsoleting; null means no device
     * checks.
     */
    private String[] m_keepHubs;

    protected ObsoleteStudyTraversal() { }

    public ObsoleteStudyTraversal(String study, String session, String user, String target, Set<String> keepHubsSet) {
        m_study   = study;
        m_session = session;
        m_user = user;
        m_target = target;
        if (keepHubsSet == null) {
            m_keepHubs = null;
        } else {
            // Converted to an array so the ids can be sent as repeated cKeepHubs values.
            m_keepHubs = keepHubsSet.toArray(new String[0]);
        }
    }

    /**
     * Leaf unless dbonly; if the self device can't be found, it is treated as a leaf.
     */
    protected boolean amILeaf() {
        final DotcomDevice self;
        try {
            self = DotcomConfig.selfDevice();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("ObsoleteStudyTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(ex));
            return true;
        }
        return !self.isDbOnly();
    }

    protected String doJob(IMSession is, boolean isLeaf, boolean isRoot) {
        Helper.DEBUG("ObsoleteStudyTraversal runs, user: "+m_user+" ,target: "+m_target+" ,study: "+m_study);

        if (!isLeaf) // nothing to do on a dbonly device
            return "";

        final DotcomDevice self;
        try {
            self = DotcomConfig.selfDevice();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("ObsoleteStudyTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(ex));
            return "";
        }
        // The target device keeps its copy of the study, so "" is returned without logging or
        // changing anything.
        if (self.getId().equals(m_target)) {
            return ""; // nothing to do on the target device
        }

        String result = "";
        // get log properties
        Syslog log = new Syslog("cmh_obsolete",0,IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        String ptname=null;
        String modality=null;
        PreparedStatement stmt=null;
        try {
            // Patient name and modality are used only for the log entry. If no row is found or the
            // query fails, they stay null and the entry is logged with those fields empty.
            stmt=IMEnv.getDB().prepareStatement("select * from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
            stmt.setString(1, m_study);
            ResultSet rs=stmt.executeQuery();
            if (rs.first()) {
                ptname=rs.getString("PNAME");
                modality=rs.getString("MODALITY");
            }

        }
        catch (SQLException e) {
            Helper.DEBUG("SQL error in obsoleteStudy.jsp when collecting log properties:",Helper.throwable2String(e));
        }
        finally {
            Helper.closeStatement(stmt);
        }
        boolean checkNewObjects = false;
        // Checking is enabled only when the local device id appears in m_keepHubs.
        if (null != m_keepHubs) {
            for(int i = 0; i < m_keepHubs.length; ++i) {
                if (self.getId().equals(m_keepHubs[i])) {
                    checkNewObjects = true;
                    break;
                }
            }
        }

        final String checkMessage = (checkNewObjects ? "Check for new objects" : "Do not check new objects");
        // log the obsolescence
        OperLogEntry ologEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY,"cmhdelete");
        ologEntry.setField(OperLogEntry.FIELD.USER,m_user);
        ologEntry.setField(OperLogEntry.FIELD.STUDY,m_study);
        ologEntry.setField(OperLogEntry.FIELD.PNAME,ptname);
        ologEntry.setField(OperLogEntry.FIELD.MODALITY,modality);
        ologEntry.setField(OperLogEntry.FIELD.HOST,m_target);
        ologEntry.setField(OperLogEntry.FIELD.MESSAGE,checkMessage);
        // The start is logged at level 6. Each failure below replaces the MESSAGE field and logs
        // the same entry again at level 3.
        ologEntry.log(log,6);

        String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        String lsDir = IMEnvBase.getEnv("TMP") + "/";
        // For session "abc" the listing is read from <TMP>/multihub.abc.ls.
        String lsFileName = lsDir + "multihub." + m_session + ".ls";
        Set lsFilesSet = new TreeSet();

        BufferedReader bReader;
        String inputline;

        if (checkNewObjects) {
            // read ls file into a set
            try {
                // The listing file's canonical parent must be the canonical TMP directory. A
                // session value with a path separator, such as "a/b", fails here with the same
                // ERROR result as an unreadable file.
                File lsBase = new File(lsDir).getCanonicalFile();
                if (!lsBase.equals(new File(lsFileName).getCanonicalFile().getParentFile()))
                    throw new IOException("Ls file is outside of " + lsDir);
                bReader = new BufferedReader(new FileReader(lsFileName));
                inputline = null;
                // Each line is taken as one file name of the study directory.
                while (null != (inputline = bReader.readLine()))
                    lsFilesSet.add(inputline);
                bReader.close();
            }
            catch (IOException e) {
                ologEntry.setField(OperLogEntry.FIELD.MESSAGE,"Ls file could not be read");
                ologEntry.log(log,3);
                return  "#RESULT: ERROR: Ls file could not be read";
            }

            String [] lists = (new File(studyDir)).list();
            // list() gives null when the directory is missing or can't be read; the study is then
            // left untouched.
            if (null == lists) {
                ologEntry.setField(OperLogEntry.FIELD.MESSAGE,"Error listing study directory");
                ologEntry.log(log,3);
                return "#RESULT: ERROR: Error listing study directory";
            }
            for (int i = 0; i < lists.length; ++i) {
                // Names starting with "." are ignored. Any other name absent from the listing
                // stops the job before anything is obsoleted. For example, a listing {a.dcm}
                // against a directory {a.dcm, b.dcm, .info} fails on b.dcm.
                if (!lists[i].startsWith(".") && !lsFilesSet.contains(lists[i])) {
                    ologEntry.setField(OperLogEntry.FIELD.MESSAGE,"new file in study directory " + lists[i]);
                    ologEntry.log(log,3);
                    return "#RESULT: ERROR: new file in study directory " + lists[i];
                }
            }
        }

        String userID;
        // An empty user is handled like null, falling back to the session's regID and then to
        // "system".
        if (m_user == null || m_user.length() == 0) { // a parent sends a null user as ""
            if (is.regID != null) {
                userID = is.regID;
            } else {
                userID = "system";
            }
        } else {
            userID = m_user;
        }


        // write obsolete flag
        result += "Start setting study obsolete [" + userID + "]";
        // If obsoleting fails, shortcuts are not removed and the result ends in "#RESULT: ERROR".
        if (!StudyRemover.obsoleteStudy(null, m_study, null, userID)) {
            ologEntry.setField(OperLogEntry.FIELD.MESSAGE,"An error occured while setting study obsolete");
            ologEntry.log(log,3);
            result += "#RESULT: ERROR";
            return result;
        }

        // remove shortcuts, if any exist
        result += "Remove shortcuts if any [" + userID + "]";
        PreparedStatement stmts=null;
        try {
          // Selects studies whose SRCSTUDY is this study, excluding the study's own row. A SQL
          // error here is only logged, and the result still ends in OK.
          stmts=IMEnv.getDB().prepareStatement("select STYIUID, FOLDER from "+IMEnvBase.getEnv("STUDYTBL")+" where SRCSTUDY=? AND SRCSTUDY != STYIUID");
          stmts.setString(1, m_study);
          ResultSet rss=stmts.executeQuery();
          while(rss.next()) {
            StudyRemover.removeStudy( null, rss.getString("STYIUID"), rss.getString("FOLDER"), userID, true);
          }
        }
        catch(SQLException e){
          Helper.ERRORLOG("cmhdelete","SQL error when removing shortcuts for " + m_study + ": " + Helper.throwable2String(e));
        }
        finally {
          Helper.closeStatement(stmts);
        }
        result += "#RESULT: OK";
        Helper.DEBUG("ObsoleteStudyTraversal result: " + result);
        return result;
    }

    protected String[] getChildren() {
        StoreState ss = new StoreState(m_study);
        try {
            // On a load failure the error is logged and the devices are read from the unloaded
            // state.
            ss.load();
        }
        catch (IMException ex) {
            Helper.ERRORLOG("ObsoleteStudyTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(ex));
        }
        return ss.getDotcomDevices(true);
    }

    public void readParams(IMSession is) {
        MultipartRequest mpr;
        try {
            mpr = is.getMpRequest();
        }
        catch (IOException e) {
            Helper.ERRORLOG("ObsoleteStudyTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
            return;
        }

        m_study    = mpr.getParameter("cStudy");
        m_session  = mpr.getParameter("cSession");
        m_user     = mpr.getParameter("cUser");
        m_target   = mpr.getParameter("cTarget");
        // All cKeepHubs values are read, giving null when none were sent.
        m_keepHubs = mpr.getParameterValues("cKeepHubs");
    }

    protected void addParams(IMSession is) {
        try {
            MultipartRequest mpf = is.getMpRequest();
            mpf.addOrReplaceParam("cStudy", m_study,   0);
            mpf.addOrReplaceParam("cSession", m_session,0);
            // A null user is sent as "", which is why doJob treats "" like null.
            mpf.addOrReplaceParam("cUser", (m_user==null?"":m_user), 0);
            mpf.addOrReplaceParam("cTarget", m_target, 0);
            // Values are added one by one with addParam. They are only added when the request does
            // not already carry cKeepHubs, so existing values are not repeated.
            if (mpf.getParameter("cKeepHubs") == null && null != m_keepHubs) {
                for(int i = 0; i < m_keepHubs.length; ++i) {
                    mpf.addParam("cKeepHubs", m_keepHubs[i], 0);
                }
            }
        }
        catch (Exception ex) {
            Helper.ERRORLOG("ObsoleteStudyTraversal.addParams", "EXCEPTION: " + Helper.throwable2String(ex));
        }
    }

}
