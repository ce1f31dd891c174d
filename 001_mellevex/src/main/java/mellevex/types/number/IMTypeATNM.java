/*
 * Builds SQL condition fragments that mark image entries as attachments by SOP class and
 * conversion type. Also renders a number field as a link that opens a scan popup for the row's
 * SYUI value.
 */
package mellevex.types.number;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypeATNM extends IMTypeNumber {
  final static String PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";
  final static String SC_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.7";

  /**
   * Matches rows whose SOPCLUID equals the SC constant and whose CONVTYPE is either 'WSD' or 'SD'.
   */
  static public String isSCAttachmentClause() { 
		// this condition says when an image entry is an attachment
	  // SC means secondary capture
    return( "(" +
            "(SOPCLUID = '"+SC_SOP_CLASS+"' AND " +
            "( CONVTYPE = 'WSD' OR " +
            "CONVTYPE = 'SD' )" +
            ") IS TRUE)" ); 
	}

  static public String isPDFAttachmentClause() { 
    return( "( SOPCLUID = '"+PDF_SOP_CLASS+"' IS TRUE" + " )" ); 
	}

  /**
   * Either kind counts as an attachment; the result is a bracketed fragment with no WHERE keyword.
   */
  static public String isAttachmentClause() { 
    return( "( "+isSCAttachmentClause()+" OR "+isPDFAttachmentClause()+" )" ); 
	}

  public String displayField(String sValue,String sFieldName,Result pResult,Properties oAttributes,IMSession session) {
    String sHelp = Helper.htmlEncode(displayText(sValue));
    // A null value gets only the encoded text and no link; an empty string still gets a link.
    if ( sValue == null ) 
        return( sHelp );

    // A missing SYUI becomes the text "null" through String.valueOf before URL encoding.
    String sStudyIUID = Helper.URLEncode(String.valueOf(pResult.getValue("SYUI")));
    return( 
      "<A HREF=\"#\" onclick=\"window.open( '/cases/preDicomScan.jsp?cStudyIUID="+sStudyIUID+
      "', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\">"+
      sHelp+"</A>" 
    );
  }  
}
