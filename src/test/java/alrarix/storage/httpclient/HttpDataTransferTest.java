package alrarix.storage.httpclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import alrarix.util.logging.LoggerFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Test;

/** HTTP transfers of the storage client against the loopback web server (.ci/services.sh). */
public class HttpDataTransferTest {
	static final String DAV = System.getProperty("alrarix.webdav.url", "http://127.0.0.1:18080/");

	static {
		// LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first getLogger in the JVM throws
		try { LoggerFactory.getLogger("http"); } catch (IllegalArgumentException hiddenKey) { }
	}

	/** a download is read to its end, whether or not its length header is found */
	@Test
	public void getStoresTheBody() throws Exception {
		byte[] data = new byte[150000];
		new Random(5).nextBytes(data);
		String url = DAV + "http" + System.nanoTime() + ".dat";
		PutMethod put = new PutMethod(url);
		put.setRequestEntity(new ByteArrayRequestEntity(data));
		assertEquals(201, new HttpClient().executeMethod(put));
		File file = File.createTempFile("http", ".get");
		file.deleteOnExit();
		assertTrue(new HttpStorageProxy("127.0.0.1", 18080).get(url, file).isComplete(true));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		new HttpClient().executeMethod(new DeleteMethod(url));
	}

	/** an upload told not to close the caller's stream leaves it open */
	@Test
	public void putKeepsTheCallersStreamOpen() throws Exception {
		final boolean[] closed = {false};
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[10]) {
			public void close() { closed[0] = true; }
		};
		HttpPutDataTransfer put = new HttpPutDataTransfer(new HttpClient(), in, 10, false, new MultipartPostMethod(DAV + "none"));
		put.m_InternalThread.join();
		assertFalse(closed[0]);
	}
}
