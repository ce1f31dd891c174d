package mellevex.imtables;

import mellevex.tables.Result;

import java.util.Comparator;

/**
 *  Class to compare two <CODE>Result</CODE> objects using an <CODE>IMBaseFieldManager</CODE> to provide
 *  type information about the fields of the objects to be compared.<p>
 *
 *@see        mellevex.imtables.FilterFieldManager
 *@see        #compare
 */
public class IMResultComparator extends IMComparator implements Comparator<Result>{
    /**
     *  Determine the sort order of two <CODE>Result</CODE> objects based on either the default
     *  ordering or the value of <CODE>cSort_0</CODE>
     *
     *@param  fields  are the fields to use to compare two objects
     *@param  fm      is the <CODE>FieldManager</CODE> object needed to retrieve
     *      field type information
     */
    public IMResultComparator(String[] fields, IMBaseFieldManager fm) {
        super(fields, fm, null);
    }


    /**
     *  Compare two <CODE>Result</CODE> objects using the field(s) and type(s) specified at
     *  construct time.
     *
     *@param  r1  the first Result to compare to the second
     *@param  r2  the second Result compared to the first
     *@return a negative integer, zero, or a positive integer as the first
     *      argument is less than, equal to, or greater than the second..
     */
    public int compare(Result r1, Result r2) {
        return compareResults(r1, r2);
    }

}
