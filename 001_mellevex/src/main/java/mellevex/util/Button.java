package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * A button of a message box: a link drawn as a named button.
 */
public class Button
{
    private final String m_url;
    private final String m_name;
    private final String m_alt;

    public Button(String url, String name, String alt)
    {
        m_url = url;
        m_name = name;
        m_alt = alt;
    }

    public static String getJsButton(IMSession s, String name, String alt)
    {
        return JSHelper.getJsButton(s, name, alt);
    }

    public String getHtml(IMSession s)
    {
        return "<A href=\"" + Helper.htmlEncode(m_url) + "\">" + getJsButton(s, m_name, m_alt) + "</A>";
    }
}
