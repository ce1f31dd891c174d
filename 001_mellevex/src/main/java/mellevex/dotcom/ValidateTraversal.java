package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.StringTokenizer;

/**
* This class is used to run the validation test. It walks the descendant tree and
* reports CWL servers placed under non-CWL servers and Multiple Enterprise CWL servers
* placed under Single Enterprise CWL servers.
*/
public class ValidateTraversal extends DotcomTraversal
{

  /**
  * Determines if the current device is a leaf.
  */
  protected boolean amILeaf()
  {
    // A node counts as a leaf when getChildren returns null, which also happens when selfChildren
    // fails. An empty array is not a leaf.
    return getChildren() == null;
  }

  /**
  * The job done on every node after the children execution.
  */
  protected String doPostJob(IMSession session, boolean amDbOnly, String childResult)
  {
    try
    {
      DotcomDevice self = DotcomConfig.selfDevice();
      String value = "";
      boolean dbOnly = self.isDbOnly();
      boolean amImore = dbOnly && self.hasMultipleClusters(); //Am i multiple enterpise CWL server
      // Children report lines "foundCWL:<id>" and "foundMultiple:<id>". These are passed upward
      // unchanged, with Problem lines added. 9 and 14 are the lengths of those prefixes.
      if (childResult!= null && !"".equals(childResult)) //Children reported something
      {
        value += childResult;
        StringTokenizer stok = new StringTokenizer(childResult, "\n");
        while (stok.hasMoreElements())
        {
          String line = stok.nextToken();
          if (!dbOnly && line.startsWith("foundCWL:")) //Report if i am not CWL found a CWL under me
            value += "Problem: '" + line.substring(9) + "' is a CWL server under a non-CWL server: '" + self.getId() + "'\n";
          else
          if (dbOnly && !amImore && line.startsWith("foundMultiple:")) //Report if i am a Single enterprise server and found a Multiple enterprise server under me.
            value += "Problem: '" + line.substring(14) + "' is a Multiple Enterprise CWL server under a Single Enterprise CWL server: '" + self.getId() + "'\n";
        }
      }
      // Every node adds its own markers, so ancestors also check indirect descendants.
      if (dbOnly) //Inform above that I am a CWL server
        value += "foundCWL:" + self.getId() + "\n";
      if (amImore) //Inform above that I heave multiple enterprises
        value += "foundMultiple:" + self.getId() + "\n";
      return value;
    }
    catch (Exception ex)
    {
      // Any failure returns null instead of a report.
      Helper.ERRORLOG("ValidateTraversal.doPostJob", "EXCEPTION: " + Helper.throwable2String(ex));
    }
    return null;
  }

  /**
  * The job done on every node.
  */
  protected String doJob(IMSession session, boolean amDbOnly, boolean amLeaf)
  {
    // No work is done before the children run. All checks happen in doPostJob.
    return "";
  }


  /**
  * Returns the children of this device.
  */
  protected String [] getChildren()
  {
    try
    {
      return DotcomConfig.selfChildren();
    }
    catch (IMException ex)
    {
      Helper.ERRORLOG("ValidateTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(ex));
      return null;
    }
  }

}
