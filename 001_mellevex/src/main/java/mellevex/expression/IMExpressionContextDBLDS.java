/*
 * Resolves constraint variables against a DBLayoutDataSource: a name is valid only if the data
 * source maps it to a table, and its value is read from that data source. Literals go through the
 * base class first. Unknown or unset names raise IMException instead of returning null.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

/**
 * IMExpressionContext for constraints used in DBLDSs. All possible variable names must be atributes of
 * the layout the DBLDS relates to.
 *
 */
public class IMExpressionContextDBLDS extends IMExpressionContext
{

  protected DBLayoutDataSource m_dblds=null;

  public IMExpressionContextDBLDS(DBLayoutDataSource dblds)
  {    m_dblds=dblds;  }
  
  public String getType(String s) throws IMException
  {
    String res;
    if ((res=super.getType(s))!=null)
      return res;
    else
    {
      if(m_dblds.getTableFor(s)!=null)
      {
        IMType type=IMType.getTypeForColid(s);
        if(type instanceof IMTypeDate)
          return IMExpression.TYPE_DATETIME;
        else if(type instanceof IMTypeNumber)
          return IMExpression.TYPE_NUMBER;
        else
          return IMExpression.TYPE_STRING;
      }
      else
        throw new IMException("Illegal variable: "+s);
    }
  }
  /**
   * Only literals produce SQL here; any variable name is rejected, even one the data source knows.
   */
  public String getSQL(String s) throws IMException
  {
    String res;
    if ((res=super.getSQL(s))!=null)
      return res;
    else
      throw new IMException("Illegal variable: "+s);
  }
  
  public String getValue(String s) throws IMException
  {
    String res;
    if ((res=super.getValue(s))!=null)
      return res;
    res=m_dblds.getValue(s);
    if (res==null)
      throw new IMException("UnSet variable: "+s);
    // Date and time values are padded the same way as in the CDS context so they take the datetime
    // shape.
    IMType typekey=IMType.getTypeForColid(s);
    if(typekey instanceof IMTypeDA)
      res=res+"_000000";
    else if(typekey instanceof IMTypeTM)
      res="00000000_"+res;
    return res;
  }
  
  public String getLayoutType() throws IMException
  {
    return m_dblds.getLayoutType();
  }
}
