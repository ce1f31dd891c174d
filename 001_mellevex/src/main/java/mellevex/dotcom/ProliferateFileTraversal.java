package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Spreads a file under $USERS_DATA (a user's preferences and the like) over the dotcom tree, so
 * that a user finds it on every server (DotcomToolbox.proliferateFile). Each server stores the copy
 * under its own $USERS_DATA, or removes its copy when the file was removed, and passes it on to its
 * neighbours except the one it came from.
 * <p>
 * Parameters (through /dotcom/traverse.jsp): cFile, the path under $USERS_DATA; cContent, the file
 * (absent: removed); cFrom, the sending server.
 */
public class ProliferateFileTraversal extends DotcomTraversal
{
    private String m_file;
    private String m_content;
    private String m_from;
    private boolean m_isOrigin = false;

    protected ProliferateFileTraversal()
    {
        setParallel();
    }

    /**
     * @param path the file, under $USERS_DATA, as it is now on this server
     */
    public ProliferateFileTraversal(String path) throws IMException
    {
        setParallel();
        Path users = usersData();
        Path file = new File(path).getAbsoluteFile().toPath().normalize();
        if (!file.startsWith(users) || file.equals(users))
        {
            throw new IMException("Not a file under USERS_DATA: " + path);
        }
        m_file = users.relativize(file).toString();
        m_content = new File(path).isFile() ? file.toString() : null;
        m_isOrigin = true;
    }

    private static Path usersData()
    {
        return new File(IMEnvBase.getEnv("USERS_DATA")).getAbsoluteFile().toPath().normalize();
    }

    protected boolean amILeaf()
    {
        String[] children = getChildren();
        return (children == null) || (children.length == 0);
    }

    /**
     * @return the neighbours of this server except the sender
     */
    protected String[] getChildren()
    {
        try
        {
            List<String> neighbours = DotcomConfig.selfDevice().getNeighbors();
            neighbours.remove(m_from);
            return neighbours.toArray(new String[0]);
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("ProliferateFileTraversal.getChildren", "EXCEPTION: " + Helper.throwable2String(e));
            return null;
        }
    }

    /**
     * Stores or removes the copy on this server; the origin has the file already.
     */
    protected String doJob(IMSession caller, boolean isLeaf, boolean runPostJob)
    {
        if (m_isOrigin)
        {
            return "";
        }
        String self = DotcomConfig.selfId();
        if (m_file == null)
        {
            return "FAILED=" + self + " no file\n";
        }
        Path users = usersData();
        Path target = users.resolve(m_file).normalize();
        if (!target.startsWith(users) || target.equals(users))
        {
            Helper.ERRORLOG("ProliferateFileTraversal.doJob", "Not a file under USERS_DATA: " + m_file);
            return "FAILED=" + self + " " + m_file + "\n";
        }
        try
        {
            if (m_content == null)
            {
                new File(target.toString()).delete();
                return "REMOVED=" + self + " " + m_file + "\n";
            }
            new File(target.toString()).getParentFile().mkdirs();
            Helper.copy(new File(m_content), new File(target.toString()));
            return "STORED=" + self + " " + m_file + "\n";
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ProliferateFileTraversal.doJob", "Storing " + m_file + " failed: " + Helper.throwable2String(e));
            return "FAILED=" + self + " " + m_file + "\n";
        }
    }

    public void readParams(IMSession caller)
    {
        try
        {
            MultipartRequest mpr = caller.getMpRequest();
            m_file = mpr.getParameter("cFile");
            m_content = mpr.getParameter("cContent");
            m_from = mpr.getParameter("cFrom");
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ProliferateFileTraversal.readParams", "EXCEPTION: " + Helper.throwable2String(e));
        }
    }

    protected void addParams(IMSession caller)
    {
        try
        {
            MultipartRequest mpr = caller.getMpRequest();
            mpr.addOrReplaceParam("cFile", m_file, 0);
            if (m_content != null)
            {
                mpr.addOrReplaceParam("cContent", m_content, 1);
            }
            mpr.addOrReplaceParam("cFrom", DotcomConfig.selfId(), 0);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ProliferateFileTraversal.addParams", "EXCEPTION: " + Helper.throwable2String(e));
        }
    }
}
