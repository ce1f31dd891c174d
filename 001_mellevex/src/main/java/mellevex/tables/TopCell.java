package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A cell of the bar above a table (titles, list selectors, buttons). Its properties become the
 * attributes of its TD (e.g. width, align); subclasses give defaults in setDefaultProps.
 */
public abstract class TopCell
{
    protected TableProperties m_tableProperties;
    protected Properties m_props;

    public TopCell(TableProperties tableProperties, Properties props)
    {
        m_tableProperties = tableProperties;
        m_props = (props == null) ? new Properties() : (Properties) props.clone();
        setDefaultProps();
    }

    /** Sets the defaults of the properties (setDefaultProp). */
    protected void setDefaultProps()
    {
        setDefaultProp("valign", "middle");
    }

    /** Sets a property unless it is set already. */
    protected void setDefaultProp(String key, String value)
    {
        if (!m_props.containsKey(key))
            m_props.setProperty(key, value);
    }

    /** Prints the content of the cell (inside its TD). */
    public abstract void printContent(IMSession session) throws IOException, IMException;

    /** Prints the TD with the content. */
    public void print(IMSession session) throws IOException, IMException
    {
        StringBuffer attrs = new StringBuffer();
        for (Enumeration<?> e = m_props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            attrs.append(' ').append(key).append("=\"").append(m_props.getProperty(key)).append('"');
        }
        session.out.println("<TD nowrap" + attrs + ">");
        printContent(session);
        session.out.println("</TD>");
    }

    /** Ends the current TD with a separator cell and opens the next TD. */
    protected void printSeparatorTD(IMSession session) throws IOException
    {
        session.out.println("</TD><TD class=BgSeparator width=1>&nbsp;</TD><TD nowrap valign=\"middle\">");
    }
}
