/*
 * Error for the user administration pages: every constructor pins the current tab to
 * imadmin/users.jsp. The page is rendered as a bordered table with the message in red and a Back
 * button, and both the title and the back link are optional.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;

public class IMUserAdminException extends IMException
{
  final static long serialVersionUID = 0;

  private final String strTitle;
  private final String strBack;
  public IMUserAdminException()
  {    super(null, "imadmin/users.jsp");    strTitle = null;    strBack = null;  }
  public IMUserAdminException(final String message)
  {    super(message, "imadmin/users.jsp");    strTitle = null;    strBack = null;  }
  public IMUserAdminException(final String message, final String strTitle, final String strBack)
  {    super(message, "imadmin/users.jsp");    this.strTitle = strTitle;    this.strBack = strBack;  }

  /**
   * Falls back to the title Error when none was given; getHtmlMessage uses the same title as the
   * table header.
   */
  public String getHtmlTitle()  {    return (strTitle == null) ?  "Error" : strTitle;  }
  public String getHtmlMessage(IMSession session)
  {
      final String message = getMessage();
      String strHtml = "<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>"
                      +Helper.header3D(this.getHtmlTitle())
                      +"<TR><TD class=BgLight>";
      if (message != null)
          strHtml += "<BR><H3>&nbsp;&nbsp;<FONT COLOR=red>"+message+"</FONT>&nbsp;&nbsp;</H3><BR>";
      else
          strHtml += "<H3><FONT COLOR=red>An error occured</FONT></H3><BR>";

      strHtml += "</TD></TR><TD class=BgShadow align=right><BR>";
      // Without a stored back link the button steps back in the browser history; otherwise it goes
      // to strBack.
      strHtml += "<A href=\""+((null == strBack) ? "javascript:self.history.back();" : strBack)+"\">";
      strHtml += Button.getJsButton(session,"Back","")+"</A>&nbsp;&nbsp;</TD></TR>";
      strHtml += "<TR><TD class=FieldBlock></td>";
      strHtml += "</TR></TABLE>";

      return strHtml+"</CENTER>";
  }
}
