/*
 * Builds the HTML of a message box. The constructor and setMessage resolve texts once, through
 * IMEnv.getLocalMessage with the variables. addButton queues buttons, and getHtml renders a
 * bordered table: an optional title header, the message cell, then a right-aligned row with the
 * buttons in the order they were added.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A message box with a title, a message and buttons. Title and message are message keys or
 * texts (IMEnv.getLocalMessage), whose ${NAME} parts are filled from the variables.
 */
public class LocalizedMessageBox
{
    private final String m_title;
    private String m_message;
    private final List<Button> m_buttons = new ArrayList<Button>();

    public LocalizedMessageBox(String title, Properties vars, String message)
    {
        m_title = IMEnv.getLocalMessage(title, vars);
        m_message = IMEnv.getLocalMessage(message, vars);
    }

    public void setMessage(String html, Properties vars)
    {
        m_message = IMEnv.getLocalMessage(html, vars);
    }

    public void addButton(Button button)
    {
        m_buttons.add(button);
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getHtml(IMSession s)
    {
        StringBuffer sb = new StringBuffer("<TABLE border=1 cellpadding=0 cellspacing=0>");
        // An empty resolved title leaves out the header row.
        if (m_title.length() > 0)
        {
            sb.append(Helper.header3D(m_title));
        }
        // The message goes in as it was resolved, with no HTML encoding.
        sb.append("<TR><TD class=BgLight>").append(m_message).append("</TD></TR><TR><TD class=BgShadow align=right>");
        for (Button b : m_buttons)
        {
            // Every button, the last included, is followed by two non-breaking spaces.
            sb.append(b.getHtml(s)).append("&nbsp;&nbsp;");
        }
        return sb.append("</TD></TR></TABLE>").toString();
    }
}
