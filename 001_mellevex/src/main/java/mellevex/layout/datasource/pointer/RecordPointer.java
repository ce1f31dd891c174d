/*
 * Points at a record as a source plus one or more row IDs, compared by both, and converts it to a
 * compact string and back. encode writes the source's string form, an underscore, then each row ID
 * as underscore-joined radix-36 character codes, with rows separated by plus signs. decode parses
 * that layout back by splitting at the first underscore, so the source part must contain no
 * underscore for a round trip.
 */
package mellevex.layout.datasource.pointer;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class is used to point at one row in one instance of a dataset
 */
public class RecordPointer implements Serializable
{
  private static final long serialVersionUID = 1L;
  public final SourcePointer m_source;	
  public final List<String> m_rowIDs;	
  
  public RecordPointer(String stable, String rowID) {
    if (stable == null) throw new RuntimeException("invalid RecordPointer initialization: source is NULL.");
    if (rowID == null) throw new RuntimeException("invalid RecordPointer initialization: rowID is NULL.");
    m_source = new SourcePointer(stable);
    m_rowIDs = new Vector<String>();
    m_rowIDs.add(rowID);
  }

  public RecordPointer(SourcePointer source, String rowID) {
    if (source == null) throw new RuntimeException("invalid RecordPointer initialization: source is NULL.");
    if (rowID == null) throw new RuntimeException("invalid RecordPointer initialization: rowID is NULL.");
    m_source = source;
    m_rowIDs = new Vector<String>();
    m_rowIDs.add(rowID);
  }

  public RecordPointer(String stable, List<String> rowIDs) {
    this(new SourcePointer(stable), rowIDs);
  }

  public RecordPointer(SourcePointer source, List<String> rowIDs) {
    if (source == null) throw new RuntimeException("invalid RecordPointer initialization: source is NULL.");
    if (rowIDs == null)  throw new RuntimeException("invalid RecordPointer initialization: rowID is NULL.");
    m_source = source;
    m_rowIDs = new Vector<String>();
    // Each constructor copies the row IDs into its own Vector, so later changes to the caller's
    // list do not reach this pointer.
    m_rowIDs.addAll(rowIDs);
  }

  /**
   * decode a String into a RecordPointer, the String must have the format:
   * [source]_[maxRadEncode(rowID.1)]+[maxRadEncode(rowID.2)]...
   * throws a RuntimeException on error
   */
  public static RecordPointer decode(String s) {
    // Everything before the first underscore is the source; an absent or leading underscore is
    // rejected.
    int where = s.indexOf('_');
    if (where < 1) throw new RuntimeException("Invalid encoded RecordPointer: " + s);
    SourcePointer source = new SourcePointer(s.substring(0, where));
    s = s.substring(where + 1);
    StringTokenizer st = new StringTokenizer(s, "+");
    List<String> rowIDs = new Vector<String>();
    while (st.hasMoreTokens()) {
      String enc = st.nextToken();
      String dec = FieldPointer.maxRadDecode(enc);
      // maxRadDecode returns null when a code is not valid radix 36, which turns a malformed row
      // into an exception here.
      if (dec == null) throw new RuntimeException("Invalid encoded RecordPointer: " + s);
      rowIDs.add(dec);
    }
    return new RecordPointer(source, rowIDs);
  }

  /**
   * encode this RecordPointer into a String
   */
  public String encode() {
    StringBuffer ret = new StringBuffer(m_source + "_");
    boolean first = true;
    for (String rowID : m_rowIDs) {
      if (first) first = false;
      else ret.append("+");
      // Example: rows ab and 1 on a source printing as t02 encode to t02_2p_2q+1d, since a is 97
      // (2p), b is 98 (2q) and 1 is 49 (1d).
      ret.append(FieldPointer.maxRadEncode(rowID));
    }
    return ret.toString();
  }
  
  public boolean equals(Object o) {
    if (o == null || !(o instanceof RecordPointer)) return false;
    RecordPointer fip = (RecordPointer)o;
    return (m_source.equals(fip.m_source) && m_rowIDs.equals(fip.m_rowIDs));
  }
  
  public int hashCode() {
    return m_source.hashCode() + m_rowIDs.hashCode() * 10;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // One row prints bare, several print as a comma list in parentheses, and an empty list prints
    // as ().
    if (m_rowIDs.size() == 1) sb.append(m_rowIDs.get(0));
    else {
      sb.append("(");
      if (m_rowIDs.size() > 0)  {
        sb.append(m_rowIDs.get(0));
        for (int i = 1; i < m_rowIDs.size(); i++) sb.append("," + m_rowIDs.get(i));
      }
      sb.append(")");
    }
    return sb + "@" + m_source;
  }
}
