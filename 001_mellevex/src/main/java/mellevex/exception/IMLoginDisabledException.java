/*
 * Signals that logging in is switched off, with a fixed maintenance message; its HTML shows "Login
 * disabled" as a heading above that message.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Logging in is switched off (the file $LOGIN_DISABLED_FLAG exists).
 */
public class IMLoginDisabledException extends IMException
{
  final static long serialVersionUID = 0;

  public IMLoginDisabledException()
  {    super("Logging in is disabled for maintenance. Please try again later.");  }

  public String getHtmlTitle()  {    return "Login disabled";  }
  public String getHtmlMessage(IMSession session)
  {    return "<BR><BR><CENTER><H2>"+getHtmlTitle()+"</H2><H3>"+getMessage()+"</H3></CENTER>";  }
}
