package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class handles LO fields. Long values are displayed truncated and
 * linked to a popup which shows the complete value.
 */
public class IMTypelO extends IMTypeString 
{
   /**
    * Produces the full value as HTML, with each backslash turned into
    * a line break.
    * 
    * @param value field value
    * @return the formatted text
    */
   public String displayFullFormatted( String value )
   {
      if( value == null )
         return "";
         
      return Helper.htmlEncode(Helper.replace( value, "\\", "\n" ), false, true);
   }
   
   public String displayField( String value, 
                        String field, 
                        Result result, 
                        Properties prop,
                        IMSession session  )
   {
      String extraParams = "";
      String rowid = "";
      String cLayoutType = "";
      
      if( result instanceof DBLDSWrapperSqlResult )
      {
         // If we have an ldapresult, then we need to retrieve the correct 
         // rowid and other needed information ourselves:
         DBLDSWrapperSqlResult tmpResult = (DBLDSWrapperSqlResult) result;
         rowid = tmpResult.getRowID();
         cLayoutType = tmpResult.getLayoutType();
         extraParams = "&cLayoutType=" + cLayoutType;
      }
      else
      {
         // Get the rowID:
         String SYUI = null;   
         FieldManager fm = null;
         if( null != result )
         {
            SYUI = result.getValue( "SYUI" );
            fm = result.getFieldManager();
         }
         
         if( SYUI == null || fm == null || !(fm instanceof IMFieldManager) )
         {
	         String tmp = super.displayField(value, field, result, prop, session);
    	     return "".equals(tmp) ? "-" : tmp;
         }
         rowid = SYUI;
      }

      String dispStr = displayFieldText( value, null, result, prop );
      if( dispStr != null
         && dispStr.length() > 32 )
      {
         String partialValue = Helper.htmlEncode( dispStr.substring(0, 32) );
         if( "".equals(partialValue) )
            partialValue = "-";
           
         return "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=" 
                      + rowid + "&cField=" + field + extraParams + "', " 
                      + "'" + Helper.replace(IMBaseFieldManager.staticGetUiName(field), " ", "_") + "');" +
                 "\">" + partialValue + "</A>";
      }
      return Helper.htmlEncode(dispStr);
   }
   
   protected String createModFileTag( String stID,
   			                       String name, 
                                      String value) 
   { 
   	  if (stID == null || value == null)
   	  	return "";
      return "-t \"(" + stID + ")\"" +
                  " -r LO" +
                  " -v \"" + Helper.replace( Helper.replace( value, "\\", "\\\\" ), "\"", "\\\"" ) + "\"\n";
   }
}
