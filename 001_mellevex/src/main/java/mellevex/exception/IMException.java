/*
 * Base application exception that can render itself as an HTML error page with a support mail link
 * and a Back button. It can also name the tab (strTab) the error page should show as current.
 * Subclasses override getHtmlTitle and getHtmlMessage to change the page.
 */
package mellevex.exception;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Button;

public class IMException extends Exception
{
  final static long serialVersionUID = 0;

  private final String strTab;
  public IMException()
  {    strTab = null;  }
  public IMException(final String message)
  {    super(message);        strTab = null;    }
  public IMException(final String message, final String strTab)
  {    super(message);        this.strTab = strTab;    }

  public String getHtmlTitle()  {    return "ExampleCorp Server Exception";  }
  public String getHtmlMessage(IMSession session)
  {
      // The message heading is left out when the message is null, as with the no-argument
      // constructor; the mail link address comes from the SUPPORT_EMAIL environment setting.
      final String message = getMessage();
      String strHtml = "<BR><BR><CENTER><H2>ExampleCorp Server Exception</H2>";
      if (message != null)
          strHtml += "<H3>"+message+"</H3><BR>";
      strHtml += "<BR><font size=+1>Please, copy this message into a mail for Support.";
      strHtml += "</font><BR><BR><A href=\"mailto:"+IMEnvBase.getEnv("SUPPORT_EMAIL")+"\">";

      strHtml += "<B>Mail for Support</b></a>";
      strHtml += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"/index.jsp\">"+Button.getJsButton(session,"Back","")+"</a>";
      return strHtml+"</CENTER>";
  }
  public String getCurrentTab()
  {    return strTab;  }
  public boolean printHeader()
  { return true;   }
}
