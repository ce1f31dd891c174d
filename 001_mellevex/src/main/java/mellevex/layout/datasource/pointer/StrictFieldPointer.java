package mellevex.layout.datasource.pointer;

/**
 * A FieldPointer whose equality includes the layout part that contains it, so that the same
 * aggregate shown by two macros is handled separately for each of them.
 */
public class StrictFieldPointer extends FieldPointer
{
  private static final long serialVersionUID = 1L;

  public StrictFieldPointer(FieldPointer orig)
  {
    super(orig);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof StrictFieldPointer)) return false;
    return super.equals(o) && m_container == ((StrictFieldPointer)o).m_container;
  }

  public int hashCode()
  {
    return super.hashCode() * 31 + System.identityHashCode(m_container);
  }
}
