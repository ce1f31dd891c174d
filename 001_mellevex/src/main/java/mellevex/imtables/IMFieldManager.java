/*
 * Field manager limited to the given table names and extra column IDs. It adds sort and filter
 * rules and builds a DICOM query string from field/value pairs. Each constructor passes down to
 * the four-argument one, which stores the table names and extra fields before calling
 * initFieldManager. Any exception from the base initialisation is logged and swallowed, so
 * construction always finishes.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Uses the fields and types tables.
 */
public class IMFieldManager extends IMBaseFieldManager implements DCMFilter {

    public static final String SUB_LEVEL_REPORT = "REPORT";
    public static final String SUB_LEVEL_OBJECT = "OBJECT";

    /************************************************************************************
     *** MANAGER INITIALISATION
     ************************************************************************************/

    @Override
    protected String createOrClauseFromTableNames() {
        // Builds an OR predicate; for example, tables {"Logs"} and extras {"X"} give " or
        // TABLENAME='Logs' or COLID='X'", and then "(TABLENAME='Logs' or COLID='X')".
        String orClause = "";
        if (m_tableNames != null) {
            for (int i = 0; i < m_tableNames.length; i++) {
                orClause += " or TABLENAME='" + m_tableNames[i] + "'";
            }
        }
        if (m_extraFields != null) {
            for (int i = 0; i < m_extraFields.length; i++) {
                orClause += " or COLID='" + m_extraFields[i] + "'";
            }
        }
        if (!"".equals(orClause)) {
            // substring(4) removes the leading " or "; when both arrays are null or empty, the
            // empty string is returned.
            orClause = "(" + orClause.substring(4) + ")";
        }
        return orClause;
    }

    @Override
    protected void initFieldManager(String fieldsTblName, String typesTblName) {
        try {
            super.initFieldManager(fieldsTblName, typesTblName);
            Set tableNames = new HashSet();
            tableNames.add("Dcobject");
            tableNames.add("QR");
        } catch (Throwable t) {
            // The failure is only logged; the manager is kept in whatever state the base init
            // reached.
            Helper.DEBUG("IMFieldManager.initIMFieldManager", Helper.throwable2String(t));
        }
    }

    public IMFieldManager() {
        this(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"));
    }

    public IMFieldManager(String fieldsTblName, String typesTblName) {
        this(fieldsTblName, typesTblName, (String[]) null, (String[]) null);
    }

    public IMFieldManager(String fieldsTblName, String typesTblName, String[] tableNames) {
        this(fieldsTblName, typesTblName, tableNames, (String[]) null);
    }

    public IMFieldManager(String fieldsTblName, String typesTblName, String tableName) {
        this(fieldsTblName, typesTblName, new String[] { tableName }, (String[]) null);
    }

    public IMFieldManager(String fieldsTblName, String typesTblName, String[] tableNames, String[] extraFields) {
        m_tableNames = tableNames;
        m_extraFields = extraFields;
        initFieldManager(fieldsTblName, typesTblName);
    }

    public IMFieldManager(String fieldsTblName, String typesTblName, String tableName, String[] extraFields) {
        this(fieldsTblName, typesTblName, new String[] { tableName }, extraFields);
    }

    @Override
    public boolean isSortable(String fieldId) {
        Set tableNames = getTableNames(fieldId);
        // A field with no known tables is not sortable.
        if (tableNames == null)
            return false;
        // A field found only in Dcobject is not sortable; one in Dcobject and some other table is
        // sortable.
        if (tableNames.size() == 1 && tableNames.contains("Dcobject"))
            return false;
        return true;
    }

    @Override
    public boolean isFilterable(String fieldId) {
        // Every field except IMSZ is filterable.
        return !"IMSZ".equals(fieldId);
    }

    public String getFieldSubLevel(String objectId) {
        // STAT, SCHD and PRST are report-level; every other ID, including null, is object-level.
        if ("STAT".equals(objectId) || "SCHD".equals(objectId) || "PRST".equals(objectId))
            return SUB_LEVEL_REPORT;
        return SUB_LEVEL_OBJECT;
    }

    public String getDicomQueryEntry(String value, String fieldId) {
        String group = getDicomTag(fieldId);
        // DATE always uses this combined group, whatever its own tag is.
        if ("DATE".equals(fieldId))
            group = "0008,0020_0008,0030";
        // Fields with no tag add nothing to the query.
        if (group == null || "".equals(group))
            return "";
        return IMType.getTypeFor(fieldId, getVR(fieldId)).createQRClause(group, value);
    }

    public String getDicomQuery(Properties ftable) {
        String retval = "";
        // Entries are joined in enumeration order with no separator added here, so each clause
        // must carry its own delimiters.
        for (Enumeration enum1 = ftable.propertyNames(); enum1.hasMoreElements();) {
            String fieldId = (String) enum1.nextElement();
            String value = ftable.getProperty(fieldId);
            retval += getDicomQueryEntry(value, fieldId);
        }
        return retval;
    }
}
