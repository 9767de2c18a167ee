/*
 * Uploads 200000 random bytes into a nested path on the WebDAV server with WebdavUploadTask and
 * reads them back with WebdavDownloadTask. It also checks that isComplete throws IOException when
 * the target's parent is a file or the source file is missing. The directory name includes
 * System.nanoTime, and the directory is deleted at the end.
 */
package alrarix.storage.server.wormstorage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.junit.Test;

/** WORM blob transfer tasks against the loopback mod_dav server (.ci/services.sh). */
public class WebdavTransferTaskTest {
	static final String DAV = System.getProperty("alrarix.webdav.url", "http://127.0.0.1:18080/");

	/** a blob uploaded into its nested path is read back byte for byte */
	@Test
	public void storeAndReadBlob() throws Exception {
		byte[] blob = new byte[200000];
		new Random(7).nextBytes(blob);
		File in = File.createTempFile("worm", ".in"), out = File.createTempFile("worm", ".out");
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), blob);
		String dir = "worm" + System.nanoTime();
		// The file lies two folder levels below the server root, and neither folder exists yet, so
		// the upload must create both.
		String path = dir + "/20261217/blob.dat";

		WebdavUploadTask up = new WebdavUploadTask(in, path, new WebdavResource(new HttpURL(DAV)));
		assertTrue(up.isComplete(true));
		WebdavUploadTask refused = new WebdavUploadTask(in, path + "/under.dat", new WebdavResource(new HttpURL(DAV)));
		try {
			refused.isComplete(true);	// blob.dat is a file, not a folder
			fail();
		} catch (IOException expected) {
		}
		WebdavDownloadTask down = new WebdavDownloadTask(out, path, new WebdavResource(new HttpURL(DAV)));
		assertTrue(down.isComplete(true));
		assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
		// none.dat was never uploaded, so the download must throw an IOException rather than
		// return false.
		WebdavDownloadTask missing = new WebdavDownloadTask(out, dir + "/20261217/none.dat", new WebdavResource(new HttpURL(DAV)));
		try {
			missing.isComplete(true);
			fail();
		} catch (IOException expected) {
		}

		// Deletes the whole test directory, with the blob in it.
		new WebdavResource(new HttpURL(DAV)).deleteMethod("/" + dir + "/");
	}
}
