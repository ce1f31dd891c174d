package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * This macro just displays the current date and time.
 * For example, this macro can be used for the footer, to display a line like
 * "printed on: YYYY/MM/DD HH:MM:SS" in a Layout of type "print"
 *
 * @see LayoutPart
 * @see LabelMacro
 */
public class CurrentDTLabelMacro extends LabelMacro {

   /**
    * Property definitions (name-default value pairs)
    */ 

   protected static final Map<String,Object> PROPERTYMAP = new HashMap<String,Object>() ;
   /**
    * Holds the "DTType" property value; checkProperties sets it, and getHtml needs it to be set.
    */
   private String type ;

//************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent <code>&lt;block&gt;</code>
    */
   public CurrentDTLabelMacro( LayoutPart parent ) {
      super( parent ) ;
   }

   public void checkProperties() throws IMException {
      String id = getID() ;
      String idAddition = ( id == null ) ? "" : " " + id ;
      // "DTType" defaults to "DA". A value starting with "DA" yields the date and one ending with
      // "TM" yields the time. So "DA_TM" gives both, "DA" only the date and "TM" only the time.
      type = getProperty( "DTType" , "DA" ) ;
   }
//************************************************************************************************

   /**
    * Init the data for the macro (read out the needed info from the configuration XML doc)
    * @throws mellevex.exception.IMException  If anything is missing from the configuration
    */
   public void init() throws IMException{
   }

//************************************************************************************************

   /**
    * Returns the HTML source that will display the text (current date/time)
    * @param level        The level in the layout hierarchy
    * @param prefix     The prefix for this part
    * @param datasource The datasource that is used when creating the output
    * @param format     Should certain elements be rendered in certain ways when creating
    *                   the output? @see LayoutPart
    */
   public String getHtml( String level , String prefix , LayoutDataSource datasource , String format ) {
      // The time is read once so the date and time parts come from the same instant.
      long currentTime = System.currentTimeMillis() ;
      String date = type.startsWith( "DA" ) ? Helper.longToDate( currentTime ) : "" ;
      String time = type.endsWith( "TM" ) ? Helper.longToTime( currentTime ) : "" ;
      // This local variable hides the field of the same name. From here on, "type" is the DA_TM
      // type object, and the cast requires the registry to return an IMTypeDA_TM for "DA_TM".
      IMTypeDA_TM type = (IMTypeDA_TM) IMType.getTypeFor( "DA_TM" ) ;
      // Either part may be an empty string, depending on DTType.
      return type.displayTextFromTypes( date, time ) ;
   }

}
