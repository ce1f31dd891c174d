/*
 * Interrupts a signed-in user's request with a message box until they acknowledge a site-wide
 * notice, and records the acknowledgement as a per-user marker file. throwIfNeeded decides whether
 * to throw. The constructor fills the box with an iframe of the notice plus OK and Cancel buttons,
 * and OK leads to siteAcknowledge.jsp with the current URL as cBackURL. doAcknowledge logs the
 * event and writes the marker. The notice is enforced only while its HTML file exists, so removing
 * that file turns the check off.
 */
package mellevex.exception;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessageBox;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;

public class IMAcknowledgeException extends IMMessageBoxException
{
  private static final long serialVersionUID = 1;

  private static File ACKNOWLEDGE_MESSAGE = new File(IMEnvBase.getEnv("MAIN_DATA")+"/acknowledgeMessage.html");
  private static final String ACKNOWLEDGE_URL="/main/data/acknowledgeMessage.html";
  public static String getAckFileName(String regID)
  {  return IMEnvBase.getEnv("USERS_DATA")+"/"+regID+"/acknowledged.txt"; }

  /**
   * Acknowledgement is nothing more than the marker file existing; its contents are never read.
   */
  private static boolean isAcknowledged(String regID)
  {  return (new File(getAckFileName(regID))).exists();  }

  public static void doAcknowledge(String regID)
  {
    // Returning early keeps the first timestamp and keeps the acknowledgement from being logged
    // again for a user who already has a marker.
    if(isAcknowledged(regID)) return;
    Syslog syslog = new Syslog("IMAcknowledgeException", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "acknowledge");
    ole.setField(OperLogEntry.FIELD.USER, regID);
    ole.log(syslog, 6);
    Helper.writeTextFile(getAckFileName(regID), Helper.getTimeDate());
    GenericUserList.proliferateFile(getAckFileName(regID));
  }

  public static final void throwIfNeeded(IMSession session, String messageStart) throws IMAcknowledgeException
  {
    String regID=session.regID;
    // signoff.jsp and exceptionHandler.jsp are exempt so the Cancel target and the page that
    // renders this exception can load without throwing again.
    if (regID!=null && !IMSession.isStatic(regID) && ACKNOWLEDGE_MESSAGE.exists() && !isAcknowledged(regID)
        &&  !"/main/signoff.jsp".equals(session.request.getRequestURI())
        &&  !"/main/exceptionHandler.jsp".equals(session.request.getRequestURI())
        )
      throw new IMAcknowledgeException(session, messageStart);
    else Helper.DEBUG("message "+ACKNOWLEDGE_MESSAGE.getAbsolutePath()+" exists: "+ACKNOWLEDGE_MESSAGE.exists());
  }

  public IMAcknowledgeException(IMSession session, String messageStart)
  {
    super(new LocalizedMessageBox("",null,""),messageStart);

    m_messageBox.setMessage("<iframe src=\""+ACKNOWLEDGE_URL+"\" height=\"300\" width=\"800\" frameborder=\"0\"></iframe>", null);

    // The full request URL is URL-encoded so it survives as the single value of the cBackURL query
    // parameter.
    String oklink="/main/siteAcknowledge.jsp?cBackURL="+Helper.URLEncode(session.request.getRequestURL().toString());

    m_messageBox.addButton(new Button(oklink,  "OK", ""));

    m_messageBox.addButton(new Button("/main/signoff.jsp",  "Cancel", ""));

  }
}
