/*
 * Renders long text fields in result tables, showing values over 32 characters as a truncated
 * link. For collected-log rows the link shows the full text in a JavaScript alert. For database
 * log rows, and for rows with an SYUI under an IMFieldManager, it opens displayLongValue.jsp with
 * the row id and field name. Other rows fall back to the parent rendering, with "-" for empty
 * output, and editing uses a textarea prefilled from DICOM data when a StudyInstanceUID attribute
 * is given.
 */
package mellevex.types.string;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class IMTypeLT extends IMTypeString {

  public String displayField(String sValue,String sFieldName, Result pResult,Properties oAttributes,IMSession session) {
    String sQueryPart = "";
    String sRowID = "";
    
    if ( pResult instanceof CollectedLogsResult ) {
      sValue = displayFieldText(sValue,null,pResult,oAttributes);
      if ( sValue != null && sValue.length() > 32 ) {
        // Longer values show their first 32 characters; the alert text is escaped for JavaScript
        // first and then HTML-encoded, because it sits inside an attribute.
        String sRet = Helper.htmlEncode(sValue.substring(0,32));
        Helper.DEBUG("newversion");
        return( 
          "<A href=\"javascript:void alert('"+
          Helper.htmlEncode(jsStringEscape( sValue ))+"');"+
          "\">"+sRet+"</A>" 
        );
      } else { 
        return( Helper.htmlEncode(sValue) );
      } 
    }
    if ( pResult instanceof DBLogsResult 
         || pResult instanceof DBLDSWrapperSqlResult
    ) {
      if ( pResult instanceof DBLogsResult ) {
        // DBLogsResult wraps another result, and the unwrapped child supplies the row id and
        // layout type. A child that is not a DBLDSWrapperSqlResult leaves cRowID empty and adds no
        // layout type.
        pResult = ((DBLogsResult)pResult).getActualChildResult();
      } 
      if ( pResult instanceof DBLDSWrapperSqlResult ) {
        sRowID = ((DBLDSWrapperSqlResult)pResult).getRowID();
        sQueryPart = "&cLayoutType="+((DBLDSWrapperSqlResult)pResult).getLayoutType();
      } else {
        sRowID = "";
      } 
      sValue = displayFieldText(sValue,null,pResult,oAttributes);
      if ( sValue != null && sValue.length() > 32 ) {
        String sRet = Helper.htmlEncode(sValue.substring(0,32));
        if ( "".equals(sRet) ) sRet = "-";
         
        // Spaces in the UI name become underscores before it is passed as the second IMpopup
        // argument.
        String sConvertedFieldName = Helper.replace(IMBaseFieldManager.staticGetUiName(sFieldName)," ","_");        
        return( 
          "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?"+
            "cRowID="+sRowID+"&cField="+sFieldName+sQueryPart+"', '"+sConvertedFieldName+"');"+
          "\">"+sRet+"</A>" 
        );
      } else { 
        return( Helper.htmlEncode(sValue) );
      } 
    } 
    String sID = null;
    FieldManager pManager = null;
    if ( pResult != null ) {
      sID = pResult.getValue("SYUI");
      pManager = pResult.getFieldManager();
    }
    // Only rows with an SYUI value and an IMFieldManager reach the popup path. sQueryPart stays
    // empty here, so no layout type is passed.
    if ( sID != null && pManager != null && pManager instanceof IMFieldManager ) {
      sRowID = sID;
    } else { 
      String sRet = super.displayField( sValue,sFieldName,pResult,oAttributes,session );
       
      return( "".equals(sRet)?"-":sRet );
    } 
    sValue = displayFieldText(sValue,null,pResult,oAttributes);
    if ( sValue != null && sValue.length() > 32 ) {
      String sRet = Helper.htmlEncode(sValue.substring(0,32));
      if ( "".equals(sRet) ) sRet = "-";
       
      String sConvertedFieldName = Helper.replace(IMBaseFieldManager.staticGetUiName(sFieldName)," ","_");        
      return( 
        "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?"+
         "cRowID="+sRowID+"&cField="+sFieldName+sQueryPart+"', '"+sConvertedFieldName+"');"+
        "\">"+sRet+"</A>" 
      );
    } else { 
      return( Helper.htmlEncode(sValue) );
    } 
  } 

  private static String jsStringEscape(String s) {
    StringBuilder sb = new StringBuilder(s.length()*6);
    for ( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt(i);
      if ( (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || c==' ' ) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x",(int)c));
      }
    }
    return( sb.toString() );
  }

  /**
   * Writes the default value to a new temp file named from the current time and a counter. Returns
   * a command-line fragment with the caption, the total and that file's path; any null argument
   * gives "".
   */
  protected String createModFileTag(String sCaption,String sTotal,String sDefaultValue) {
    if ( sCaption == null || sTotal == null || sDefaultValue == null )
      return("");
    String sModFile = IMEnvBase.getEnv("TMP")+"/multilinetext_mod."+System.currentTimeMillis()+"."+Helper.getCounter();
    Helper.writeTextFile(sModFile,sDefaultValue);
    return( "-t \"("+sCaption+")\" -r "+sTotal+" -b \""+sModFile+"\"\n" );
  } 

  public String inputField(String sFieldName,String sActValue,Properties oAttributes,IMBaseFieldManager pManager,boolean bSelectOnly,IMSession session) throws IOException {
    String sStudyUID = oAttributes.getProperty("StudyInstanceUID");
    String sDBValue = sActValue;
    // When a StudyInstanceUID attribute is present, the DICOM value replaces sActValue; an
    // SQLException keeps sActValue.
    if( sStudyUID != null ) {
      try {
        sDBValue = Helper.readValueFromDicom(sStudyUID, sFieldName);
      } catch( SQLException ex ) {}
    }
    String sRet = "";
    // Unless bSelectOnly is set, the old-value markup from inputOldValue comes before the
    // textarea. Rows and cols default to 5 and 20.
    if ( !bSelectOnly )
      sRet = inputOldValue(sFieldName,sDBValue,oAttributes.containsKey("EmptyInit"));
    String sRows = oAttributes.getProperty("rows","5");
    String sCols = oAttributes.getProperty("cols","20");
    return( sRet+
            "<TEXTAREA NAME=\"qe_"+sFieldName+"\" id=\"qe_"+sFieldName+"\" WRAP=\"SOFT\" rows="+sRows+
            " cols="+sCols+">"+Helper.htmlEncode( sDBValue )+"</TEXTAREA>"
    );
  } 
}
