package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

import java.io.Serializable;

/**
 * a SourcePointer identifies a table (a source of records) of a data source, i.e. the table
 * "addendum" or the table "Dcstudy" of the data source registered as "orders" in a
 * ContainerDataSource. The data source ID (DSN ID) is null where one data source serves the
 * whole layout.
 */
public class SourcePointer implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * In a layout, a source "orders.Dcstudy" names the DSN ID explicitly; without one, the "dsn"
   * property of the nearest part that has it is used.
   */
  public static final char DSNSEPARATOR = '.';
  public static final String DSNPROPERTY = "dsn";

  public final String m_stable;
  public final String m_sDsnID;

  public SourcePointer(String stable)
  {
    this((String) null, stable);
  }

  public SourcePointer(String dsnID, String stable)
  {
    if (stable == null) throw new RuntimeException("invalid SourcePointer initialization: table is NULL.");
    m_sDsnID = dsnID;
    m_stable = stable;
  }

  /**
   * Parses the source part of a field description found in the layout part container.
   */
  public SourcePointer(LayoutPart container, String source) throws IMException
  {
    if (source == null || source.length() == 0) throw new IMException("Empty source name.");
    int where = source.indexOf(DSNSEPARATOR);
    if (where > -1)
    {
      m_sDsnID = source.substring(0, where);
      m_stable = source.substring(where + 1);
      if (m_sDsnID.length() == 0 || m_stable.length() == 0) throw new IMException("Invalid source name: " + source);
    }
    else
    {
      String dsn = null;
      for (LayoutPart part = container; part != null && dsn == null; part = part.getParent())
      {
        dsn = part.getProperty(DSNPROPERTY);
      }
      m_sDsnID = dsn;
      m_stable = source;
    }
  }

  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof SourcePointer)) return false;
    SourcePointer sp = (SourcePointer)o;
    return m_stable.equals(sp.m_stable) && (m_sDsnID == null ? sp.m_sDsnID == null : m_sDsnID.equals(sp.m_sDsnID));
  }

  public int hashCode()
  {
    return m_stable.hashCode() * 10 + (m_sDsnID == null ? 0 : m_sDsnID.hashCode());
  }

  /**
   * The bare table name, as RecordPointer.encode writes it.
   */
  public String toString()
  {
    return m_stable;
  }
}
