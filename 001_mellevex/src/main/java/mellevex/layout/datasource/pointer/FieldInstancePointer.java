package mellevex.layout.datasource.pointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * a FieldInstancePointer uniquely identifies a field in a dataset, i.e. the field with identifier
 * "FRN" in the table "trko" in the 3rd row, with rowID 981008XX.XXXX003.
 */
 
public class FieldInstancePointer extends FieldPointer
{
  private static final long serialVersionUID = 1L;
  /**
   * Never empty after construction, because every constructor rejects null or empty input. Each
   * constructor copies the rows into a new Vector, so later changes to the caller's list do not
   * reach this pointer.
   */
  public final List<String> m_rowIDs;
  
  private final static char SEPARATOR = '/'; 
  /**
   * Only these characters are kept verbatim by encode(). They never clash with SEPARATOR, '_', '&'
   * or ';'.
   */
  private final static Set<Character> goodChars;
    
  static {
  	goodChars = new HashSet<Character>();
  	goodChars.add('.');
  	for (int d = 0; d < 10; d++)  goodChars.add((char)(d + '0'));
  }

  public FieldInstancePointer(FieldPointer fp, String rowID) {
    super(fp);
    if (rowID == null) throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    m_rowIDs = new Vector<String>();
    m_rowIDs.add(rowID);
  }

  public FieldInstancePointer(FieldPointer fp, List<String> rowIDs) {
    super(fp);
    if (rowIDs == null || rowIDs.size() == 0) {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    }
    m_rowIDs = new Vector<String>();
    m_rowIDs.addAll(rowIDs);
  }

  public FieldInstancePointer(String stable, String rowID, String fieldID) {
	super(stable, fieldID);
    if (rowID == null) throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    m_rowIDs = new Vector<String>();
    m_rowIDs.add(rowID);
  }

  public FieldInstancePointer(String stable, List<String> rowIDs, String fieldID) {
    super(stable, fieldID);
    if (rowIDs == null || rowIDs.size() == 0) {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    }
    m_rowIDs = new Vector<String>();
    m_rowIDs.addAll(rowIDs);
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof FieldInstancePointer)) return false;
    FieldInstancePointer fip = (FieldInstancePointer)o;
    // Only source, row IDs and field ID are compared here; the aggregate function and macro ID are
    // not.
    return (m_source.equals(fip.m_source) && m_rowIDs.equals(fip.m_rowIDs) && m_sfieldID.equals(fip.m_sfieldID));
  }
  
  public int hashCode() {
    return  m_rowIDs.hashCode() * 100 + super.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // One row prints bare, several print as "(r1,r2)", followed by "@" and the FieldPointer form.
    if (m_rowIDs.size() == 1) sb.append(m_rowIDs.get(0));
    else {
      sb.append("(");
      if (m_rowIDs.size() > 0)  {
        sb.append(m_rowIDs.get(0));
        for (int i = 1; i < m_rowIDs.size(); i++) sb.append("," + m_rowIDs.get(i));
      }
      sb.append(")");
    }
    return sb + "@" + super.toString();
  }

  /**
   * compose a form field name according to this FieldPointer
   */
  public String composeFormInputName() {
    // Table and field ID are written raw, so neither may contain '_' or decomposeFormInputName
    // splits at the wrong place. The trailing '_' ends the field ID.
    return (FORMFIELDPREFIX + m_source.m_stable + "_" + encode(m_rowIDs) + "__" + m_sfieldID + "_");
  }
   
  
  /**
   * parse a form field name which is of the form _FFP_t02_12/5/46__co_XX_XX, where the
   * field name encodes source=t02, rowID=12/5/46, fid=co
   */
  public static FieldInstancePointer decomposeFormInputName(String fid)
  {
    if (fid == null) return null;
    int where = fid.indexOf(FORMFIELDPREFIX);
    if (where < 0) return null;
    fid = fid.substring(where + FORMFIELDPREFIX.length());
    where = fid.indexOf('_');
    // where < 1 also rejects an empty table name.
    if (where < 1) return null;
    String stable = fid.substring(0, where);
    fid = fid.substring(where + 1);
    where = fid.indexOf("__");
    if (where < 0) return null;
    List<String> rowIDs = decode(fid.substring(0, where));
    // An empty row part, or one holding only separators, decodes to no rows and is rejected here
    // rather than by the constructor's exception.
    if (rowIDs == null || rowIDs.size() == 0) return null;
    fid = fid.substring(where + 2);
    where = fid.indexOf('_');
    if (where < 0) return null;
    String sfieldID = fid.substring(0, where);
    return new FieldInstancePointer(stable, rowIDs, sfieldID);
  }

   /** encode a list of rowIDs (which may contain arbitrary characters)
    * into a String which can be used as a part of an HTML "name" attribute.
    * This String is composed by concatenating the encoded rowIDs, separated by SEPARATOR's.
    * Only digits and periods are kept as they are, all other characters are written
    * as "&" + radix-36 code + ";".
    */
  public static String encode(List<String> rowIDs) { 
    if (rowIDs == null || rowIDs.size() == 0) {
    	return "";
    }
    StringBuffer ret = new StringBuffer(); 
    for (String rowID : rowIDs) {
      ret.append(SEPARATOR + encode(rowID));
    }
   	// Drops the SEPARATOR added in front of the first row.
   	return ret.substring(1);
  }
  
  /** encode a single rowID
   */
  private static String encode(String s) {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (goodChars.contains(new Character(c))) sb.append(c);
      else sb.append("&" + maxRadEncode(c) + ";");
    }
    return sb.toString(); 
  }
  
  /** decode a String which was encoded using encode() into a list of RowIDs
   */
  public static List<String> decode(String encodedRowIDs) {
    List<String> ret = new Vector<String>();
    // StringTokenizer skips empty tokens, so an empty row ID is lost: ["5", ""] encodes to "5/"
    // and decodes to ["5"].
    StringTokenizer st = new StringTokenizer(encodedRowIDs, SEPARATOR+"");
    while (st.hasMoreTokens()) {
      ret.add(decodeSingle(st.nextToken())); 
    }
    return ret;
  }
  
  private static String decodeSingle(String encodedRowID) {
    if (encodedRowID == null) return "";
    int from = encodedRowID.indexOf('&');
    // ';' is searched from the '&' so that the code between them is taken.
    int to = encodedRowID.indexOf(';', from);
    while (from > -1) {
      char c = maxRadDecodeSingle(encodedRowID.substring(from + 1, to));
      encodedRowID = encodedRowID.substring(0,from) + c + encodedRowID.substring(to+1);
      // The search resumes after the inserted char, so a decoded '&' is not read as the start of
      // another code. Example: "12&1t;" becomes "12A".
      from = encodedRowID.indexOf('&', from+1);
      to = encodedRowID.indexOf(';', from);
    }
    return encodedRowID;
  }
}
