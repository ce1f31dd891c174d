/*
 * Runs one operation on this server and then passes the same request down to each child server,
 * gathering the answers into one string. Subclasses supply the leaf test, the child list and the
 * work itself; the other methods are hooks with neutral defaults. Before forwarding, doAndCall
 * stores its own class name in the cTraversalType parameter, and createTraversal on the receiving
 * side reads that name back to build the same subclass, so the walk repeats down the tree.
 * Children are asked one after another or, after setParallel, all at once.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public abstract class DotcomTraversal 
{
   
   /**
    * Set per instance; once turned on by setParallel it cannot be turned back off.
    */
   private boolean m_isParallel = false;

   /**
    * Returns null on a failed request read, a missing parameter, or a class that cannot be loaded,
    * does not extend DotcomTraversal, or lacks an accessible no-argument constructor.
    */
   public static final DotcomTraversal createTraversal(IMSession s)
   {
      String ret = null;
      try{
         String cTraversalType = s.getMpRequest().getParameter("cTraversalType");
         ret = cTraversalType;
      }
      catch(IOException e) {
         Helper.ERRORLOG( "DotcomTraversal.createTraversal", "EXCEPTION: " + Helper.throwable2String(e) );
         return null;
      }
      if(ret!=null) {
         DotcomTraversal d = null;
         try{
            // only traversal types are instantiated
            Class<?> type = Class.forName(ret, false, DotcomTraversal.class.getClassLoader());
            d = type.asSubclass(DotcomTraversal.class).newInstance();
         } catch(Exception e){
            Helper.ERRORLOG( "DotcomTraversal.createTraversal", "Couldn't instantiate type: " + ret );
            return null;
         }
         return d;
      }
      else {
         Helper.ERRORLOG( "DotcomTraversal.createTraversal", "Couldn't find type parameter" );
         return null;
      }
   }

   public final String doAndCall(IMSession caller) throws IOException, SQLException, IMException
   {
      return doAndCall(caller, true);
   }

   /**
    * Order matters: doJob runs first, its headers seed the merge, children are queried, merged
    * headers go onto the response, and only then doPostJob sees the combined text. runPostJob is
    * handed to doJob as its third argument.
    */
   public final String doAndCall(IMSession caller, boolean runPostJob) throws IOException, SQLException, IMException
   {
      MultipartRequest mpCaller = caller.getMpRequest();
      String result = "";
      boolean amILeaf = amILeaf();
      Properties resHeaders = null;
      String job = doJob(caller, amILeaf, runPostJob);
      resHeaders = getResponseHeaders();
      // A null job result leaves the empty string, so the child answers start the text.
      if(job!=null) result = job;
      {
         Helper.DEBUG("DotcomTraversal doAndCall runs");
         if(!amILeaf)
         {
            String [] childs = getChildren();
            if(childs!=null)
            {
               //not only current device
               addParams(caller);
               String type = this.getClass().getName();
               // Replacing the type parameter means each child recreates this exact class,
               // whatever name the request arrived with.
               mpCaller.addOrReplaceParam("cTraversalType", type, 0);
               Helper.DEBUG("DotcomTraversal cTraversalType defined: " + type);
               Helper.DEBUG("DotcomTraversal childs: " + Helper.toString(childs));
               
               if(m_isParallel)
               {
                  //run a task per child then fetch and collect result
                  HashMap<String, RemoteTask> tasks = new HashMap<String, RemoteTask>();
                  // Every task is started before any is joined, so children are queried at once;
                  // joining in array order keeps the output in the same order as the sequential
                  // path.
                  for(int i=0 ; i<childs.length ; i++)
                  {
                     RemoteTask rt = new RemoteTask(caller, childs[i], getRequestHeaders());
                     tasks.put(childs[i], rt);
                     rt.start();
                  }
                  for(int i=0 ; i<childs.length ; i++)
                  {
                     RemoteTask childRt = tasks.get(childs[i]);
                     if(childRt!=null)
                     {
                        try{
                           childRt.join(); //wait to close
                           String childRet = childRt.getResult();
                           if(childRet==null) childRet = "";
                           result = concat(result, childRet);  
                           resHeaders = concatResponseHeaders(resHeaders, childRt.getRspHeaders());
                        }
                        catch(InterruptedException e)
                        {
                           Helper.ERRORLOG("DotcomTraversal Parallel: ",Helper.throwable2String(e));
                        }
                     }
                  }
               }
               else
               {
                  //sequential for childs then collect result
                  for(int i=0 ; i<childs.length ; i++)
                  {
                     String spath = childs[i];
                     String child="";
                     Properties rspHeaders = new Properties();
                     // Each child receives the caller's multipart request, now carrying the added
                     // parameters.
                     child = Dotcom.getMultipartHttpPage(spath, "/dotcom/traverse.jsp", 
                        mpCaller, getRequestHeaders(), rspHeaders);
                     if(child==null) child="";
                     result = concat(result, child);
                     // The default concatResponseHeaders returns null, so unless a subclass
                     // overrides it no headers reach the response once any child has answered.
                     resHeaders = concatResponseHeaders(resHeaders, rspHeaders);
                  }
               }
            }
         }
      }
      if(resHeaders!=null)
      {
         Enumeration<?> enum2 = resHeaders.propertyNames(); 
         while(enum2.hasMoreElements())
         {
            String v = (String)enum2.nextElement(); 
            // Headers are set, not added, so a name already on the response is replaced.
            caller.response.setHeader(v, resHeaders.getProperty(v));
         }
      }
      String doPostJob = doPostJob(caller, amILeaf, result);
      // A non-null post-job result replaces the merged text; null keeps it.
      if(doPostJob!=null) result = doPostJob;

      Helper.DEBUG("DotcomTraversal result: " + result);
      return result;
   }

   protected abstract boolean amILeaf();
   protected abstract String [] getChildren();
   protected abstract String doJob(IMSession caller, boolean isLeaf, boolean forPDF);
   /**
    * Hook defaults: no post-job, plain concatenation, no extra parameters and no headers.
    */
   protected String doPostJob(IMSession caller, boolean isLeaf, String result) {return null;}
   protected String concat(String major, String minor){return major+minor;}
   protected void addParams(IMSession parent){}
   public void readParams(IMSession caller){}
   public void setParallel() { m_isParallel = true; }
   
   protected Properties getRequestHeaders(){return null;}
   protected Properties getResponseHeaders() { return null;}
   protected Properties concatResponseHeaders(Properties major,Properties minor) { return null;}

}
