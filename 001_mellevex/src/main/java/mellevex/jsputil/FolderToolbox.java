package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IndentedWriter;
import mellevex.util.JSHelper;
import mellevex.util.Proxy;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FolderToolbox {

  private static final Syslog SYSLOG = new Syslog(FolderToolbox.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));
  private static final boolean DEBUG = true;

  protected static void DEBUG(String msg) {
    SYSLOG.syslog(7, msg);
  }

  /**
   * The name is split at the first '/', and the whole name must match exactly. A name without '/'
   * throws RuntimeException.
   */
  public static boolean folderExists(String folderName) {
    return getFolders(decomposeFolderName(folderName)[0]).contains(folderName);
  }

  /**
   * Names that are empty after trimming are rejected. So are names that start with '.', because
   * getFolders hides dot entries and such a folder could not be listed. Quote, tab, CR, LF,
   * backslash, slash and ';' are refused.
   */
  static void checkFolderName(String userID, String folderName) throws IMException {
    if ("".equals(folderName.trim()))
      throw new IMException("The folder name should not be empty.");
    if (folderName.startsWith("."))
      throw new IMException("The folder name should not start with '.'!");
    if (folderName.indexOf('\'') != -1 || folderName.indexOf('\t') != -1 || folderName.indexOf('\r') != -1
            || folderName.indexOf('\n') != -1 || folderName.indexOf('\\') != -1 || folderName.indexOf('/') != -1
            || folderName.indexOf(';') != -1) {
      // The name is HTML-encoded because this message is shown as markup.
      throw new IMException("<CENTER>The Folder named "
              + Helper.htmlEncode(folderName, true)
              + " contains illegal character(s).<BR>Please, remove them.</CENTER>");
    }
  }

  /**
   * @return true if the study is its own source study
   * @deprecated
   */
  @Deprecated
  public static boolean isStudyStatic(String studyUID, String userID) {
    try {
      String db_style = StudyToolbox.getSourceStudyDB(studyUID);
      // True only when the source study DB value equals the study's own UID. Lookup errors are
      // logged and give false.
      if (studyUID.equals(db_style)) {
        // this is a copy
        return true;
      }
    } catch (SQLException e) {
      Helper.ERRORLOG("isStudyStatic", "Exception in getSourceStudyDB: " + Helper.throwable2String(e));
    } catch (IMException e) {
      Helper.ERRORLOG("isStudyStatic", "Exception in getSourceStudyDB: " + Helper.throwable2String(e));
    }
    return false;
  }                     // end of isStudyStatic

  /**
   * Runs createLink to make a copy (-C) or a shortcut (-S) of the study. The -u, -f and -m options
   * are passed only when their values are non-null. A non-zero exit throws RuntimeException. The
   * return value is the UID from the first "NEWSTUDY:" output line, or null if no such line
   * appears.
   */
  static String addToLocalFolder(String folder, String studyUID, boolean makePermanent,
          String owner, String userId) {
    // folderName is used for logging only. When folder is null, -f is omitted and the "worklist"
    // label never reaches the command.
    String folderName = (folder == null) ? "worklist" : folder;
    Helper.DEBUG("FolderToolbox.addToLocalFolder", "params: " + folderName + ", " + studyUID + ", "
            + makePermanent + ", " + owner);

    Vector cmd = new Vector();
    cmd.add(IMEnvBase.getEnv("SR_HOME") + "/bin/createLink");
    if (makePermanent) {
      cmd.add("-C"); // create copy
    } else {
      cmd.add("-S"); // create shortcut
    }
    cmd.add("-s");
    cmd.add(studyUID);

    if (userId != null) {
      cmd.add("-u");
      cmd.add(userId);
    }
    if (folder != null) {
      cmd.add("-f");
      cmd.add(folder);
    }
    if (owner != null) {
      cmd.add("-m");
      cmd.add(owner);
    }

    Helper.DEBUG("FolderToolbox.addToFolder", cmd.toString());

    RunCommandResult result = Helper.runCommandEx((String[])cmd.toArray(new String[] {}), null);
    if (result.getExitCode() != 0) {
      Helper.DEBUG("FolderToolbox.addToFolder", "Creating shortcut for " + studyUID + " FAILED: " + result.getError());
      throw new RuntimeException("Creating shortcut for " + studyUID + " failed");
    }

    String newstudyUID = null;
    try {
      BufferedReader br = new BufferedReader(new StringReader(result.getOutput()));
      String line = null;
      while (null != (line = br.readLine())) {
        line = line.trim();
        if (line.startsWith("NEWSTUDY:")) {
          // Surrounding blanks are trimmed on both sides. For example, "  NEWSTUDY: 1.2.3 " gives
          // "1.2.3".
          newstudyUID = line.substring("NEWSTUDY:".length()).trim();
          break;
        }
      }
    } catch (IOException e) {
      SYSLOG.syslog(3, "Exception: " + Helper.throwable2String(e));
    }

    Helper.DEBUG("FolderToolbox.addToFolder", (makePermanent ? "Copy " : "Shortcut ") + newstudyUID + " has been created for " + studyUID);

    return newstudyUID;
  }

  /**
   * Store the given study in the given folder.
   * If folder is null, the study will be added to the user's worklist.
   * @param session request context
   * @param folder if null, then study will be added in user's worklist
   * @param owner
   * @return a new study id
   */
  public static String addToFolder(IMSession session, String folder, String studyUID,
          boolean makePermanent, String owner) {
    // On a DB-only device the call is forwarded to the parent that getProxyID picks for the study.
    // Any Throwable, or a reply without the marker, yields null. Callers must treat null as
    // failure.
    String folderName = (folder == null) ? "worklist" : folder;
    Helper.DEBUG("FolderToolbox.addToFolder", "called with is, " + folderName + ", " + studyUID + ", " + makePermanent);
    try {
      if (DotcomConfig.selfDevice().isDbOnly()) {
        // proxy the call to parent
        String parent = Dotcom.getProxyID(session, studyUID, false);
        String res = Proxy.issueProxyURL(session, parent, "/iface/folderOper.jsp",
                "cOper=addToFolder&cStudyUid=" + Helper.URLEncode(studyUID)
                + "&cStatically=" + makePermanent
                + ((folder == null) ? "" : "&cFolder=" + Helper.URLEncode(folder)), new Properties());
        String query = "#STYIUID: ";
        int index = res.indexOf(query);
        // Success needs "OK" anywhere in the reply plus a "#STYIUID: " marker. The new UID is the
        // rest of that marker's line. For example, "OK\n#STYIUID: 1.2.3\n" gives "1.2.3".
        if (res != null && res.indexOf("OK") != -1 && index >= 0) {
          // success
          String newstudyUID = res.substring(index + query.length());
          int sep = newstudyUID.indexOf('\n');
          if (sep > -1) {
            newstudyUID = newstudyUID.substring(0, sep);
          }

          return newstudyUID;
        } else {
          Helper.DEBUG("FolderToolbox.addToFolder", "Proxying to " + parent + " failed: " + res);
          return null;
        }
      }
    } catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.addToFolder", Helper.throwable2String(ex));
      return null;
    }

    // Locally the session's regID is passed as the acting user.
    return addToLocalFolder(folder, studyUID, makePermanent, owner, session.regID);
  }

  /**
   * Remove a study from a folder.
   *
   * @param folder
   * @param studyUID
   * @param userID
   */
  public static void removeFromFolder(IMSession session, String folder, String studyUID, String userID) {
    // On a DB-only device the parent does the removal. Success means the reply ends with "OK". A
    // failure is logged but never thrown.
    Helper.DEBUG("FolderToolbox.removeFromFolder", "called with is, " + folder + ", " + studyUID + ", " + userID);
    try {
      if (DotcomConfig.selfDevice().isDbOnly()) {
        // proxy the call to parent
        String parent = Dotcom.getProxyID(session, studyUID, false);
        String res = Proxy.issueProxyURL(session, parent, "/iface/folderOper.jsp",
                "cOper=removeFromFolder&cStudyUid=" + Helper.URLEncode(studyUID)
                + "&cFolder=" + Helper.URLEncode(folder), new Properties());
        if (res != null && res.trim().endsWith("OK")) {
          // success
        } else {
          Helper.DEBUG("FolderToolbox.removeFromFolder", "Proxying to " + parent + " failed: " + res);
        }
        return;
      }
    } catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.removeFolder", Helper.throwable2String(ex));
      return;
    }

    // A study that is not in the folder raises RuntimeException. An SQLException while listing is
    // ignored, and removal proceeds without the check.
    try {
      List l = listFolder(folder);
      if (!l.contains(studyUID)) {
        String[] arr = decomposeFolderName(folder);
        throw new RuntimeException("The folder " + arr[1]
                + " of user " + arr[0] + " doesn't contain study " + studyUID + "!");
      }
    } catch (SQLException e) {
      // Ignore exception
    }

    StudyRemover.removeStudy(null, studyUID, folder, userID, false);
  }

  /**
   * createLink -D turns the shortcut into a standalone study. A non-zero exit throws
   * RuntimeException.
   */
  public static void detachLocalShortcut(String shortcut, String userId) {
    Helper.DEBUG("FolderToolbox.detachLocalShortcut", "shortcut: " + shortcut);

    Vector cmd = new Vector();
    cmd.add(IMEnvBase.getEnv("SR_HOME") + "/bin/createLink");
    cmd.add("-D"); // detach shortcut

    if (userId != null) {
      cmd.add("-u");
      cmd.add(userId);
    }
    cmd.add("-s");
    cmd.add(shortcut);

    Helper.DEBUG("FolderToolbox.detachLocalShortcut", cmd.toString());

    RunCommandResult result = Helper.runCommandEx((String[])cmd.toArray(new String[] {}), null);
    if (result.getExitCode() != 0) {
      Helper.DEBUG("FolderToolbox.detachLocalShortcut", "Detaching shortcut " + shortcut + " FAILED: " + result.getError());
      throw new RuntimeException("Detaching shortcut " + shortcut + " failed");
    }
  }

  /**
   * Detach a shortcut. The given study has to be a shortcut.
   *
   * @param session request context
   * @param shortcut studyUID of shortcut
   */
  public static void detachShortcut(IMSession session, String shortcut) {
    // On a DB-only device success needs both "OK" and "#STYIUID: " in the reply. Both outcomes
    // return silently, and failures appear only in the log.
    Helper.DEBUG("FolderToolbox.detachShortcut", "shortcut: " + shortcut);

    try {
      if (DotcomConfig.selfDevice().isDbOnly()) {
        // proxy the call to parent
        String parent = Dotcom.getProxyID(session, shortcut, false);
        String res = Proxy.issueProxyURL(session, parent, "/iface/folderOper.jsp",
                "cOper=detachShortcut&cStudyUid=" + Helper.URLEncode(shortcut),
                new Properties());
        String query = "#STYIUID: ";
        int index = res.indexOf(query);
        if (res != null && res.indexOf("OK") != -1 && index >= 0) {
          // success
          return;
        } else {
          Helper.DEBUG("FolderToolbox.detachShortcut", "Proxying to " + parent + " failed: " + res);
        }
        return;
      }
    } catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.detachShortcut", Helper.throwable2String(ex));
      return;
    }

    detachLocalShortcut(shortcut, session.regID);
  }

  /**
   * Create the given folder. Folder names are of the format
   * <userID>/<foldername>.
   *
   * @param session request context
   * @param folder
   */
  public static void createFolder(IMSession session, String folder) throws IMException {
    // Delegates with acceptExisting=false, so an existing folder raises IMException.
    createFolder(session, folder, false);
  }

  /**
   * Create the given folder. Folder names are of the format <userID>/<foldername>.
   * @param session request context
   * @param folder
   * @param acceptExisting if false an exception is thrown if folder already exist
   */
  public static void createFolder(IMSession session, String folder, boolean acceptExisting) throws IMException {
    // Existence is tested before the name rules. An existing folder is therefore reported as
    // existing even if its name would fail checkFolderName. A name without '/' throws from
    // decomposeFolderName.
    Helper.DEBUG("FolderToolbox.createFolder", "called with is, " + folder);
    // test
    String[] arr = decomposeFolderName(folder);

    if (folderExists(folder)) {
      if (acceptExisting) {
        return;
      }
      throw new IMException("A folder with this name already exists!");
    }
    checkFolderName(arr[0], arr[1]);

    // create mandatory state for the folder
    new File(getFolder(folder)).mkdirs();
    // copy default.rec
    try {
      // default.rec is copied from the user's default list when that list exists, and created
      // empty otherwise. The folder props getters and setters rely on this file.
      arr = decomposeFolderName(folder);
      File user_default_rec = new File(GenericUserList.getListFileName(0 /*
               * user
               * list
               */, arr[0], "default"));
      File folder_default_rec = new File(getFolder(folder) + "/default.rec");
      if (user_default_rec.exists()) {
        // copy it
        Helper.runCommandEx(new String[]{"cp", user_default_rec.getAbsolutePath(),
          folder_default_rec.getAbsolutePath()}, new String[]{});
      } else {
        // create new empty file
        folder_default_rec.createNewFile();
      }
    } catch (IOException e) {
      throw new IMException(e.getMessage());
    }

    // cAcceptExisting=true lets the parent succeed when it already has the folder. A failure on
    // the parent is only logged; the local folder stays created.
    if (DotcomConfig.isParentDbOnly()) {
      try {
        // proxy the call to parent
        String parent = DotcomConfig.selfParent();
        String res = Proxy.issueProxyURL(session, parent, "/iface/folderOper.jsp",
                "cOper=createFolder&cFolder=" + Helper.URLEncode(folder)
                + "&cAcceptExisting=true", new Properties());
        if (res != null && res.trim().endsWith("OK")) {
          // success
        } else {
          Helper.DEBUG("FolderToolbox.createFolder", "Proxying to " + parent + " failed: " + res);
        }
      } catch (Throwable ex) {
        Helper.DEBUG("FolderToolbox.createFolder", Helper.throwable2String(ex));
      }
    }
  }

  /**
   * Delete the given folder. If there are still images in that folder,
   * they are removed from the folder first.
   * @param session
   * @param folder
   * @param userID user that is initiating the command
   */
  public static void deleteFolder(IMSession session, String folder, String userID) throws SQLException {
    // A missing directory returns at once, without touching the database or any child device. The
    // order is: remove each study, delete the directory, then forward to the children of a DB-only
    // device.
    Helper.DEBUG("FolderToolbox.deleteFolder", "called with is, " + folder + ", " + userID);
    String dirName = getFolder(folder);
    File file = new File(dirName);
    if (!file.exists()) {
      return;
    }

    // 1. remove all references in that folder
    List l = listFolder(folder);
    for (int i = 0; i < l.size(); i++) {
      String studyUID = (String)l.get(i);
      removeFromFolder(session, folder, studyUID, userID);
    }

    // 2. zap the state
    String[] cmd = {"rm", "-rf", dirName};
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      p.waitFor();
      if (p.exitValue() != 0) {
        // The first line of stderr is read before destroy() so it can go into the exception.
        // IOException and InterruptedException are dropped, and processing continues with the
        // children.
        String error = new BufferedReader(new InputStreamReader(p.getErrorStream())).readLine();
        String errorString = "Deleting folder failed: " + p.exitValue() + " " + error;
        p.destroy();
        throw new RuntimeException(errorString);
      }
      p.destroy();
    } catch (IOException e) {
      // ignore
    } catch (InterruptedException e) {
      // ignore
    }

    try {
      if (DotcomConfig.selfDevice().isDbOnly()) {
        // proxy the call to children
        String[] kids = DotcomConfig.selfDevice().getChildren();
        for (int k = 0; k < kids.length; k++) {
          String query = "cOper=deleteFolder&cFolder=" + Helper.URLEncode(folder);
          String res = Proxy.issueProxyURL(session, kids[k], "/iface/folderOper.jsp",
                  query, new Properties());
          if (res != null && res.trim().endsWith("OK")) {
            // success
          } else {
            Helper.DEBUG("FolderToolbox.deleteFolder", "Proxying to " + kids[k] + " failed: "
                    + res);
          }
        }
      }
    } catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.deleteFolder", Helper.throwable2String(ex));
    }
  }

  /**
   * Fetch a list of all images contained in a folder.
   * @param folder folder name
   * @return A List of strings. Each string represents one image (referenced by
   * its study UID).
   */
  public static List<String> listFolder(String folder) throws SQLException {
    // No ORDER BY is used, so the order of the UIDs is whatever the database returns. The table
    // name comes from STUDYTBL, while the folder is bound as a parameter.
    String sql = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where FOLDER=?";

    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
      stmt.setString(1, folder);
      ResultSet rs = stmt.executeQuery();
      List<String> l = new ArrayList<String>();
      while (rs.next()) {
        l.add(rs.getString("STYIUID"));
      }

      return l;
    }
  }

  public static long countFolder(String folder) throws SQLException {
    long result = 0;
    String sql = "select count(STYIUID) from " + IMEnvBase.getEnv("STUDYTBL") + " where FOLDER=?";

    PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
    stmt.setString(1, folder);
    ResultSet rs = stmt.executeQuery();
    if (rs.next()) {
      // The column is read by the label the database gives the unaliased count expression. When no
      // row comes back, the result stays 0.
      result = rs.getLong("count(STYIUID)");
    }

    return result;
  }

  /**
   * Rename a folder.
   * @param session request context
   * @param folder old folder name (full qualified, <userID>/<foldername>)
   * @param newName new folder name (only the folder - NOT full qualified)
   */
  public static void renameFolder(IMSession session, String folder, String newName) throws SQLException, IMException {
    // Delegates with proxied=false, so a DB-only parent is asked first.
    renameFolder(session, folder, newName, false);
  }

  /**
   * Rename a folder.
   * @param session request context
   * @param folder old folder name (full qualified, <userID>/<foldername>)
   * @param newName new folder name (only the folder - NOT full qualified)
   * @param proxied true, if call is proxied and RENAMING should be done here, but PROXYING down the tree should be avoided
   */
  public static void renameFolder(IMSession session, String folder, String newName, boolean proxied) throws SQLException, IMException {
    // There are three routes. If the parent is DB-only and this call was not proxied, only the
    // parent is asked and nothing is renamed here. A DB-only device forwards to every child and
    // returns. Any other device renames its directory, its database rows, the state file of each
    // study and the study's STUDYDB reference.
    Helper.DEBUG("FolderToolbox.renameFolder", "called with is, " + folder + ", " + newName + ", " + proxied);
    // test
    String[] arr = decomposeFolderName(folder);
    if (folderExists(arr[0] + "/" + newName)) {
      throw new IMException("A folder with this name already exists!");
    }
    checkFolderName(arr[0], newName);

    if (DotcomConfig.isParentDbOnly() && !proxied) {
      try {
        // proxy the call to parent
        String parent = DotcomConfig.selfParent();
        String res = Proxy.issueProxyURL(session, parent, "/iface/folderOper.jsp",
                "cOper=renameFolder&cFolder=" + Helper.URLEncode(folder)
                + "&cNewName=" + Helper.URLEncode(newName), new Properties());
        if (res != null && res.trim().endsWith("OK")) {
          // success
        } else {
          Helper.DEBUG("FolderToolbox.renameFolder", "Proxying to " + parent + " failed: " + res);
          if (res != null) {
            // maybe we got an error message
            String query = "#ERROR: ";
            // A failed reply may carry "#ERROR: <text>". Only the text up to the end of that line
            // becomes the exception message. For example, "FAIL\n#ERROR: exists\n" gives "exists".
            int index = res.indexOf(query);
            if (index > -1) {
              res = res.substring(index + query.length());
              int sep = res.indexOf('\n');
              if (sep > -1) {
                res = res.substring(0, sep);
              }
              throw new IMException(res);
            }
          }
        }
        return;
      } catch (Throwable ex) {
        // An IMException built from the parent's "#ERROR: " line is rethrown so the caller sees
        // the parent's message. Every other failure is only logged.
        if (ex instanceof IMException) {
          throw (IMException)ex;
        }
        Helper.DEBUG("FolderToolbox.createFolder", Helper.throwable2String(ex));
        return;
      }
    }

    if (DotcomConfig.selfDevice().isDbOnly()) {
      // proxy the call to children
      String[] kids = DotcomConfig.selfChildren();
      for (int k = 0; k < kids.length; k++) {
        // cProxied=true makes each child rename locally without forwarding back up to its DB-only
        // parent. Without it, the parent and child would keep proxying to each other.
        String query = "cOper=renameFolder&cFolder=" + Helper.URLEncode(folder)
                + "&cNewName=" + Helper.URLEncode(newName) + "&cProxied=true";

        String res = Proxy.issueProxyURL(session, kids[k], "/iface/folderOper.jsp",
                query, new Properties());
        if (res != null && res.trim().endsWith("OK")) {
          // success
        } else {
          Helper.DEBUG("FolderToolbox.deleteFolder", "Proxying to " + kids[k] + " failed: "
                  + res);
        }
      }
      return;
    }

    String newFolder = arr[0] + "/" + newName;

    // 1. change directory
    if (!new File(getFolder(folder)).exists()) {
      throw new RuntimeException("The user " + arr[0]
              + " doesn't have a folder named " + arr[1] + "!");
    }
    if (!new File(getFolder(folder)).renameTo(new File(getFolder(newFolder)))) {
      throw new RuntimeException("The folder " + arr[1] + " of " + arr[0]
              + " could not be renamed to " + newName + "!");
    }

    // 2. modify database
    List l = listFolder(folder);

    String sql = "update " + IMEnvBase.getEnv("STUDYTBL") + " set FOLDER=?" + " where FOLDER=?";

    try (PreparedStatement updateStmt = IMEnv.getDB().prepareStatement(sql)) {
      updateStmt.setString(1, arr[0] + "/" + newName);
      updateStmt.setString(2, folder);
      updateStmt.executeUpdate();
    }

    // 3. touch state files of all involved studies
    for (Iterator it = l.iterator(); it.hasNext();) {
      String studyUID = (String)it.next();

      // open util
      StoreState util = new StoreState(studyUID);
      util.load();

      Vector arguments = new Vector();
      arguments.add("--folder");
      arguments.add(arr[0] + "/" + newName);

      util.modify(arguments);
      ReferenceCounter.addReference("STUDYDB", studyUID, newFolder);
      ReferenceCounter.removeReference("STUDYDB", studyUID, folder);

      if (DotcomConfig.isParentDbOnly()) {
        StudySynchronizer.runTask(null, studyUID, true);
      }
    }
  }

  /**
   * Get a list of the folders owned by a specific user.
   * @param userID
   * @return list of folder names (folders are of the format
   * <userID>/<foldername>)
   */
  public static List<String> getFolders(String userID) {
    // The user ID is validated before it is used in the path. A missing directory yields an empty
    // list. Dot entries are skipped, and each name is prefixed with "<userID>/".
    checkPathComponent(userID);
    String dirName = IMEnvBase.getEnv("USERS_DATA") + "/" + userID + "/folders";
    String[] fArr = (new File(dirName)).list();

    List<String> result = new ArrayList<String>();

    if (fArr == null) {
      return result;
    }
    for (int i = 0; i < fArr.length; i++) {
      if (!fArr[i].startsWith(".")) {
        result.add(userID + "/" + fArr[i]);
      }
    }

    return result;
  }

  /**
   * Get a list of ALL folder of ALL users
   * @return list of folder names (folders are of the format
   * <userID>/<foldername>)
   */
  public static List<String> getAllFolders() throws SQLException {
    List<String> result = new ArrayList<String>();
    // Every ID in Access is checked, in ID order. Users without a folders directory add nothing.
    PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT ID FROM Access ORDER BY ID");
    ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      result.addAll(getFolders(rs.getString("ID")));
    }
    return result;
  }

  /**
   * Get a list of ALL folder users
   * @return list of userIDs
   */
  public static List<String> getFolderUsers() throws SQLException {
    // Only users with at least one visible folder are listed.
    List<String> result = new ArrayList<String>();
    PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT ID FROM Access ORDER BY ID");
    ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      String user = rs.getString("ID");
      List folders = getFolders(user);
      if (!folders.isEmpty()) {
        result.add(user);
      }
    }
    return result;
  }

  /**
   * Get a list of ALL Users
   * @return list of userIDs
   */
  public static List<String> getAllUsers() throws SQLException {
    List<String> result = new ArrayList<String>();
    PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT ID FROM Access ORDER BY ID");
    ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      result.add(rs.getString("ID"));
    }
    return result;
  }

  /** get the folders path
   * @param folder (<user>/<folder>)
   * @return local path to folder 
   */
  public static String getFolder(String folder) {
    // The name is split at the first '/'. "u/a/b" gives folder "a/b", which checkPathComponent
    // then rejects.
    String[] arr = decomposeFolderName(folder);
    return getFolder(arr[0], arr[1]);
  }

  /** get the folders path
   * @param user
   * @param folder
   * @return local path to folder 
   */
  public static String getFolder(String user, String folder) {
    // Both parts are checked so the path cannot leave the user's folders directory. For example,
    // ("u1", "x") gives "$USERS_DATA/u1/folders/x".
    checkPathComponent(user);
    checkPathComponent(folder);
    return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/folders/" + folder;
  }

  /**
   * Ensures that a user or folder name denotes a single directory entry.
   * @param name user or folder name
   */
  private static void checkPathComponent(String name) {
    // Rejects null, empty, "." and "..", plus any '/', '\\' or NUL. Anything else is accepted as
    // one directory entry.
    if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)
            || name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf('\0') != -1) {
      throw new RuntimeException("Invalid user or folder name: " + name);
    }
  }

  /**
   * Sets the sort specifications for a folder.
   *
   * @param folder the name of the folder
   * @param sorts the sort specifications
   * @see #getFolderSorts(String)
   */
  public static void setFolderSorts(String folder, String[] sorts) {
    // Reads default.rec, changes the key and writes it back. A null or empty array removes
    // "sorts". Entries are joined with '\n'.
    IMProperties props = getFolderProps(folder);
    if (sorts == null || sorts.length < 1) {
      props.remove("sorts");
    } else {
      String value = sorts[0];
      for (int i = 1; i < sorts.length; i++) {
        value += "\n" + sorts[i];
      }
      props.setProperty("sorts", value);
    }
    setFolderProps(folder, props);

  }  // end of setFolderSorts

  /**
   * Gets the sort specifications for a folder. If no sort specifications
   * for the given folder are stored, <code>null</code> is returned.
   *
   * @param folder the name of the folder
   * @return a string array containing the sort specifications or
   *         null if no sort specifications are stored
   * @see #setFolderSorts(String,String[])
   */
  public static String[] getFolderSorts(String folder) {
    // Returns null, never an empty array, when the key is absent or empty. StringTokenizer drops
    // empty tokens, so {"a","","b"} is stored as "a\n\nb" and read back as {"a","b"}.
    IMProperties props = getFolderProps(folder);
    String value = props.getProperty("sorts");
    String[] result = null;

    if (value != null && value.length() > 0) {
      List list = new ArrayList();
      StringTokenizer st = new StringTokenizer(value, "\n");
      while (st.hasMoreTokens()) {
        list.add(st.nextToken());
      }
      result = (String[])list.toArray(new String[0]);
    }

    return result;

  }  // end of getFolderSorts

  /**
   * Sets the fields specifications for a folder.
   *
   * @param folder the name of the folder
   * @param fields the fields specifications
   * @see #getFolderFields(String)
   */
  public static void setFolderFields(String folder, String[] fields) {
    // Uses the same storage rules as setFolderSorts, under the key "fields".
    IMProperties props = getFolderProps(folder);
    if (fields == null || fields.length < 1) {
      props.remove("fields");
    } else {
      String value = fields[0];
      for (int i = 1; i < fields.length; i++) {
        value += "\n" + fields[i];
      }
      props.setProperty("fields", value);
    }
    setFolderProps(folder, props);

  }  // end of setFolderFields

  /**
   * Gets the fields specifications for a folder. If no fields specifications
   * for the given folder are stored, <code>null</code> is returned.
   *
   * @param folder the name of the folder
   * @return a string array containing the fields specifications or
   *         null if no fields specifications are stored
   * @see #setFolderFields(String,String[])
   */
  public static String[] getFolderFields(String folder) {
    // Like getFolderSorts, empty entries are lost on the way back.
    IMProperties props = getFolderProps(folder);
    String value = props.getProperty("fields");
    String[] result = null;

    if (value != null && value.length() > 0) {
      List list = new ArrayList();
      StringTokenizer st = new StringTokenizer(value, "\n");
      while (st.hasMoreTokens()) {
        list.add(st.nextToken());
      }
      result = (String[])list.toArray(new String[0]);
    }

    return result;

  }  // end of getFolderFields

  /**
   * Gets the stored folder attributes.
   *
   * @param folder the name of the folder
   * @return an IMProperties object representing all of the stored folder attributes
   */
  public static IMProperties getFolderProps(String folder) {
    IMProperties result = new IMProperties();
    result.recRead(getFolder(folder) + "/default.rec");

    return result;

  }  // end of getFolderProps

  /**
   * Sets the stored folder attributes.
   *
   * @param folder the name of the folder
   * @param props an IMProperties object representing all of the stored folder
   *              attributes
   */
  public static void setFolderProps(String folder, IMProperties props) {
    // A null argument writes an empty set, which clears all stored attributes of the folder.
    IMProperties newProps = (props != null) ? props : new IMProperties();
    newProps.recWrite(getFolder(folder) + "/default.rec");

  }  // end of setFolderProps

  /**
   * Stores the content of a request as folder attributes.
   *
   * @param req the HttpServletRequest containing the folder attributes
   * @see #saveFolderProps(IMRequest)
   */
  public static void saveFolderProps(HttpServletRequest req) {
    saveFolderProps(new IMRequest(req));

  }  // end of saveFolderProps

  /**
   * Stores the content of a IMRequest as folder attributes.
   *
   * @param req the IMRequest containing the folder attributes
   * @see #saveFolderProps(HttpServletRequest)
   */
  public static void saveFolderProps(IMRequest req) {
    // Only descriptors of folder state lists are accepted. Any other request throws
    // RuntimeException before anything is written.
    ListDescriptor desc = req.getListDescriptor();
    if (!desc.isStateFolder()) {
      throw new RuntimeException("saveFolderProps called "
              + "with non-folder-looking request");
    }
    GenericUserList.saveSimple(req, desc.getFileName());

  }  // end of saveFolderProps

  /**
   * Decomposes a folder name into user/folder components.
   * @param folderName folder name
   * @return string array with 2 elements [username, foldername]
   */
  public static String[] decomposeFolderName(String folderName) {
    // The split is at the first '/' only. "u/f" gives ["u","f"], "u/" gives ["u",""], and "u/a/b"
    // gives ["u","a/b"]. A name without '/' throws RuntimeException.
    int ix = folderName.indexOf('/');
    if (ix < 0) {
      throw new RuntimeException("Folder name " + folderName
              + " cannot be decomposed!");
    }

    String[] result = new String[2];
    result[0] = folderName.substring(0, ix);
    result[1] = folderName.substring(ix + 1);

    return result;

  }  // end of decomposeFolderName

  /**
   * Prints the table row of the form for forwarding studies into a folder.
   *
   * @param prefix String with spaces
   * @param s session
   */
  public static void printFolderFwdForm(String prefix, IMSession s) throws SQLException, IOException {
    // Writes one table row of the forward form. Rights "A", "F" and "C" control the user picker,
    // the checkbox and the copy option.
    IndentedWriter out = new IndentedWriter(s.out, prefix);
    boolean admin = s.hasRight("A"); // allow Administrator
    boolean folderRight = s.hasRight("F");
    boolean copyRight = s.hasRight("C");

    List allUsers = FolderToolbox.getAllUsers();

    String selFolderUser = s.request.getParameter("cToFolderUser");
    if (selFolderUser == null) {
      selFolderUser = ("");
    }

    out.println("<TR>");
    out.indent();

    // generate first column with a checkbox
    if (folderRight) {
      out.println("<TD align=\"center\" class=BgContrast>");
      out.indent();
      out.print("<INPUT type=checkbox name=cToFolder value=\"true\" ");
      // The box starts checked when the request already names a target folder user.
      if (selFolderUser.length() != 0) {
        out.contPrint("checked ");
      }
      out.contPrintln("onFocus=\"if (turnOffAll('cTarget') || turnOffAll('cBurn')) checked=true;\">");
    } else {
      out.println("<TD align=\"center\" class=BgContrast>");
      out.indent();
      out.print("<input type=hidden name=cToFolder value=\"false\"> ");
      out.contPrintln(JSHelper.getJsImage(s, "/imadmin/art/checkgs", ""));
    }

    out.unIndent();
    out.println("</TD>");

    out.println("<TD class=BgShadow nowrap colspan=6 align=center>");
    out.indent();
    out.println("<Table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
    out.indent();
    out.println("<tr>");
    out.indent();
    out.println("<td width=\"40%\">");
    out.indent();
    out.println(IMEnv.getLocalMessage("LINK_FORM_TITLE"));
    // The fallback to the session user happens after the checkbox was written. On first display
    // the checkbox therefore stays unchecked, and the folder list still shows the user's own
    // folders. Only administrators see the folders of another user.
    if (selFolderUser.length() == 0 || !admin) {
      selFolderUser = s.regID;
    }

    // Choose folder
    out.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.println("<select name=\"cToFolderName\" onChange=\"onFolderSelected()\">");
    out.indent();

    List folders = FolderToolbox.getFolders(selFolderUser);
    // two pseudo-entries: new folder and worklist
    out.print("<option value=\"__ADD_NEW__\">");
    out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_NEW_FOLDER"));
    out.contPrintln("</option>");

    out.print("<option value=\"__WORKLIST__\">");
    out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_WORKLIST"));
    out.contPrintln("</option>");

    if (folders.size() > 0) {
      out.print("<optgroup label=\"");
      if (!selFolderUser.equals(s.regID)) { // existing folders
        Properties p = new Properties();
        p.setProperty("USER", Helper.htmlEncode(selFolderUser));
        out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_EXISTING_USER", p));
      } else { // own folder
        out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_EXISTING"));
      }
      out.contPrintln("\">");

      for (int i = 0; i < folders.size(); i++) {
        out.print("<option>");
        // Only the folder part is shown. The user is carried separately in cToFolderUser.
        out.contPrint(Helper.htmlEncode(decomposeFolderName((String)folders.get(i))[1]));
        out.contPrintln("</option>");
      }
      out.println("</optgroup>");
    }
    out.unIndent();
    out.println("</select>");

    out.println("<br>");

    out.unIndent();
    out.println("</td>");

    out.println("<td>");
    out.indent();

    // generate the selectbox with all users
    if (admin) {
      // Administrators pick any user, and changing it calls refresh(). Other users always target
      // themselves through a hidden field.
      out.println("<input type=hidden name=\"cInstr\" value=\"\">");
      out.print(IMEnv.getLocalMessage("LINK_FORM_USER"));
      out.contPrintln(": ");
      out.println("<select name=\"cToFolderUser\" onChange='refresh();'>");
      out.indent();
      for (int i = 0; i < allUsers.size(); i++) {
        String user = (String)allUsers.get(i);
        if (user.equals(selFolderUser)) {
          out.println("<OPTION selected>" + user + "</option>");
        } else {
          out.println("<OPTION>" + user + "</option>");
        }
      }
      out.unIndent();
      out.println("</select>");

    } else { // user forward
      out.println("<input type=hidden name=\"cToFolderUser\" value=\"" + s.regID + "\">");
    }

    out.unIndent();
    out.println("</td>");
    out.println("<td>");
    out.indent();

    // input field for new folder
    out.print(IMEnv.getLocalMessage("LINK_FORM_NEW"));
    out.contPrintln(": ");
    out.println("<INPUT type=\"text\" name=\"cNewFolderName\" value=\"\" size=12 onFocus=\"setToFolder()\">\n");
    out.println("<SCRIPT language=\"JavaScript\">folderSelected()</SCRIPT>\n");

    out.unIndent();
    out.println("</td>");
    out.println("<td>");
    out.indent();

    // 2 radio buttons for copy/shortcut
    if (copyRight) {
      // The copy option appears only with the "C" right. Shortcut is always offered and
      // preselected.
      out.print("<input type=\"radio\" name=\"cIsCopy\" value=\"true\" onClick=\"setToFolder()\">");
      out.contPrint(IMEnv.getLocalMessage("LINK_FORM_MAKE_COPY"));
      out.contPrintln("<br>");
    }

    out.print("<input type=\"radio\" name=\"cIsCopy\" value=\"false\" checked=\"checked\" "
            + "onClick=\"setToFolder()\">");
    out.contPrintln(IMEnv.getLocalMessage("LINK_FORM_MAKE_SHORTCUT"));

    out.unIndent();
    out.println("</td>");

    out.unIndent();
    out.println("</table>");
    out.unIndent();
    out.println("</td>");
    out.println("</tr>");

  } // end of printFolderFwdForm


  /**
   * Convert a link in the folderDB to a shortcut in a folder.
   * The given study has to be a link. A shortcut is created in the folder,
   * then the old link is removed from the database.
   *
   * @param context ScriptContext
   * @param studyUID studyUID of shortcut
   * @return true if conversion was successful
   */
  static boolean convertOldShortcut(IMScriptContext context, String studyUID, String folder) 
          throws SQLException, IMException {

    // The shortcut is created before the old link row is deleted. If creation returns null, the
    // old link stays in place and false is returned. A non-zero createLink exit throws instead,
    // which the caller counts as an error.
    if (null == addToLocalFolder(folder, studyUID, false, null, "SYSTEM")) {
      // failed to create shortcut...
      return false;
    }

    // Delete old link from references database
    String sql = "delete from " + IMEnvBase.getEnv("STUDYTBL") + " where FOLDER=?"
      + " and FOLDERLF='L' and STYIUID=?";
    DEBUG("convertOldLink:: remove old link from database: " + sql + " [" + folder + ", " + studyUID + "]");
    PreparedStatement deleteStmt = IMEnv.getDB().prepareStatement(sql);
    deleteStmt.setString(1, folder);
    deleteStmt.setString(2, studyUID);
    deleteStmt.executeUpdate();

    // The reference count, and the parent DB when the parent is DB-only, are updated only after
    // the row is gone.
    ReferenceCounter.removeReference("STUDYDB",studyUID,folder);
    if (DotcomConfig.isParentDbOnly()) {    // update parent Dotcom DB
      StudySynchronizer.runTask(context,studyUID,true);
    }

    return true;
  }

  /**
   * Convert all folder links in the folderDB to 'shortcut in folder' links. 
   *
   * @param context ScriptContext
   * @return number of conversion errors
   */
  public static int convertOldShortcuts(IMScriptContext context) throws SQLException, IMException {
    // DB-only devices hold no old links to convert, so they report zero errors. Each row is
    // converted on its own. A failure or exception increments the count, and the loop continues.
    if (DotcomConfig.selfDevice().isDbOnly()) {
      return 0;
    }
    
    String sql = "select STYIUID, FOLDER from " + IMEnvBase.getEnv("STUDYTBL")
      + " where FOLDERLF='L' AND FOLDER IS NOT NULL AND FOLDER<>''";

    Statement stmt=IMEnv.getDB().createStatement();
    ResultSet rs=stmt.executeQuery(sql);

    String studyUID;
    String folder;
    int cnt=0;

    while(rs.next()) {
      studyUID=rs.getString("STYIUID");
      folder=rs.getString("FOLDER");
      Helper.INFOLOG("Converting old link in folder: "+studyUID+" ["+folder+"]");

      try {
        if (!convertOldShortcut(context,studyUID,folder)) {
          cnt++;
          Helper.ERRORLOG("convertOldLinks","Creating new link to replace old link in folder failed: "+studyUID+" ["+folder+"]");
        }
      } catch (Exception e) {
        cnt++;
        Helper.ERRORLOG("convertOldLinks","Converting old link in folder failed: "+studyUID+" ["+folder+"]  (Exception: "+Helper.throwable2String(e)+")");
      }
    }
    rs.close();

    return cnt;
  }

}  // end of class

// end of file
