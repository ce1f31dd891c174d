/*
 * Handles durations stored as a count of seconds. parseValue rounds the count and splits it into
 * days, hours, minutes and seconds; displayText and displayFilter render those parts, and getValue
 * turns entered parts back into a seconds string. The display style is the whole text of an
 * interval-format config file read at class load. It takes effect only when it equals one FORMATS
 * entry exactly; any other text falls back to hh:mm:ss.
 */
package mellevex.types.number;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDateTimeInterval;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.math.BigInteger;

public class IMTypeDateTimeInterval extends IMTypeNumber {
  public static String FORMATS[] = { "[dd days,] hh:mm:ss", "[dd days,] hh:mm", "[dd days,] mmmm minutes",
                              "[dd days,] hh hours, mm minutes" };
  public static String DEFAULTFORMAT = FORMATS[0];
  protected static String ACTFORMAT = DEFAULTFORMAT;
  
  static {
    // Sets ACTFORMAT before the first display call.
    readFormat();
  } 

  public static String getConfigFileName() {
    return( IMEnvBase.getEnv("CONF")+"/intervalformat.cfg" );
  } 
  
  public static void readFormat() {
    String sFormat = Helper.readTextFile( getConfigFileName() ); 
    if ( sFormat != null ) {
      // A null read keeps the previous format.
      ACTFORMAT = sFormat;
    } 
  } 

  public IMFilter getFilter(int idx) {
    return( new IMFilterDateTimeInterval(idx) );
  } 

  public String displayText(String sValue) {
    if ( sValue != null && !"".equals(sValue) ) {
      try {
        Helper.DEBUG("IMTypeDateTimeInterval displayText","sFormat:"+ACTFORMAT+"- len:"+ACTFORMAT.length());
        String sReturn ="";
        // The minus sign is stripped and printed first, so parseValue only sees the magnitude. A
        // value that cannot be parsed yields "".
        if ( sValue.startsWith("-") ) {
          sValue = sValue.substring(1);
          sReturn +="-";
        } 
        IMDateTimeIntervalObject timeValue = parseValue(sValue);
        if ( timeValue.m_days > 0 )
          sReturn += timeValue.m_days +" days, ";
        String sHours = Helper.getIntWithZeros(timeValue.m_hours,2);
        String sMinutes = Helper.getIntWithZeros(timeValue.m_minutes,2);
        String sSeconds = Helper.getIntWithZeros(timeValue.m_seconds,2);
        // ACTFORMAT is compared as whole text, so config text with a trailing newline or extra
        // spaces matches no entry and falls to hh:mm:ss.
        if ( FORMATS[1].equals(ACTFORMAT) ) {
          sReturn += sHours +":"+ sMinutes;
        } else if ( FORMATS[2].equals(ACTFORMAT) ) { 
          // Example: 3725 seconds gives 62 minutes, and the 5 seconds are dropped. Days are
          // printed separately, so hours stay below 24 here.
          int iMinutes = timeValue.m_hours * 60 + timeValue.m_minutes;
          sReturn += iMinutes + " minutes";
        } else if ( FORMATS[3].equals(ACTFORMAT) ) { 
          // Hours and minutes are unpadded in this style, e.g. "1 hours, 2 minutes".
          sReturn += timeValue.m_hours + " hours, " +timeValue.m_minutes + " minutes";
        } else {
          sReturn += sHours +":"+ sMinutes +":"+ sSeconds; 
        } 
        return( sReturn );
      } catch( Exception ex ) {} 
      return( "" );
    }
    return( "" );
  }  
   
  
  /**
   * The input is "from:to", split at the first colon, and either side may be empty: ":600" gives
   * "-00:10:00" and "60:" gives "00:01:00-". A null sInput throws NullPointerException.
   */
  public String displayFilter(String sInput) {
    String sReturn ="";
    String sFrom, sTo, sHours, sMinutes, sSeconds;
    int hpos = sInput.indexOf(":");
    if ( hpos != -1 ) {
      if ( hpos > 0 ) sFrom = sInput.substring(0,hpos);
      else sFrom = null;
      if ( hpos < sInput.length()-1 ) sTo = sInput.substring(hpos+1);
      else sTo = null;
    } else {
      sFrom = sInput;
      sTo = null;
    } 


    if ( sFrom != null ) {
      // If a side fails to parse, the exception comes before anything is appended, so that side is
      // left out silently.
      try {
        IMDateTimeIntervalObject timeValue = parseValue(sFrom);
        if ( timeValue.m_days > 0 )
          sReturn += timeValue.m_days +" d. ";
        sHours = Helper.getIntWithZeros(timeValue.m_hours,2);
        sMinutes = Helper.getIntWithZeros(timeValue.m_minutes,2);
        sSeconds = Helper.getIntWithZeros(timeValue.m_seconds,2);
        sReturn += sHours +":"+ sMinutes +":"+ sSeconds+"-"; 
      } catch( Exception ex ) {}
    } 
    if (sTo != null ) {
      try {
        if ( sFrom == null ) sReturn+= "-";
        IMDateTimeIntervalObject timeValue = parseValue(sTo);
        if ( timeValue.m_days > 0 )
          sReturn += timeValue.m_days +" d. ";
        sHours = Helper.getIntWithZeros(timeValue.m_hours,2);
        sMinutes = Helper.getIntWithZeros(timeValue.m_minutes,2);
        sSeconds = Helper.getIntWithZeros(timeValue.m_seconds,2);
        sReturn += sHours +":"+ sMinutes +":"+ sSeconds; 
      } catch( Exception ex ) {}
    } 
    return( sReturn );
  }

  public static IMDateTimeIntervalObject parseValue(String sValue) throws Exception {
    // value is in seconds, rounded to the nearest whole second
    int seconds = (int)(Double.parseDouble(sValue)+0.5);
    BigInteger big_seconds = new BigInteger(""+seconds);
    BigInteger big_days = big_seconds.divide( new BigInteger("86400") );
    int    days                 = big_days.intValue();
    int    hours                = 0;
    int    minutes              = 0;
    if ( days > 0 ) {
      big_seconds= big_seconds.subtract( big_days.multiply(new BigInteger("86400")) );
    } 
    seconds                     = big_seconds.intValue();
    hours                       = seconds / 3600;                      
    seconds                     = seconds - (hours * 3600);
    minutes                     = seconds / 60;
    seconds                     = seconds - (minutes * 60);
    return( new IMDateTimeIntervalObject( days, hours, minutes, seconds ) );
  } 

  /**
   * Each null or unparseable part counts as 0. Example: days "1" and hours "2" with the rest blank
   * give 86400 + 7200 = "93600". Only the day product uses BigInteger; the hour and minute
   * products are int arithmetic.
   */
  public static String getValue(String sDays,String sHours,String sMinutes,String sSeconds) {
    int    days                 = 0;
    try {
      days = Integer.parseInt(sDays);
    } catch( Exception ex ) {} ;
    int    hours                = 0;
    try {
      hours = Integer.parseInt(sHours);
    } catch( Exception ex ) {} ;
    int    minutes              = 0;
    try {
      minutes = Integer.parseInt(sMinutes);
    } catch( Exception ex ) {} ;
    int    seconds              = 0;
    try {
      seconds = Integer.parseInt(sSeconds);
    } catch( Exception ex ) {} ;
    BigInteger big_seconds = 
    (
      new BigInteger(""+days)
    ).multiply( 
      new BigInteger("86400") 
    ).add( 
      new BigInteger(""+(hours*3600))
    ).add(
      new BigInteger(""+(minutes*60))
    ).add(
      new BigInteger(""+seconds)
    );     
    return( big_seconds.toString() ); 
  } 
}
