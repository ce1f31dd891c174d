package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.sql.SQLException;

/**
 * Helpers of the study edit pages.
 */
public class EditToolbox
{
    /**
     * Tells whether the data of a study may be edited (and so locked for editing). The state that
     * counts is the one of the study the data belongs to: for a shortcut, its source study (as
     * IMLock.lockStudy checks it). A study may not be edited when that state says DontEdit=yes, or
     * when it is an order (an order is changed by the order interface only). A study without a
     * state counts as editable.
     *
     * @param study the study instance UID
     * @param tab the tab of the message page, "" for none
     * @param backUrl the link back of the message page, "" for the browser's back
     * @throws IMGeneralException when the study may not be edited; its message says why
     */
    public static void isStudyEditable(String study, String tab, String backUrl) throws IMGeneralException
    {
        String source = study;
        try
        {
            source = StudyToolbox.getSourceStudyDB(study);
        }
        catch (IMException e)
        {
            Helper.DEBUG("EditToolbox.isStudyEditable", "No source study of " + study + ": " + Helper.throwable2String(e));
        }
        catch (SQLException e)
        {
            Helper.DEBUG("EditToolbox.isStudyEditable", "No source study of " + study + ": " + Helper.throwable2String(e));
        }
        if (source == null || source.length() == 0)
        {
            source = study;
        }

        String reason = null;
        if (StudyToolbox.isOrder(source))
        {
            reason = "The study " + study + " is an order and can't be edited.";
        }
        else
        {
            StoreState state = new StoreState(source);
            try
            {
                state.load();
            }
            catch (IMException e)
            {
                // no state: nothing forbids editing
                Helper.DEBUG("EditToolbox.isStudyEditable", "No store state of " + source + ": " + e.getMessage());
            }
            if ("yes".equals(state.getAttribute("DontEdit", "no")))
            {
                reason = "The study " + study + " must not be edited.";
            }
        }
        if (reason != null)
        {
            throw new IMGeneralException(reason, "".equals(tab) ? null : tab, "Study not editable",
                "".equals(backUrl) ? null : backUrl);
        }
    }
}
