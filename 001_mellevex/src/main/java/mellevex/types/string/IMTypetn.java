/*
 * Renders a TN value as a link to the task list of the row's job, filtered on 1JID and a non-empty
 * 1QUE. When the first ID field of the result is 1SII, the link also filters on the row's 1SID.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class handles TN (task name) fields.
 * When filled, it links to the task list of the particular job.
 * 
 */
public class IMTypetn extends IMTypeString
{
   public String displayField( String value, 
                          String field, 
                          Result result, 
                          Properties prop, 
                          IMSession session 
                          )
   {
	  String retVal = Helper.htmlEncode(displayText(value));
   
      // A null value comes back as its encoded display text, without a link.
      if (value == null)
      	return(retVal);
      
      String IDJ = result.getValue("1JID");
   
      String href = "<A href=\"/imadmin/tasksnew.jsp?qf_1JID=" + IDJ + 
      				"&qf_1QUE=!Empty";
      
      // The result was already used for 1JID above, so it must be non-null here. A non-null ID
      // array needs at least one element.
      String[] idfields = result.getIDFields();
      if (idfields != null && "1SII".equals(idfields[0]))
      {
         String SID = result.getValue("1SID");
      	href = href + "&qf_1SID=" + SID;
      }
      
      href = href + "\">" + retVal + "</A>";

      return href;   
   }
}
