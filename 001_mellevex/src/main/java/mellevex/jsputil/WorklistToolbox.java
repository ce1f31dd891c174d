package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableDescriptor;

import java.io.File;
import java.sql.SQLException;

/**
 * Worklist queries for the pages and the list actions.
 */
public class WorklistToolbox
{
    /**
     * The studies of a user's saved study list (all rows, sorted as the list says), as its
     * actions see them: the list of the user, else that of the user's group, with the access
     * filters of the session's user (session.regID).
     */
    public static WorklistResult getListContentForAction(IMSession session, String user, String list) throws SQLException
    {
        String file = GenericUserList.getListFileName(0, user, list);
        if (!new File(file).exists())
        {
            String group = IMAdminToolbox.getUserGroup(user);
            String groupFile = GenericUserList.getListFileName(0, "#" + group, list);
            if (new File(groupFile).exists())
                file = groupFile;
        }
        WorklistTableParams tp = new WorklistTableParams(session.regID);
        tp.loadDefaults(file);
        tp.setPageSize(0);
        TableDescriptor td = new TableDescriptor(GenericUserList.getPrimaryPage(0));
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
            IMEnvBase.getEnv("STUDYTBL")));
        td.setTableParams(tp);
        WorklistResult result = new WorklistResult(null, td, false);
        td.setResult(result);
        return result;
    }
}
