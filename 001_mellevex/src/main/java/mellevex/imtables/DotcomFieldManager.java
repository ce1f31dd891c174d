/*
 * Field manager built from the FIELDSTBL and TYPESTBL tables with RSRC as an extra field. RSRC is
 * not sortable, and filters default ARCS to "0:".
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

import java.util.Properties;

public class DotcomFieldManager extends IMFieldManager{

    public DotcomFieldManager(String colID){
        super( IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), colID, new String[]{"RSRC"});
        m_filterMode = -10;
    }

	public boolean isSortable(String id){
		return !"RSRC".equals(id);
	}

    public String createFilterClause(Properties filterProps, String [] indexUIDs){
        boolean removeZeroSets = false;
    	if (! filterProps.containsKey("ARCS") )
    	{
    		// Temporary default, removed after building the clause so the caller's properties stay
    		// unchanged.
    		filterProps.setProperty("ARCS","0:");
    		removeZeroSets = true;
    	}
        String clause = super.createFilterClause(filterProps, indexUIDs);
        if(removeZeroSets){
            filterProps.remove("ARCS");
		}
        return clause;
    }
}
