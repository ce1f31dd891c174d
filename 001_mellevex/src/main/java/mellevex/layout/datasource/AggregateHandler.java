/*
 * Accumulates one aggregate (sum, min, max, lexmin, lexmax, avg or count) of a macro's values in a
 * list of slots, with one slot per display of the aggregate's container. macroAccessed adds each
 * macro value to a slot, getValue reads the current slot, and a read followed by the next
 * pointerAltered or macroAccessed call moves to a fresh slot. Every list is grown in step by
 * step(), so all six always have the same length.
 */
package mellevex.layout.datasource;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates the values of one macro for the container that displays the aggregate.
 */
class AggregateHandler {
    /**
     * True when the aggregated macro precedes the container, so its values for a slot arrive
     * before the aggregate is read.
     */
    private final boolean m_bPostDisplay;

    public final String m_sDispID;
    public final String m_sAggregatedID;
    private final String m_sAggregateFunction;

    /**
     * Index of the current slot; -1 only inside reset and the constructor, before step() moves it
     * to 0.
     */
    private int m_ipointer = -1;
    /**
     * Set by a read of the aggregate; the next pointer change then opens a new slot instead of
     * reusing the current one.
     */
    private boolean m_bAccessed = false;

    List<Long>    m_sums      = new ArrayList<Long>();
    List<String>  m_lexMins   = new ArrayList<String>();
    List<String>  m_lexMaxs   = new ArrayList<String>();
    List<Integer> m_mins      = new ArrayList<Integer>();
    List<Integer> m_maxs      = new ArrayList<Integer>();
    List<Integer> m_counts    = new ArrayList<Integer>();

    /**
     * Slot contents are not cleared, so a pass after reset reads the earlier slots from slot 0
     * onward, and macroAccessed adds to them.
     */
    public void reset() {
        m_ipointer  = -1;
        step();
        m_bAccessed = false;
    }

    public AggregateHandler(FieldPointer fptr) {
        if (fptr.m_sAggregateFunction == null || fptr.m_smacroID == null) {
            throw new RuntimeException("Invalid instantiation of AggregateHelper ("+fptr+").");
        }
        m_sAggregateFunction = fptr.m_sAggregateFunction;
        if (fptr.m_container == null) {
            throw new RuntimeException("Invalid instantiation of AggregateHelper (container is undefined).");
        }
        m_sDispID = fptr.m_container.getID();
        m_sAggregatedID = fptr.m_smacroID;

        LayoutPart aggregatedDescendant = fptr.m_container.getRoot().getDescendant(m_sAggregatedID);
        if (aggregatedDescendant == null) {
            throw new RuntimeException("Aggregated macro ("+m_sAggregatedID+") not found.");
        }
        // Decides whether a macro value lands in the current slot or the previous one; see
        // macroAccessed.
        m_bPostDisplay = aggregatedDescendant.preceeds(fptr.m_container);
        reset();
    }

    private String strMax(String s1, String s2) {
        // Null means the slot has no string yet; s2 is never null because macroAccessed turns null
        // into "".
        if(s1 == null) return s2;
        return s1.compareTo(s2) > 0 ? s1 : s2;
    }

    private String strMin(String s1, String s2) {
        if(s1 == null) return s2;
        return s1.compareTo(s2) > 0 ? s2 : s1;
    }

    public void macroAccessed(String sval) {
        pointerAltered();
        // an aggregated macro shown after the aggregate belongs to the current slot, otherwise to the previous one
        int realpointer = m_bPostDisplay ? m_ipointer : m_ipointer-1;
        if (realpointer < 0) {
            // Reached when the macro follows the container but no slot has been read yet (pointer
            // 0, realpointer -1).
            throw new RuntimeException("");
        }
        if (sval == null) {
            sval = "";
        }
        try {
            int ival = Integer.parseInt(sval);
            // Long plus int is computed as long, so the sum does not wrap at the int range.
            m_sums.set(realpointer, new Long(m_sums.get(realpointer)+ival));
            m_mins.set(realpointer, Math.min(m_mins.get(realpointer), ival));
            m_maxs.set(realpointer, Math.max(m_maxs.get(realpointer), ival));
        }
        catch (NumberFormatException nfe) {
            // Parsing "" also fails, so a null value throws for the functions in NUMAGGREGATES;
            // other functions skip only the numeric lists.
            if (FieldPointer.NUMAGGREGATES.contains(m_sAggregateFunction)) {
                throw new RuntimeException("Non-integer value (" + sval + ") aggregated: " + m_sAggregateFunction
                                           + " in "+m_sDispID);
            }
        }
        // String and count updates run for every value, numeric or not.
        m_lexMins.set(realpointer, strMin(m_lexMins.get(realpointer), sval));
        m_lexMaxs.set(realpointer, strMax(m_lexMaxs.get(realpointer), sval));
        m_counts.set(realpointer, new Integer(m_counts.get(realpointer)+1));
    }

    public void pointerAltered() {
        if (!m_bAccessed) {
            return;
        }
        m_bAccessed = false;
        step();
    }

    /**
     * Grows all lists together so the new index is valid in each of them.
     */
    private void step() {
        m_ipointer++;
        while (m_ipointer >= m_sums.size()) {
            m_sums.add(new Long(0));
            m_mins.add(new Integer(Integer.MAX_VALUE));
            m_maxs.add(new Integer(Integer.MIN_VALUE));
            m_lexMins.add(null);
            m_lexMaxs.add(null);
            m_counts.add(new Integer(0));
        }
    }

    public void valueQueried() {
        m_bAccessed = true;
    }

    public String getValue() {
        valueQueried();
        if  ("max".equals(m_sAggregateFunction)) {
            // A slot with no numeric value yields the initial Integer.MIN_VALUE here and
            // Integer.MAX_VALUE for min.
            return ""+((long) m_maxs.get(m_ipointer));
        }
        else if ("min".equals(m_sAggregateFunction)) {
            return ""+((long) m_mins.get(m_ipointer));
        }
        else if ("lexmax".equals(m_sAggregateFunction)) {
            return m_lexMaxs.get(m_ipointer);
        }
        else if ("lexmin".equals(m_sAggregateFunction)) {
            return m_lexMins.get(m_ipointer);
        }
        else if ("sum".equals(m_sAggregateFunction)) {
            return ""+((long) m_sums.get(m_ipointer));
        }
        else if ("avg".equals(m_sAggregateFunction)) {
            // With a count of 0 this is 0f/0f, giving "NaN".
            return ""+(m_sums.get(m_ipointer).floatValue()/m_counts.get(m_ipointer).floatValue());
        }
        else if ("count".equals(m_sAggregateFunction)) {
            return ""+((long) m_counts.get(m_ipointer));
        }
        return "Invalid aggregate: "+m_sAggregateFunction;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AggregateHandler)) {
            return false;
        }
        AggregateHandler ah = (AggregateHandler) o;
        // The aggregate function takes no part, so handlers for the same container and macro are
        // equal.
        return m_sDispID.equals(ah.m_sDispID) && m_sAggregatedID.equals(ah.m_sAggregatedID);
    }

    @Override
    public int hashCode() {
        return m_sDispID.hashCode() + m_sAggregatedID.hashCode();
    }
}
