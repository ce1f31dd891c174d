/*
 * Runs as a SwingWorker off the event thread. It lists the regular files directly inside the
 * folder and copies each one, in 4096-byte chunks, into a zip entry named by its bare file name.
 * The result value is always null.
 */
package ep.clients;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

/**
 * Compresses all files in a folder into a zip file placed in that same folder.
 * Subdirectories and the output file itself are skipped.
 */
public class CompressTask extends SwingWorker<String, Void> 
{
	static final int BUFFER_SIZE = 4096;
	String m_folderName;
	String m_outFileName;
	DebugFrame m_debug;

	public CompressTask(String folderName, String outFileName, DebugFrame debug) {
		m_folderName = folderName;
		m_outFileName = outFileName;
		m_debug = debug;
	}

	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
		
		File folder = new File(m_folderName);
		File outFile = new File(m_folderName + "/" + m_outFileName);

		// Opening this stream creates or truncates the zip before the folder is listed, so the
		// output file already exists and the filter has to exclude it by name.
		ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		BufferedInputStream inStream = null;
		byte[] data = new byte[BUFFER_SIZE]; 
		try {
		
		String[] files = folder.list(
			new FilenameFilter() {
				@Override
				public boolean accept(File folder, String name) {
					// skip the output file
					if (m_outFileName.equals(name)) {
						return false;
					}
					
					// and directories
					File f = new File(folder, name);
					return !f.isDirectory();
				}
			}
		);
		
		for (int i = 0; i < files.length; i++) {
			inStream = new BufferedInputStream(new FileInputStream(folder.getPath() + "/" + files[i]), BUFFER_SIZE);
			outStream.putNextEntry(new ZipEntry(files[i]));
			
			int count;
            while ((count = inStream.read(data, 0, BUFFER_SIZE)) != -1) {
            	outStream.write(data, 0, count);
            }
            
            outStream.closeEntry();
            inStream.close();
            
            // Progress counts finished files, not bytes. With 3 files, integer division gives 33,
            // 66 and then 100. The setProgress(100) after the loop covers an empty folder, where
            // the loop never runs.
            setProgress(100 * (i + 1) / files.length);
		}
		
		setProgress(100);
		
		outStream.flush();
		} finally {
		// The nested finally blocks close the last input stream and then the zip stream, even if
		// the first close throws.
		try {
		if (inStream != null) {
			inStream.close();
		}
		} finally {
		outStream.close();
		}
		}

		return null;
	}
}
