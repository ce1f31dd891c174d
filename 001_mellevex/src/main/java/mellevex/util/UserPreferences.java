/*
 * Keeps one user's preferences in USERS_DATA/<user>/preferences.cfg. load reads the file, and each
 * setter updates the properties in memory and marks them changed. save writes and proliferates the
 * file only after such a change. When no preferences file exists, load imports the thumbnail size
 * from a legacy quickview.rec, deletes that file and saves. Getters return the given default for
 * an absent key unless the object was built with nulldefaults true, in which case they return
 * null.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;

import java.io.File;

public class UserPreferences
{
  String m_user;
  String m_preferencesFileName;
  IMProperties m_properties;
  boolean m_isChanged;
  boolean m_nullDefaults;

  public UserPreferences(String user) {
    m_user = user;
    m_preferencesFileName = IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/preferences.cfg";
    m_properties = new IMProperties();
    m_isChanged = false;
    m_nullDefaults = false;
  }

  public UserPreferences(String user,boolean nulldefaults) {
    m_user = user;
    m_preferencesFileName = IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/preferences.cfg";
    m_properties = new IMProperties();
    m_isChanged = false;
    m_nullDefaults = nulldefaults;
  }

  void checkAndConvertLegacy()
  {
    // Only the legacy cSet key is carried over, as qv_thumbnail_size. After the legacy file is
    // deleted, proliferateFile is called on its path as well.
    File qvProps = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/quickview.rec");
    if (qvProps.exists())
    {
      IMProperties props = new IMProperties();
      props.recRead(qvProps.getAbsolutePath());
      String value = props.getProperty("cSet");
      if (value != null) setQVThumbnailSize(value);
      qvProps.delete();
      DotcomToolbox.proliferateFile(IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/quickview.rec");
      save();
    }
  }

  public void load()
  {
    // After conversion, nothing is read, because the converted value is already in memory.
    if (!new File(m_preferencesFileName).exists()) { checkAndConvertLegacy(); return; }
    m_properties.recRead(m_preferencesFileName);
  }

  public void save()
  {
    // Skipping unchanged saves means a freshly loaded object never rewrites the file.
    if (!m_isChanged) return;
    m_properties.recWrite(m_preferencesFileName);
    DotcomToolbox.proliferateFile(m_preferencesFileName);
    m_isChanged = false;
  }

  String getPreference(String name, String default_value)
  {
    return m_properties.getProperty(name,m_nullDefaults?null:default_value);
  }

  void setPreference(String name, String value)
  {
    // Removing counts as a change only if a value was present. Setting counts only if it differs
    // from the previous value, so setting "CD" over "CD" changes nothing. The |= keeps any earlier
    // change flagged.
    if (value == null) m_isChanged |= null != m_properties.remove(name);
    else m_isChanged |= !value.equals((String)m_properties.setProperty(name,value));
  }

  public String getQVThumbnailSize() { return getPreference("qv_thumbnail_size","128x128"); }
  public void setQVThumbnailSize(String value) { setPreference("qv_thumbnail_size", value); }

  //burn settings
  public String getBurnMediaType() { return getPreference("burn_media_type","CD"); }
  public void setBurnMediaType(String value) { setPreference("burn_media_type", value); }
  public String getBurnCompression() { return getPreference("burn_compression","Uncompressed"); }
  public void setBurnCompression(String value) { setPreference("burn_compression", value); }
  public String getBurnAddViewer() { return getPreference("burn_add_viewer","true"); }
  public void setBurnAddViewer(String value) { setPreference("burn_add_viewer", value); }
  public String getBurnOmitSR() { return getPreference("burn_omit_sr","false"); }
  public void setBurnOmitSR(String value) { setPreference("burn_omit_sr", value); }
}
