package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class handles fields described as TJ, rendered as a link to the
 * sub-jobs of the job.
 */
public class IMTypetj extends IMTypeString
{
   public String displayField( String value, 
                          String field, 
                          Result result, 
                          Properties prop,
                          IMSession session  )
   {
	  String retVal = Helper.htmlEncode(displayText(value));
   
      if (value == null)
      	return(retVal);
      
      String IDJ = result.getValue("1JID");
   
      String href = "<A href=\"/imadmin/subjobs.jsp?qf_1JID=" + IDJ + 
      				"&qf_1QUE=!Empty" + "\">" + retVal + "</A>";

      return href;   
	  
   }
}
