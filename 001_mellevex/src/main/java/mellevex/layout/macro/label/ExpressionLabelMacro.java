package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContext;
import mellevex.expression.IMExpressionContextCDS;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A simple LabelMacro that displays the value of an expression in the report.
 *
 * @see mellevex.layout.LayoutPart
 * @see mellevex.layout.macro.Macro
 */
public class ExpressionLabelMacro extends LabelMacro{

   /**
    * Property definitions (name-default value pairs)
    */ 

   protected static final Map<String,Object> PROPERTYMAP = new HashMap<String,Object>() ;

   /**
    * Set by checkProperties; getHtml and getContainedAggregates read it.
    */
   private String m_expression = null ;
   private IMType colType ;  // may be null!

   static { // init of ExpressionLabelMacro
      // Both properties are declared with empty defaults.
      PROPERTYMAP.put( "vr", "" ) ;
      PROPERTYMAP.put( "expression", "" ) ;
   }
  //************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent block
    */
   public ExpressionLabelMacro( LayoutPart parent ) {
      super( parent ) ;
   }

   public void init() throws IMException {
      // checkProperties runs first, so the expression is read and syntax-checked before the column
      // type is resolved.
      checkProperties() ;
      // Without "vr", colType stays null and getHtml falls back to HTML-encoding the raw value.
      if ( getProperty( "vr" ) != null ) {
         colType = IMType.getTypeFor( getProperty( "vr" ) ) ;
      }
         
   }


   /**
    * Checks the configuration of this macro by initialising it.
    * @throws mellevex.exception.IMException  If the property "expression" is missing or invalid.
    */
   public void check() throws IMException {
      // Checking means a full init, so a syntax error in the expression surfaces at check time.
      init() ;
   }
   
   /**
    * The part of this macro that will generate the macro's HTML content, it will evaluate the value of the
    * specified expression and returns the result as a text report.
    * @param level       The level in the layout hierarchy
    * @param prefix      The prefix to be used for id-s and name-s when creating the output
    * @param datasource  The datasource that provides the values used when creating the output
    * @param format      Output rendering specific format @see LayoutPart
    * @return A string containing the HTML
    */
   public String getHtml( String level , String prefix , LayoutDataSource datasource , String format ) {
      String value = null ;      
      IMExpressionEvaluator eval = new IMExpressionEvaluator() ;
      IMExpressionContext context = null ;
      // The evaluation context depends on the concrete datasource class. Any other class, and
      // null, ends in a RuntimeException.
      if ( datasource instanceof ContainerDataSource ) {
         context = new IMExpressionContextCDS( (ContainerDataSource) datasource, this ) ;
      } else if ( datasource instanceof DBLayoutDataSource ) {
         context = new IMExpressionContextDBLDS( (DBLayoutDataSource) datasource ) ;
      } else {
         throw new RuntimeException( "Bad datasource for an ExpressionLabelMacro: " + datasource ) ;
      }
      try {
         value = eval.getExpressionValue( m_expression, context ).getValue() ;
      }
      catch ( IMException ime ) {
         // Errors from the expression itself are shown inline in the output instead of aborting
         // the whole layout.
         return " --- (<i>" + ime + "</i>)" ;
      }
      catch ( Throwable e ) {
         // Any other failure aborts rendering, tagged with the parent and macro IDs.
         throw new RuntimeException( "in " + m_parent.getID() + "/" + getID() + ": " + Helper.toString( e ) ) ;
      }

      if ( colType != null ) {
         // Date types are rendered with displayReport, all other types with displayText.
         if ( colType instanceof IMTypeDate ) {
            return colType.displayReport( value ) ;
         }
         return colType.displayText( value ) ;
      }
      return (value == null) ? "" : Helper.htmlEncode( value, false, true ) ;
   }

   public void checkProperties() throws IMException  {
      String id = getID() ;
      String idAddition = ( id == null ) ? "" : " " + id ;

      // the property "expression"
      m_expression = getProperty( "expression" ) ;
      if ( null == m_expression ) throw new IMException( "Required property \"expression\" missing in ExpressionLabelMacro" + idAddition + "!" ) ;

      IMExpressionEvaluator eval = new IMExpressionEvaluator() ;
      // The syntax check uses a context built on this macro alone, with no datasource.
      IMExpressionContextCDS context = new IMExpressionContextCDS( this ) ;
      eval.checkSyntax( m_expression, context ) ;
   }
   

   /**
    * @return  The set of aggregates contained in this macro
    */
   public Set<StrictFieldPointer> getContainedAggregates() {
      Set<StrictFieldPointer> aggregates = new HashSet<StrictFieldPointer>() ;
      IMExpressionEvaluator eval = new IMExpressionEvaluator() ;
      IMExpressionContextCDS context = new IMExpressionContextCDS( this ) ;
      try {
         // The used fields are read from the same context after this check has run on it.
         eval.checkSyntax( m_expression, context ) ;
      }
      catch ( IMException e ) {
         // Rethrown unchecked because this method declares no IMException.
         throw new RuntimeException( Helper.toString( e ) ) ;
      }
      for ( FieldPointer f : context.getUsedFields() ) {
         // Only fields carrying an aggregate function are collected.
         if ( f.m_sAggregateFunction != null ) aggregates.add( new StrictFieldPointer( f ) ) ;
      }
      return aggregates ;
   }      

}
