/*
 * Holds one view definition, assembled from the properties level_<name>, type_<name> and
 * query_<name>. Its ordering by level and then by name sets the order in which SqlViews creates
 * views.
 */
package cases;

import mellevex.util.IMProperties;

class ViewDesc implements Comparable<ViewDesc> {
    public final String m_sName;
    public final String m_sQuery;
    public final int m_iLevel;
    public final boolean m_bGenerated;

    ViewDesc(IMProperties props, String sName)  {
        m_sName = sName;
        int iLevel = 0;
        try {
            // A level that is missing or not a number gives 0.
            iLevel = Integer.parseInt(props.getProperty("level_" + sName, "0"));
        } catch (Throwable t) {
            // level not filled in, defaults to 0.
        }
        m_iLevel = iLevel;
        m_bGenerated = "generated".equals(props.getProperty("type_" + sName));
        // An explicit query always wins. A generated view without one uses the name up to its
        // first underscore as the source table, so "Orders_V" reads from "Orders". A plain view
        // without a query is rejected.
        if (props.containsKey("query_" + sName)) {
            m_sQuery = props.getProperty("query_" + sName);
        } else if (m_bGenerated) {
            int iUnderscore = sName.indexOf('_');
            if (iUnderscore < 0) {
                throw new RuntimeException("Incorrect definition of view \"" + sName + "\", default query definition could not be determined");
            }
            m_sQuery = sName.substring(0,iUnderscore);
        } else {
            throw new RuntimeException("Incorrect definition of view \"" + sName + "\", query definition is mandatory for plain definitions");
        }
    }

    @Override
    public int compareTo(ViewDesc other)
    {
        // Ties in level fall back to the name, so two distinct views never compare equal in the
        // TreeSet.
        int iCompare = m_iLevel - other.m_iLevel;
        if (0 == iCompare) {
            iCompare = m_sName.compareTo(other.m_sName);
        }
        return iCompare;
    }
}
