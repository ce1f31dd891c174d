/*
 * Formats amount values for display using a format read at class load from an amount-format config
 * file, or a built-in default when the read returns null. The format text holds up to three
 * newline-separated parts: a prefix, an index into NUMBERFORMATS that picks the separator style,
 * and a suffix. parseFormat turns that text into the shared static array that displayText reads on
 * every call. Input fields get a key-down check that is passed the field name.
 */
package mellevex.types.number;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

public class IMTypeAM extends IMTypeNumber {
  /**
   * Index 0 gives comma thousands and dot decimals; displayText treats any other stored index as
   * dot thousands and comma decimals.
   */
  public static String NUMBERFORMATS[] = { "1,000.00", "1.000,00" };
  // the following lines specify the default of the format
  public static String DEFAULTFORMAT = "$\n0\n\n";
  protected static String ACTFORMAT = DEFAULTFORMAT;
  private static String m_parsed[];
  
  static {
    // Runs at class load, so m_parsed is set before any displayText call.
    readFormat();
  } 

  public static String getConfigFileName() {
    return( IMEnvBase.getEnv("CONF")+"/amountformat.cfg" );
  } 
  
  public static String[] parseFormat(String sFormat) {
    // These defaults hold for parts the format omits: empty prefix and suffix, style "0".
    String strList[]=new String[3];
    strList[2] = "";
    strList[0] = "";
    strList[1] = "0";
    IMStringTokenizer tokenizer = new IMStringTokenizer( sFormat, '\n' );
    int count = 0; 
    while( tokenizer.hasMoreTokens() ) { 
      String str = tokenizer.nextToken(); 
      if ( count > 2 ) { 
        break;
      } else { 
        // The style line is kept only if it is a valid NUMBERFORMATS index, so "7" or "x" leaves
        // "0". The count still advances, so the next line is still read as the suffix.
        if ( count == 1 ) {
          try {
            int num = Integer.parseInt(str);
            if ( num >=0 && num < NUMBERFORMATS.length ) {
              strList[count]=str;
            }  
          } catch( NumberFormatException ex ) {} 
        } else {
          strList[count]=str;
        } 
        count++; 
      } 
    } 
    return( strList );
  } 
   
  public static void readFormat() {
    String sFormat = Helper.readTextFile( getConfigFileName() ); 
    if ( sFormat != null ) {
      // A null read keeps the previous format instead of resetting it.
      ACTFORMAT = sFormat;
    } 
    m_parsed = parseFormat( ACTFORMAT );
  } 

  protected String getOnKeyDownPart(String sName) {
    return( " onkeydown=\"return checkForAmount(event,'"+sName+"')\"" );
  }
  
  public String displayText(String sValue) {
    if ( sValue != null && !"".equals(sValue) ) {
      try {
        String sReturn ="";
        String sHelp;
        String sDec,sFak;
        // The value is split at its first dot. Fraction digits are copied as they are, and "00" is
        // used when there are none.
        int dec_idx = sValue.indexOf('.');
        if ( dec_idx == -1 ) {
          sDec = sValue;
          sFak = "00";
        } else { 
          sDec = sValue.substring(0,dec_idx);
          if ( dec_idx == sValue.length()-1 ) 
            sFak = "00";
          else
            sFak = sValue.substring(dec_idx+1);
        } 
        if ( "".equals(sDec) ) 
          sDec="0";
        sReturn +=m_parsed[0];
        if ( sDec.startsWith("-") ) {
          sReturn +="-";
          sDec = ( sDec.length() > 1 ) ? sDec.substring(1) : "0";
        }
        // Example with the default format and "-1234567.5": sDec is "1234567", len 7, sec 1, so
        // the output is "$-" then "1", ",234", ",567", ".5", giving "$-1,234,567.5".
        int len = sDec.length();
        int sec = len % 3;
        // A length that is a multiple of three starts with a full group, e.g. "123456" gives "123"
        // then ",456".
        if ( sec == 0 ) sec = 3;
        sHelp = sDec.substring(0,sec);
        sReturn +=sHelp;
        sHelp = sDec.substring(sec);
        while ( !"".equals(sHelp) ) {
          sReturn +=("0".equals(m_parsed[1]))?",":".";  
          sReturn +=sHelp.substring(0,3);
          sHelp = sHelp.substring(3);
        } 
        sReturn +=("0".equals(m_parsed[1]))?".":",";  
        sReturn +=sFak;
        sReturn +=m_parsed[2];
        return( sReturn );
      } catch( Exception ex ) {}
    }
    return( "" );
  }  
}
