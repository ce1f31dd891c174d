/*
 * Renders a cell made of several actions. getContent asks each action in turn for its content,
 * passing the same session, row and cell id, and joins the results in array order.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Several actions shown together in one cell.
 */
public class MultiAction extends Action
{
    protected Action[] m_action;

    public MultiAction(TableProperties properties, Action[] action)
    {
        super(properties, null);
        m_action = action;
    }

    public String getContent(IMSession session, Result rs, String cellID) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        // A null action array gives an empty string rather than an error.
        for (int i = 0; m_action != null && i < m_action.length; i++)
            sb.append(m_action[i].getContent(session, rs, cellID));
        return sb.toString();
    }
}
