package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class handles fields described as TI.
 *
 */
public class IMTypeti extends IMTypeString 
{
   /**
    * Renders the field as a link to the jobs list, unless the result
    * itself is a job list.
    *  
    *  @param value field value
    *  @param field the field name
    *  @param result current result
    *  @param prop current properties
    *  @param session the session object
    */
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
      String[] idfields = result.getIDFields();
      if (idfields != null && "1JII".equals(idfields[0]))
      	return(retVal);
      
      String href = "<A href=\"/imadmin/jobs.jsp?qf_1JID=" + Helper.htmlEncode(value) + 
      				"&qf_1QUE=!Empty" + "\">" + retVal + "</A>";

      return href;
	
	}
}
