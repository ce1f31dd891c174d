/*
 * A scheduled network task that makes the local device the owner of a study. It reads the study's
 * store state and, when another device is recorded as owner, takes a local study lock and locks
 * the store state. It then backs up the state, rewrites it with the peer marked staged and the
 * local device as owner, and asks the peer over HTTP to pass ownership. If the peer does not
 * answer exactly "true", the backup is restored. The remaining methods give the task framework a
 * per-study duplicate key, the peer device as resource, display texts and periodic alerts for
 * repeated failures.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class StealOwnership extends IMNetScript implements Collapsible 
{
    
    /**
     * A failed load is only logged, and OwnerDevice is still read afterwards. A missing attribute
     * or the literal "NULL" both give null.
     */
    protected String getPeer(Properties p) 
    {
        String sStudy = p.getProperty("study");
        if (null == sStudy)
        {
            return null;
        }
        
        StoreState ss = new StoreState(sStudy);
        
        try
        {
            ss.load();
        }
        catch(IMException e)
        {
            Helper.ERRORLOG("StealOwnership", "Error loading storestate.rec for " + sStudy);
        }
        
        String sPeer = ss.getAttribute("OwnerDevice");
        if (null == sPeer || "NULL".equals(sPeer))
        {
            return null;
        }
        
        return sPeer;
    }
    
    /**
     * Only "-s <study>" is accepted, and a repeated -s keeps the last value. Any other option, a
     * GetOpt error or any exception yields false.
     */
    protected boolean parseArguments(String[] args, Properties p)

    {
        if (null == args)
        {
            return false;
        }

        boolean bRet = true;
        try
        {
            GetOpt getOpt = new GetOpt(args, "s:");
            for (String s; null != (s = getOpt.getNextOption());)
            {
                if ("s".equals(s))
                {
                    p.setProperty("study", getOpt.getArgument());
                }
                else
                {
                    bRet = false;
                }
            }
            if (0 != getOpt.getError())
            {
                bRet = false;
            }
        }
        catch (Throwable t)
        {
            bRet = false;
        }
        return bRet;
    }

    /**
     * The result is -1 when no study is given, which getWatsonMessage reports as a final failure.
     * It is 1 for errors that are retried and 0 for success or when there is nothing to take.
     */
    protected int runCommand(Properties p, int currentAttempt, IMScriptContext jobContext) 
    {
        String sStudy = p.getProperty("study");
        if (null == sStudy)
        {
            return -1;
        }
        StoreState ss = new StoreState(sStudy);
        try
        {
            ss.load();
        }
        catch(IMException e)
        {
            Helper.ERRORLOG("StealOwnership", "Error loading storestate.rec for " + sStudy);
            return 1;            
        }

        String sPrime = ss.getAttribute("StudyOwner");
        // The local device already owns the study.
        if ("yes".equals(sPrime))
        {
            return 0;
        }

        String sPeer = ss.getAttribute("OwnerDevice");
        // No owner device is recorded, so there is no peer to take ownership from, and this counts
        // as success.
        if (null == sPeer || "NULL".equals(sPeer))
        {
            return 0;
        }
        
        // System session used only to own the local study lock. The session id is made distinct
        // from "01", the current time and a counter.
        IMSession sess = new IMSession();
        sess.regID = "#SYSTEM#";
        sess.regGroup = "System";
        sess.COOKIE = new Properties();
        sess.COOKIE.setProperty("sessionid", "01" + System.currentTimeMillis() + Helper.getCounter());

        IMLock lock = IMLock.createLocalStudyLock(sStudy, sess, "stealownership." + Helper.getCounter());        
        lock.breakLock();            
        
        try
        {
            // From here on, each failure path releases whatever was taken, the store state first
            // and then the study lock, before returning 1.
            if (!ss.lock())
            {
                Helper.ERRORLOG("StealOwnership", "Storestate file of " + sStudy + " is locked");
                lock.unlock();                    
                return 1;
            }
        }
        catch(Throwable t)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + sStudy + " could not be locked: "  + Helper.throwable2String(t));
            lock.unlock();                
            return 1;
        }
        
        try
        {
            // The backup must be taken before modify, so that the restore below can undo the
            // change when the peer refuses.
            ss.backup();
        }
        catch(IMException e)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + sStudy + " could not be backed up: "  + Helper.throwable2String(e));
            ss.unlock();
            lock.unlock();                
            return 1;
        }
            
        // The arguments for modify record the peer under --setstaged and set --owner to yes in the
        // local state.
        Vector<String> v = new Vector<String>();
        v.add("--setstaged");
        v.add(sPeer);
        v.add("--owner");
        v.add("yes");

        try
        {
            ss.modify(v);
        }
        catch(IMException e)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + sStudy + " could not be modified: "  + Helper.throwable2String(e));
            ss.unlock();
            lock.unlock();                
            return 1;
        }

        // The request sent to the peer's changestudyprp.jsp is "study=<id>&oper=passownership".
        StringBuffer sb = new StringBuffer();
        sb.append("study=").append(sStudy);
        sb.append("&oper=passownership");

        Properties jc = null;
        if (null != jobContext)
        {
        	jc = new Properties();
        	jobContext.addJobContextTo(jc);
        }

        // The default stays "false" when getHttpPage throws, because the exception is swallowed,
        // so a network error goes through the restore path.
        String sPage = "false";

        try
        {
            sPage = Dotcom.getHttpPage(sPeer, "/cases/changestudyprp.jsp", sb.toString(), jc, null);
        }
        catch(Exception t)
        {
        }

        // Only the exact reply "true" counts as success. Any other reply is logged in brackets,
        // the state is restored and 1 is returned for a retry.
        if (!"true".equals(sPage))
        {
            Helper.ERRORLOG("SetStudyPrp", "Stealing ownership for study " + sStudy + " from " + sPeer + " failed [" + sPage + "]"); 
            ss.restore();
            ss.unlock();
            lock.unlock();                
            return 1;
        }

        Helper.INFOLOG("Ownership was stolen for study " + sStudy + " from " + sPeer); 
 
        ss.unlock();
        lock.unlock();                
        return 0;             
    }
    
    @Override
    protected String getProperty(String name, Properties p)
    {
        // "1PST" resolves to the study id, falling back to "Unknown study"; every other name is
        // left to the superclass.
        if ("1PST".equals(name))
        {
            return p.getProperty("study", "Unknown study");
        }
        return super.getProperty(name, p);
    }
    
    protected String getDisplayName(Properties properties) 
    {
        return "Steal study ownership from study owner";
    }
    
    /**
     * The store state is reloaded through getPeer. A known peer "nodeA" gives
     * "System.NET.Devices:nodeA", and no peer gives "System".
     */
    protected List<String> getResources(Properties p) 
    {
        String sPeer = getPeer(p);
        
        ArrayList<String> li = new ArrayList<String>();
        
        li.add((null == sPeer) ? "System" : "System.NET.Devices:" + sPeer);
        return li;

    }
    
    /**
     * The drWatsonId and drWatsonMessage properties override the default id and text. A return of
     * -1 gives one "<id>.failed" alert. Positive returns alert only on attempts 10, 20 and so on,
     * with the attempt appended to the id, for example "stealownership.<study>.20". All other
     * cases return null.
     */
    protected DrWatson getWatsonMessage(Properties p, int currentAttempt, int commandReturnCode) 
    {
        String sStudy = p.getProperty("study");
        String sId = p.getProperty("drWatsonId","stealownership." + sStudy);
        String sMsg = p.getProperty("drWatsonMessage","Ownership for " + sStudy + " cannot be stolen from study owner device [" + getPeer(p) + "]");

        if (-1 == commandReturnCode)
        {
            return new DrWatson(sId + ".failed", 1, 0, "FAILED: " + sMsg);
        }

        if (commandReturnCode > 0 && (currentAttempt % 10) == 0)
        {
            sId += "." + currentAttempt;

            return new DrWatson(sId, 1, 0, "ERROR: " + sMsg + " [Retry #" + currentAttempt + "]");
        }

        return null;
    }
    
    protected String toPrintString(Properties p) 
    {
        String sStudy = p.getProperty("study");
        return "Steal ownership of study " + sStudy + " from study owner device";
    }
    
    /**
     * The duplicate key depends only on the study id.
     */
    public TaskDuplicate getDuplicateID(Properties p) 
    {
        String sStudy = p.getProperty("study");
        return new TaskDuplicate("StealOwnership_" + sStudy, 0);
    }
    
}
