package ep.clients;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

/**
 * Extracts a zip file into a directory, creating the folders its entries name.
 * The result is true when every entry was written; otherwise false, and the cause goes to stderr.
 */
public class ExtractTask extends SwingWorker<Boolean, Void> 
{
	static final int BUFFER_SIZE = 4096;
	File m_zipFile;
	File m_dir;

	public ExtractTask(File zipFile, File dir) {
		m_zipFile = zipFile;
		m_dir = dir;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		setProgress(0);
		ZipFile zip = null;
		try {
			zip = new ZipFile(m_zipFile);
			byte[] data = new byte[BUFFER_SIZE];
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(m_dir, entry.getName());
				// an entry must not leave the selected directory
				if (!f.getCanonicalFile().toPath().startsWith(m_dir.getCanonicalFile().toPath())) {
					throw new IOException("entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry);
							OutputStream out = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE)) {
						int length;
						while ((length = in.read(data)) != -1) {
							out.write(data, 0, length);
						}
					}
				}
				setProgress(100 * ++count / zip.size());
			}
			return true;
		} catch (IOException e) {
			System.err.println(Helper.throwable2String(e));
			return false;
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}
}
