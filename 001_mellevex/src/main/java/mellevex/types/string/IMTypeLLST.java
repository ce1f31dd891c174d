/*
 * Renders a list name as a link to the primary page of its list type. The query passes
 * "user/list", or just the list name when the row's LUSR is empty. Compound lists are shown bold
 * and italic, followed by their container lists in brackets and their compound members joined by
 * "+".
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypeLLST extends IMTypeString {
  
  public String displayField(String sValue,String sFieldName,Result pResult,Properties oAttributes,IMSession session) {
    sValue = displayFieldText(sValue,sFieldName,pResult,oAttributes);
    String sValueHTML = Helper.htmlEncode(sValue,true);
    String sUser = pResult.getValue("LUSR",""); 
    String sValueURL = Helper.URLEncode( ( "".equals(sUser) ? sValue : sUser+"/"+sValue ) );
    int iListType = 0;
    try { 
      // The list type comes from the request's cListType parameter and stays 0 when that is
      // missing or not numeric.
      iListType = Integer.parseInt( session.imRequest.getVal( "cListType", "0" ) );
    } catch( NumberFormatException ex ) {} 
    boolean bIsCompound = GenericUserList.isCompound(iListType,sUser,sValue);
    String sContainer = GenericUserList.getProperty(iListType,sUser,sValue,"cContainerLists");
    String sCompound = GenericUserList.getProperty(iListType,sUser,sValue,"cCompoundLists");
    String sAddLinkText = ""; 
    // The property values are newline-separated; newlines become commas or plus signs before HTML
    // encoding.
    if ( sContainer.length()>0 ) sAddLinkText+=" ("+Helper.htmlEncode( sContainer.replace( '\n', ',' ), true )+")"; 
    if ( sCompound.length()>0 ) sAddLinkText+=" : "+Helper.htmlEncode( sCompound.replace( '\n', '+' ), true ); 
		return( "<A href='"+GenericUserList.getPrimaryPage(iListType)+"?cList_"+iListType+"="+sValueURL+"'>"+
            (bIsCompound?"<b><i>":"")+
						sValueHTML+
            (bIsCompound?"</b></i>":"")+
            "</A>" +
            sAddLinkText 
    ); 
	}  
}
