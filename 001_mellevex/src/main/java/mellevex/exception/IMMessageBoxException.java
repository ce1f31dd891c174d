/*
 * Carries a localized message box and an introducing text; the HTML title comes from the box, and
 * the page shows the text followed by the box's own HTML, centered.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessageBox;

/**
 * An exception shown as a message box with buttons, after an introducing text.
 */
public class IMMessageBoxException extends IMException
{
  final static long serialVersionUID = 0;

  protected LocalizedMessageBox m_messageBox;

  public IMMessageBoxException(LocalizedMessageBox box, String messageStart)
  {    super(messageStart);    m_messageBox = box;  }

  public String getHtmlTitle()  {    return m_messageBox.getTitle();  }
  public String getHtmlMessage(IMSession session)
  {
      String start = getMessage();
      // A null introducing text adds nothing before the box.
      return "<BR><CENTER>"+((start != null) ? start : "")+m_messageBox.getHtml(session)+"</CENTER>";
  }
}
