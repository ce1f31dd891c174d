package mellevex.tables;

/**
 * A result that may hold only part of the matching rows.
 */
public interface Limited
{
    /** @return false if rows were left out because of the limit (or a cancelled query) */
    boolean isComplete();

    /** @return the most rows the result holds; 0 or less: no limit */
    int getLimit();

    /** @return true if the limit is applied after sorting all rows */
    boolean isPostLimit();
}
