/*
 * Builds the HTML cell of per-row icons for a study list. The cell starts with a lock-state icon,
 * then fills four slots. Each slot is chosen by the record source ("LOCAL" or not), the study's
 * staging state and whether the study is editable. Entries of m_action render the live actions,
 * and entries of m_placeHolder fill the same slots when an action does not apply.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.tables.Action;
import mellevex.tables.MultiAction;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

public class RelevantAction extends MultiAction
{
    /**
     * Read by index 0 to 3, one per action slot; a null array or a missing index is caught at each
     * use and replaced by a newline.
     */
    String [] m_placeHolder;


    public RelevantAction(TableProperties tp, Action [] action, String [] placeHolder)
    {
        super(tp, action);
        m_placeHolder = placeHolder;
    }


    /**
     * otherArgs lands inside a double-quoted JavaScript string, so callers write their inner
     * quotes as \\\" in Java source, giving \" in the page.
     */
    public static String getImage(String name, int width, int height, String otherArgs)
    {
        return "<script language=\"JavaScript\">getImage(\"" + name + "\", " + width + ", " + height + ", \"" + otherArgs + "\");</script>";
    }


    public String getContent(IMSession mySession, Result res, String loc) throws IOException
    {
        // Slots 0 and 1 are read unconditionally below, so fewer than two actions yield an empty
        // string.
        if(m_action != null && m_action.length >= 2)
        {
            StringBuffer content = new StringBuffer(256);
            content.append("<nobr>\n");
            // The result must be a RelevantResult; any other Result type fails this cast with
            // ClassCastException.
            RelevantResult pres = (RelevantResult)res;
            String recSource = pres.getRecordSource();
            String syui = res.getValue("SYUI");
            // Hot edit symbol (right)
            boolean roleE = mySession.hasRight("E");
            boolean roleO = mySession.hasRight("O");
            boolean roleR = mySession.hasRight("R");
            boolean roleT = mySession.hasRight("T");
            // The lock icon appears only for sessions holding at least one of the rights E, O, R
            // or T; otherwise the cell starts directly with slot 1.
            if(roleR || roleT || roleE || roleO)
            {
                // Compute the edit capability which can be dynamic! Dynamic changes 
                // are allowed only in the case of local and not edited.
                boolean edit = "LOCAL".equals(recSource);
                // If the proxy lookup throws, the error is only logged and edit keeps its value
                // from the source check.
                try {
                    // Avoid the case of non-accessible patients and their studies
                    edit &= (Dotcom.getProxyID(mySession, syui, false) == null);
                }
                catch(IMException imex) { Helper.DEBUG("RelevantAction.getContent", Helper.throwable2String(imex)); }
                catch(SQLException sqle) { Helper.DEBUG("RelevantAction.getContent", Helper.throwable2String(sqle)); }
                if(edit)
                {
                    boolean mayEdit = false;
                    try
                    {
                        // Editability is signalled by the absence of an IMGeneralException; the
                        // return value is ignored, and reaching the next line means the study may
                        // be edited.
                        EditToolbox.isStudyEditable(syui, "", "");
                        mayEdit = true;
                    }
                    catch(IMGeneralException imge) {;}
                    if(mayEdit)
                    {
                        // The owner counts only when a lock object exists and reports itself
                        // locked. mySem compares the raw owner with the session's regID before
                        // quotes are added. For example, owner u1 held by someone else produces
                        // the tooltip "Locked by 'u1'".
                        IMLock sl = IMLock.createLocalStudyLock(syui, mySession);
                        String sem = (sl == null) ? null : sl.getLockOwner();
                        if(sl == null || !sl.isLocked()) sem = null;
                        boolean mySem = mySession.regID.equals(sem);
                        if(sem != null) sem = "'" + sem + "'"; 
                        if(sem != null)
                        {
                            if(mySem) content.append(RelevantAction.getImage("semOwn", 10, 20, " alt=\\\"Locked by you\\\" title=\\\"Locked by you\\\"") + "\n");
                            else      content.append(RelevantAction.getImage("semLocked", 10, 20, " alt=\\\"Locked by " + sem + "\\\" title=\\\"Locked by " + sem + "\\\"") + "\n");
                        }
                        else      content.append(RelevantAction.getImage("semUnlocked", 10, 20, " alt=\\\"Not locked\\\" title=\\\"Not locked\\\"") + "\n");
                    }
                    else content.append(RelevantAction.getImage("semNotLockable", 10, 20, "")+"\n");
                }
                else content.append(RelevantAction.getImage("semNotLockable", 10, 20, "")+"\n");
            }
            // 1. item
            if("LOCAL".equals(recSource))
                content.append(m_action[0].getContent(mySession, res));
            else 
            {
                try { content.append(m_placeHolder[0]); }
                catch(Throwable tr) { content.append("\n"); }
            }

            // Check the staging state
            StoreState sstate = new StoreState(syui);
            boolean staged = false;
            // A failed load leaves the state unread, so getAttribute falls back to "None" and the
            // study counts as not staged.
            try { sstate.load(); } catch(IMException imex) {}
            staged = "Staged".equals(sstate.getAttribute("StageState", "None"));

            // 2. item
            if((!"LOCAL".equals(recSource)) && !staged) 
            {
                // A remote study that is not staged gets action 1; a staged study gets the fixed
                // retrieving icon whatever its source; a local study that is not staged gets
                // placeholder 1.
                content.append(m_action[1].getContent(mySession, res));
            }
            else if(staged)
            {
                String lhref = "";
                if(!"".equals(lhref)) content.append("<a href=\"" + lhref + "\">\n");
                content.append("<script language=\"JavaScript\">getImage('get.d', 16, 20, ' alt=\\\"The study is retrieving\\\"');</script>\n");
                if(!"".equals(lhref)) content.append("</A>\n");
            } else {
                try { content.append(m_placeHolder[1]); }
                catch(Throwable tr) { content.append("\n"); }
            }
            // 3. item and 4. hot edit item (left), only if the study is editable
            boolean mayEdit = false;
            try
            {
                // This second check runs for every row, independent of the user's rights, and
                // gates only the slot-4 action.
                EditToolbox.isStudyEditable(syui, "", "");
                mayEdit = true;
            }
            catch(IMGeneralException imge) {;}
            // For a local study, action 2 is added only if present, with no placeholder otherwise.
            // Action 3 needs editability; otherwise placeholder 3 is used. A remote study always
            // gets placeholders 2 and 3.
            if("LOCAL".equals(recSource))
            {
                if(m_action.length > 2)
                    content.append(m_action[2].getContent(mySession, res));
                // can't check correctly the viewer and editor access
                if(mayEdit && m_action.length > 3) 
                    content.append(m_action[3].getContent(mySession, res));
                else
                {
                    try { content.append(m_placeHolder[3]); }
                    catch(Throwable tr) { content.append("\n"); }
                }
            }
            else
            {
                try 
                { 
                    // If placeholder 2 throws, placeholder 3 is skipped and a single newline
                    // stands in for both.
                    content.append(m_placeHolder[2]);
                    content.append(m_placeHolder[3]);
                }
                catch(Throwable tr) { content.append("\n"); }
            }
            // further items
            for(int i=4; i<m_action.length; i++)
                content.append(m_action[i].getContent(mySession, res));

            content.append("</nobr>\n");
            return content.toString();
        }
        return "";
    }
}
