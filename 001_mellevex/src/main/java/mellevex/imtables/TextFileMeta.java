/*
 * Stores a text table's field list, sort list and query filters in a properties file named
 * txt.<name>.meta under the TMP directory. load reads that file, splits the Fields and Sorts
 * values on spaces, and copies every qf_-prefixed key into the filters with the prefix removed.
 * save turns the arrays back into space-joined strings, writes them and the filters into the same
 * properties, and writes the file. The setters only change state in memory, so save must follow
 * them. Diagnostic text builds up in m_debug.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class for Text tables manipulation
 */

class TextFileMeta {
  String m_fileName = null;
  IMProperties m_metaData;

  Properties m_filters;
  String [] m_fields;
  String [] m_sorts;
  String m_debug;

  /**
   * With a null name the file path stays null, so load reads nothing and cleanup deletes nothing.
   */
  TextFileMeta (String fileName) {
    if (fileName != null)
    m_fileName=IMEnvBase.getEnv("TMP") + "/txt." + fileName + ".meta";
    m_metaData = new IMProperties();
    m_debug = "";
  }

  String getDebug() {
    return m_debug;
  }

  /**
   * A null text makes the tokenizer throw; the catch logs it and returns null, so a missing Fields
   * or Sorts key gives a null array. Runs of spaces make no empty tokens: "a  b" gives {"a","b"}.
   */
  String [] str2array(String text) {
    try {
      Vector<String> array = new Vector<String>();
      StringTokenizer st = new StringTokenizer(text, " ");
      while (st.hasMoreTokens()) {
        String fieldName = st.nextToken();
        array.add(fieldName);
        }
      return array.toArray(new String[array.size()]); } 
    catch (Throwable e) {
      m_debug+="EXCEPTION in str2array("+text+") " + e.toString() + "\n";
      return null;
    }
  }

  /**
   * {"A","B"} builds " A B", and the leading space is then cut to give "A B"; an empty array gives
   * "".
   */
  String array2str (String [] array) {
    if (array == null) return null;
    String text = "";
    for (int i = 0; i < array.length; i++) {
      text = text + " " + array[i];
    }
    if (!"".equals(text)) 
        text = text.substring(1);
    return text;
  }

  void load () {
    m_debug+="FileTextMeta::load() fileName: " + m_fileName + "\n";
    if (m_fileName != null)
        m_metaData.recRead(m_fileName);
    m_debug+="FileTextMeta::load() " + m_metaData.toString() + "\n";
    m_fields = str2array (m_metaData.getProperty ("Fields"));
    m_sorts = str2array (m_metaData.getProperty ("Sorts"));
    m_filters = new Properties ();
    Enumeration names = m_metaData.propertyNames();
    while (names.hasMoreElements()) {
      String name =(String) names.nextElement();
      // For example qf_1QUE=Q1 becomes the filter 1QUE=Q1.
      if (name.startsWith("qf_")) {
        m_filters.setProperty(name.substring(3), m_metaData.getProperty(name)); }
    }
  }

  void save () {
    String text = array2str(m_fields);
    // A null array leaves any Fields value that was loaded earlier in place.
    if (text != null)
       m_metaData.setProperty("Fields", text);
    text = array2str(m_sorts);
    if (text != null)
       m_metaData.setProperty("Sorts", text);
    // Keys are only added or overwritten here, so a qf_ key that was loaded earlier stays in the
    // file even after it is gone from m_filters.
    if (m_filters != null) {
      Enumeration names = m_filters.propertyNames ();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        m_metaData.setProperty ("qf_" + name, m_filters.getProperty(name));
      }
    }
    m_metaData.recWrite(m_fileName);
  }

  void cleanup() {
    if (m_fileName != null)
       new File (m_fileName).delete();
        }

  Properties getFilters () {
    return m_filters;
  }

  String [] getFields () {
    return m_fields;
  }

  String [] getSorts () {
    return m_sorts;
  }

  void setFilters (Properties filters) {
    m_filters = filters;
  }

  void setFields (String [] fields) {
    m_fields = fields;
  }

  void setSorts (String [] sorts) {
    m_sorts = sorts;
  }

  String getMetaValue (String name) {
    return m_metaData.getProperty (name);
  }

  /**
   * A null value removes the key, because Properties cannot hold null values.
   */
  void setMetaValue (String name, String value) {
    if (value == null)
       m_metaData.remove(name); 
    else 
       m_metaData.setProperty (name, value);
  }
}
