package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingWorker;

public class DownloadTask extends SwingWorker<File, Void> 
{
	String m_url;
	File m_dir;

	/**
	 * Constructor. Creates the download task.
	 * 
	 * @param url URL of the file to be downloaded.
	 * @param saveDir Directory to save the file, if it is null, then the default temporary directory is used.
	 */
	public DownloadTask(String url, File saveDir) {
		m_url = url;
		m_dir = saveDir;
	}
	
	/**
	 * Gets a string the suggested file name from Content-Disposition header
	 * 
	 * @param header Content-Disposition header string.
	 * @return file name or null is it is not found
	 */
	String getNameFromContentDisposition(String header) {
		if (null == header) {
			return null;
		}
		
		String result = null;
		
		// get the suggested file name
		int loc;
		if ((loc = header.indexOf("filename=")) != -1) {
			try {
				int loc2 = header.indexOf(';', loc);
				if (-1 == loc2) {
					result = header.substring(loc + 9);
				} else {
					result = header.substring(loc + 9, loc2);
				}
				result = result.trim();
				if (result.startsWith("\"") && result.endsWith("\"")) {
					result = result.substring(1, result.length() - 1);
				} else if (result.startsWith("\'") && result.endsWith("\'")) {
					result = result.substring(1, result.length() - 1);
				}					
			} catch (Throwable e) {
				result = null;
			}
		}
		
		return result;
	}

	/**
	 * Returns the last path component of the given name.
	 */
	private static String baseName(String name) {
		int loc = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		loc = Math.max(loc, name.lastIndexOf(File.separatorChar));
		return name.substring(loc + 1);
	}
		
	@Override
	protected File doInBackground() throws Exception {
		URL url = new URL(m_url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		long totalSize = conn.getContentLength();
		setProgress(0);

		InputStream in = conn.getInputStream();
		// first try to get the filename from the content disposition header
		String fileName = getNameFromContentDisposition(conn.getHeaderField("Content-Disposition"));
		// if not found then from the url
		if (null == fileName) {
			int loc = m_url.lastIndexOf('/');
			fileName = m_url.substring(loc+1);
		}
		fileName = baseName(fileName);
		
		File f = File.createTempFile("temp", fileName, m_dir);
		FileOutputStream out = new FileOutputStream(f);
		byte[] buffer = new byte[0x3f40];
		long sum = 0;
		int length;
		while (0 <= (length = in.read(buffer))) {
			out.write(buffer, 0, length);
			sum += length;
			if (totalSize != -1) {
				setProgress((int)(100 * sum / totalSize));
			}
		}
		out.close();
		in.close();
		conn.disconnect();

		return f;
	}
}
