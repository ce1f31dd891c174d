/*
 * Renders a TD value as a link to the sub-jobs page. The link filters on the value as 1SID, on the
 * row's 1JID and on a non-empty 1QUE.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class handles TD fields, rendered as a link to the sub-jobs list.
 */
public class IMTypetd extends IMTypeString
{
   public String displayField( String value, 
                          String field, 
                          Result result, 
                          Properties prop, 
                          IMSession session  
	                     )
   { 
	  String retVal = Helper.htmlEncode(displayText(value));
   
      if (value == null)
      	return(retVal);
      // No link is made when the value is null or the first ID field of the result is 1SII. The
      // result must be non-null here, and a non-null ID array must have at least one element.
      String[] idfields = result.getIDFields();
      if (idfields != null && "1SII".equals(idfields[0]))
      	return(retVal);
      
      String JID = result.getValue("1JID");
      
      // String.valueOf turns a missing 1JID into the text "null".
      String href = "<A href=\"/imadmin/subjobs.jsp?qf_1SID=" + Helper.htmlEncode(value) + 
      				"&qf_1JID=" + Helper.htmlEncode(String.valueOf(JID)) + "&qf_1QUE=!Empty" + "\">" + retVal + "</A>";

      return href;
   }
}
