/*
 * Answers a database field lookup by asking each DicomFile in array order and returning the first
 * non-null value. Two fields are taken from the store state instead, when one is given.
 */
package mellevex.dicom;

import mellevex.util.StoreState;

/*
 * Data extractor that asks several DicomFiles in turn for a value.
 */
public class MultiFileDataExtractor implements DataExtractor 
{
  DicomFile[] m_dicomFiles;
  StoreState m_storeState;

  public MultiFileDataExtractor(DicomFile[] dicomFiles, StoreState storeState)
  {
    m_dicomFiles = dicomFiles;
    m_storeState = storeState;
  }

  public String getValueForDbName(String dbName)
  {
    if ("SRCSTUDY".equals(dbName) && null != m_storeState)
      return m_storeState.getSourceStudy(true);
    // FOLDERLF is "S" when a source study exists and null otherwise, and it never reaches the
    // files.
    if ("FOLDERLF".equals(dbName) && null != m_storeState)
      return (m_storeState.getSourceStudy(false) == null ? null : "S");
     
    for (int i = 0; i < m_dicomFiles.length; i++)
      {
	String value = m_dicomFiles[i].getValueForDbName(dbName);
	if (value != null)
	  return value;
      }
    return null;
  }

  public void calcTheDateTime()
  {
    DicomFile.calcTheDateTime(m_dicomFiles);
  }
}
