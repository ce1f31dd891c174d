package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.counter.CounterMacro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a simple LabelMacro, it will display the value of the specified data link.
 *
 * @see LayoutPart
 * @see LabelMacro
 */
public class TextLabelMacro extends LabelMacro implements Countable {

   /**
    * Property definitions (name-default value pairs)
    */ 

   protected static final Map<String,Object> PROPERTYMAP = new HashMap<String,Object>() ;

   /**
    * Names of the optional "vr" and "format" properties.
    */
   protected static final String VR = "vr" ;
   protected static final String FORMAT = "format" ;
   // this is the list of the name formats you can specify
   protected static final Set<String> VALIDFORMATS ;
   static { // init of VALIDFORMATS
      // Allowed values for "format", which applies only to person-name columns.
      VALIDFORMATS = new HashSet<String>() ;
      VALIDFORMATS.add( "DefaultNameFormat" ) ;
		VALIDFORMATS.add( "ListNameFormat" ) ;
   }
   static { // init of TextLabelMacro
      PROPERTYMAP.put( VR, "" ) ;
      // Unlike "vr", this entry maps to the set of allowed values rather than to a default.
      PROPERTYMAP.put( FORMAT, VALIDFORMATS ) ;
   }

   private FieldPointer m_field ;
   private IMType colType ;

//************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent <code>&lt;block&gt;</code>
    */
   public TextLabelMacro( LayoutPart parent ) {
      super( parent ) ;
   }

   

   public void init() throws IMException {
      checkProperties() ; 
      // For the "study" source, the VR is looked up for the colid in the Dcstudy table definition.
      if ( ( null != m_field.m_source ) && ( "study".equals( m_field.m_source.m_stable ) ) ) {
         try {
            String sql = "select VR from Dcfields natural join Dctables where COLID=? AND TABLENAME='Dcstudy'" ;
            try ( PreparedStatement psttmt = IMEnv.getDB().prepareStatement( sql ) ) {
            psttmt.setString( 1, m_field.m_sfieldID ) ;
            try ( ResultSet rs = psttmt.executeQuery() ) {
            if ( rs.next() ) {
                String dbVr =rs.getString( "VR" ) ;
                // A "vr" given in the XML wins, and the database VR is only the default.
                colType = IMType.getTypeFor( properties.getProperty( VR, dbVr ) ) ; // let's use the vr defined in the XML to still override this, if needed!
            }
            }
            }
         } catch ( SQLException ex ) {
            // The database error is reported instead of leaving the colType undefined.
            throw new IMException( "VR lookup failed for field (" + m_field.m_sfieldID + "): " + ex.getMessage() ) ;
         }
      }
      else if ( getProperty( VR ) != null ) {
         // For other sources the type comes only from the "vr" property.
         colType = IMType.getTypeFor( getProperty( VR ) ) ;
      }

   }
      
   /**
    * For generic layouts, it also checks if there is already an item with this id, which means the ID specified is invalid
    */ 
   public void check() throws IMException {
      // Duplicate IDs are checked only in "generic" layouts. The ID is cleared before the
      // exception is thrown.
      if ( "generic".equals( getRoot().getLayoutType() ) ) {
         String id = getID()  ; 
         boolean isDuplicate = ( getRoot().getDescendant( id, this ) != null ) ; 
         if ( isDuplicate ) {
            setID( null ) ;
            throw new IMException( "Duplicate ID: \"" + id + "\"." ) ;
         }
      }
      init() ;
      // A field without a source needs no source-specific checks.
      if ( null == m_field.m_source ) return ;
      if ( m_field.m_source.m_stable.equals( "external" ) && !isInType( "external" ) ) {
         throw new IMException( "TextLabelMacros that are not part of external-type blocks, can not use external-type source!" ) ;
      }
			// A null colType here means that the colid has no row for Dcstudy.
			if ( m_field.m_source.m_stable.equals( "study" ) && ( null==colType ) ) {
         throw new IMException( "Invalid fieldName (" + m_field.m_sfieldID + ") for a study-source TextLabelMacro!" ) ;
			}
   }


   /**
    *  Documented in superclass
    */
    
   public String getHtml( String level, String prefix, LayoutDataSource datasource, String format ) {
      Object obj = null ;
      String value = null ;
      try{
         value = datasource.getValue( m_field ) ;
      }
      catch ( Throwable e ) {
         // Any failure aborts rendering, tagged with the parent and macro IDs.
         throw new RuntimeException( "in " + m_parent.getID() + "/" + getID() + ": " + Helper.toString( e ) ) ;
      }

      if ( colType != null ) {
         if ( colType instanceof IMTypePN ) {
            String lengthFormat = getProperty(FORMAT) ;
            // A non-empty "format" selects the named layout for the person name; otherwise the
            // ordinary form is used.
            if ( (lengthFormat != null) && (lengthFormat.length() > 0) ) {
               return ((IMTypePN) colType).displayNameByFormat( value, lengthFormat ) ;
            } else {
               return ((IMTypePN) colType).displayOrdinaryText( value ) ;
            }
         } else if ( colType instanceof IMTypeDate ) {
	    			// Date types are rendered with displayReport.
	    			return colType.displayReport( value ) ;
         }
         return colType.displayFieldText( value, m_field.m_sfieldID, null, null ) ;
      }
      // Without a type, null becomes "" and any other value is HTML-encoded.
      return (value == null) ? "" : Helper.htmlEncode( value, false, true ) ;
   }
   

  
   public void checkProperties() throws IMException  {
       String id = getID() ;
       String idAddition = ( id == null ) ? "" : " " + id ;
       String content = getProperty( "content" ) ;
       if ( null == content ) throw new IMException("Required property \"content\" missing in TextLabelMacro" + idAddition + "!") ;
       m_field = new FieldPointer( this, content ) ;
   }
  
   /**
	* @return wheather the unverlying data link is equal to the provided parameter
	*/
	public boolean isDataLink( String dataLink ) {
		// Compares the raw "content" string exactly.
		String content = getProperty( "content" ) ;
		return content.equals( dataLink ) ;
	}

   /**
    * Counters are not supported by this macro; the counter is ignored.
    * @param counter  The counter
    */
   public void addCounter( CounterMacro counter ) { }



   public String getValue( LayoutDataSource datasource, String format ) {
      // Both getValue and getText return the HTML from getHtml, with empty level and prefix.
      return getHtml( "", "", datasource, format ) ;
   }


  
   public String getText( LayoutDataSource datasource, String format ) {
      return getValue( datasource, format ) ;
   }
   

   /**
    * @return  The set of aggregates contained in this macro
    */
   public Set<StrictFieldPointer> getContainedAggregates() {
      Set<StrictFieldPointer> aggregates = new HashSet<StrictFieldPointer>() ;
      // Holds at most one entry, the field itself when it has an aggregate function.
      if ( m_field.m_sAggregateFunction != null ) aggregates.add( new StrictFieldPointer( m_field ) ) ;
      return aggregates ;
   }
}
