package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.dicom.ImageDicomFile;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class DescFile extends Vector<DescEntry> {
	static final long serialVersionUID = 0L;

	/**
	 * Study id used to resolve the repository locations, and the file name shared by the data file
	 * and its .desc file.
	 */
	private String m_study;
	private String m_file;
	
	public DescFile(String study, String file) {
		m_study = study;
		m_file = file;
	}
	
	private void read(File descFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(descFile));
		String line = null;
		
		// Entries are appended in file order, one DescEntry.parseLine result per line.
		while (null != (line = br.readLine()))
			add(DescEntry.parseLine(line));

		br.close();
	}
	
	public void load() throws IOException, InterruptedException {
		String descFileStr = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m_study) + "/" + m_file + ".desc";
		File descFile = new File(descFileStr);
		
		if (!descFile.exists()) {
			File cacheFile = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, m_study) + "/" + m_file + ".desc");
			
			// If the rename does not happen, the read below fails and takes the regeneration path.
			if (cacheFile.exists())
				cacheFile.renameTo(descFile);
			else
				reprocess();
		}
		
		// A file that cannot be read is regenerated once and read again, from an empty list. A
		// second failure propagates.
		try {
			read(descFile);
		} catch (Throwable eT) {
			clear();
			reprocess();
			read(descFile);
		}
	}
	
	public void reprocess() throws IOException, InterruptedException {
		DicomParser dp = new DicomParser(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/" + m_file);
		// Milliseconds plus a counter give each call its own temporary directory.
		File tmpDir = new File(IMEnvBase.getEnv("TMP")+"/"+System.currentTimeMillis()+"."+Helper.getCounter());
		tmpDir.mkdir();
		
		try {
			// Results are moved to the processed location only when parsing reports success.
			if (dp.parse(tmpDir.getAbsolutePath())) {
				ImageDicomFile.moveTemp2Processed(m_study, m_file, tmpDir);
			}
		} catch (IOException io) {
			Helper.removeDirectoryRecursively(tmpDir.getAbsolutePath());
			throw io;
		} catch (InterruptedException ie) {
			Helper.removeDirectoryRecursively(tmpDir.getAbsolutePath());
			throw ie;
		}

		Helper.removeDirectoryRecursively(tmpDir.getAbsolutePath());
	}
}
