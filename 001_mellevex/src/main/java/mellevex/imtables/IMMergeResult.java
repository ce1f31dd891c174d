package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.MergeResult;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

/**
 *  IM specific extension of <CODE>MergeResult</CODE>.<p>
 *
 *  Overrides the <CODE>compare()</CODE> and <CODE>initMerge()</CODE> methods of
 *  <CODE>MergeResult</CODE>.
 *
 *@see        mellevex.tables.MergeResult
 */
public class IMMergeResult extends MergeResult {
    int m_sortDepth = -1;
    int[] m_sortType = null;
    String[] m_sortField = null;
    boolean[] m_isDescending = null;
    IMResultComparator m_comparator;


    /**
     *  Constructor for the IMMergeResult object
     *
     *@param  results     Result[] to be merged
     *@param  fm          FieldManager
     *@param  tp          TableParams
     *@param  filterName  String of form "category/filtername"
     */
    public IMMergeResult(
            Result[] results,
            FieldManager fm,
            TableParams tp,
            String[] filterName) {
        super(results, fm, tp, filterName);
    }


    /**
     *  re-implementation of <CODE>MergeResult.compare(Result, Result)</CODE> to allow for
     *  multiple sort fields
     *
     *@param  r1  Result #1
     *@param  r2  Result #2
     *@return     > 0 if r1 > r2; < 0 if r2 > r1; 0 if r1 == r2
     */
    protected int compare(Result r1, Result r2) {
        DEBUG("compare");

        if (r1 == null) {
            DEBUG("r1 is NULL");
        }
	
        if (r2 == null) {
            DEBUG("r2 is NULL");
        }

        if (m_comparator == null) {
            DEBUG("comparator is NULL");
        }

        int ret = m_comparator.compare(r1, r2);
		DEBUG(m_comparator.getDebug());
		return ret;
    }


    /**
     *  Use  TableParams object to initialize comparison fields and types
     */
    protected void initMerge() {
        DEBUG("initMerge()");
        String[] fields = m_tableParams.getSort();
        IMBaseFieldManager aFieldManager = (IMBaseFieldManager) m_fieldManager;
        m_comparator = new IMResultComparator(fields, aFieldManager);
        DEBUG("END initMerge");
        return;
    }



    protected String getFieldValue(String fieldName, String defaultValue) {
        return super.getFieldValue(fieldName, defaultValue);
    }


    protected String[] getFieldValues(String fieldName) {
        return super.getFieldValues(fieldName);
    }

}
