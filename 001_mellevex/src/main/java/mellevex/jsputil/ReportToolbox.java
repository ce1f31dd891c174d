package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Helpers of the report pages.
 */
public class ReportToolbox
{
    /** Request parameters a report page hands on to the pages its forms post to. */
    private static final String[] COMMONPARAMS = {"cStudy", "cIMLockID", "cActingUser", "cTemplate", "cContext"};

    /**
     * @return hidden inputs, one per line, handing on the common parameters the request has
     */
    public static String getCommonHidden(IMSession session, String indent)
    {
        StringBuffer html = new StringBuffer();
        for (String name : COMMONPARAMS)
        {
            String value = session.request == null ? null : session.request.getParameter(name);
            if (value != null && value.length() > 0)
            {
                html.append(html.length() == 0 ? "" : "\n");
                html.append(indent + "<INPUT type=\"hidden\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\">");
            }
        }
        return html.toString();
    }
}
