/*
 * Turns the numeric state strings, from "-80" (Ordered) to "100" (Final), into short labels and
 * builds the HTML and JavaScript used to show and edit them. All lookups use the STAT_SHORT table
 * filled in the static block, and VALUE_ORDER fixes the order in which states are offered. input
 * renders a select named "qe_<fname>_os", inputField either wraps it with a hidden old value or
 * emits script aimed at that same name, and convertNewValue reads the posted state back under it,
 * so these three must change together.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeos extends IMTypeEnum {
    // static Properties object for
    // quick access in displayText()
    static private Properties STAT_SHORT;
    // integers corresponding to the string constants
    public static final int INTSTATE_ORDERED=-80;
    /**
     * Each integer must equal the number in its STATE_ string, since input and displayField parse
     * those strings and compare the result with these constants.
     */
    public static final int INTSTATE_SCHEDULED=-40;
    public static final int INTSTATE_CANCELLED=-35;
    public static final int INTSTATE_CHECKEDIN=-30;
    public static final int INTSTATE_INPROCESS=-20;
    public static final int INTSTATE_COMPLETED=-5;
    public static final int INTSTATE_UNVIEWED=0;
    public static final int INTSTATE_CHECKEDOUT=5;
    public static final int INTSTATE_VIEWED=20;
    public static final int INTSTATE_READ=50;
    public static final int INTSTATE_DICTATED=60;
    public static final int INTSTATE_PRELIMINARY=80;
    public static final int INTSTATE_FINAL=100;

    // state values as numeric strings
    public static final String STATE_ORDERED   =  "-80";
    public static final String STATE_SCHEDULED =  "-40";   
    public static final String STATE_CANCELLED =  "-35";   
    public static final String STATE_CHECKEDIN =  "-30";   
    public static final String STATE_INPROCESS =  "-20";   
    public static final String STATE_COMPLETED =  "-5";    
    public static final String STATE_UNVIEWED  =  "0"; 
    public static final String STATE_CHECKEDOUT=  "5";
    public static final String STATE_VIEWED    =  "20";
    public static final String STATE_READ      =  "50";
    public static final String STATE_DICTATED  =  "60";
    public static final String STATE_PRELIMINARY= "80";
    public static final String STATE_FINAL     =  "100";

    static {
	// Keys are the exact STATE_ texts, so "-5" matches but "-05" does not; the labels are all
	// distinct, which lets getRealValue map a label back to a single key.
	STAT_SHORT = new Properties();
	STAT_SHORT.setProperty(STATE_ORDERED,   "Ordered");
	STAT_SHORT.setProperty(STATE_SCHEDULED, "Scheduled");
	STAT_SHORT.setProperty(STATE_CANCELLED, "Cancelled");
	STAT_SHORT.setProperty(STATE_CHECKEDIN, "Checked In");
	STAT_SHORT.setProperty(STATE_INPROCESS, "In Process");
	STAT_SHORT.setProperty(STATE_COMPLETED, "Completed");
	STAT_SHORT.setProperty(STATE_CHECKEDOUT,"Checked Out");
	STAT_SHORT.setProperty(STATE_UNVIEWED,  "Unviewed");
	STAT_SHORT.setProperty(STATE_VIEWED,    "Viewed");
	STAT_SHORT.setProperty(STATE_READ,      "Read");
	STAT_SHORT.setProperty(STATE_DICTATED,  "Dictated");
	STAT_SHORT.setProperty(STATE_PRELIMINARY,"Preliminary");
	STAT_SHORT.setProperty(STATE_FINAL,     "Final");

    }

    private static String[] VALUE_ORDER = 
        { STATE_ORDERED, STATE_SCHEDULED, STATE_CANCELLED, STATE_CHECKEDIN,
          STATE_INPROCESS,STATE_COMPLETED, STATE_UNVIEWED, STATE_CHECKEDOUT,
          STATE_VIEWED, STATE_READ, STATE_DICTATED, STATE_PRELIMINARY,
          STATE_FINAL };


    /**
     * Returns the state value whose display text equals the given text.
     */
    public static String getRealValue(String displayed){
	mellevex.util.Helper.DEBUG("getRealValue called, value:"+displayed);
	if(null==displayed) return null;
	// Scans every key and returns the one whose label matches exactly and case-sensitively, e.g.
	// "Checked In" gives "-30"; an unmatched label gives null.
	Enumeration e = STAT_SHORT.keys();
	String key;
	while(e.hasMoreElements()){
	    key = (String) e.nextElement();
	    if(displayed.equals(STAT_SHORT.getProperty(key))) return key;
	}
	return null;
    }

    /**
     * Returns the display text of a state value, or "" if unknown.
     */
    public static String getDisplayedValue(String value){
	if(null==value) return "";
	return STAT_SHORT.getProperty(value,"");
    }

    /**
     * Null or empty shows as "-"; the value is trimmed first, so " 20 " shows "Viewed", and any
     * other unlisted value shows as "Ordered".
     */
    public String displayText(String value) {
	if(null==value || value.length()==0) return "-";
	return STAT_SHORT.getProperty(value.trim(),"Ordered");
    }

    /**
     * Without a row, or unless session variable "usetabs" is "true", returns the plain label
     * without HTML encoding; otherwise returns HTML: the encoded label, linked to the case list
     * when the row has an order id, plus an (R) report link for states 80 and up when "0ZAN" is
     * non-empty.
     */
    public String displayField(String value, String context, Result r, Properties p, IMSession sess)
    {
        if (r == null || !"true".equals(sess.sessionVariables.getProperty("usetabs"))) {
            return displayText(value);  
        }
        String valueDisplay = Helper.htmlEncode(displayText(value));
	// Falls back to "0LOI" only when "0ZID" is null; an empty id is kept and simply produces no
	// link.
	String orderId = r.getValue("0ZID");
	if(orderId==null) orderId = r.getValue("0LOI");
	int stateNum = -1;
	// A non-integer or null value turns the whole cell into "-", discarding the label computed
	// above.
	try{ stateNum = Integer.parseInt(value); }
	catch(NumberFormatException nfe) { return "-"; }
	if(orderId!=null && !"".equals(orderId)){
	    valueDisplay = "<A href=\"/cases/index.jsp?qf_SONR="+orderId+"\">"+
		valueDisplay+"</A>";
	}
 	if(stateNum>=INTSTATE_PRELIMINARY) { // check if have report
	    String cContext = sess.request.getParameter("cContext");
	    // The back link points at orders.jsp on the session's host, keeps the request's cContext
	    // when present, and is URL-encoded as a whole into cBack.
	    String cBase = sess.httpx_host + "/scheduler/orders.jsp";
	    if(cContext!=null) {
		cBase = cBase + "?cContext=" + cContext;
	    }
	    String ACCN = r.getValue("0ZAN");
	    if (ACCN!=null && !"".equals(ACCN))          {
		valueDisplay = valueDisplay + "<A href=\"/iface/reportview.jsp?ACCN=" + ACCN + "&cBack=" + Helper.URLEncode(cBase)+"\">" + " (R) " + "</A>";
	    }
	}
	return valueDisplay;
    }

    /**<P>Outputs an HTML select box for the study status
     * @param fname      The name of the select box
     * @param defaultVal  The value of the option to preselect
     * @param allExcept20 unused
     */
    public String input(String fname, String defaultVal, 
                        boolean allExcept20, 
                        IMSession sess, Properties propSession)
        throws java.io.IOException
    {
        String html = "<SELECT id=\"qs_" + fname + "\" name=\"qe_" + fname + "_os\">";
	// Being below 20, this placeholder lets a null or non-numeric default pass the nDefaultVal
	// test in the unrestricted branch.
	int nDefaultVal = -100; // default value that will never become valid
	// Rights containing 'A' always get the unrestricted list, whatever the "restricted" flag says.
	boolean bAdmin = -1!=sess.regRights.indexOf('A');
	boolean bLimitList = false;
	if(!bAdmin && propSession!=null && "true".equals(propSession.getProperty("restricted")))
	    bLimitList = true;

        String stateDesc;
	try { nDefaultVal = Integer.parseInt(defaultVal); }
	catch(NumberFormatException nfe) { }
	for (int i=0; i<VALUE_ORDER.length; i++)          {
            String stateVal  = VALUE_ORDER[i];
            stateDesc = STAT_SHORT.getProperty(stateVal);
	    // if not admin, provide a limited list to
	    // perform state switching.
	    if(bLimitList) {
		// Restricted users see the current state plus: Ordered when none is set, In Process and
		// Completed from Checked In, Completed from In Process, and Ordered from Cancelled; e.g.
		// default "-30" yields Checked In (selected), In Process, Completed.
		if( stateVal.equals(defaultVal) ||
			  (defaultVal==null && stateVal.equals(STATE_ORDERED)) ||
			  (STATE_CHECKEDIN.equals(defaultVal) && stateVal.equals(STATE_INPROCESS)) ||
			  (STATE_CHECKEDIN.equals(defaultVal) && stateVal.equals(STATE_COMPLETED)) ||
			  (STATE_INPROCESS.equals(defaultVal) && stateVal.equals(STATE_COMPLETED)) ||
			  (STATE_CANCELLED.equals(defaultVal) && stateVal.equals(STATE_ORDERED) ) ){
		    String strSelect = stateVal.equals(defaultVal)?" SELECTED":"";
		    html = html +
			"  <OPTION value=\"" + stateVal + "\"" + strSelect + ">" +
			Helper.htmlEncode(stateDesc,true) +
			"\n";
		}
		continue;

	    }
	    // unrestricted case: besides the current state, only states below 20
	    // are listed, and only while the current state is below 20 and
	    // neither of them is "Unviewed".
	    int stateValInt=-100;
	    try{
		stateValInt=Integer.parseInt(stateVal);
	    }
	    catch(NumberFormatException nfe){ }

	    // E.g. default "-20" lists Ordered, Scheduled, Cancelled, Checked In, In Process
	    // (selected), Completed and Checked Out; default "50" or "0" lists only itself.
	    if (stateVal.equals(defaultVal) || (!STATE_UNVIEWED.equals(defaultVal) &&
						!STATE_UNVIEWED.equals(stateVal) &&
						stateValInt < INTSTATE_VIEWED && nDefaultVal < INTSTATE_VIEWED ) )          {
                html = html +
                    "  <OPTION value=\"" + stateVal + "\"" +
                    (stateVal.equals(defaultVal) ? " SELECTED" : "") + ">" +
                    Helper.htmlEncode(stateDesc,true) +
                    "\n";
            }
        }
        return html + "</SELECT>";
    }

    
    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public String[] enumValues() {
        return VALUE_ORDER;
	
    }

    public String filterSQLClauseAND(String fieldName, String fieldValue) {
	if(fieldName==null || fieldName.length()==0) {
	    return "[ empty dbName at FilNum ]";
	} else if(fieldValue==null || fieldValue.length() == 0) {
	    return "[ empty query string at FilNum ]";
	}
	// if the given value contains ":", treat the
	// value as an inclusive range.
	if(fieldValue.indexOf(':')==-1)
	    return super.filterSQLClauseAND(fieldName, fieldValue);
	else // numeric case
	    return IMTypeNumber.filterSQLClauseANDNum(fieldName,fieldValue);
    }

    public String convertNewValue(HttpServletRequest request, String fname) 
        throws IMException
    {
        return request.getParameter("qe_"+fname+"_os");
    }

    // type set: returns JavaScript that selects the value in the select box;
    // otherwise returns the select box, preceded by a hidden field with the old value
    // unless "EmptyInit" is set.
    public String inputField( String fname, String value,
			      Properties propSession, 
			      IMBaseFieldManager fm, boolean type, IMSession sess)
	                  throws java.io.IOException {
	// The script assumes a form variable f in scope; it ticks the option equal to the escaped
	// value and then also assigns the select's value.
	if (type) return "for (i = 0 ; i < f.qe_" + fname + "_os.options.length; i++)\n{\n" +
		      "  if (f.qe_" + fname + "_os.options[i].value == \"" + jsConvert(value) + "\")\n" +
		      "    f.qe_" + fname + "_os.options[i].selected = true;\n" +
		      "}\n" +
		      "f.qe_" + fname + "_os.value='" + jsConvert(value) + "';\n";

	else {
	    if (propSession != null) {
		// Only the key's presence counts, not its value.
		if (propSession.containsKey("EmptyInit")) {
		    return input(fname,value,true,sess, propSession).toString();
		}
	    }
	    // The old value goes out as qo_<fname>, beside the new one from the qe_<fname>_os select,
	    // so both reach the server on submit.
	    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_"+fname+"' value='");
	    sb.append(Helper.htmlEncode(value))
		.append("'>\n")
		.append(input(fname, value, true,sess, propSession));
	    return sb.toString();
	}
    }

    public String selectField(String fname, String value,
			      String svalue, IMBaseFieldManager fm)
	throws java.io.IOException {
	return "&nbsp;";
    }
}
