/*
 * Produces "<object>.pdf" in the study's cache directory from a DICOM document object, reusing a
 * non-empty existing PDF unless forced. Extraction parses the data-file object into a temporary
 * directory and, for document files, moves the result into place. It runs under a per-document
 * lock file, and the existence check is repeated inside the lock, so a PDF created meanwhile by
 * another process is not extracted again.
 */
package mellevex.dcprocessing;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DocumentDicomFile;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;

public class Document {
	String	m_study;
	String	m_documentObject;
	String	m_documentFileName;
	String m_cacheDirName;
	boolean	m_isForced;
	
	public Document(String study, String documentObject, boolean force) {
		m_study = study;
		m_documentObject = documentObject;
		m_isForced = force;
		// The cache directory is created when the object is built, so later calls can write into
		// it.
		m_cacheDirName = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, m_study, false);
		m_documentFileName = m_cacheDirName+"/"+m_documentObject+".pdf";
	}
	
	public String getDocumentName() {
		return m_documentFileName;
	}
	
	public boolean checkAndCreateDocument() throws Exception {
		File docFile = new File(m_documentFileName);

		// Fast path without the lock; zero-length files count as missing.
		if (!m_isForced && 
			docFile.exists() && 
			(docFile.length() > 0))
			return true;

		String tmp = IMEnvBase.getEnv("TMP")+"/extractdoc."+Helper.getCounter();
		File tmpDir = new File(tmp);
		// Slashes in the path become underscores, giving one lock file per document. An interrupt
		// while waiting for it ends the method, so nothing runs without the lock.
		Helper.createLockFile(IMEnvBase.getEnv("LOCK_VAR")+"/_Document_."+Helper.replace(m_documentFileName, "/", "_")+".lock");
		
		try {
			// Repeated under the lock, because another holder may have finished the PDF while this
			// one waited.
			if (!m_isForced &&
				docFile.exists() && 
				(docFile.length() > 0))
				return true;

				String dataLoc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

				tmpDir.mkdir();

				DicomParser dicom = new DicomParser(dataLoc+"/"+m_documentObject);
				// A parse failure is thrown as an Exception, and finally still cleans up.
				if (!dicom.parse(tmp))
					throw new Exception("Extracting document from "+dicom.getFileName()+" failed");
			
				DicomFile file = DicomFile.createDicomFile(dicom);

				// Only document files are moved into place; for other types the result depends on
				// whether a PDF is already at the path.
				if (file instanceof DocumentDicomFile)
			       		DocumentDicomFile.moveTemp2Processed(m_study, m_documentObject, tmpDir);

				file.cleanup();
				
				return docFile.exists() && (docFile.length() > 0);
		}
		finally {
			// Runs on every path, including the early return, so the temporary directory and the
			// lock never outlive the call.
			if (tmpDir.exists())
				Helper.removeDirectoryRecursively(tmp);
			Helper.removeLockFile(IMEnvBase.getEnv("LOCK_VAR")+"/_Document_."+Helper.replace(m_documentFileName, "/", "_")+".lock");
		}		
	}
}
