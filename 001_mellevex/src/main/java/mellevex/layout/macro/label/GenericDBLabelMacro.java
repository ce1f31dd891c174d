package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This LabelMacro is the label macro for use in 'generic' type data-bound layout parts.
 * It displays the field's value directly, unless a special macro is specified in the
 * type configuration file of the field's colid.
 *
 */
public class GenericDBLabelMacro extends LabelMacro 
{

   /**
    * The genericLabelMacro specification in the type configuration file, if there is one.
    */
   public static final String LABELMACROTYPE = "genericLabelMacro";

//************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent <code>&lt;block&gt;</code>
    */
   public GenericDBLabelMacro( LayoutPart parent ) {
      super( parent ) ;

   }


   /**
    * Requires "content" and a non-empty DB name for its colid; the column type is resolved here so
    * getHtml2 can use it.
    */
   public void checkProperties() throws IMException {
      String id = getID() ;
      String idAddition = ( id == null ) ? "" : " " + id ;

      String datalink = getProperty( "content" ) ;
      if ( datalink == null ) throw new IMException("Required property \"content\" missing in GenericDBLabelMacro" + idAddition + "!") ;
      m_field = new FieldPointer( this, datalink ) ;

      m_sDbName = IMBaseFieldManager.staticGetDbName( m_field.m_sfieldID ) ;
      if ( (null == m_sDbName) || (m_sDbName.length() == 0) ) throw new IMException( "DBNAME for colid \""
           + m_field.m_sfieldID + "\" could not be found in GenericDBLabelMacro" + idAddition + "!") ;
      m_colType = IMType.getTypeForColid( m_field.m_sfieldID ) ;
   }

   /**
    * Init the data for the macro (read out the needed info from the configuration XML doc)
    * @throws mellevex.exception.IMException  If anything is missing from the configuration
    */
   public void init() throws IMException
   {
   }

   /**
    * Reads the type configuration of the colid of this field.
    * @return The genericLabelMacro property, naming the macro to be used in the creation of the
    *         HTML content for this label, or an empty string if there is none.
    */
   private String getMacroSignature() {
      // Two candidate paths for "<colid>.cfg" are passed: one under CONF and one under
      // CLASSES_HOME.
      Properties colidProperties = IMEnv.getConfigProperties(
                      IMEnvBase.getEnv( "CONF" ) + "/types/" + m_field.m_sfieldID + ".cfg",
                      IMEnvBase.getEnv( "CLASSES_HOME" ) + "/mellevex/types/config/" + m_field.m_sfieldID + ".cfg"
                                                            ) ;
      // A missing key yields "", which means that no slave macro is used.
      return colidProperties.getProperty( LABELMACROTYPE, "" ) ;
   }
   
   /**
    * Synchronized so that the signature and the slave macro are always updated together.
    */
   private synchronized void syncMacro() throws IMException {
      // A label nested inside another macro always renders the value itself and never builds a
      // slave macro.
      if ( m_parent instanceof Macro ) { // the parent is a macro itself
         m_mSlaveMacro = null ;
         return ;
      }

      String signature = getMacroSignature() ;
      if ( signature.length() > 0 ) {
         Helper.DEBUG( "GenericDBLabelMacro", "currentSignature: " + signature ) ;
      }
      // The configuration is re-read on every call, but the slave macro is rebuilt only when the
      // signature changes.
      if ( !m_sMacroSignature.equals( signature ) ) { // a change in the specified macro is needed
         m_sMacroSignature = signature ;
         if ( "".equals( signature ) ) { // no macro needed, we must use the HTML-generating method in this class
            m_mSlaveMacro = null ;
         } else { // create the specified input macro
            List<Macro> macros = new ArrayList<Macro>() ;
            try {
               // The slave macro is created with this label as its parent. Errors are rethrown
               // naming the colid and the signature.
               Macro.getMacro( signature, macros, this ) ;
            }
            catch ( IMException e ) {
               throw new IMException( "The configuration for colid " + m_field.m_sfieldID + " generated the macro \"" + signature + "\" causing: " + e.getMessage() ) ;
            }
            // Only the first macro built is used. It must be an InputMacro, or the cast fails, and
            // an empty list fails here too.
            m_mSlaveMacro = (InputMacro) macros.get( 0 ) ;
            m_mSlaveMacro.checkProperties() ;
         }
      }
   }

   /**
    * Returns the HTML source that will display the current text of the attached control
    * According to the static facts of this layout part (its properties)
    * @param level        The level in the layout hierarchy
    * @param prefix     The prefix for this part
    * @param dls        The datasource that is used when creating the output
    * @param format     Should certain elements be rendered in certain ways when creating
    *                   the output? @see LayoutPart
    */
   public String getHtml( String level, String prefix, LayoutDataSource dls, String format ) {
        if ( !(dls instanceof DBLayoutDataSource) ) throw new RuntimeException( "GenericDBLabelMacro should be used with a DBLayoutDataSource." ) ;
        return getHtml2( level, prefix, (DBLayoutDataSource) dls, format ) ;
   }


   public String getHtml2( String level, String prefix, DBLayoutDataSource dls, String format ) {
      try {
         // Because this runs on every render, edits to the type configuration take effect without
         // a reload.
         syncMacro() ; // react to changes in the configuration and update the control accordingly
      }
      catch ( IMException e ) {
         // Rethrown unchecked because getHtml declares no checked exception.
         throw new RuntimeException( e.getMessage() ) ;
      }
      if ( m_mSlaveMacro == null ) { // no input macro needed
         String value = dls.getValue( m_field ) ;
         // m_colType was resolved from the colid in checkProperties.
         return m_colType.displayText( value ) ;
      }
      else { // use the dedicated input macro for HTML generation
         return m_mSlaveMacro.getHtml( level, prefix, dls, format ) ;
      }
   }


   /**
    * @return A string containing the class name of the CSS style name
    *         that should be used for displaying an item of this type.
    */
   public String getStyleClass( String prefix ) {
      return "LayoutLabel" ;
   }


//************************************************************************************************
//**********      PRIVATE        **********************************************************************
//************************************************************************************************

   private FieldPointer m_field ;
   private String m_sDbName ;
   private IMType m_colType ;
   private InputMacro m_mSlaveMacro = null ;
   /**
    * Starts as "", the same value as "no macro", so an empty signature never triggers a rebuild.
    */
   private String m_sMacroSignature = "" ;
}
