/*
 * Renders an error as an HTML fragment: a bordered table with a title bar, the message in large
 * text, and a Back button that links to a given target or to the browser history.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;

/**
 * An error shown with a title and a link back.
 */
public class IMGeneralException extends IMException
{
  final static long serialVersionUID = 0;

  private final String strTitle;
  private final String strBack;
  public IMGeneralException(final String message, final String strTab, final String strTitle, final String strBack)
  {    super(message, strTab);    this.strTitle = strTitle;    this.strBack = strBack;  }

  /**
   * A null title falls back to "Error".
   */
  public String getHtmlTitle()  {    return (strTitle == null) ?  "Error" : strTitle;  }
  public String getHtmlMessage(IMSession session)
  {
      final String message = getMessage();
      String strHtml = "<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>"
                      +Helper.header3D(this.getHtmlTitle())
                      +"<TR><TD class=BgLight><BR><H3>&nbsp;&nbsp;"
                      +((message != null) ? message : "An error occured")
                      +"&nbsp;&nbsp;</H3><BR></TD></TR><TR><TD class=BgShadow align=right><BR>";
      // A null strBack makes the link go back one page in the browser history instead of to a
      // fixed address.
      strHtml += "<A href=\""+((null == strBack) ? "javascript:self.history.back();" : strBack)+"\">";
      strHtml += Button.getJsButton(session,"Back","")+"</A>&nbsp;&nbsp;</TD></TR></TABLE>";
      return strHtml+"</CENTER>";
  }
}
