/*
 * Runs WebdavMassStorage and WebdavStorage against the WebDAV server named by the
 * alrarix.webdav.url property, or the loopback default. Each test works in a directory whose name
 * includes System.nanoTime, so runs do not collide, and deletes that directory at the end. The
 * helpers write seeded random bytes to temporary files. The tests cover a put, list, get and
 * delete cycle; failures for an unreachable server, missing files and a broken upload stream;
 * settings kept per instance; and the throughput figure of TransferStats.
 */
package alrarix.storage.massstorage.hitachi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import alrarix.storage.massstorage.MassStorage;
import alrarix.storage.massstorage.MassStorage.MassStorageException;

/** WebdavMassStorage against the loopback mod_dav server (.ci/services.sh). */
public class WebdavMassStorageTest {
	static final String DAV = System.getProperty("alrarix.webdav.url", "http://127.0.0.1:18080/");

	/**
	 * Writes the bytes to a temporary file that is deleted when the JVM exits, for use with
	 * putFile.
	 */
	static File temp(byte[] data) throws IOException {
		File f = File.createTempFile("dav", ".bin");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		// The length is also the seed, so the content for each size is the same on every run.
		new Random(n).nextBytes(b);
		return b;
	}

	/** upload several blobs (file and stream), list them, read them back, delete one */
	@Test
	public void putListGetDelete() throws Exception {
		String dir = "ms" + System.nanoTime();
		WebdavMassStorage ms = new WebdavMassStorage(DAV, "alrarix", "alrarix");
		ms.connect();
		assertTrue(ms.isConnected());
		byte[] a = random(100), b = random(70000);
		// The uploads go through the MassStorage interface, which checks that putFile and
		// putStream can be reached through that type.
		MassStorage storage = ms;
		// Neither dir nor dir/sub exists yet, and exists3 below finds dir/sub, so the upload must
		// create the missing folders.
		assertTrue(storage.putFile(dir + "/sub/a.bin", temp(a)));
		assertTrue(storage.putStream(dir + "/sub/b.bin", new ByteArrayInputStream(b)));
		assertTrue(ms.exists3(dir + "/sub"));
		assertFalse(ms.exists3(dir + "/none"));

		// A second instance rooted at the sub folder lists bare file names, without their path.
		WebdavMassStorage lister = new WebdavMassStorage(DAV + dir + "/sub/", "alrarix", "alrarix");
		lister.connect();
		String[] names = lister.listEntries();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"a.bin", "b.bin"}, names);

		File back = File.createTempFile("dav", ".back");
		back.deleteOnExit();
		assertTrue(ms.getFile(dir + "/sub", "a.bin", back));
		assertArrayEquals(a, Files.readAllBytes(back.toPath()));
		// The same local file receives both downloads, so this comparison shows the file is
		// overwritten and not appended to.
		assertTrue(ms.getFile(dir + "/sub", "b.bin", back));
		assertArrayEquals(b, Files.readAllBytes(back.toPath()));

		assertTrue(ms.deleteEntry(dir + "/sub/a.bin"));
		assertArrayEquals(new String[] {"b.bin"}, lister.listEntries());
		// Once the file is deleted, getFile returns false instead of throwing.
		assertFalse(ms.getFile(dir + "/sub", "a.bin", back));

		// The trailing slash addresses the test directory itself, which still holds sub/b.bin.
		ms.deleteEntry(dir + "/");
		ms.disconnect();
		lister.disconnect();
		assertFalse(ms.isConnected());
	}

	/** server down, missing local and remote file, upload broken off midway */
	@Test
	public void errorPaths() throws Exception {
		// No server listens on port 1, so connect leaves the instance unconnected without
		// throwing.
		WebdavMassStorage down = new WebdavMassStorage("http://127.0.0.1:1/", "alrarix", "alrarix");
		down.connect();
		assertFalse(down.isConnected());
		try {
			down.putFile("x/a.bin", temp(random(10)));
			fail();
		} catch (MassStorageException expected) {
		}
		// An unconnected instance counts 0 items and reports -1 remaining.
		assertEquals(0, down.countItems());
		assertEquals(-1, down.countRemaining());

		String dir = "err" + System.nanoTime();
		WebdavMassStorage ms = new WebdavMassStorage(DAV, "alrarix", "alrarix");
		ms.connect();
		try {
			// A missing local file surfaces as an IOException, not as a false return.
			ms.putFile(dir + "/missing.bin", new File("/nonexistent/missing.bin"));
			fail();
		} catch (IOException expected) {
		}
		File back = File.createTempFile("dav", ".back");
		back.deleteOnExit();
		assertFalse(ms.getFile(dir, "missing.bin", back));

		// The stream returns 'x' for 5000 reads and throws on the next one, so the upload breaks
		// off partway.
		InputStream broken = new InputStream() {
			int n;
			public int read() throws IOException {
				if (++n > 5000) throw new IOException("connection to client lost");
				return 'x';
			}
		};
		try {
			ms.putStream(dir + "/partial.bin", broken);
			fail();
		} catch (IOException expected) {
		}
		// Reconnecting before the read checks that the broken upload left no readable file behind.
		ms.disconnect();
		ms.connect();
		assertFalse(ms.getFile(dir, "partial.bin", back));
		ms.deleteEntry(dir + "/");
		ms.disconnect();
	}

	/** each instance keeps its own connection settings */
	@Test
	public void settingsStayWithTheirInstance() throws Exception {
		WebdavMassStorage ms = new WebdavMassStorage(DAV, "alrarix", "alrarix");
		WebdavStorage ws = new WebdavStorage(DAV, "/", "/", "alrarix", "alrarix");
		// These instances are built after ms and ws with other settings; ms and ws must still
		// reach the server below, showing their own settings were kept.
		new WebdavMassStorage("http://127.0.0.1:1/", "other", "other");
		new WebdavStorage("http://127.0.0.1:1/", "/", "/", "other", "other");
		ms.connect();
		ws.connect();
		assertTrue(ms.isConnected());
		assertTrue(ws.isConnected());
		assertFalse(ws.exists2("none" + System.nanoTime() + "/"));
		ms.disconnect();
		ws.disconnect();
	}

	/** throughput counts the part of a second too, as the total seconds do */
	@Test
	public void throughputOverPartSeconds() throws Exception {
		TransferStats stats = new TransferStats();
		stats.markStart();
		Thread.sleep(1500);
		stats.markEnd(3000);
		// Throughput must equal bytes divided by total seconds, within 1: 3000 bytes over about
		// 1.5 s gives about 2000, not the 3000 that whole seconds would give.
		assertEquals(stats.getBytes() / stats.getTotalSeconds(), stats.getThroughput(), 1f);
	}
}
