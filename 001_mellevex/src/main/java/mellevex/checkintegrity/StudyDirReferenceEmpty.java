/*
 * Flags a study whose STUDYDIR reference counter entry is missing while its directory still
 * exists, and releases that directory when nothing still uses it. calcRecoveryMethod looks for
 * non-hidden files in the directory. It also scans the error list for ownership errors on the
 * study's dotcom devices. Only when it finds neither does it read the recovery setting, which
 * recover() then carries out by running a release script. compareTo orders errors by the
 * superclass comparison, then by study, then by directory.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class StudyDirReferenceEmpty extends IntegrityError {
	String m_study;
	File m_studyDir;
	StudyDirReferenceEmpty(String study, File studyDir) {
		m_study = study;
		m_studyDir = studyDir;
	}
	@Override
	public String toString() {
		return "There is no STUDYDIR reference counter entry, but study directory still exists";
	}
	@Override
	public int calcRecoveryMethod(ErrorList list) throws IOException, IMException {
		String [] dotComDevices;
		int i;
		int rc;
		boolean filesInStudyDir = false;
		boolean clearReferences = false;
		
		// check if the study directory is occupied
		String[] files = m_studyDir.list();
		// Names starting with a dot are ignored, so a directory that holds only hidden entries
		// counts as unoccupied.
		for (i = 0; i < files.length; i++) {
			if (! files[i].startsWith(".")) {		// skip files starting with .
				DEBUG("Study directory contains file(s); first one is: " + files[i]);
				filesInStudyDir = true;
				break;
			}
		}
		
		// The study's stored state supplies the dotcom devices whose ownership errors are matched
		// below.
		StoreState ssl = new StoreState(m_study);
		ssl.load();
		dotComDevices = ssl.getDotcomDevices();
		if (dotComDevices != null) {
			for (i = 0; i < dotComDevices.length; i++) {
				DEBUG("Checking relationship errors for " + dotComDevices[i]);
				// Every OwnershipConsistencyError with the same study and device and a status
				// other than NONE sets clearReferences. The loop does not stop at the first match,
				// so each such reference gets logged.
				for (Iterator iter = list.iterator(); iter.hasNext(); ) {
					Object err = iter.next();
					if (!(err instanceof OwnershipConsistencyError)) {
						continue;
					}
					OwnershipConsistencyError oce = (OwnershipConsistencyError) err;
					if (! m_study.equals(oce.getStudy()))
						continue;
					if (! dotComDevices[i].equals(oce.getDevice()))
						continue;
					
					int status = oce.getDeviceOwnerStatus();
					if (status == StudyIntegrity.NONE) 
						continue;
					DEBUG("There is a reference to current device on " + dotComDevices[i] + " ["
							+ StudyIntegrity.ownerStatus2String(status) + "]");
					clearReferences = true;
				}
			}
		}
		
		// A recovery setting is read only when the directory is unoccupied and no owner reference
		// remains, and releaseDir is the only valid choice offered. In that case the method
		// returns 0; otherwise it returns 2 without touching m_recoveryMethod.
		if (! filesInStudyDir && ! clearReferences) {		
			m_validSettings.add("releaseDir");
			m_settingName = "StudyDirRef.Empty.NoFiles.NoValidOwnerStaged";
			m_settingValue = list.getSetting(m_settingName, m_validSettings);
		
			m_recoveryMethod = m_settingValue;
			rc = 0;
		} else {
			rc = 2;
		}
		return rc;
	}
	@Override
	public int recover() throws IOException {
		String[] args;
		String[] env;
	
		DEBUG("Recovering StudyDirReferenceEmpty started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null)
			return RECOVER_ERROR;
		if ("releaseDir".equals(m_recoveryMethod)) {
			// Runs CASES_HOME/onStudydirReleased.sh -t STUDYDIR -e RELEASED -i <study> with an
			// environment holding only HOME. Only exit code 0 counts as success.
			args = new String[7];
			env = new String[1];
			args[0] = IMEnvBase.getEnv("CASES_HOME") + "/onStudydirReleased.sh";
			args[1] = "-t";
			args[2] = "STUDYDIR";
			args[3] = "-e";
			args[4] = "RELEASED";
			args[5] = "-i";
			args[6] = m_study;
			env[0] = "HOME=" + IMEnvBase.getEnv("HOME");
			if (Helper.runCommandEx(args, env).getExitCode() == 0) {
				DEBUG("Study directory has been released");
				return RECOVER_OK;
			} else {
				DEBUG("Releasing study directory failed");
				return RECOVER_ERROR;
			}
		} else {
			DEBUG("Invalid recovery method for STUDYDIR Reference Empty Error: " + m_recoveryMethod);
			return RECOVER_ERROR;
		}
	}
	@Override
	public int compareTo(IntegrityError ii) throws ClassCastException {
		int rc;
		StudyDirReferenceEmpty sdre;

		rc = super.compareTo(ii);
		if (rc != 0)
			return rc;
		// The cast throws ClassCastException when ii is not a StudyDirReferenceEmpty, as the
		// signature declares.
		sdre = (StudyDirReferenceEmpty) ii;
		if (! m_study.equals(sdre.m_study)) {
			return m_study.compareTo(sdre.m_study);
		}
		return m_studyDir.compareTo(sdre.m_studyDir);
	}
}
