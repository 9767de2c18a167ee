package alrarix.storage.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import alrarix.metal.servlet.BufferedServletInputStream;

import org.junit.Test;

public class MultipartServletInputStreamTest {

	private static final String BODY = "--xyz\r\n"
			+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
			+ "\r\n"
			+ "hello\r\n"
			+ "--xyz--\r\n";

	// the upload reads the multipart body line by line, as far as Content-Length reaches
	@Test
	public void readsLinesUpToContentLength() throws Exception {
		byte[] next = (BODY + "GET / HTTP/1.1\r\n").getBytes("ISO-8859-1");
		MultipartServletInputStream in = new MultipartServletInputStream(
				new BufferedServletInputStream(new ByteArrayInputStream(next)), "--xyz", (long) BODY.length());
		assertEquals("--xyz", in.readLine());
		assertTrue(in.readLine().endsWith("filename=\"a.txt\""));
		assertEquals("", in.readLine());
		byte[] buf = new byte[64];
		assertEquals(7, in.readLine(buf, 0, buf.length));
		assertEquals("--xyz--", in.readLine());
		assertNull(in.readLine());	// the next request on the connection is not read

		// the int form of the length is kept as well
		in = new MultipartServletInputStream(
				new BufferedServletInputStream(new ByteArrayInputStream(next)), "--xyz", BODY.length());
		assertEquals("--xyz", in.readLine());
	}

	// a line longer than the 8 KB buffer is decoded whole, with the given charset
	@Test
	public void longLineKeepsItsCharacters() throws Exception {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < 8191; i++)
			line.append('a');
		line.append("\uD55C\uAE00");	// the first character straddles the buffer's end
		byte[] body = (line + "\r\n").getBytes("UTF-8");
		MultipartServletInputStream in = new MultipartServletInputStream(
				new BufferedServletInputStream(new ByteArrayInputStream(body)), "--xyz", (long) body.length, "UTF-8", "UTF-8");
		assertEquals(line.toString(), in.readLine());
	}
}
