/*
 * Types and values tokens from templates or constraints by resolving non-literal tokens as
 * FieldPointers into the surrounding layout container. getType adds each variable it sees to
 * m_usedFields, which callers read afterwards through getUsedFields. Values come from the
 * ContainerDataSource and are padded into the datetime shape, and any request for SQL is refused.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

import java.util.HashSet;
import java.util.Set;

/**
 * IMExpressionContext for ContainerDataSource, ie expressions that use variables from templates or constraints.
 * This is one-time usage context, as it also keeps track of the fields used in the expressions
 * it parses.
 */
public class IMExpressionContextCDS extends IMExpressionContext
{

  protected ContainerDataSource m_cds=null;
  protected LayoutPart m_container=null;
  /**
   * Collects every FieldPointer that getType resolves; getUsedFields hands out this same set, not
   * a copy.
   */
  protected Set<FieldPointer> m_usedFields;
  
  public IMExpressionContextCDS(ContainerDataSource cds, LayoutPart container)
  {    m_usedFields=new HashSet<FieldPointer>();    m_cds=cds;    m_container=container;  }

  /**
   * Leaves m_cds null, and getValue reads variable values from m_cds.
   */
  public IMExpressionContextCDS(LayoutPart container)
  {    m_usedFields=new HashSet<FieldPointer>();    m_container=container;  }
  
  public Set<FieldPointer> getUsedFields()
  {    return m_usedFields;  }

  public String getType(String s) throws IMException
  {
    String res;
    if ((res=super.getType(s))!=null)
      return res;
    else
    {
      FieldPointer fp=new FieldPointer(m_container, s);
      m_usedFields.add(fp);
      if (fp.m_sAggregateFunction!=null)
      {
        // lexmin and lexmax take the type of the macro they point at. The container is switched to
        // the macro's descendant, its content property is typed recursively, and then the
        // container and the used-field set are restored, so fields inside the macro body are not
        // recorded. Any other aggregate is typed as a number.
        if(("lexmin".equals(fp.m_sAggregateFunction)|| "lexmax".equals(fp.m_sAggregateFunction)))
        {
            //too bad, m_usedFields is to be considered as a local variable in this case;
            //probably a bad idea to pass data in an object without clearly reporting it
            LayoutPart tempcontainer=m_container;
            Set<FieldPointer> tmp=m_usedFields;
            m_usedFields=new HashSet<FieldPointer>();
            m_container=m_container.getRoot().getDescendant(fp.m_smacroID);
            String type=getType(m_container.getProperty("content"));
            m_container=tempcontainer;
            m_usedFields=tmp;
            return type;
        }
        else
          return IMExpression.TYPE_NUMBER;
      }
      // A plain field is typed by its column: date types become datetime, numeric types become
      // number, and everything else becomes string.
      IMType type=IMType.getTypeForColid(fp.m_sfieldID);
      if(type instanceof IMTypeDate)
        return IMExpression.TYPE_DATETIME;
      else if(type instanceof IMTypeNumber)
        return IMExpression.TYPE_NUMBER;
      else
        return IMExpression.TYPE_STRING;
    }
  }
  public String getSQL(String s) throws IMException
  {
    throw new RuntimeException("IMExpressionContextCDS should not be used in SQL related operation.");
  }
  
  public String getValue(String s) throws IMException
  {
    String res;
    if ((res=super.getValue(s))!=null)
      return res;
    else 
    {
      FieldPointer fp=new FieldPointer(m_container, s);
      res=m_cds.getValue(fp);
      // A null from the data source is returned as it is, without padding.
      if (res!=null && fp.m_sfieldID!=null)
      {
        IMType typekey=IMType.getTypeForColid(fp.m_sfieldID);
        // Dates and times are padded into the underscore-joined datetime shape that isDateTime
        // accepts: a date gets _000000 appended, and a time gets 00000000_ prepended.
        if(typekey instanceof IMTypeDA)
          res=res+"_000000";
        else if(typekey instanceof IMTypeTM)
          res="00000000_"+res;
      }
    }
    return res;
  }

  public String getLayoutType() throws IMException
  {
    return m_container.getRoot().getLayoutType();
  }
}
