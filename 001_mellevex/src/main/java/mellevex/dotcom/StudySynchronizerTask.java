package mellevex.dotcom;

import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The task StudySynchronizer.startTask queues: pushes a study's rows to the database-only parent
 * (StudySynchronizer.syncQuery). The task is postponed while the parent is down and retried when
 * the push fails.
 * <p>
 * Arguments: -s study, -f forced (every row, not only the dirty objects), -y autoretrieve, -n
 * number of sources.
 */
public class StudySynchronizerTask extends IMNetScript
{
    protected boolean parseArguments(String[] args, Properties props)
    {
        if (args == null)
        {
            return false;
        }
        GetOpt go = new GetOpt(args, "s:fyn:");
        String id;
        while (null != (id = go.getNextOption()))
        {
            if ("s".equals(id))
            {
                props.setProperty("study", go.getArgument());
            }
            else if ("f".equals(id))
            {
                props.setProperty("forced", "true");
            }
            else if ("y".equals(id))
            {
                props.setProperty("autoretrieve", "true");
            }
            else if ("n".equals(id))
            {
                props.setProperty("sources", go.getArgument());
            }
        }
        return (0 == go.getError()) && (null != props.getProperty("study"));
    }

    /**
     * @return the parent, which the rows go to; null when there is none
     */
    protected String getPeer(Properties props)
    {
        try
        {
            return DotcomConfig.selfParent();
        }
        catch (Exception e)
        {
            Helper.DEBUG("StudySynchronizerTask.getPeer", Helper.throwable2String(e));
            return null;
        }
    }

    /**
     * @return 0 when the rows are pushed or there is no database-only parent any more, 1 (retry)
     * when the push fails
     */
    protected int runCommand(Properties props, int taskid, IMScriptContext ctx)
    {
        String study = props.getProperty("study");
        boolean forced = "true".equals(props.getProperty("forced"));
        boolean autoretrieve = "true".equals(props.getProperty("autoretrieve"));
        try
        {
            if (!DotcomConfig.isParentDbOnly())
            {
                Helper.DEBUG("StudySynchronizerTask", "No database-only parent, study " + study + " not synchronized");
                return 0;
            }
            StudySynchronizer.syncQuery(DotcomConfig.selfParent(), study, forced, autoretrieve, props.getProperty("sources"));
            return 0;
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("StudySynchronizerTask", "Synchronizing study " + study + " failed: " + Helper.throwable2String(e));
            return 1;
        }
    }

    protected String getDisplayName(Properties props)
    {
        return "Synchronize study data to worklist server";
    }

    protected String getProperty(String s, Properties props)
    {
        if ("1PST".equals(s))
        {
            return props.getProperty("study", "Unknown study");
        }
        return super.getProperty(s, props);
    }

    protected List<String> getResources(Properties props)
    {
        String peer = getPeer(props);
        if (peer == null)
        {
            return super.getResources(props);
        }
        List<String> res = new ArrayList<String>();
        res.add("System.NET.Devices:" + peer);
        return res;
    }
}
