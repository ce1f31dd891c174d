package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to group/ungroup some orders. Therefore it has to
 * set the study field PSTYIUID to the same value.
 *
 * For the editing of the study fields it uses class EditStudy.
 */
public class GroupOrders {
  static IMFieldManager m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), 
						  IMEnvBase.getEnv("STUDYTBL"));
  static final int LOCK_TRIES = 20;
  static final long LOCK_WAIT = 500;

  /**
   * Sets the orders given in the orderPUIDs array to the same PSTYIUID as
   * the first entry in this array.
   */
  public static boolean groupOrders(IMSession aSess, String[] orderPUIDs) throws SQLException {
    if (orderPUIDs == null) {
      Helper.DEBUG("GroupOrders.groupOrders", "Grouping failed because a needed parameter (orderPUIDs) is null.");
      return false;
    }

    // With fewer than two entries there is nothing to regroup, and this reports success.
    if (orderPUIDs.length < 2) return true; // nothing to do

    Vector aVec = new Vector();
    // The first entry is the target PSTYIUID. Orders already in that group are not edited.
    String psuid = orderPUIDs[0];

    // Each later entry is a PSTYIUID, and every row of that group is moved.
    for (int i = 1; i < orderPUIDs.length; i++) {
      PreparedStatement aStmt = IMEnv.getDB().prepareStatement("select STYIUID, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where PSTYIUID=?");
      aStmt.setString(1, orderPUIDs[i]);
      ResultSet aRS = aStmt.executeQuery();
      String styiuid;
      String mainst;
      while (aRS.next()) {
	styiuid = aRS.getString("STYIUID");
	mainst  = aRS.getString("MAINST");
	// A negative MAINST marks an order. Any non-order aborts before any edit is made, so nothing
	// changes.
	if ((mainst == null) || (!mainst.startsWith("-"))) {
	  Helper.DEBUG("GroupOrders.groupOrders", "failed, because the STYIUID " + styiuid + " is not an order.");
	  aRS.close();
	  aStmt.close();
	  return false;
	}
	aVec.add(styiuid);
      }
      aRS.close();
      aStmt.close();
    }

    return editPStudyUIDs(aSess, (String[])aVec.toArray(new String[0]), psuid);
  }

  /**
   * Generates one new PSTYIUID shared by all orders given in the orderUids
   * array (if sharedUID is true) or a new one for each order, and thereby
   * "ungroups the orders".
   */
  public static boolean ungroupOrders(IMSession aSess, String[] orderUids, boolean sharedUID) throws SQLException {
    if (orderUids == null) {
      Helper.DEBUG("GroupOrders.ungroupOrders", "failed, because orderUIDs is null.");
      return false;
    }

    Vector aVec = new Vector();

    for (int i = 0; i < orderUids.length; i++) {
      PreparedStatement aStmt = IMEnv.getDB().prepareStatement("select STYIUID, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
      aStmt.setString(1, orderUids[i]);
      ResultSet aRS = aStmt.executeQuery();
      String styiuid;
      String mainst;
      while (aRS.next()) {
	styiuid = aRS.getString("STYIUID");
	mainst  = aRS.getString("MAINST");
	// Ids without a row are skipped silently.
	if ((mainst == null) || (!mainst.startsWith("-"))) {
	  Helper.DEBUG("GroupOrders.ungroupOrders", "failed, because " + styiuid + " is not an order.");
	  aRS.close();
	  aStmt.close();
	  return false;
	}
	aVec.add(styiuid);
      }
      aRS.close();
      aStmt.close();
    }

    String[] oUIDs = (String[])aVec.toArray(new String[0]);
    
    if (sharedUID) {
      return editPStudyUIDs(aSess, oUIDs, generatePStudyUID());
    } else {
      boolean ok = true;
      for (int i = 0; i < oUIDs.length; i++) {
	String psuid = generatePStudyUID();
	// The && stops editing after the first failure, but a new UID is still generated on each pass.
	ok = ok && editPStudyUID(aSess, oUIDs[i], psuid);
      }
      return ok;
    }
  }

  // helper method for the two methods above

  static boolean editPStudyUIDs(IMSession aSess, String[] styiuids, String pstyiuid) {
    if (styiuids == null) return true;

    boolean ok = true;

    for (int i = 0; i < styiuids.length; i++) {
      // Stops at the first failed edit. Earlier edits stay in place.
      ok = ok && editPStudyUID(aSess, styiuids[i], pstyiuid);
    }

    return ok;
  }

  /**
   * Uses class EditStudy to change the PSTYIUID entry for an order.
   */
  static boolean editPStudyUID(IMSession aSess, String styUId, String pstyiuid) {
    EditStudy editStudy = new EditStudy(styUId, m_fm, null);
    IMProperties props = new IMProperties();
    // This field key carries the new PSTYIUID into EditStudy.
    props.setProperty("h(f215,1076)", pstyiuid);

    Properties fields = new Properties();
    Properties aOutProp = new Properties();
 
    // retry a while until the study lock is obtained; an uneditable study is never locked
    String aLockID = IMLock.lockStudy(aSess, styUId, "Lock", aOutProp);
    for (int i = 0; aLockID == null && i < LOCK_TRIES && !"UNEDITABLE".equals(aOutProp.getProperty("IMLock")); i++) {
      try { Thread.sleep(LOCK_WAIT); } catch (InterruptedException e) { break; }
      aLockID = IMLock.lockStudy(aSess, styUId, "Lock", aOutProp);
    }
    if (aLockID == null) {
      Helper.DEBUG("GroupOrders.editPStudyUID", "Order " + styUId + " could not be locked: " + aOutProp.getProperty("IMLock"));
      return false;
    }
    aSess.sessionVariables.setProperty("IMLockID", aLockID);    

    Properties aSpooledProps = editStudy.edit(props,null,aSess,fields);
    IMLock.lockStudy(aSess, styUId, "Unlock", aOutProp);
    if (aSpooledProps == null) {
      Helper.DEBUG("GroupOrders.editPStudyUID", "EditStudy for order " + styUId + " failed.");
      return false;
    }

    return true;
  }

  /**
   * Executes the createUID script.
   */
  static String generatePStudyUID() {
    String[] cmd = new String[1];
    String[] env = new String[1];
    cmd[0] = IMEnvBase.getEnv("UTILS_HOME") + "/bin/createUID";
    env[0] = "HOME=" + IMEnvBase.getEnv("HOME");

    // The command output is used as the UID, and each call yields a new one.
    return Helper.runCommand(cmd, env);
  }
}
