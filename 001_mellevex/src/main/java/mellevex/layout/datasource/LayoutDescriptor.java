/*
 * Keeps a static registry of layout descriptors. Each descriptor ties a layout type to its pages,
 * a table and a numeric list type, and can be looked up by any of these four keys. The static
 * initializer registers the known layouts once at class load, reading most table names from the
 * environment through IMEnvBase, and adds one alias to the equivalency map. Lookups by layout type
 * first shorten the name with LayoutPart.getShortLayoutType and then swap it for its registered
 * alias, so an aliased name finds its target's descriptor.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LayoutDescriptor
{
	/**
	 * The four maps share the same descriptor objects; a key registered twice keeps only the later
	 * descriptor, since put replaces the earlier entry.
	 */
	private static Map<String,LayoutDescriptor> LOT2LDMAP = new HashMap<String,LayoutDescriptor>(); // hashmap mapping Layouttypes to Layout Descriptors
	private static Map<String,LayoutDescriptor> P2LDMAP = new HashMap<String,LayoutDescriptor>();  // hashmap mapping pages to Layout Descriptors
	private static Map<String,LayoutDescriptor> T2LDMAP = new HashMap<String,LayoutDescriptor>();  // hashmap mapping tables to Layout Descriptors
	private static Map<Integer,LayoutDescriptor> LT2LDMAP = new HashMap<Integer,LayoutDescriptor>();  // hashmap mapping Listtypes to Layout Descriptors
	/**
	 * Only consulted in getShortEquivalent; registerLayout does not touch it.
	 */
	private static Map<String,String> EQUIVALENCYMAP =  new HashMap<String,String>();  // hashmap mapping equivalent layout types to registered ones

	static
	{ // layoutType:name of layout, page: name of the page, table name of table, listType
		registerLayout("schDevice"    ,"/scheduler/devices.jsp"                ,IMEnvBase.getEnv("SCHEDULERDEVICETBL") ,5);
		registerLayout("schFacility"  ,"/scheduler/facilities.jsp"             ,IMEnvBase.getEnv("SCHEDULERFACILITYTBL") ,4);
		registerLayout("schInsurer"   ,"/scheduler/insurers.jsp"               ,IMEnvBase.getEnv("SCHEDULERINSURERTBL") ,7);
		// schLog is the only entry registered as strict and the only one with a fixed table name
		// rather than an environment lookup.
		registerLayout("schLog"       ,new String[]{"/imadmin/logs.jsp"}       ,"LogView",9, true);
		registerLayout("schOrder"     ,new String[]{"/scheduler/orders.jsp","/scheduler/getstate.jsp"}       ,IMEnvBase.getEnv("SCHEDULERORDERTBL"),3);
		registerLayout("schPatient"   ,"/scheduler/patients.jsp"               ,IMEnvBase.getEnv("SCHEDULERPATIENTTBL"),2);
		registerLayout("schProcedure" ,"/scheduler/procedures.jsp"             ,IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"),6);
		registerLayout("schReferrer"  ,"/scheduler/referrers.jsp"              ,IMEnvBase.getEnv("SCHEDULERREFERRERTBL"),8);
		registerLayout("schICD9"      ,"/scheduler/ICD9.jsp"                   ,IMEnvBase.getEnv("SCHEDULERICD9TBL"),10);
		registerLayout("devicecat"    ,"/imadmin/dicom.jsp"                    ,IMEnvBase.getEnv("DEVICECATTBL"),14);
		registerLayout("pacsStudy"    ,"/cases/index.jsp"                      ,IMEnvBase.getEnv("STUDYTBL"),0);
		registerLayout("job"          ,"/imadmin/jobs.jsp"                     ,IMEnvBase.getEnv("JOBTBL"),13);
		registerLayout("subjob"       ,"/imadmin/subjobs.jsp"                  ,IMEnvBase.getEnv("SUBJOBTBL"),12);
		registerLayout("task"         ,"/imadmin/tasksnew.jsp"                    ,IMEnvBase.getEnv("TASKTBL"),11);
		// A layout type whose short form is schPrint has no descriptor of its own and resolves to
		// the schOrder descriptor.
		EQUIVALENCYMAP.put("schPrint","schOrder");
	}

	/**
	 * Single-page shorthand: wraps the page in a one-element array.
	 */
	static void registerLayout(String layoutType, String page, String table, int listType)
		{registerLayout(layoutType, new String[]{page},table, listType);}
	
	/**
	 * Defaults bStrict to false.
	 */
	static void registerLayout(String layoutType, String[] pages, String table, int listType)
		{registerLayout(layoutType, pages, table, listType, false);}
	
	/**
	 * Builds one descriptor and files it under its layout type, each of its pages, its table and
	 * its boxed list type; a page or table already registered is taken over by this descriptor.
	 */
	static void registerLayout(String layoutType, String[] pages, String table, int listType, boolean bStrict)
		{
		LayoutDescriptor ld = new LayoutDescriptor(layoutType, pages, table, listType,bStrict);
		LOT2LDMAP.put(layoutType,ld);
		for(int i =0;i<pages.length;i++)
			P2LDMAP.put(pages[i],ld);
		T2LDMAP.put(table,ld);
		LT2LDMAP.put(new Integer(listType),ld);
		}

	public final String m_slayoutType;
	public final List<String> m_lpages;
	public final String m_stable;
	public final int    m_ilistType;
	public final boolean m_bStrict;  // are the layout type and page name unambiguous

public static LayoutDescriptor getLD4LayoutType(String layouttype)
	{
	return LayoutDescriptor.LOT2LDMAP.get(getShortEquivalent(layouttype));
	}

/**
 * The returned sets are keySet views backed by the static maps, so removing an element from them
 * removes that registration.
 */
public static Set<String> getKnownLayoutTypes(){ return LayoutDescriptor.LOT2LDMAP.keySet();}

/**
 * Returns true when DBLayoutFactory lists the table among the tables of any known layout type;
 * null results are skipped and the first match ends the loop.
 */
public static boolean isTableLayoutEdited(String table){
	for(String slayout:LayoutDescriptor.getKnownLayoutTypes() ) {
		String[] lt = DBLayoutFactory.getTablesInLayout(null, slayout);
		if (lt !=null && Arrays.asList(lt).contains(table)) return true;
	}
	return false;
}

/**
 * Boxes the int for the Integer-keyed map; Integer compares by value, so a freshly boxed key still
 * matches.
 */
public static LayoutDescriptor getLD4ListType(int listType) 
	{
	return  getLD4ListType(new Integer(listType));
	}

public static LayoutDescriptor getLD4ListType(Integer listType)
	{
	return LayoutDescriptor.LT2LDMAP.get(listType);
	}

public static Set<Integer> getKnownListTypes(){ return LayoutDescriptor.LT2LDMAP.keySet();}

public static LayoutDescriptor getLD4Page(String page)
	{
	return LayoutDescriptor.P2LDMAP.get(page);
	}

public static Set<String> getKnownPages(){ return LayoutDescriptor.P2LDMAP.keySet();}

public static LayoutDescriptor getLD4Table(String table)
	{
	return LayoutDescriptor.T2LDMAP.get(table);
	}

public static Set<String> getKnownTables(){ return LayoutDescriptor.T2LDMAP.keySet();}

/**
 * Unknown names pass through after shortening, so lookups with them simply miss in the maps.
 */
public static String getShortEquivalent(String longName)
	{ // if layout types are equivalent allow lookup in the hashtable
	String tmpName=LayoutPart.getShortLayoutType(longName);
	if( LayoutDescriptor.EQUIVALENCYMAP.containsKey(tmpName) )
		tmpName = LayoutDescriptor.EQUIVALENCYMAP.get(tmpName);
	return tmpName;
	}


	/**
	 * Copies the page array into a new list, so later changes to the caller's array do not reach
	 * the descriptor.
	 */
	private LayoutDescriptor(String layoutType, String[] pages, String table, int listType, boolean bStrict)
{
	m_slayoutType= layoutType;
	m_lpages = new ArrayList<String>();
	m_lpages.addAll(Arrays.asList(pages));
	m_ilistType = listType;
	m_stable = table;
	m_bStrict = bStrict;
}


/**
 * True for a registered layout type (after shortening and alias resolution) or the exact string
 * generic; generic is compared against the raw argument, not the shortened form.
 */
public static boolean isLayoutTypeDBType(String layoutType)
{
	return LayoutDescriptor.getKnownLayoutTypes().contains(getShortEquivalent(layoutType)) ||
		"generic".equals(layoutType);
}
}
