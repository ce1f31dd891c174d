/*
 * Renders list item counts. The placeholder "#" is replaced by the element count of the list named
 * by the row's LUSR and LLST values, using the list type of the row cast to UserListResult. Any
 * other value passes through to the parent's text rendering unchanged.
 */
package mellevex.types.number;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMSession;
import mellevex.imtables.UserListResult;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;

import java.util.Properties;

public class IMTypeLITM extends IMTypeNumber {

  public String displayField(String sValue,String sFieldName,Result pResult,Properties oAttributes,IMSession session) {
    if ( "#".equals(sValue) ) { 
      String sUser = pResult.getValue("LUSR");
      String sList = pResult.getValue("LLST");
      try {
        sValue = ""+GenericUserList.countListElements( session , new ListDescriptor( ((UserListResult)pResult).getListType(), sUser, sList ) );
      } catch( IMGeneralException ex ) {
        // When counting fails, an HTML error marker is shown in place of the number.
        sValue = "<i><b>erroneous list</b></i>";
      } 
    } 
    return( super.displayFieldText(sValue,sFieldName,pResult,oAttributes) ); 
  } 
}
