/*
 * Orders String[] rows by the sort keys set up in IMComparator, using compareFieldArrays.
 */
package mellevex.imtables;

import java.util.Comparator;

public class IMArrayComparator extends IMComparator
    implements Comparator<String[]>
{

    public IMArrayComparator(String[] sorts, IMBaseFieldManager fm, String[] fields)
    {
        super(sorts, fm, fields);
    }
    
    public int compare(String[] v1, String[] v2)
    {
        return compareFieldArrays(v1, v2);
    }
}
