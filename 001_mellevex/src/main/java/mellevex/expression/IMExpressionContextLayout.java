/*
 * Parses expressions over the columns of a layout type and produces SQL that refers to the
 * layout's database columns. getType checks each variable against the layout's default data source
 * and records it in m_colids. getSQL translates a variable to its database name and wraps date and
 * time columns into a datetime clause, while getValue accepts only literals.
 * getAggregateInnerSelectTail builds the FROM, WHERE and GROUP BY tail of a subquery keyed on the
 * layout's ID columns.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class IMExpressionContextLayout extends IMExpressionContext
{

  protected String m_layoutType=null;
  
  /**
   * getType adds every valid variable name it sees to this set, across all calls on this instance.
   */
  public Set<String> m_colids=new HashSet<String>();

  public IMExpressionContextLayout(String layoutType)
  {    m_layoutType=layoutType;  }
  
  public String getAggregateInnerSelectTail(final String colid, String s)
  {
    final DBLayoutDataSource dblds=DBLayoutFactory.getDefaultDBLDS(null, m_layoutType);
    final String tablemain=dblds.getMainTable();
    // Aliasing the main table as x inside the subquery lets it be told apart from the bare
    // main-table name used in the ID join conditions.
    dblds.setTableSqlform(tablemain, tablemain+" as x");
    
    final LayoutDescriptor ldesc=LayoutDescriptor.getLD4LayoutType(m_layoutType);
    final boolean strict=ldesc.m_bStrict;

    String zCol=null, zTable=null;
    Vector<String> zTables=null;
    String xAlias="x";
    if(colid!=null)
    {
      zCol=IMBaseFieldManager.staticGetDbName(colid);
      if (zCol==null || zCol.indexOf(',')!=-1) //only a single plain column name is handled
        throw new RuntimeException("Bad colid:"+colid+" ,dbname:"+zCol);
      //the column's table is aliased as y
      zTables=new Vector<String>();
      zTable = dblds.getTableFor(colid);
      dblds.setTableSqlform(zTable, zTable+" as y");
      // When the filtered column lives in the main table, that single table carries alias y, so
      // the ID conditions must use y as well.
      if(zTable.equals(tablemain)) xAlias="y"; //one table, one alias
      DBLDSWrapperSqlResult.addTable(dblds, zTables, zTable);
      // In strict mode the column is qualified with the y alias; in natural mode it stays bare.
      if(strict)
        zCol="y." + zCol;
    }

    //from & where    
    StringBuilder wherecond=new StringBuilder("");
    String fromclause=strict ? DBLDSWrapperSqlResult.createStrictFromClause(zTables, dblds) 
        : DBLDSWrapperSqlResult.createNaturalFromClause(zTables, dblds);
    
    List<String> idarr=
        IMBaseFieldManager.staticGetDbName(DBLayoutFactory.getFieldIDs(dblds.getIDField(tablemain)));
    for (String colname : idarr)
    {
      if(colname.indexOf(',')!=-1) throw new RuntimeException("complex ID field ("+colname+") not handled");
      // Each ID column of the aliased copy is equated with the same column under the bare
      // main-table name; for example, ID column id and main table t give " and x.id=t.id".
      wherecond.append(" and " + xAlias + "." + colname + "=" + tablemain +"."+ colname);
    }
    
    //condition on the given column
    if(colid!=null)
      wherecond.append(" and "+zCol + s);

    //groupby
    StringBuilder groupdyfields=new StringBuilder("");
    for (String colname : idarr)
      groupdyfields.append("," + colname);

    // substring(4) drops the leading " and" and substring(1) drops the leading comma. Example with
    // ID column id, no colid and main table t: " from <from clause> where x.id=t.id group by id".
    // With a colid, s is appended directly after the column, so it must carry its own operator,
    // e.g. ">5".
    return  " from " + fromclause +" where"+wherecond.substring(4)+" group by "+groupdyfields.substring(1);
  }
  
  public String getType(String s) throws IMException
  {
    String res;
    if ((res=super.getType(s))!=null)
      return res;
    else
    {
      Helper.DEBUG("LayoutType:"+m_layoutType);
      DBLayoutDataSource dblds=DBLayoutFactory.getDefaultDBLDS(null, m_layoutType);
      if(dblds.getTableFor(s)!=null)
      {
        m_colids.add(s);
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
  public String getSQL(String s) throws IMException
  {
    String res;
    if ((res=super.getSQL(s))!=null)
      return res;
    else if((res=IMBaseFieldManager.staticGetDbName(s))!=null)
    {
      IMType type=IMType.getTypeForColid(s);
      // Date and time columns are turned into the datetime string shape before the clause is
      // built: a date gets _000000 appended and a time gets 00000000_ prepended, matching the
      // padding the other contexts apply to values.
      if(type instanceof IMTypeDA_TM)
        return IMTypeDA_TM.getMySQLClause("CONCAT("+ res +")");
      if(type instanceof IMTypeDA)
        return IMTypeDA_TM.getMySQLClause("CONCAT("+ res +", '_000000')");
      else if(type instanceof IMTypeTM)
        return IMTypeDA_TM.getMySQLClause("CONCAT('00000000_', "+ res +")");
      else
        return res;
    }
    else
      throw new IMException("Illegal variable: "+s);
  }
  
  public String getValue(String s) throws IMException
  {
    String res;
    // Variables have no value in this context; only literals resolve.
    if ((res=super.getValue(s))!=null)
      return res;
    else
      throw new IMException("Illegal variable: "+s);
  }

  public String getLayoutType() throws IMException
  {
    return m_layoutType;
  }
  
  public static void main(String[] argv)
  {
    // Prints the tail built for layout type pacsStudy with no column filter.
    IMExpressionContextLayout icl=new IMExpressionContextLayout("pacsStudy");
    String res= icl.getAggregateInnerSelectTail(null, "");
    System.out.println(res);
  }

}
