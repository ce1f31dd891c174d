package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Vector;

/**
 * A multipart/form-data request body. A text parameter is sent as its UTF-8 bytes, a file
 * parameter as the file's bytes under the file's name. The length is known before the body is
 * written, so the body can be streamed with a fixed length.
 */
public class MultipartRequest 
{
	static final String CRLF = "\r\n";
	static final int BUFFER_SIZE = 0x4000;

	String m_boundary;
	Vector<String> m_names = new Vector<String>();
	Vector<String> m_values = new Vector<String>();
	Vector<Integer> m_types = new Vector<Integer>();

	public MultipartRequest() {
		m_boundary = "----MultipartBoundary" + Long.toHexString(new Random().nextLong());
	}

	/**
	 * @param type 0: the value is the text to send, 1: the value is the path of the file to send.
	 */
	public void addParam(String name, String value, int type) {
		m_names.add(name);
		m_values.add(value);
		m_types.add(type);
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + m_boundary;
	}

	byte[] getPartHeader(int i) {
		String header = "--" + m_boundary + CRLF + "Content-Disposition: form-data; name=\"" + m_names.get(i) + "\"";
		if (1 == m_types.get(i)) {
			header += "; filename=\"" + new File(m_values.get(i)).getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream";
		}
		return (header + CRLF + CRLF).getBytes(StandardCharsets.UTF_8);
	}

	byte[] getClosing() {
		return ("--" + m_boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
	}

	public long getBodyLength() {
		long length = getClosing().length;
		for (int i = 0; i < m_names.size(); i++) {
			length += getPartHeader(i).length + CRLF.length();
			if (1 == m_types.get(i)) {
				length += new File(m_values.get(i)).length();
			} else {
				length += m_values.get(i).getBytes(StandardCharsets.UTF_8).length;
			}
		}
		return length;
	}

	public void writeMultipartBodyTo(OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i = 0; i < m_names.size(); i++) {
			out.write(getPartHeader(i));
			if (1 == m_types.get(i)) {
				try (InputStream in = new FileInputStream(m_values.get(i))) {
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
				}
			} else {
				out.write(m_values.get(i).getBytes(StandardCharsets.UTF_8));
			}
			out.write(CRLF.getBytes(StandardCharsets.UTF_8));
		}
		out.write(getClosing());
		out.flush();
	}
}
