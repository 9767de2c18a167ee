package alrarix.storage.sgsp2;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SGSocketTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void request(SGSocket c, int code, long field) throws Exception {
		c.send(SGSP2.VERSION);
		c.send(code);
		c.sendLong(field);
	}

	@Test
	public void storesAndReadsBlobThroughServer() throws Exception {
		SGServer server = new SGServer(0, tmp.newFolder());
		server.start();
		SGSocket c = new SGSocket("127.0.0.1", server.getPort());
		try {
			char[] blob = { 0, 1, 'a', '\n', 0xFF };	// holds the field separator and a high byte
			request(c, SGSP2.BLOB_REGISTER, blob.length);
			c.send(blob, blob.length);
			assertEquals(SGSP2.RESULT_SUCCEED, c.recv());
			long id = c.recvLong();

			request(c, SGSP2.BLOB_CHECKOUT, id);
			assertEquals(SGSP2.RESULT_SUCCEED, c.recv());
			assertEquals(blob.length, c.recvLong());
			for (int i = 0; i < blob.length; i++)
				assertEquals(blob[i], c.recv());

			request(c, SGSP2.BLOB_REMOVE, id);
			assertEquals(SGSP2.RESULT_SUCCEED, c.recv());
			request(c, SGSP2.BLOB_CHECKOUT, id);
			assertEquals(SGSP2.RESULT_FAILED, c.recv());
			assertNotNull(c.recvField());
		} finally {
			c.close();
			server.close();
		}
	}

	@Test
	public void fieldsAreTrimmedAndEndOfStreamIsSeen() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SGSocket c = new SGSocket("127.0.0.1", ss.getLocalPort());
		Socket peer = ss.accept();
		OutputStream out = peer.getOutputStream();
		out.write(" abc \u0001\u0001 12x\u0001tail".getBytes("UTF-8"));
		peer.close();
		ss.close();

		assertEquals("abc", c.recvField());
		assertEquals("", c.recvField());
		assertEquals(0L, c.recvLong());			// not a number
		assertNull(c.recvField());				// stream ended before a separator
		try {
			c.recv();
			fail();
		} catch (SGNetException e) {
		}
		c.close();
	}
}
