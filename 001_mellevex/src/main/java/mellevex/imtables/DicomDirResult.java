package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

/**
 *<p>Provide a TextFileResult object for a given DICOMDIR. The
 *  processing is done by the script "dd2txtrec.sh".</p>
 */
public class DicomDirResult extends TextFileResult {

	String m_dicom_dir;

    /**
     *Constructor for the DicomDirResult object
     *
     *@param tableDescriptor  the table descriptor
     *@param dicom_dir        path of the DICOMDIR
     */
    public DicomDirResult(TableDescriptor tableDescriptor, String dicom_dir ) {
        super(tableDescriptor);
        m_dicom_dir = dicom_dir;
        objectInit();
    }


    /**
     *  Creates the TextFile containing the contents, named
     *  using the m_resultID to distinguish them, and sets the
     *  m_metaData to the standard field list.
     *  If m_dicom_dir is null or the script fails, it returns false.
     *
     * @return true if the text file was created
     */
    protected boolean createTextFile() {
		if (null == m_dicom_dir) {
            DEBUG("DICOMDIR has not mounted or invalid path.");
			return false;
    	}
        // The script gets an environment holding only HOME.
        String[] envs = new String[1];
        envs[0] = (new StringBuffer()).append("HOME=").append(IMEnvBase.getEnv("HOME")).toString();
        String[] cmd = new String[2];
        cmd[0] = (new StringBuffer()).append(IMEnvBase.getEnv("CD_HOME")).append("/dd2txtrec.sh").toString();
		cmd[1] = m_dicom_dir;

		String textcontent = "";
		try {
			// Any Throwable from running the script is logged and reported as false.
			textcontent = Helper.runCommand( cmd, envs);
		}
		catch (Throwable e) {
            DEBUG(e.getMessage());
            return false;
        }
		// The file name includes m_resultID so results do not share a content file, e.g.
		// TMP/txt.<id>.content.
		Helper.writeTextFile(IMEnvBase.getEnv("TMP")+"/txt."+m_resultID+".content",textcontent);
		// The field list is fixed and does not depend on the script output.
		m_metaData.setFields(new String[] {"SYDT", "PNAM", "PAID", "ACCN", "MODY", "DSCR", "NSER", "NOBJ", "SYUI" });
		writeContentMeta();
		return true;
	}

    /**
     *  returns a String[]{"SYUI"}
     *
     *@return   The iDFields value
     */
    public String [] getIDFields(){
		// SYUI is one of the fields set in createTextFile.
		return new String [] {"SYUI" };
	}

}
