package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a simple LabelMacro, it will display the value of the specified date and time fields.
 *
 * @see LayoutPart
 * @see LabelMacro
 */
public class DateTimeLabelMacro extends LabelMacro  
{


   /**
    * Property definitions (name-default value pairs)
    */ 

   protected static final Map<String,Object> PROPERTYMAP = new HashMap<String,Object>() ;

   /**
    * Both pointers share the table name taken from "content".
    */
   private FieldPointer  dateField ;
   private FieldPointer  timeField ;
//************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent <code>&lt;block&gt;</code>
    */
   public DateTimeLabelMacro( LayoutPart parent ) {
      super( parent ) ;
   }

//************************************************************************************************

public void checkProperties() throws IMException {
   String id = getID() ;
   String idAddition = ( id == null ) ? "" : " " + id ;
   String content = getProperty( "content" ) ;
   if ( null == content ) throw new IMException("Required property \"content\" missing in DateTimeLabelMacro" + idAddition + "!") ;

   // "content" has the form "<table>_<datefield>+<timefield>"; for example "tbl_d+t" gives table
   // "tbl", date field "d" and time field "t". Only the first '_' splits, so the table name cannot
   // contain '_', but the field names can.
   int underscorePos = content.indexOf( '_' ) ;
   if ( underscorePos < 0 ) throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro" + idAddition + ": " + content ) ;

   String tablename = content.substring( 0, underscorePos ) ;
   String fields = content.substring( underscorePos + 1 ) ;

   // The first '+' splits the two fields, so the date field name cannot contain '+'.
   int plusPos = fields.indexOf( '+' ) ;
   if ( plusPos < 0 ) throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro" + idAddition + ": " + content ) ;

   // An empty part, as in "tbl_+t", is passed on as an empty field name.
   this.dateField = new FieldPointer( tablename, fields.substring( 0, plusPos ) ) ;
   this.timeField = new FieldPointer( tablename, fields.substring( plusPos+1 ) ) ;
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
    * Returns the HTML source that will display the combined date and time value of the
    * datalink (specified in the "content" property)
    * @param level        The level in the layout hierarchy
    * @param prefix     The prefix for this part
    * @param dls        The datasource that is used when creating the output
    * @param format     Should certain elements be rendered in certain ways when creating
    *                   the output? @see LayoutPart
    */
   public String getHtml( String level , String prefix , LayoutDataSource dls , String format ) {
      // With no datasource the macro yields null rather than HTML.
      if ( null == dls ) return null ;
      String date = dls.getValue( dateField ) ;
      String time = dls.getValue( timeField ) ;
      String normalizedDate = IMType.getTypeFor( "DA" ).canonize( date ) ;
      // The time is appended after "_" only when the datasource returns one. The DA_TM type
      // receives "date_time", or just the date.
      if ( time != null ) normalizedDate += "_" + IMType.getTypeFor( "TM" ).canonize( time ) ;
      IMType type = IMType.getTypeFor( "DA_TM" ) ;
      return type.displayReport( normalizedDate ) ;
   }

}
