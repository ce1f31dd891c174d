/*
 * Base for contexts that turn a single expression token into a type, an SQL fragment or a value.
 * getType, getSQL and getValue each trim the token and try the literal forms in the same order:
 * quoted string, datetime, interval, then an enumeration value (type and SQL only), then an
 * integer. A null result means the token matched no literal, and subclasses take that as the
 * signal to resolve it as a variable. Subclasses also supply getLayoutType and, where supported,
 * getAggregateInnerSelectTail.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Abstract class for an object that provides parameters for parsing an expression
 * and for inserting values. An implementation could be for parsing expressions in constraints,
 * another one in templates.
 */
public abstract class IMExpressionContext
{
  public final static int SECONDSPERMINUTE=60;
  public final static int SECONDSPERHOUR=60*60;
  public final static int SECONDSPERDAY=24*SECONDSPERHOUR;

  //////////////////////////////////////////////////////////////////////////////////////////
  // predefined type/value patterns
  //////////////////////////////////////////////////////////////////////////////////////////

  protected boolean isDateTime(String s)
  { return (s.length()==15  &&  s.charAt(8)=='_'); }

  /**
   * The two-character minimum stops a lone double quote, which both starts and ends with a quote,
   * from being read as an empty string.
   */
  protected boolean isString(String s)
  {  return s.length()>=2 && s.startsWith("\"") && s.endsWith("\""); }

  /**
   * An interval is an integer count of seconds with a trailing S: 90S passes, a bare S leaves an
   * empty string that fails to parse, and 1.5S is rejected.
   */
  protected boolean isInterval(String s)
  {
    if (!s.endsWith("S"))    //final "S": seconds
      return false;
    s=s.substring(0,s.length()-1);
    try
    {      
      Integer.parseInt(s);
    }
    catch(NumberFormatException e)
    { return false;   }
    return true;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // methods for parsing expression tokens
  //////////////////////////////////////////////////////////////////////////////////////////

  private static String toSQLLiteral(String s)
  {  return "'"+s.replace("\\", "\\\\").replace("'", "''")+"'"; }

  /**
   * Returns one of the types listed in IMExpression class
   */
  public String getType(String s) throws IMException
  {
    s=s.trim();
    // A blank token has no type, whereas getSQL and getValue return an empty string for it.
    if (s.length()==0) return null;
    else if (isString(s)) return IMExpression.TYPE_STRING;
    else if (isDateTime(s)) return IMExpression.TYPE_DATETIME;
    else if (isInterval(s)) return IMExpression.TYPE_INTERVAL;
    else if (IMTypeos.getRealValue(s)!=null) return IMExpression.TYPE_STRING;
    else
    {
      try
      {
        // Only whole numbers within int range count as numbers, so 1.5 or a very long digit string
        // returns null and is left to the subclass as a variable name.
        Integer.parseInt(s);
      }
      catch(NumberFormatException e)
      {         return null;     }
    }
    return IMExpression.TYPE_NUMBER;
  }
  
  public String getSQL(String s) throws IMException
  {
    s=s.trim();
    if (s.length()==0) return "";
    else if (isString(s))
    {
      // Example: "it's" loses its quotes, then toSQLLiteral doubles the inner quote to give
      // 'it''s'; backslashes are doubled the same way.
      s=s.substring(1, s.length()-1);
      return toSQLLiteral(s);
    }
    else if (isDateTime(s))
      return IMTypeDA_TM.getMySQLClause(toSQLLiteral(s));
    else if (isInterval(s))
      return s.substring(0,s.length()-1);
    else
    {
      // An enumeration token is replaced by its resolved value and quoted, which matches getType
      // classing it as a string.
      final String realval=IMTypeos.getRealValue(s);
      if (realval!=null) return toSQLLiteral(realval);

      try {  Integer.parseInt(s); }
      catch(NumberFormatException e)
      {    return null;  }
    }
    return s;
  }

  public String getValue(String s) throws IMException
  {
    s=s.trim();
    if (s.length()==0) return "";
    else if (isString(s))
      return s.substring(1, s.length()-1);
    // datetime value already in standard DICOM format
    else if (isDateTime(s))
      return s;
    else if (isInterval(s))
      return s.substring(0,s.length()-1);
    else
    {
      // Unlike getType and getSQL, enumeration tokens are not resolved here, so they return null
      // just like a variable name.
      try {  Integer.parseInt(s); }
      catch(NumberFormatException e)
      {    return null;  }
    }
    return s;
  }

  public String getAggregateInnerSelectTail(final String colid, String s)
  {
    // The base context builds no aggregate subqueries; only an override such as the one in
    // IMExpressionContextLayout does.
    throw new RuntimeException("This method has not been implemented for "+this.getClass().getName());
  }
    
  public String getLayoutType() throws IMException
  { return null; }
  
  //absolute seconds count for the calendar's date and time, usable for differences;
  //BigInteger since the day count times SECONDSPERDAY overflows an int
  public static BigInteger getSecondsFromCalendar(GregorianCalendar calendar)
  {
    final int y=calendar.get(Calendar.YEAR);
    // Counts the days in all years before y: 365 per year plus leap days by the Gregorian rule.
    // For y=5 this gives 1825 + (1 - 0 + 0) = 1826. DAY_OF_YEAR is added before scaling by
    // SECONDSPERDAY, and because the origin is arbitrary only differences between results are
    // meaningful.
    final int yds=365*y + ((y-1)/4 - (y-1)/100+(y-1)/400);
    return new BigInteger(""+(yds + calendar.get(Calendar.DAY_OF_YEAR))).multiply(new BigInteger(""+SECONDSPERDAY))
      .add(new BigInteger(""+SECONDSPERHOUR*calendar.get(Calendar.HOUR_OF_DAY)))
      .add(new BigInteger(""+SECONDSPERMINUTE*calendar.get(Calendar.MINUTE)))
      .add(new BigInteger(""+calendar.get(Calendar.SECOND)));
  }

}
