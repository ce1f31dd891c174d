package mellevex.expression;

/**
 * Class for representing parsed expressions.
 * Expressions have a type and are stored as SQL string (where
 * applicable) and as formula (with SQL IDs inserted instead of variable names).
 * If the value of the expression is known (usually only when it is built of a single string
 * token), it is stored along with the type and the SQL expression.
 */
public class IMExpression
{
  public static final String TYPE_STRING="string";
  public static final String TYPE_NUMBER="number";
  public static final String TYPE_DATETIME="datetime";
  public static final String TYPE_INTERVAL="interval";

  private String m_type=null;
  private String m_value=null;
  private String m_SQL=null;
  private String m_formula=null;

  /**
   * Constructor when value unknown
   */
  public IMExpression(String type)
  {    m_type=type;  }
  /**
   * Constructor when value unknown and no parsing involved
   */
  public IMExpression(String type, String SQL)
  {    m_type=type;  m_SQL=SQL;  }
  /**
   * Constructor when formula replacement has been made
   */
  public IMExpression(String type, String SQL, String formula)
  {    m_type=type;  m_SQL=SQL;  m_formula=formula;  }
  /**
   * Full constructor
   */
  public IMExpression(String type, String SQL, String formula, String value)
  {    m_type=type;  m_SQL=SQL;  m_formula=formula;  m_value=value;  }

  /**
   * Types are TYPE_STRING, TYPE_NUMBER, TYPE_DATETIME, TYPE_INTERVAL
   */
  public String getType()
  {    return m_type;  }
  /**
   * Returned value is not null only if the value has been computed and is known
   */
  public String getValue()
  {    return m_value;  }
  /**
   * Returns the SQL form of the expression, or null if it has none
   */
  public String getSQL()
  {    return m_SQL;  }
  /**
   * Allows information from context to be inserted in expression (as the context parses expressions)
   */
  public void setSQL(String sql)
  {    m_SQL=sql; }
  /**
   * Returns expression with variable names replaced  with SQL IDs (only set when applicable)
   */
  public String getFormula()
  {    return m_formula;  }
}
