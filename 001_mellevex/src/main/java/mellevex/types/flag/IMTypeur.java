package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * class IMTypeur
 *
 * <ul>
 * <li>As its supertype IMTypeFlag, IMTypeur stands for the Mellevex
 *     rights type. Each right is a single character of the flag value.
 * </ul>
 */
public class IMTypeur extends IMTypeFlag {

public static final String FORCEDON = "on";
public static final String NONFORCED = "";
public static final String FORCEDOFF = "off"; 

static final String RIGHTSFORCECFG1 = IMEnvBase.getEnv("CONF") + "/rightsForce.cfg"; 
static final String RIGHTSFORCECFG2 = IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/flag/rightsForce.cfg";
static final DualPropsConfigReader RIGHTSFORCECFG = 
	new DualPropsConfigReader(RIGHTSFORCECFG1, RIGHTSFORCECFG2);

/**
 * Maps each flag character to its display name. Tree sorting and HTML output look every right up
 * here.
 */
static Properties RIGHTS = new Properties();

static Map<String, Set<String>> /* map from right to the rights depending on it */ RIGHTSDEPENDENCIES;
static Map<String, Set<String>> /* map from right to the rights it implies */ RIGHTSIMPLICATIONS;

public static final String ADMIN_RIGHT = "A";
public static final String BILLING_RIGHT = "B";
public static final String COPY_RIGHT = "C";
public static final String DELETE_RIGHT = "D";
public static final String EDIT_RIGHT = "E";
public static final String FORWARD_EXPORT_RIGHT = "F";
public static final String SET_STATUS_RIGHT = "G";
public static final String SCHEDULING_RIGHT = "H";
public static final String LIST_SAVING_RIGHT = "I";
public static final String DICTATE_RIGHT = "J";
public static final String NOTE_RIGHT = "K";
public static final String LOGIN_RIGHT = "L";
public static final String IMPORT_CD = "M";
public static final String SCAN_RIGHT = "N";
public static final String OPEN_RIGHT = "O";
public static final String DICOM_PRINT_RIGHT = "P";
public static final String CORRECTION_RIGHT = "Q";
public static final String REPORT_RIGHT = "R";
public static final String ARCHIVE_RIGHT = "S";
public static final String TRANSCRIBE_RIGHT = "T";
public static final String DUMP_RIGHT = "U";
public static final String SUPPORT_RIGHT = "@";
public static final String VIEW_MODIFY_RIGHT = "W";

public static final String SCHEDULER_DOUBLE_BOOKING_RIGHT = "b";
public static final String SCHEDULER_CHECK_IN_OUT_RIGHT = "c";
public static final String SCHEDULER_DELETE_ORDER_PATIENT_RIGHT = "d";
public static final String SCHEDULER_BILLING_RIGHT = "e";
public static final String USE_GROUP_RIGHTS = "g";
public static final String SCHEDULER_CREATE_EDIT_INSURER_RIGHT = "i";
public static final String SEE_LOG_RIGHT = "l";
public static final String SCHEDULER_CREATE_EDIT_ORDER_RIGHT = "o";
public static final String SCHEDULER_CREATE_EDIT_PATIENT_RIGHT = "p";
public static final String SCHEDULER_CREATE_EDIT_REFERRER_RIGHT = "r";
public static final String SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT = "s";
public static final String SCHEDULER_CANCEL_RIGHT = "x";
public static final String SCHEDULER_VIEW_CALENDAR_RIGHT = "v";
	
// treat it as a ordered string instead of a definite list
static String[] RIGHT_ORDER = new String[] {	
/* 00 */ USE_GROUP_RIGHTS, 
/* 01 */ ADMIN_RIGHT, 
/* 02 */ ARCHIVE_RIGHT,
/* 03 */ BILLING_RIGHT, 
/* 04 */ CORRECTION_RIGHT,
/* 05 */ IMPORT_CD,
/* 06 */ SEE_LOG_RIGHT,
/* 07 */ DELETE_RIGHT, 
/* 08 */ DICTATE_RIGHT, 

/* 09 */ EDIT_RIGHT, 
/* 10 */ FORWARD_EXPORT_RIGHT,
/* 11 */ NOTE_RIGHT,
/* 12 */ OPEN_RIGHT,
/* 13 */ REPORT_RIGHT,
	
/* 14 */ SET_STATUS_RIGHT,
/* 15 */ TRANSCRIBE_RIGHT,	
/* 16 */ DICOM_PRINT_RIGHT,
/* 17 */ SCHEDULING_RIGHT, 
/* 18 */ VIEW_MODIFY_RIGHT, 
/* 19 */ DUMP_RIGHT, 
/* 20 */ COPY_RIGHT,
/* 21 */ LIST_SAVING_RIGHT,
/* 22 */ SUPPORT_RIGHT, 
/* 23 */ SCAN_RIGHT,

/* 24 */ SCHEDULER_CREATE_EDIT_ORDER_RIGHT, 
/* 25 */ SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, 
/* 26 */ SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,
/* 27 */ SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT, 
/* 28 */ SCHEDULER_DOUBLE_BOOKING_RIGHT, 
/* 29 */ SCHEDULER_CHECK_IN_OUT_RIGHT, 
/* 30 */ SCHEDULER_CANCEL_RIGHT, 
/* 31 */ SCHEDULER_BILLING_RIGHT,
/* 32 */ SCHEDULER_VIEW_CALENDAR_RIGHT, 
/* 33 */ SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,
/* 34 */ SCHEDULER_CREATE_EDIT_INSURER_RIGHT,
	
};

// number of checkbox columns per table row
private static final int INPUT_COLS = 4;

static {
	
	RIGHTS.setProperty(USE_GROUP_RIGHTS, "Use Group Rights");
	
	RIGHTS.setProperty(ADMIN_RIGHT, "Admin");
	RIGHTS.setProperty(ARCHIVE_RIGHT, "Archive");
	RIGHTS.setProperty(BILLING_RIGHT, "Accounting"); 
	RIGHTS.setProperty(CORRECTION_RIGHT, "Correction");
	
	RIGHTS.setProperty(DELETE_RIGHT, "Delete");
	RIGHTS.setProperty(EDIT_RIGHT, "Edit study");
	RIGHTS.setProperty(FORWARD_EXPORT_RIGHT, "Forward/Export"); 
	RIGHTS.setProperty(OPEN_RIGHT, "Open");
	RIGHTS.setProperty(REPORT_RIGHT, "Approve");
	RIGHTS.setProperty(SET_STATUS_RIGHT, "Set Status");
	RIGHTS.setProperty(TRANSCRIBE_RIGHT, "Edit report");
	
	RIGHTS.setProperty(DICOM_PRINT_RIGHT, "DICOM Printing");
	RIGHTS.setProperty(SCHEDULING_RIGHT, "Scheduling");
	RIGHTS.setProperty(VIEW_MODIFY_RIGHT, "Worklist Configuration");

	RIGHTS.setProperty(LIST_SAVING_RIGHT, "Create View");
	RIGHTS.setProperty(DUMP_RIGHT, "Dump");
	RIGHTS.setProperty(NOTE_RIGHT, "Note");
	RIGHTS.setProperty(IMPORT_CD, "CD importing");
	RIGHTS.setProperty(DICTATE_RIGHT, "Dictate");
	RIGHTS.setProperty(COPY_RIGHT, "Copy");
	RIGHTS.setProperty(SUPPORT_RIGHT, "Support");
	RIGHTS.setProperty(SCAN_RIGHT, "Scan");
	
	RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_ORDER_RIGHT, "Edit Orders");
	RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, "Edit Patients");		
	RIGHTS.setProperty(SCHEDULER_DELETE_ORDER_PATIENT_RIGHT, "Delete Orders/Patients");
	RIGHTS.setProperty(SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT, "Schedule Orders");
	RIGHTS.setProperty(SCHEDULER_DOUBLE_BOOKING_RIGHT, "Double Booking");
	RIGHTS.setProperty(SCHEDULER_CHECK_IN_OUT_RIGHT, "Check In/Out Patient");
	RIGHTS.setProperty(SCHEDULER_CANCEL_RIGHT, "Cancel Orders");
	RIGHTS.setProperty(SEE_LOG_RIGHT, "Display Logs");
	RIGHTS.setProperty(SCHEDULER_BILLING_RIGHT, "Edit Billing Data");
	RIGHTS.setProperty(SCHEDULER_VIEW_CALENDAR_RIGHT, "View Calendar");
	RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, "Edit Referring Physicians");
	RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_INSURER_RIGHT, "Edit Insurance Providers");
	
	RIGHTSDEPENDENCIES = new HashMap<String, Set<String>>();
	// Key is the parent right; a "!" prefix means the listed rights depend on the parent being
	// off.
	Set<String> list;
	
	// the key is the parent right, the set holds the rights depending on it
	// a key starting with "!" means the rights depend on the parent being off
	// ex: all individual rights depend on USE_GROUP_RIGHTS being off
	list = new HashSet<String>();
	list.addAll(Arrays.asList(new String[] {
			ADMIN_RIGHT,
			ARCHIVE_RIGHT,
			BILLING_RIGHT, 
			DELETE_RIGHT, 
			CORRECTION_RIGHT,
			EDIT_RIGHT,
			FORWARD_EXPORT_RIGHT,
			SET_STATUS_RIGHT,
			TRANSCRIBE_RIGHT,
			IMPORT_CD,
			VIEW_MODIFY_RIGHT,
			LIST_SAVING_RIGHT,
			SUPPORT_RIGHT,
			OPEN_RIGHT,
			SCAN_RIGHT,
			SCHEDULING_RIGHT, 
			DUMP_RIGHT, 
			COPY_RIGHT,
			SEE_LOG_RIGHT	
	}));
	RIGHTSDEPENDENCIES.put("!"+USE_GROUP_RIGHTS, list);
	
	list = new HashSet<String>();
	list.addAll(Arrays.asList(new String[] {
			DICOM_PRINT_RIGHT,
	}));
	RIGHTSDEPENDENCIES.put(OPEN_RIGHT, list);
	
	list = new HashSet<String>();
	list.addAll(Arrays.asList(new String[] {
			SCHEDULER_BILLING_RIGHT, 
			SCHEDULER_CREATE_EDIT_ORDER_RIGHT,
			SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, 
			SCHEDULER_DELETE_ORDER_PATIENT_RIGHT, 
			SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
			SCHEDULER_DOUBLE_BOOKING_RIGHT, 
			SCHEDULER_CHECK_IN_OUT_RIGHT,  
			SCHEDULER_CANCEL_RIGHT,
			SCHEDULER_VIEW_CALENDAR_RIGHT, 
			SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,
			SCHEDULER_CREATE_EDIT_INSURER_RIGHT,
	}));
	RIGHTSDEPENDENCIES.put(SCHEDULING_RIGHT, list);
	list = new HashSet<String>();
	
	list.addAll(Arrays.asList(new String[] {
			REPORT_RIGHT,
			DICTATE_RIGHT,
			NOTE_RIGHT			
	}));
	RIGHTSDEPENDENCIES.put(TRANSCRIBE_RIGHT, list);
	
	// left hand side represents rights which implies all rights in right hand side
	RIGHTSIMPLICATIONS = new HashMap<String, Set<String>>();
	
}

/**
 * Returns the display name of a right.
 * 
 * @param   right the right's flag character
 * @return  java.lang.String name of the right, or null if unknown
 */
public static String getRightName(String right) {
	return RIGHTS.getProperty(right);
}

static IMProperties getRightsForcedState() {
	IMProperties p = RIGHTSFORCECFG.getProperties();	
	// force off every right whose license requirement is not met
	for (String right : LICENSES_NEEDED.keySet()) {
		for (Integer license : LICENSES_NEEDED.get(right)) {
			// positive license means should have
			// negative license means should not have
			boolean shouldForceOff = (license > 0 != TabBean.hasLicense(Math.abs(license)));			
			if (shouldForceOff) {
				// A failed license overrides whatever the configuration file says for the right,
				// even "on". One failing license is enough, hence the break.
				p.setProperty(right, FORCEDOFF); break;
			}
		}
	}
	return p;
}

/**
 * Returns the forced state of a right: FORCEDON, FORCEDOFF, NONFORCED
 * or a rule starting with "=" or "~".
 * 
 * @param p forced states, read from the configuration if null
 * @param right the right to look up
 * @return the forced state of the right
 */
public static String getRightForcedState(IMProperties p, String right) {
	// A null p rereads the configuration and repeats the license check on every call. Loops
	// therefore pass the properties in once.
	if (p == null) p = IMTypeur.getRightsForcedState();
	// Rights absent from the configuration count as NONFORCED.
	return p.getProperty(right, NONFORCED);
}

/**
 * Evaluates a forced state rule against the rights gathered so far.
 * "=XYZ" grants the right if all of X, Y and Z are present,
 * "~XYZ" grants the right if any of them is missing.
 * 
 * @param forced the forced state rule
 * @param rights rights gathered so far
 * @return true if the rule grants the right
 */
private static boolean shouldGrantRight(String forced, StringBuffer rights) {		
	
	// A rule needs at least one right after its sign. "on", "off" and any value with another first
	// character reach the false at the end.
	if (forced == null || forced.length() < 2) return false;
	
	// Example: "=AO" against gathered "AOS" grants; against "AS" it does not.
	if (forced.startsWith("=")) {				
		for (char c : forced.substring(1).toCharArray())
			if (rights.indexOf("" + c) < 0)
				return false; // need all rights			
		return true; // has all rights we need
	
	}  
	else if (forced.startsWith("~")) {
		for (char c : forced.substring(1).toCharArray())			
			if (rights.indexOf("" + c) < 0)
				return true; // if missing anyone, force			
		return false; // have all of them, so do not force
	}
	
	return false;
	
}

/**
 * Returns the given rights after forced states apply, appended in RIGHT_ORDER sequence within each
 * pass. Characters not in RIGHT_ORDER, such as "X", are dropped. Example: with nothing forced for
 * A or O, "OA" gives "AO". Rights forced "off" are never added. A right once appended is never
 * removed, so a "~" rule granted before its rights were gathered stays granted.
 */
public static String applyForcedRights(String rights) {
	
	IMProperties forcedRights = IMTypeur.getRightsForcedState();
	
	StringBuffer accumRights = new StringBuffer(RIGHT_ORDER.length);

	// true means a right was added, thus recalculate
	boolean dirty = true;
	
	// recalculate right closure
	while (dirty) {
		dirty = false;
		
		for (int i=0; i < RIGHT_ORDER.length; i++) {
			
			String right = RIGHT_ORDER[i];

			String forcedState = IMTypeur.getRightForcedState(forcedRights, right);
			// if forced on, push it into the stack
			// also, if right is already there, do nothing
			if (IMTypeur.FORCEDON.equals(forcedState)) {

				if (accumRights.indexOf(right)<0) {
					accumRights.append(right);
					dirty = true;
				}
				
			}
			
			else if ((IMTypeur.NONFORCED.equals(forcedState)
						&& rights.indexOf(right)!=-1)	// have rights
						
				|| IMTypeur.shouldGrantRight(forcedState, accumRights)) {

				if (accumRights.indexOf(right)<0) {
					accumRights.append(right);
					dirty = true;
				}
							
			}
			
		}
		
		
	}
	
	return accumRights.toString();
    
}


    /**
     * Display type of this IMTypeur class object. <code>displayLongText</code>
     * returns the names of the rights, one per line.
     * 
     * @param   value java.lang.String value of right(s)
     * @return  java.lang.String text to display for the rights
     * @see     mellevex.types.IMTypeBase#displayText(String)
     */
    public String displayLongText(String value) {
        
	    if ( null == value || 0 == value.length()) return "";
	    
	    String dispText = "";
	    for( int i=0; i<value.length(); ++i){
	        // Characters without a name are skipped. Example: "A@" gives "Admin\nSupport" once the
	        // leading newline is cut below.
	        String right = RIGHTS.getProperty(String.valueOf(value.charAt(i)));
	        
	        if (right != null) {
	            dispText = dispText + "\n" + right;
	        }
	    }
	    
	    if ( dispText.equals( "") == false) {
	        dispText = dispText.substring(1);
	    }
	    
	    return dispText;
	    
    }
    
public IMFilter getFilter(int comparison){
	
    if(comparison == -20)
      return new IMFilterSearch(comparison);
    
	return new IMFilterSearchSelect(comparison);
}

/**
 * Display type of this IMTypeur class object. <code>displayText</code>
 * returns a string representation of the rights.
 * 
 * @param   value java.lang.String value of right(s)
 * @return  java.lang.String text to display for the right
 * @see     mellevex.types.IMTypeBase#displayText(String)
 */
public String displayText(String value) {
    if ( null == value) return "";
    // Example: "A@" is shown as "AX".
    return Helper.replace(value, "@", "X");
}


// value = "a" "@" "a@" "@a" etc. etc.
public String input(String name, String value, boolean canModify, IMSession session, Properties attributes) throws IOException {	
        
    // check the url string, the group page builds the tree in group mode.
    // value includes the chosen rights for this user or group!
    String url = session.getDescribingURLString();    
    
    // The group page is recognised only by the describing URL containing "chgroup.jsp". On it the
    // tree leaves out USE_GROUP_RIGHTS.
    boolean isGroupPage = (url.indexOf("chgroup.jsp") != -1);
    
    RightsTree rt = new RightsTree(isGroupPage);
    
    // "@" is the support right - only shown to users having "@" or "X"
    if (session.regRights.indexOf("@") == -1 && session.regRights.indexOf("X") == -1)
    	rt.removeRight(SUPPORT_RIGHT, true);

    return rt.toHTML(name, value); 
    
}


    /**
     * @see mellevex.types.IMType#convertInput(Properties)
     */
    public String convertInput(Properties attributes) {
        // Concatenates every attribute value. Properties enumerates in hash order, so the order of
        // the result is unspecified. Each value is expected to be one right.
        StringBuffer rights = new StringBuffer();
        Enumeration e = attributes.propertyNames();
        while (e.hasMoreElements()){
            String propName = (String)e.nextElement();
            rights.append(attributes.getProperty(propName));
        }
        return rights.toString();
    }
    
    /**
     * Returns all rights except the use group rights flag
     * @return string with all these rights
     */
    public static String fullRight(){
        StringBuffer fullRights = new StringBuffer();
        // Starts at 1 to skip USE_GROUP_RIGHTS, so that right must stay at index 0 of RIGHT_ORDER.
        for (int i = 1; i < RIGHT_ORDER.length; i++)
        	fullRights.append(RIGHT_ORDER[i]);
        return fullRights.toString();
    }
    
    @Override
    public String[] enumValues() {
    
    	// Returns RIGHT_ORDER itself. Callers must not write to it, since it drives
    	// applyForcedRights, fullRight and tree building.
    	return RIGHT_ORDER;
    }
    
    
    RightsTree createRightsTree(boolean groupPage_b) {
    
    	return new RightsTree(groupPage_b);
    
    }

    public static void main(String[] args){
        new IMTypeur().createRightsTree(false).toHTML("URGT", "A@O");
    }


	/**
	 * Java runs static initializers in textual order, so this block must stay after the one that
	 * fills RIGHTSDEPENDENCIES. Line 484 reads that map; moved above it, the get returns null and
	 * class loading fails.
	 */
	private static Map<String, Set<Integer>> LICENSES_NEEDED;
	
	static {
		
		LICENSES_NEEDED = new HashMap<String, Set<Integer>>();
		
		Set<Integer> intSet;
		
		intSet = new HashSet<Integer>();
		intSet.add(Integer.valueOf(32));
		// All scheduler rights share this one set instance, and the four 512 rights below share
		// another. Adding to a set here changes the requirement for every right holding it.
		for (String right : RIGHTSDEPENDENCIES.get(SCHEDULING_RIGHT)) 
			LICENSES_NEEDED.put(right, intSet);
		
		intSet = new HashSet<Integer>();
		intSet.add(Integer.valueOf(512));
		LICENSES_NEEDED.put(REPORT_RIGHT, intSet);
		LICENSES_NEEDED.put(TRANSCRIBE_RIGHT, intSet);
		LICENSES_NEEDED.put(NOTE_RIGHT, intSet);
		LICENSES_NEEDED.put(DICTATE_RIGHT, intSet);
		
		// negative: only allowed without license 512
		intSet = new HashSet<Integer>();
		intSet.add(Integer.valueOf(-512));
		LICENSES_NEEDED.put(SET_STATUS_RIGHT, intSet);
		
		intSet = new HashSet<Integer>();
		intSet.add(Integer.valueOf(64));
		LICENSES_NEEDED.put(SCAN_RIGHT, intSet);
		
		
	}


class RightsTree {

	RightsTreeNode m_rootNode;
	Map<String, RightsTreeNode> m_nodeMap;
	
	final boolean m_bisGroupMode;
	
	void removeRight(String right, boolean flag) {

		if (m_nodeMap.containsKey(right) ) {
			
			m_nodeMap.get(right).remove(flag);
			m_nodeMap.remove(right);
			
		}

	}

	/**
	 * Called by <code>IMTypeur</code>
	 * @param isGroupPage_b
	 */
	RightsTree(boolean isGroupPage_b) { 
		
		m_bisGroupMode = isGroupPage_b;
		
		m_nodeMap = new HashMap<String, RightsTreeNode>();
		
		IMProperties forcedRights = IMTypeur.getRightsForcedState();
		
		// Save a copy of rights dependencies, because we will be modifying it
		Map<String, Set<String>> rightsDependencies_map = 
			new HashMap<String, Set<String>>(IMTypeur.RIGHTSDEPENDENCIES);		
		
		// Remove use group rights if group page
		if (isGroupPage_b)
			rightsDependencies_map.remove("!"+USE_GROUP_RIGHTS);
		
		// create dependency graph
		Map<String, Set<String>> rightsDependency_map = new HashMap<String, Set<String>>();
		
		// reverse the graph: child -> parents
		for (String parent : rightsDependencies_map.keySet()) {
			// The reversed map only tells which rights have a parent. Those are skipped at top
			// level and reached through their parent's recursion. On the group page "!g" is
			// removed first, so the individual rights get no parent and appear at top level. The
			// copied map shares its sets with RIGHTSDEPENDENCIES; only keys are removed from it,
			// never set contents.
			for (String child : rightsDependencies_map.get(parent)) { 
				if (!rightsDependency_map.containsKey(child)) {
					rightsDependency_map.put(child, new HashSet<String>());
				}
				rightsDependency_map.get(child).add(parent);
			}
		}
		
		// bootstrap
		m_rootNode = new RightsTreeNode(null, null);
		
		// populate m_rootNode tree recursively
		for (String right : RIGHT_ORDER) {			
			
			// rights depending on another right are added below their parent
			if (rightsDependency_map.containsKey(right)) continue; 
			
			// the use group rights flag is not shown on the group page
			if (!USE_GROUP_RIGHTS.equals(right) || !isGroupPage_b) {
				Map<String, RightsTreeNode> nodeMap = m_rootNode.addChild(right, rightsDependencies_map);
				m_nodeMap.putAll(nodeMap);
			}
		}

		// remove all forced rights
		for (String right : RIGHT_ORDER) {

			String state = IMTypeur.getRightForcedState(forcedRights, right);
			
			// Example: Scheduling forced on hides its own checkbox but lifts the scheduler rights
			// one level, so they stay settable.
			if (FORCEDON.equals(state)) {
				// if forced on, itself should not show, its children stay
				removeRight(right, false);
				removeRight("!"+right, true);
			} else if (FORCEDOFF.equals(state)) {
				// if forced off, neither itself nor its children should show
				removeRight(right, true);
				removeRight("!"+right, false);				
			} else if (!IMTypeur.NONFORCED.equals(state)) {
				// forced by a rule, neither itself nor its children should show
				removeRight(right, true);
				removeRight("!"+right, true);
			}
			
		}

		// Must run after the removals above, since those can change which nodes still have
		// children.
		m_rootNode.sortOutLeaves();
		
	}
	
	public String getJSPart() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("var settableRights=\"");		
		
		sb.append(getSettableRightsString());

		sb.append("\";\n");
		
		sb.append(m_rootNode.getJSPart());
		
		return sb.toString();
		
	}
	
	String getSettableRightsString() {
		
		StringBuffer sb = new StringBuffer();

		// HashMap key order, so the settable rights come out unordered.
		for (String right : m_nodeMap.keySet()) {
			if (USE_GROUP_RIGHTS.equals(right)) continue;	
			sb.append(right);
		}
		
		return sb.toString(); 
		
	}
	

	String toHTML(String argName, String argRights) {
				
		StringBuffer sb = new StringBuffer();
		
		sb.append("<script language=\"javascript\">\n");
		sb.append(this.getJSPart());
		sb.append("</script>\n");
		
		return m_rootNode.toHTML(argName, argRights) + getHiddenInputs(argName, argRights) + sb;
		
	}
	
	/**
	 * Rights held but without a checkbox (forced, removed or support) are sent again as hidden
	 * inputs under the same "_r" name as the checkboxes, so submitting the form keeps them. Held
	 * characters not in RIGHT_ORDER are not sent.
	 */
	String getHiddenInputs(String argName, String argRights) {
		
		StringBuffer sb = new StringBuffer();
		
		for (String right : IMTypeur.RIGHT_ORDER) {
			
			// We don't want to include the group right on the group page
			if (USE_GROUP_RIGHTS.equals(right) && m_bisGroupMode) continue;

			// if you have it, and there is no checkbox
			// input for it, make hidden input
			
			if (!m_nodeMap.containsKey(right) && argRights.indexOf(right)>-1) {
				sb.append("<input type=\"hidden\" name=\""+argName+"_r\" value=\""+right+"\">\n");
			}
			
		}
		
		return sb.toString();
		
	}
}

class RightsTreeNode implements Comparable<RightsTreeNode> {
	
	// sets ordered by right name
	public Set<RightsTreeNode> m_childNodes;
	public Set<RightsTreeNode> m_childLeaves;
	
	RightsTreeNode m_parent;
	boolean m_bisNegated;
	
	public final String m_sRight;
	
	RightsTreeNode(String theRight, RightsTreeNode parent) {

		m_childNodes = new TreeSet<RightsTreeNode>();
		m_childLeaves = new TreeSet<RightsTreeNode>();
		m_bisNegated = false;
		
		m_sRight = theRight;
		m_parent = parent;
		
	}
	
	/**
	 * 
	 * @param rightName
	 * @param rightsDependencies_map
	 * @return mapping of right -> (node)
	 */
	Map<String, RightsTreeNode> addChild(
			String rightName,
			Map<String, Set<String>> rightsDependencies_map) {
		Map<String, RightsTreeNode> nodeMap = new HashMap<String, RightsTreeNode>();
		
		// Recursion follows the dependency map with no visited check, so dependencies must stay
		// acyclic. A right listed under two parents gets a node under each, and nodeMap keeps only
		// the one put last.
		RightsTreeNode theNode = new RightsTreeNode(rightName, this);
		nodeMap.put(rightName, theNode);
		
		// neither X or !X in dependency graph!
		// make a leaf
		if (!rightsDependencies_map.containsKey(rightName) && 
			!rightsDependencies_map.containsKey("!"+rightName)) {
			
			m_childLeaves.add(theNode);
			
		} else {			
			m_childNodes.add(theNode);
			
			// rights depending on this right
			if (rightsDependencies_map.containsKey(rightName)) {

				for (String nextRight : rightsDependencies_map.get(rightName)) {
					
					Map<String, RightsTreeNode> subNodeMap = theNode.addChild(nextRight, rightsDependencies_map);
					nodeMap.putAll(subNodeMap);
										
				}
			}

			// rights depending on this right being off
			if (rightsDependencies_map.containsKey("!"+rightName)) {
				theNode.m_bisNegated = true;
				
				for (String nextRight : rightsDependencies_map.get("!"+rightName)) {
					
					Map<String, RightsTreeNode> subNodeMap = theNode.addChild(nextRight, rightsDependencies_map);
					nodeMap.putAll(subNodeMap);
										
				}
			}
			
		} 

		return nodeMap;
		
	}

	void remove(boolean gather) {
	
		m_parent.removeChild(this, gather);
		
	}
	
	void removeChild(RightsTreeNode node, boolean gather) {
		
		m_childLeaves.remove(node);
		m_childNodes.remove(node);
		
		// unless gather is set, lift the removed node's children up to this node
		if (!node.isLeaf() && !gather) {
			
			m_childLeaves.addAll(node.m_childLeaves);
			m_childNodes.addAll(node.m_childNodes);
			
		}
		
		
	}
	

	// is a leaf if it has no children
	boolean isLeaf() {
		return m_childLeaves.size() == 0 && m_childNodes.size() == 0;
	}

		
	// iterate through all of a node's children and sort them into leaves and nodes
	void sortOutLeaves() {
		
		// Lifting children can leave a node in m_childNodes with no children left. Moves are
		// collected first because changing a TreeSet while iterating it throws
		// ConcurrentModificationException. Only nodes recurse; leaves have nothing to sort.
		Set<RightsTreeNode> removeFromList = new HashSet<RightsTreeNode>();
		for (RightsTreeNode child : m_childLeaves) {
			if (!child.isLeaf())
				removeFromList.add(child);
		}
		
		for (RightsTreeNode child : m_childNodes) {
			if (child.isLeaf())
				removeFromList.add(child);
		}

		for (RightsTreeNode child : removeFromList) {
			
			if (child.isLeaf()) { 
				m_childNodes.remove(child);
				m_childLeaves.add(child);
			}
			else {
				m_childNodes.add(child);
				m_childLeaves.remove(child);
			}
		}
		
		for (RightsTreeNode child : m_childNodes) {
			child.sortOutLeaves();
		}
	}
	
	/**
	 * TreeSet treats a compareTo of 0 as equal, so two rights with the same display name would
	 * keep only one node, and removeChild also finds nodes by name. Every right placed in the tree
	 * needs an entry in RIGHTS, or getProperty returns null and this throws NullPointerException.
	 * The root, with a null right, is never put in a set, so it is never compared.
	 */
	public int compareTo(RightsTreeNode o) {
	    return RIGHTS.getProperty(m_sRight).compareTo(RIGHTS.getProperty(o.m_sRight));
	}

	String toHTML(String argName, String argRights){
		
		StringBuffer sb = new StringBuffer();
		
		// if has leaves, output a table of leaves
		
		sb.append("<table border=0 width=\"100%\">\n");

		int colCount = 0;
		for (RightsTreeNode theNode : m_childLeaves) {

			if (colCount == 0)
				sb.append("<tr>\n");
			
			sb.append("<td>");

			String theRight = theNode.m_sRight;

			if (theRight.startsWith("!")) {
				theRight = theRight.substring(1);					
			}
			
			String phrase = RIGHTS.getProperty(theRight);
			
			phrase = Helper.htmlEncode(phrase);
			
			String checked = -1==argRights.indexOf(theRight)? "" : " CHECKED";
			
			// Example: "B" gives id ur_B and "b" gives ur_b_. "@" equals its upper case, so it
			// gives ur_@.
			String extraStringForAllCaps = theRight.equals(theRight.toUpperCase()) ? "" : "_";
			
			String id = "ur_"+theRight+extraStringForAllCaps;
			
			String clickExtra = "";
			if (IMTypeur.RIGHTSIMPLICATIONS.containsKey(theRight))
				clickExtra = " onclick=\"update('"+theRight+"')\"";			
			
			sb.append("<INPUT type=\"checkbox\" name=\""+argName+"_r\" id=\""+id+"\" value=\""+theRight+"\""+clickExtra+checked+"> "+phrase+"\n");
			
			sb.append("</td>\n");
			
			// row is done, reset to 0
			if (++colCount == INPUT_COLS) {
				colCount = 0;
				sb.append("</tr>\n");
			}
		}
		
		// if row not completed, fill up with nbsp
		while (colCount != 0) {
			sb.append("<td>&nbsp;");						
			sb.append("</td>\n");
			// row is done, reset to 0
			if (++colCount == INPUT_COLS) {
				colCount = 0;
				sb.append("</tr>\n");
			}	
		}

		// output table for children
		
		sb.append("</table><br>\n");
		
		sb.append("<table border=0 width=\"100%\">\n");
		
		for (RightsTreeNode theNode : m_childNodes) {			
			
			sb.append("<tr><td colspan=2>");					

			String theRight = theNode.m_sRight;

			if (theRight.startsWith("!")) {
				theRight = theRight.substring(1);								
			}
			
			String phrase = RIGHTS.getProperty(theRight);
			
			phrase = Helper.htmlEncode(phrase);			
			
			String checked = -1==argRights.indexOf(theRight)? "" : " CHECKED";
			
			String extraStringForAllCaps = theRight.equals(theRight.toUpperCase()) ? "" : "_";
			
			String id = "ur_"+theRight+extraStringForAllCaps;			
			
			sb.append("<INPUT type=\"checkbox\" name=\""+argName+"_r\" onclick=\"update('"+theRight+"')\" id=\""+id+"\" value=\""+theRight+"\""+checked+"> "+phrase+"\n");
			
			sb.append("</td></tr>\n");
			sb.append("<tr><td>&nbsp;</td><td style=\"border-width: 1px 1px 1px 1px; border-color: #000; border-style: solid;\" width=100%>\n");
			// nested table of the child's own rights
			sb.append(theNode.toHTML(argName, argRights));
			
			sb.append("</td></tr>\n");

		}
		
		sb.append("</table>\n");
		
		return sb.toString();
	}
		
	Set<RightsTreeNode> getAllChildren() {
		
		Set<RightsTreeNode> children = new HashSet<RightsTreeNode>();

		children.addAll(m_childLeaves);
		children.addAll(m_childNodes);
		
		return children;
		
	}
	
	public String getJSPart() {

		StringBuffer sb = new StringBuffer("");
				
		// if leaf, no need to do anything
		if (m_sRight != null && !isLeaf()) {
			StringBuffer gather = new StringBuffer("new Array(");
			
			boolean startFlag = true;
							
			for (RightsTreeNode theNode : getAllChildren()) {
				
				if (startFlag) {
					startFlag = false;
				} else {
					gather.append(", "); // comma if not first
				}					
				
				String right = theNode.m_sRight;
				
				gather.append("\'"+right+"\'");
				
			}

			gather.append(")");				
			
			// Example: the "Use Group Rights" node emits addRightsDependencies('!g', new
			// Array('A', ...)). Child order here follows a HashSet, not display order.
			sb.append("addRightsDependencies(\'"+(m_bisNegated?"!":"")+m_sRight+"', "+gather+");\n");
									
		}

		// plot the rights implied by this right
		if (IMTypeur.RIGHTSIMPLICATIONS.containsKey(m_sRight)) {

			sb.append("addRightsImplications(\'"+m_sRight+"', new Array(");
			
			boolean startFlag = true;

			for (String right : IMTypeur.RIGHTSIMPLICATIONS.get(m_sRight)) {
				
				if (startFlag) {
					startFlag = false;
				} else {
					sb.append(", "); // comma if not first
				}					
				
				sb.append("\'"+right+"\'");
				
			}
			
			sb.append("));\n");

								
		}
		
		for (RightsTreeNode theNode : m_childNodes) {
			sb.append(theNode.getJSPart());
		}

		for (RightsTreeNode theNode : m_childLeaves) {
			sb.append(theNode.getJSPart());
		}
		
		
		if (m_sRight == null) {		
			// root node: update the top level nodes on page load
			for (RightsTreeNode theNode : m_childNodes) {
				String childRight = theNode.m_sRight;
				sb.append("update(\'"+childRight+"', true);\n");	
			}
		}
		
		return sb.toString();
		
	}
}
	
}
