/*
 * Writes the HTML login page to the session's JspWriter. The page holds a form posting reg_user
 * and reg_passwd to login.jsp under the session host, a script that blocks submission while the
 * password is empty, and optional help text, prefilled values and license warnings. Settings come
 * from the environment, files under MAIN_DATA, the request and the session variables. A flag file
 * stops the page before any output.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMLoginDisabledException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class LogForm
{

  // escapes text for use inside an HTML attribute value
  private static String escapeHtml (String s)
  {
    if (null == s)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder ();
    for (char c : s.toCharArray ())
    {
      switch (c)
      {
        case '&': sb.append ("&amp;"); break;
        case '<': sb.append ("&lt;"); break;
        case '>': sb.append ("&gt;"); break;
        case '"': sb.append ("&quot;"); break;
        case '\'': sb.append ("&#39;"); break;
        default: sb.append (c);
      }
    }
    return sb.toString ();
  }

  public static void writeLogForm (IMSession ims, String productName, String dest) throws IOException, IMException
  { 

    // When the flag file exists, the exception is thrown before any HTML is written, so the caller
    // gets no partial page.
    if (new File (IMEnvBase.getEnv ("LOGIN_DISABLED_FLAG")).exists ())
    {
      throw new IMLoginDisabledException ();
    }


    JspWriter out = ims.out;
    out.print ("<HTML>");
    
    // html head begins
    out.println ("<HEAD><TITLE>Login</TITLE>");
    
    // styles to force underline only for active anchors
    out.println ("<STYLE TYPE=\"text/css\">");
    out.println ("A { text-decoration:none; }");
    out.println ("TD {font-family: arial, helvetica, universe, sans-serif; font-weight: bold;}");
    out.println ("</STYLE>");

    // scripts are hidden from non-JS-aware browsers via comments

    out.println ("<SCRIPT language=\"Javascript\">\n" +
        "  <!-- hide the follows\n" +
        "  function checkForm()\n" +
        "  {\n" +
        "  if (document.forms[0].reg_passwd.value=='')\n" +
        "  {\n" +
        "    document.forms[0].reg_passwd.focus();\n" +
        "    return false;\n" +
        "  }\n" +
        "  else \n" +
        "    return true;\n" +
        "  }\n" +
        "  //  unhide the follows --> \n" +
        "</SCRIPT>\n");

    Table.printCommonScript (ims);

    out.println ("</HEAD>");

    out.println ("<BODY>");

    TabBean tabBean = (TabBean) ims.sessionStuff.get ("tabbean");
    
    if (null != tabBean) {
        tabBean.writeHeader (ims, "White", true);
    }

    out.print ("<FORM method=\"POST\" ACTION=\"");
    out.print (ims.httpx_host + "/main/login.jsp");
    out.println ("\" onSubmit=\"return checkForm();\">");
        
    String name = "";
    String passwd = "";    

    // custom login helper stuff
    String mainFolder = IMEnvBase.getEnv ("MAIN_DATA");

    // Each optional file is read whole into a buffer sized to its length with a single read and
    // decoded with the platform charset. The content is used as is, including any trailing
    // newline.
    File helpFile   = new File (mainFolder + "/loginhelp.txt");
    File userFile   = new File (mainFolder + "/defuser.txt");
    File passwdFile = new File (mainFolder + "/defpasswd.txt");
    String helpDir = null;



    if (helpFile.exists ())
    {
      FileInputStream in = new FileInputStream (helpFile);
      byte[] buff = new byte[(int) helpFile.length ()];

      in.read (buff);
      in.close ();
    
      helpDir = new String (buff);
    }

    if (userFile.exists ())
    {
      FileInputStream in = new FileInputStream (userFile);
      byte[] buff = new byte[(int) userFile.length ()];

      in.read (buff);
      in.close ();
    
      name = new String (buff);
    }

    // The name prefill follows this precedence: defuser.txt, then the session timeout ID, then the
    // reg_user request parameter, with each later source replacing the earlier one.
    if (null != ims.timeoutID)
    {
        name = ims.timeoutID;
    }

    if (null != ims.request.getParameter ("reg_user"))
    {
      name = ims.request.getParameter ("reg_user");
    }
    

    if (passwdFile.exists ())
    {
      FileInputStream in = new FileInputStream (passwdFile);
      byte[] buff = new byte[(int) passwdFile.length ()];

      in.read (buff);
      in.close ();
    
      passwd = new String (buff);
    }
    
    out.println ("&nbsp;<DIV align=\"center\">");
    out.println ("<TABLE width=\"90%\" height=\"80%\" class=BgShadow>");
    out.println ("<TR><TD align=center valign=center>");

    out.println ("<TABLE cellpadding=5><TR>");

    out.print ("<TD colspan=2 align=\"middle\"><H2>");
    out.print (productName);
    out.println ("</H2></TD></TR>");

    out.println ("<TR><TD align=\"right\" width=\"50%\">Name:</TD>");
    out.print ("<TD align=\"left\" width=\"50%\">");
    out.print ("<INPUT type=\"text\" name=\"reg_user\" value=\"");
    
    out.print (escapeHtml (name));
    
    out.println ("\" size=10></TD></TR>");
    
    out.print ("<TR><TD align=\"right\">Password:</TD>");
    out.print ("<TD align=\"left\">");
    out.print ("<INPUT type=\"password\" name=\"reg_passwd\" value=\"");
    
    out.print (passwd);
    
    out.println ("\" size=10 onfocus=\"forms[0].reg_passwd.select()\"></TD></TR>");

    // The help row appears only when loginhelp.txt exists.
    if (null != helpDir)
    {
      out.print ("<TR><TD colspan=2 align=\"middle\">");
      out.print (helpDir);
      out.println ("</TD></TR>");
    }

    out.print ("<TR><TD colspan=2 align=\"middle\">");
    // The SignOn button is produced in the browser by a getInputButton script call.
    out.println ("      <script language=\"JavaScript\">getInputButton(\"SignOn\", \"\", \"\");</script></TD></TR></TABLE>");
    
    // license check
    String ctFailure = ims.sessionVariables.getProperty ("CT");
    // A missing CT variable is treated as ok, which matches neither warning branch.
    if (null == ctFailure)
    {
      ctFailure = "ok";
    }

    // A value starting with we carries the days left after its first three characters; for
    // example, we:12 prints 12 days.
    if (ctFailure.startsWith ("we"))
    {
      out.print ("<H3><FONT color=\"#ff0000\">");
      out.print ("Your Practice Builder user license will expire in ");
      out.print (ctFailure.substring (3) + " days<BR>");
      out.println ("Please contact your administrator</FONT></H3>");
    }
    else
    {
        if (ctFailure.startsWith ("gp"))
        {
            // For example, CT gp3 gives daysInGrace 3, and with the default of 5, daysLeft is 5 +
            // 1 - 3 = 3. If either number fails to parse, 0 and 5 are kept, giving 6.
            int daysInGrace = 0;
            int DEF_GRACE_OVER = 5;
            
            try   
            {
                daysInGrace = Integer.parseInt (ctFailure.substring (2));
            }
            catch (Throwable t)
            {
                
            }
            
            try
            {
                DEF_GRACE_OVER = Integer.parseInt (IMEnvBase.getEnv ("CERTIFICATE_GRACE_OVER"));
            }
            catch (Throwable t)
            {
                
            }
            int daysLeft = DEF_GRACE_OVER + 1 - daysInGrace;
            
            out.println ("<SCRIPT LANGUAGE=\"JavaScript\">");
            out.print (" alert(\"Your Practice Builder user license has expired.\\n");
            out.println ("All users will be refused access in " + String.valueOf (daysLeft) + " days.\");");
            out.println (" alert(\"Please contact your administrator.\"); ");
            out.println ("</SCRIPT>");
        }
    }
   

    out.println ("</TD></TR></TABLE></div>");

    // The destination travels as a hidden reg_dest field so that login.jsp receives it with the
    // form.
    if (null != dest)
    {
        out.print ("<INPUT TYPE=HIDDEN NAME=\"reg_dest\" VALUE=\"");
        out.print (escapeHtml (dest));
        out.println ("\">");
    }

    out.println ("</FORM>");
 
    // This script comes after the form so that forms[0].reg_user exists when the script selects
    // and focuses the name field.
    out.println ("<SCRIPT language=\"Javascript\">");
    out.println ("  <!-- hide the follows ");
    out.println ("  document.forms[0].reg_user.select() ");
    out.println ("  document.forms[0].reg_user.focus() ");
    out.println ("  //  unhide the follows --> ");
    out.println ("</SCRIPT>");
    
    out.println ("</BODY></HTML>");
  }

}
