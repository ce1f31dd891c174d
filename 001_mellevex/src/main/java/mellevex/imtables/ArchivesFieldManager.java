/*
 * Field manager for archive queries: its mode, one of the four public constants, picks the table
 * list from ARCHIVE_TABLES that is handed to the parent along with RSRC.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

import java.util.Properties;

public class ArchivesFieldManager extends IMFieldManager {
    public static int EP_ARCHIVES = 0;
    public static int QR_ARCHIVES = 1;
    public static int ALL_ARCHIVES = 2;
    public static int AUTORETRIEVES = 3;
    static String[][] ARCHIVE_TABLES = {{"Archive"}, {"QR"}, {"Archive", "QR"}, {"Archive", "QR"}};
    int m_mode;

    /** Creates a new instance of ArchivesFieldManager */
    public ArchivesFieldManager(int mode) {
	// mode indexes ARCHIVE_TABLES directly, so values outside 0 to 3 throw
	// ArrayIndexOutOfBoundsException.
	super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
	    ARCHIVE_TABLES[mode], new String[] {"RSRC"});
	m_filterMode = -10;
	m_mode = mode;
    }

    public boolean isSortable(String colid) {
	return false == "RSRC".equals(colid);
    }

    public String createFilterClause(java.util.Properties filters, String[] ARSTypes) {
	// without an ARCS filter a temporary dummy one is set
	// while the clause is built
	boolean needsDummy = !filters.containsKey("ARCS");
	// The dummy ARCS entry goes into the caller's own Properties and is removed after the parent
	// call, so the map is changed while the call runs.
	if (needsDummy) filters.setProperty("ARCS", "0:");

	String ret = super.createFilterClause(filters, ARSTypes);

	if (needsDummy) filters.remove("ARCS");
	return ret;
    }

    public int getMode() {
	return m_mode;
    }
}
