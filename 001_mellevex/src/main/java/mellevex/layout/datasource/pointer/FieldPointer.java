package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.ConditionalAreaGroup;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.macro.label.ExpressionLabelMacro;
import mellevex.layout.macro.label.TextLabelMacro;
import mellevex.layout.macro.misc.AggregateDecoyMacro;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * a FieldPointer uniquely identifies a column in a table, i.e. the column with fieldID
 * "FRN" in the table "core". It may also contain an aggregate function.
 */
 
public class FieldPointer implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Marks form input names built by FieldInstancePointer.composeFormInputName. Decoding looks for
   * it anywhere in the name.
   */
  public static final String FORMFIELDPREFIX = "_FFP_";
  public static final String MAX = "max";
  public static final String MIN = "min";
  public static final String LEXMAX = "lexmax";
  public static final String LEXMIN = "lexmin";
  public static final String AVG = "avg";
  public static final String SUM = "sum";
  public static final String COUNT = "count";
  private static final Set<String> VALIDAGGREGATES;
  /**
   * Aggregates that require numeric values. LEXMAX, LEXMIN and COUNT are not in this set.
   */
  public static final Set<String> NUMAGGREGATES;
  
  static {
    VALIDAGGREGATES = new HashSet<String>();
    VALIDAGGREGATES.add(MAX);
    VALIDAGGREGATES.add(MIN);
    VALIDAGGREGATES.add(LEXMAX);
    VALIDAGGREGATES.add(LEXMIN);
    VALIDAGGREGATES.add(AVG);
    VALIDAGGREGATES.add(SUM);
    VALIDAGGREGATES.add(COUNT);

    NUMAGGREGATES = new HashSet<String>();
    NUMAGGREGATES.add(MAX);
    NUMAGGREGATES.add(MIN);
    NUMAGGREGATES.add(AVG);
    NUMAGGREGATES.add(SUM);
  }

  /**
   * null for macro aggregates such as "max[{m1}]".
   */
  public final SourcePointer m_source;	
  public final String m_sfieldID;	
  public final String m_smacroID;
  public final String m_sAggregateFunction;
  /**
   * Only the parsing constructor sets this from a container. It is not part of equals or hashCode.
   */
  public final LayoutPart m_container;

  /** create a new FieldPointer pointing to a table and an associated field
   */
  public FieldPointer(String stable, String fieldID) {
  	if (stable == null) throw new RuntimeException("invalid FieldInstancePointer initialization: table is NULL.");
    if (fieldID == null) throw new RuntimeException("invalid FieldInstancePointer initialization: fieldID is NULL.");
    m_source = new SourcePointer(stable);
    m_sfieldID = fieldID;
    m_sAggregateFunction = null;
    m_smacroID = null;
    m_container = null;
  }

  /**
   * Create a new FieldPointer.
   * Throws an IMException if the field description cannot be parsed.
   */
  public FieldPointer(LayoutPart container, String field) throws IMException
  {
  	// Case 1: field is a full field name (e.g. tab2_COL1), table and field id are directly determined
    // Case 2: only field id is given (e.g. COL1), in this case it is passed to the fieldmanager
    // 	if the container is in a database layout and the resulting table is used

  	String layoutType = container.getRoot().getLayoutType();
    IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(null, layoutType);
    // Falls back to the default manager when the layout type yields none.
    if (fieldManager == null) fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    Helper.DEBUG("fm=" + Helper.toString(fieldManager.getTableNames()));
    boolean layoutTypeIsDB = LayoutDescriptor.isLayoutTypeDBType(layoutType);
    String errMsg = "Bad field description (" + field + "): ";
    
    m_container = container;
    String tableName = null; 
    String fieldName = null;
    // The split happens before brackets are examined, so everything before the first '_' is taken
    // as the table name, even if that '_' is inside the brackets.
    int where = field.indexOf('_');
    if (where > -1) {
      tableName = field.substring(0, where); // not absolutely necessary to have that here, but that's gonna be tested for validity instantly
      fieldName = field.substring(where + 1);
    } else {
      fieldName = field;
    }
    where = fieldName.indexOf('[');
    if (where > -1) {
      //aggregate function must be allowed
      if (!fieldName.endsWith("]")) {
        throw new IMException(errMsg + "Unterminated aggregate function.");
      }
      if (	   !(container instanceof TextLabelMacro) && 
      			   !(container instanceof AggregateDecoyMacro) && 
			       !(container instanceof ExpressionLabelMacro) && 
				   !(container instanceof ConditionalAreaGroup)
				) {
        throw new IMException(errMsg + "Aggregate functions may be used only in AggregateDecoyMacros, TextLabelMacros, ExpressionLabelMacros and ConditionalAreaGroups." + "(" + container + ")");
      }
      // The function name is case-insensitive: "MAX[{m1}]" yields "max".
      m_sAggregateFunction = fieldName.substring(0, where).toLowerCase(); // extract the function, then check its validity
      if (!VALIDAGGREGATES.contains(m_sAggregateFunction)) {
        throw new IMException(errMsg + "Invalid aggregate function (" + m_sAggregateFunction + ", " + Helper.toString(VALIDAGGREGATES) + ").");
      }
      fieldName = fieldName.substring(where + 1);
      fieldName = fieldName.substring(0, fieldName.length() - 1); //cut trailing ]
      // The closing '}' is optional: both "max[{m1}]" and "max[{m1]" give macro ID "m1".
      if (fieldName.startsWith("{")) {
        fieldName = fieldName.substring(1);
        if (fieldName.endsWith("}")) fieldName = fieldName.substring(0, fieldName.length() - 1);
        m_smacroID = fieldName;
        m_sfieldID = null;
      } else { // plain COLIDs inside aggregate functions are not supported
        m_smacroID = null;
        m_sfieldID = fieldName;
        throw new IMException(errMsg + "Using COLIDs in aggregate functions is not yet implemented.");
      }
      if (m_sfieldID != null && FieldPointer.NUMAGGREGATES.contains(m_sAggregateFunction) && IMBaseFieldManager.staticIsChar(m_sfieldID)) {
        throw new IMException(errMsg + "Can not aggregate (" + m_sAggregateFunction + ") string values.");
      }
    } else {
      m_sfieldID = fieldName;
      m_smacroID = null;
      m_sAggregateFunction = null;
    }
    
    if (m_sfieldID != null) { // macro aggregates have no source
	    if (tableName == null) {
	    	if (layoutTypeIsDB) {
	    		// Without a table prefix, the COLID must belong to exactly one table known to the
	    		// field manager.
	    		Set<String> foundTables = fieldManager.getTableNames(fieldName);
	    		if (foundTables.size() == 0) throw new IMException(errMsg + "Unknown COLID: " + fieldName);
	    		if (foundTables.size() > 1) throw new IMException(errMsg + "Can not determine table for COLID: " + fieldName + " (" +
					Helper.toString(foundTables) + " in " + Helper.toString(fieldManager.getTableNames()) + " (" + layoutType +"))");
	    		m_source = new SourcePointer(container, foundTables.iterator().next().toString());
	    	} else  {
	    		// Outside database layouts, a plain field needs a table prefix.
	    		throw new IMException(errMsg + "Can not determine source." + container.getRoot().getLayoutType()); 
	    	}
	    } else {
	    	try {
	    		m_source = new SourcePointer(container, tableName);
	    	} catch (IMException e) {
	    		// Keeps the field description in front of the source's error message.
	    		throw new IMException(errMsg + e.getMessage());
	    	}
	    	if (layoutTypeIsDB) {
	    		Set<String> foundTables = fieldManager.getTableNames(fieldName);
	    		// Membership is tested against the source's table name, not the raw prefix.
	    		if (!foundTables.contains(m_source.m_stable)) throw new IMException(errMsg + "Table (" + tableName + ") does not contain COLID: " + fieldName);
	    	}
	    }
    } else {
    	m_source = null;
    }
  }
  
  /**
   * master cloning constructor
   */
  public FieldPointer(FieldPointer orig) {
    // Copies references only, so the SourcePointer and container are shared with orig.
    m_container = orig.m_container;
    m_sfieldID = orig.m_sfieldID;
    m_source = orig.m_source;
    m_smacroID = orig.m_smacroID;
    m_sAggregateFunction = orig.m_sAggregateFunction;
  }
  
  public FieldPointer(SourcePointer table, String fieldID) {
    m_container = null;
    m_sfieldID = fieldID;
    m_source = table;
    m_smacroID = null;
    m_sAggregateFunction = null;
  }

  /**
   * this utility method compares two objects by equality,
   * but allows one of them to be NULL (in which case only
   * the second guy has to be also NULL)
   */
  protected boolean egaal(Object o1, Object o2) {
    // Null-safe equality, used by equals for the optional fields.
    if (o1 == null) return (o2 == null);
    return o1.equals(o2);
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof FieldPointer)) return false;
    FieldPointer fp = (FieldPointer)o;
    // m_container is not compared, so pointers parsed in different containers can be equal.
    return (egaal(m_sAggregateFunction, fp.m_sAggregateFunction) && egaal(m_source, fp.m_source) && egaal(m_smacroID, fp.m_smacroID) && egaal(m_sfieldID, fp.m_sfieldID));
  }

  public int hashCode() {
    int res = 0;
    if (m_source != null) res = m_source.hashCode();
    // Each present part multiplies the previous result by 10 before adding. Absent parts skip the
    // step, matching the null handling in egaal.
    if (m_sAggregateFunction != null) res = 10* res + m_sAggregateFunction.hashCode();
    if (m_smacroID != null) res = 10* res + m_smacroID.hashCode();
    if (m_sfieldID != null) res = 10* res + m_sfieldID.hashCode();
    return res;
  }

  public String toString() {
    if (m_smacroID != null) return "FieldPointer(<" + m_smacroID + ">)"; 
    if (m_sAggregateFunction != null) return "FieldPointer(" + m_source + ", " + m_sAggregateFunction + "(" + m_sfieldID + "))"; 
    else return "FieldPointer(" + m_source + ", " + m_sfieldID + ")"; 
  }
  
  /////////////////////////////////////////////////////////////////////////////////
  // better leave this static stuff below here ////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////
 
   /**
    * encode a String consisting of alphanumericals by writing all characters 
    * as 36-radix numbers
    */
  public static String maxRadEncode(String feld) {
    if (feld == null || feld.length() == 0) return "";
    // Capacity hint only. Chars below 1296 encode to at most two digits, those below 46656 to
    // three, and larger ones to four, plus one '_' per gap.
    StringBuffer ret  = new StringBuffer(3 * feld.length());
    ret.append(maxRadEncode(feld.charAt(0)));
    for (int i = 1; i < feld.length(); i++) {
      // '_' joins the per-char codes, and radix-36 digits never contain '_'. Example: "ab" (97,
      // 98) gives "2p_2q".
      ret.append("_" + maxRadEncode(feld.charAt(i)));
    }
    return ret.toString();
  }

  /**
   * encode a char as a 36-radix number.
   */
  public static String maxRadEncode(char feld) {
    // Digits are 0-9 then lower-case a-z. Example: 'A' (65) gives "1t".
    return Integer.toString((int)feld, 36);
  }
    
  /**
   * decode a String consisting of alphanumericals that has been encoded using
   * maxRadEncode()
   */
  public static String maxRadDecode(String feld) {
    StringBuffer ret = new StringBuffer(feld.length());
    // Empty tokens are skipped, so "" and "_" both decode to "".
    StringTokenizer st = new StringTokenizer(feld, "_");
    while (st.hasMoreTokens()) { 
      try {
      	ret.append(maxRadDecodeSingle(st.nextToken()));
      } catch (NumberFormatException e) { 
      	// One malformed token makes the whole result null, and callers check for that.
      	return null;
      }
    }
    return ret.toString();
  }
  
  
  /**
   * decode a radix-36-encoded integer to a char.
   */
  public static char maxRadDecodeSingle(String feld) {
    // The char cast keeps only the low 16 bits, so values above 65535 wrap. Input that is not
    // radix-36 throws NumberFormatException.
    return (char)Integer.parseInt(feld, 36);
  }    
}
