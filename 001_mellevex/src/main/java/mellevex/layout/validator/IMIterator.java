package mellevex.layout.validator;

/**
 * Iterates over rows of data a validator checks, e.g. the rows of a table matching a filter.
 */
public abstract class IMIterator
{
    /** @return the iterator this one iterates within, null if none */
    public abstract IMIterator getParent();

    /** @return true if there is no row at all */
    public abstract boolean isEmpty();

    /** Moves to the next row; @return false when there is none left */
    public abstract boolean next();

    /** @return the value of the colid in the current row */
    public abstract String getValue(String fieldName);
}
