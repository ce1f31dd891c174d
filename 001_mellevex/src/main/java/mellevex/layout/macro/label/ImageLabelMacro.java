package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.File;

/**
 * This macro intends to display the html-defined image
 * without any kind of DB related data retrieval
 */ 
public class ImageLabelMacro extends LabelMacro
{
   /**
    * Set from "content"; getHtml may rewrite it with a directory prefix.
    */
   private String src ;

//************************************************************************************************

   /**
    * Constructor
    * @param parent  The parent <code>&lt;block&gt;</code>
    */
   public ImageLabelMacro( LayoutPart parent ) {
      super( parent ) ;
   }

   public void checkProperties() throws IMException {
      this.src = getProperty( "content" ) ;
      if ( null == src ) throw new IMException("ImageLabelMacro without content property!") ;
   }
//************************************************************************************************

   /**
    * Init the data for the macro (read out the needed info from the configuration XML doc)
    * @throws mellevex.exception.IMException  If anything is missing from the configuration
    */
   public void init() throws IMException
   {
   }

//************************************************************************************************

   /**
    * Returns the HTML source that will display the image by the reference in the macro
    * @param level        The level in the layout hierarchy
    * @param prefix     The prefix for this part
    * @param dls        The datasource that is used when creating the output
    * @param format     Should certain elements be rendered in certain ways when creating
    *                   the output? @see LayoutPart
    */
   public String getHtml( String level, String prefix, LayoutDataSource dls, String format )
   {
      // if we don't have a slash, we'll need /attachment
      if (this.src.indexOf("/") == -1) {
         // A src without '/' is taken as a bare file name. For example, "logo.png" becomes
         // "/attachment/logo.png" if DATA/attachment/logo.png exists, and "/main/data/logo.png"
         // otherwise.
         String orig = this.src ;
         // try /attachment
         this.src = "/attachment/" + this.src ;
         Helper.DEBUG("ImageLabel", "(1)" ) ;
         File srcf = new File(IMEnvBase.getEnv("DATA") + this.src);
         if (srcf == null || !srcf.exists()) {
            // not there, try /main/data
            Helper.DEBUG("ImageLabel", "(2)" ) ;
            // This fallback path is used without checking that the file exists.
            this.src = "/main/data/" + orig ;
         }
      }
      return "<img src=\"" + src + "\">" ;
   }

}
