package mellevex.imtables;

import java.util.Set;

/**
 * What a field manager knows of one field (colid).
 */
class FieldDescriptor
{
    /** Column name(s), several ones separated by ','. */
    String m_dbname;
    /** "CHAR", "INT" or "FLOAT". */
    String m_dbtype;
    String m_uiname;
    /** Value representation, several ones joined by '_' (e.g. "DA_TM"). */
    String m_vr;
    /** Default sort direction of the field ("a_", "d_" or ""). */
    String m_defsort;
    /** Tables holding the field. */
    Set<String> m_tableNames;

    FieldDescriptor()
    {
    }

    public String toString()
    {
        return "(dbName=\"" + m_dbname + "\", uiName=\"" + m_uiname + "\")";
    }
}
