/*
 * Looks for leftovers of a study whose directory is missing and removes them. check queries the
 * study, object and report tables, probes the reference-counter files and the cache and processed
 * directories, and tests for a DICOM data symlink. It adds one StudyDirEmptyError per leftover
 * found, with a type string naming the source and, for file-system leftovers, its path.
 * calcRecoveryMethod offers only "delete" under "EmptyStudyDir.<type>". recover deletes
 * file-system leftovers through RepositoryHandler or recursive removal, and table rows through SQL
 * DELETE statements keyed on the study UID.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudyDirEmptyError extends IntegrityError {

	String m_study;
	String m_type;
	/**
	 * Null for the three database types; recover uses this to choose between file-system removal
	 * and SQL deletion.
	 */
	String m_fileName;

	/**
	 * The constructors are private, so instances are created only by check.
	 */
	private StudyDirEmptyError(String study, String dirType,
			String fileName) {
		m_study = study;
		m_type = dirType;
		m_fileName = fileName;
	}
	
	private StudyDirEmptyError(String study, String dirType) {
		this(study, dirType, null);
	}

	public String toString() {
		return "Study Directory is Empty but data exists for " + m_study
				+ " [" + m_type + ((m_fileName==null) ? "" : " / "+m_fileName )+ "]";
	}
	
	/**
	 * Returns RECOVER_OK whenever removeDirectoryRecursively completes without throwing.
	 */
	private int delContent(String contentDirectory) throws IOException{
		Helper.removeDirectoryRecursively(contentDirectory);
		return RECOVER_OK;
	}
	

	/**
	 * Checks if any data exists even if study folder is deleted
	 * 
	 * @param outputStream progress output
	 * @param study study instance uid
	 * @param errorList list receiving an error for each data found
	 * @return true if no study related data was found
	 * @throws IOException
	 * @throws SQLException
	 */
	public static boolean check(Writer outputStream, String study, ErrorList errorList)
			throws IOException, SQLException {
		outputStream.write("No study directory has been found. Check if any study related data exists\n");
		ResultSet rs;
		boolean dataFound = false;
		PreparedStatement stmt;
		// Computed once and reused for the hashed refcount, cache and processed paths.
		String hashedStudy = DirHash.getHashed(study);
		File f;
		
		outputStream.write("Checking database entries\n");
		
		// Only the presence of a row matters: one rs.next() decides, so many matching rows still
		// add a single error. Table names come from the environment.
		stmt = IMEnv.getDB()
				.prepareStatement(
						"select " + "FOLDER"
								+ " from " + IMEnvBase.getEnv("STUDYTBL") + " where "
								+ "STYIUID" + "=?");
		stmt.setString(1, study);
		rs = stmt.executeQuery();
		if (rs.next()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcstudy"));
		}
		rs.close();
		stmt.close();

		stmt = IMEnv.getDB()
				.prepareStatement(
						"select " + "FNAME "
								+ "from " + IMEnvBase.getEnv("OBJECTTBL")
								+ " where " + "STYIUID" + "=?");
		stmt.setString(1, study);
		rs = stmt.executeQuery();
		if (rs.next()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcobject"));
		}
		rs.close();
		stmt.close();

		stmt = IMEnv.getDB()
				.prepareStatement(
						"select " + "SOPIUID" + " from "
								+ IMEnvBase.getEnv("REPORTTBL") + " where "
								+ "SRCSTUDY" + "=?");
		stmt.setString(1, study);
		rs = stmt.executeQuery();
		if (rs.next()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcreport"));
		}
		rs.close();
		stmt.close();

		outputStream.write("Checking reference counters\n");
		
		// Reference-counter files are looked up at REFCOUNT_VAR/<counter type>/<study UID>.
		String studydbName = IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDB/"
				+ study;
		f = new File(studydbName);
		if (f.exists()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Refcount.STUDYDB",
					studydbName));
		}

		String studydirName = IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDIR/"
				+ study;
		f = new File(studydirName);
		if (f.exists()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Refcount.STUDYDIR",
					studydirName));
		}

		String objectName = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/"
				+ study;
		f = new File(objectName);
		if (f.exists()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Refcount.OBJECTFILE",
					objectName));
		}

		// The same OBJECTFILE directory is also checked under the hashed study name, giving a
		// separate "Refcount.Hashed.OBJECTFILE" error.
		String hashedObjectName = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/OBJECTFILE/" + hashedStudy;
		f = new File(hashedObjectName);
		if (f.exists()) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study,
					"Refcount.Hashed.OBJECTFILE", hashedObjectName));
		}
		
		outputStream.write("Checking cache, processed, ...\n");
		String filePath = RepositoryHandler.getLocation(RepositoryHandler.CACHE,study);
		f = new File(filePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.Cache", filePath));
		}
		
		// The hashed cache path is HASHED_CACHE/<hashed study>.
		String hashedFilePath = IMEnvBase.getEnv("HASHED_CACHE") + "/" + hashedStudy;
		f = new File(hashedFilePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Cache", hashedFilePath));
		}
		
		// "BadHashed" covers the plain study UID placed under the hashed root instead of its
		// hashed form.
		filePath = IMEnvBase.getEnv("HASHED_CACHE") + "/" + study;
		f = new File(filePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.BadHashed.Cache", filePath));
		}
		
		
		filePath = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED,study);
		f = new File(filePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.Processed", filePath));
		}
		
		hashedFilePath = IMEnvBase.getEnv("HASHED_PROCESSED") + "/" + hashedStudy;
		f = new File(hashedFilePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Processed", hashedFilePath));
		}
		
		filePath = IMEnvBase.getEnv("HASHED_PROCESSED") + "/" + study;
		f = new File(filePath);
		if(f.exists()){
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "Dir.BadHashed.Processed", filePath));
		}
		
		// dicom data path left behind as a symbolic link
		String dicomDataPath = IMEnvBase.getEnv("DICOM_DATA") + "/" + study;
		// `test -h` exits with 0 only when the path exists and is a symbolic link, so a regular
		// directory at this path is not reported.
		String[] command = { "test", "-h", dicomDataPath };
		if (Helper.runCommandEx(command, null).getExitCode() == 0) {
			dataFound = true;
			errorList.add(new StudyDirEmptyError(study, "LinkToHashed", dicomDataPath));
		}

		// Returns true only when nothing was found; every source that has data adds its own error,
		// so the list may grow by several entries.
		return !dataFound;
	}
	
	public int calcRecoveryMethod( ErrorList errorList ) throws IOException {
		m_settingName = "EmptyStudyDir." + m_type;
		m_validSettings.add("delete");

		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}
	
	public int recover() throws IOException, SQLException{
		DEBUG("Recovering StudyDirEmptyError started. Recovery method is "
				+ m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;

		// "delete" is the only accepted method; any other value is rejected before anything is
		// removed.
		if( !"delete".equals( m_recoveryMethod ) ) {
			DEBUG("Invalid recovery method for Study Directory Does Not Exist Error: "
					+ m_recoveryMethod);
			return RECOVER_ERROR;
		}
		// Cache and processed leftovers go through RepositoryHandler by study UID; the other file
		// types, such as refcount files, hashed directories and the symlink, are removed by path.
		if( m_fileName != null ) {
			if( "Dir.Cache".equals( m_type ))
			{
				RepositoryHandler.removeResource(RepositoryHandler.CACHE, m_study);
				return RECOVER_OK;
			}
			if( "Dir.Processed".equals( m_type ))
			{
				RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, m_study);
				return RECOVER_OK;
			}
			return delContent( m_fileName );			
		}
		PreparedStatement stmt;
		// These deletes remove every row for the study in the named table; rows affected are not
		// counted, so zero matching rows still returns RECOVER_OK.
		if( "DbEntry.Dcstudy".equals( m_type ) ) {
				DEBUG( "Deleting Dcstudy entries"  );
				stmt = IMEnv.getDB().prepareStatement( "delete from " + IMEnvBase.getEnv( "STUDYTBL" )+ " where "
							+ "STYIUID" + "=?" );
				stmt.setString( 1, m_study );
				stmt.executeUpdate();
				stmt.close();
				return RECOVER_OK;
		} else if( "DbEntry.Dcobject".equals( m_type ) ) {
				DEBUG( "Deleting Dcobject entries"  );
				stmt = IMEnv.getDB().prepareStatement( "delete from " + IMEnvBase.getEnv( "OBJECTTBL" )+ " where "
						+ "STYIUID" + "=?" );
				stmt.setString( 1, m_study );
				stmt.executeUpdate();
				stmt.close();
				return RECOVER_OK;
		} else if( "DbEntry.Dcreport".equals( m_type ) ) {
				DEBUG( "Deleting Dcreport entries"  );
				stmt = IMEnv.getDB().prepareStatement( "delete from " + IMEnvBase.getEnv( "REPORTTBL" )+ " where "
						+ "SRCSTUDY" + "=?" );
				stmt.setString( 1, m_study );
				stmt.executeUpdate();				
				stmt.close();
				return RECOVER_OK;
		}
		DEBUG( "StudyDirEmptyError could not be recovered; unhandled type: "+m_type );
		return RECOVER_ERROR;
	}
	/**
	 * Orders by the superclass comparison, then study, then type, then file name, with a null file
	 * name sorting before any non-null one.
	 */
	public int compareTo( IntegrityError integrityError ) throws ClassCastException {
		int retValue = super.compareTo( integrityError );
		if( retValue != 0 ) return retValue;
		StudyDirEmptyError other = ( StudyDirEmptyError ) integrityError;
		if( !m_study.equals( other.m_study ) ) return m_study.compareTo( other.m_study );
		if( !m_type.equals( other.m_type ) ) return m_type.compareTo( other.m_type );
		if( m_fileName == null ) return ( other.m_fileName == null ) ? 0 : -1;
		return ( other.m_fileName == null ) ? 1 : m_fileName.compareTo( other.m_fileName );
	}	
}
