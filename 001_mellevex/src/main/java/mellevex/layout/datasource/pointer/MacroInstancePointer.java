/*
 * Identifies one instance of a macro by its macro ID plus a list of row IDs, and converts that
 * pair into a string ID and back. composeID writes the radix-36 encoding of the macro ID, a double
 * underscore, then the row IDs in FieldInstancePointer's slash-separated encoding. decomposeID
 * splits at the first double underscore and reverses both parts.
 */
package mellevex.layout.datasource.pointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** this class is very similar to FieldInstancePointer; a common superclass of FIP and MIP
 * could provide the ways of manually encoding and decoding.
 */
public class MacroInstancePointer {

  public final String m_smacroID;
  public final List<String> m_rowIDs;
  private static final Set<String> VALIDAGGREGATES;
  
  static {
  	VALIDAGGREGATES = new HashSet<String>();
  	VALIDAGGREGATES.add("min");
  	VALIDAGGREGATES.add("max");
  	VALIDAGGREGATES.add("avg");
  	VALIDAGGREGATES.add("sum");
  	VALIDAGGREGATES.add("count");
  }

  public MacroInstancePointer(String smacroID, List<String> rowIDs) {
    if (smacroID == null) throw new RuntimeException("invalid MacroInstancePointer initialization: macroID is NULL.");
    if (rowIDs == null)  throw new RuntimeException("invalid MacroInstancePointer initialization: rowID is NULL.");
    m_smacroID = smacroID;
    // The caller's list is kept as given rather than copied, and an empty list is accepted.
    m_rowIDs = rowIDs;
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof MacroInstancePointer)) return false;
    MacroInstancePointer mip = (MacroInstancePointer)o;
    return (mip.m_smacroID.equals(m_smacroID) && mip.m_rowIDs.equals(m_rowIDs));
  }
  
  public int hashCode() {
    return m_smacroID.hashCode() + 10 * m_rowIDs.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (m_rowIDs.size() == 1) sb.append(m_rowIDs.get(0));
    else {
      sb.append("(");
      if (m_rowIDs.size() > 0)  {
        sb.append(m_rowIDs.get(0));
        for (int i = 1; i < m_rowIDs.size(); i++) sb.append("," + m_rowIDs.get(i));
      }
      sb.append(")");
    }
    return sb + "@<" + m_smacroID + ">";
  }
  
  /**
   * A macro part that is not valid radix 36 makes maxRadDecode return null, which the constructor
   * then rejects with a RuntimeException.
   */
  public static MacroInstancePointer decomposeID(String s) {
    if (s == null) return null;
    int where = s.indexOf("__"); //macroID encoded + "__" + rowID encoded 
    // Radix-36 codes joined by single underscores never contain a double underscore, so the first
    // one is the separator; a missing separator or an empty macro part (index 0) yields null.
    if (where < 1) return null;
    String macroID = FieldPointer.maxRadDecode(s.substring(0, where));
    List<String> rowIDs = FieldInstancePointer.decode(s.substring(where + 2)); 
    return new MacroInstancePointer(macroID, rowIDs);
  }
 
  public String composeID() {
  	// Example: macro ab with rows 12 and x gives 2p_2q__12/&3c;, since a is 97 (2p), b is 98 (2q),
  	// digits stay as they are and x is 120 (3c).
  	return	FieldPointer.maxRadEncode(m_smacroID) + "__" + FieldInstancePointer.encode(m_rowIDs);
  }

}
