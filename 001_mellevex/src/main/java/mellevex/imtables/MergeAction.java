package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.HoverTable;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Action to be used in study merging screen 
 *
 */
public class MergeAction extends Action {
    public static final String RBNAME = "cPrimary";
    String m_currentValue;
    boolean m_isInput;
    Hashtable<String, Vector<String>> m_problems;
    HoverTable m_hovers;

    
    /**
     *  Constructor
     *
     *@param  tp             TableProperties object
     *@param  currentValue   current SYUI value
     *@param  problems       problems object
     *@param  isInput        true if write access is allowed (cell will have input boxes)
     *@param  hovers         hover table used to show the problems
     */
    public MergeAction(TableProperties tp, String currentValue, 
		       Hashtable<String, Vector<String>> problems, boolean isInput, HoverTable hovers) {
	super(tp, null);
	m_bgColorClass = "BgShadow";
        m_currentValue = currentValue;
	m_problems = problems;
	m_isInput = isInput;
	m_hovers = hovers;
    }


    /**
     *  Renders the cell content for one study
     *
     *@param  session                 IMSession
     *@param  r                       Result of the current row
     *@param  filename                unused
     *@return                         the html of the cell
     *@exception  IOException         if writing the content fails
     */
    public String getContent(IMSession session, Result r, String filename) throws IOException {
	String value = r.getValue("SYUI");
	if (null == m_currentValue)
	    m_currentValue = value;

	StringWriter sw = new StringWriter();
	sw.append("<center>");
	if (m_problems == null || m_problems.isEmpty()) { //if no problem report
	    //insert radio button or read-only mark
	    if (m_isInput) { //write access
				//insert radio button
		sw.append("<INPUT TYPE=radio NAME=\"" + RBNAME + "\" VALUE=\"" + value + "\"");
		if (value.equals(m_currentValue))
		    sw.append(" checked");
		sw.append(">");
	    }
	    else { //view access or delete mode
				//show check mark if primary study
		if (value.equals(m_currentValue)) {
		    sw.append(JSHelper.getJsImage(session, "/imadmin/art/check", "Primary study"));
		    sw.append("<INPUT TYPE=hidden NAME=\"" + RBNAME + "\" VALUE=\"" + value + "\">");
		}
		else
		    sw.append("&nbsp;");
	    }
	}
	else { //insert warning sign
	    Vector v = m_problems.get(value);
	    if (null == v) //lock excluded
				sw.append(JSHelper.getJsImage(session, "semNotLockable", ""));
	    else {
				sw.append("<SPAN ");
				m_hovers.printOnMouseOver(sw, v);
				m_hovers.printOnMouseOut(sw);
				sw.append(">");
				sw.append(JSHelper.getJsImage(session, "warning", ""));
				sw.append("</SPAN>");
	    }
	}
	sw.append("</center>");
	return sw.toString();
    }

}
