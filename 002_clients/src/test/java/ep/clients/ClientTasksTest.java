/*
 * Runs the download and extract workers and the multipart body builder, with a loopback HTTP
 * server started fresh for each test. startServer binds port 0 so the system picks a free port,
 * and m_base records it for building URLs. The /study handler answers with m_served, which a test
 * must fill before it starts a download. Each worker runs synchronously on the test thread through
 * run(), so get() returns at once with its result or throws its failure wrapped in
 * ExecutionException.
 */
package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The download applet's workers against a loopback web server serving a file, and the upload's
 * request body. (The upload task against the server's upload page: 001_mellevex
 * mellevex.jsputil.UploadToolboxTest.)
 */
public class ClientTasksTest 
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	HttpServer m_server;
	String m_base;
	byte[] m_served;

	@Before
	public void startServer() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this context is registered, so any other path gets the server's default 404 answer.
		m_server.createContext("/study", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"study.zip\"");
				answer(ex, 200, m_served);
			}
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		// A length of -1 tells HttpExchange that no body follows; any other value fixes the body
		// at exactly that many bytes.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	static byte[] randomBytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	@Test
	public void downloadThenExtract() throws Exception {
		// Fixed seeds keep the bytes the same on every run; 70000 bytes takes 18 reads through
		// ExtractTask's 4096-byte buffer.
		byte[] first = randomBytes(5000, 2);
		byte[] second = randomBytes(70000, 3);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("IM0001"));
		out.write(first);
		// No directory entry precedes this one, so extraction must create SERIES itself through
		// the file's parent directories.
		out.putNextEntry(new ZipEntry("SERIES/IM0002"));
		out.write(second);
		out.close();
		m_served = zip.toByteArray();

		DownloadTask download = new DownloadTask(m_base + "/study?id=7", m_tmp.getRoot());
		download.run();
		File f = download.get();
		// The saved name comes from the Content-Disposition header, not from the URL path or its
		// query.
		assertTrue(f.getName(), f.getName().endsWith("study.zip"));
		assertArrayEquals(m_served, Files.readAllBytes(f.toPath()));

		File dir = m_tmp.newFolder("extracted");
		ExtractTask extract = new ExtractTask(f, dir);
		extract.run();
		assertTrue(extract.get());
		assertArrayEquals(first, Files.readAllBytes(new File(dir, "IM0001").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(dir, "SERIES/IM0002").toPath()));
	}

	@Test(expected = ExecutionException.class)
	public void downloadOfAMissingUrlFails() throws Exception {
		// This path reaches the 404 default, which the download must report as a failure.
		DownloadTask download = new DownloadTask(m_base + "/missing.zip", m_tmp.getRoot());
		download.run();
		download.get();
	}

	@Test
	public void bodyLengthIsWhatIsWritten() throws Exception {
		File f = m_tmp.newFile("__tmp__.zip");
		Files.write(f.toPath(), randomBytes(3000, 4));
		MultipartRequest multi = new MultipartRequest();
		// The ü and é take two UTF-8 bytes each, so these 12 characters become 14 bytes and a
		// character count would give the wrong length.
		multi.addParam("cContext", "Zürich \u00e9tude", 0);
		multi.addParam("cFile", f.getPath(), 1);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		multi.writeMultipartBodyTo(body);
		assertEquals(multi.getBodyLength(), body.size());
	}
}
