/*
 * Uploads data as one multipart file part through a MultipartPostMethod, reading either a file or
 * a caller-supplied stream of a given size. run adds an UploadFilePart and executes the request
 * with a 5 second connection timeout. The part's sendData streams m_In in 64 KB chunks and adds
 * each chunk to m_lTransferedSize. After a 200 reply, run parses a Long from the response body
 * into m_Return. Errors go to m_Exception, the finally block closes an owned stream and releases
 * the connection, and m_bCompleted is set unless the transfer was interrupted.
 */
package alrarix.storage.httpclient;

import alrarix.blues.orb.TransferInterruptedException;
import alrarix.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 파일을 upload 시키는 thread
 */
class HttpPutDataTransfer extends HttpDataTransfer {
	/** 데이터를 읽어들이는 stream */
	protected InputStream m_In;

	/** inputStream을 close할지 여부 */
	protected boolean m_bCloseInputStream = true;

	/**
	 * Registered under FilePart's class, so these trace messages appear under the library's part
	 * logger.
	 */
	private static final Log LOG = LogFactory.getLog(FilePart.class);

	private static final String[] strings = { decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")) };

	public HttpPutDataTransfer(final HttpClient client, File file, HttpMethod method)
			throws IOException {
		super(client, method, file);
		m_In = new FileInputStream(file);
		// The file length is taken here and is what lengthOfData reports for the part.
		m_lSize = file.length();
	}

	public HttpPutDataTransfer(final HttpClient client, InputStream in, long size,
			boolean bCloseInputStream, HttpMethod method) throws IOException {
		super(client, method, null);
		m_bCloseInputStream = bCloseInputStream;
		m_In = in;
		// The given size is reported by lengthOfData as the part length, so it must match the
		// number of bytes the stream yields.
		m_lSize = size;
	}

	public void run() {
		// Waits once for 100 ms, then gives up with a RuntimeException if no stream has appeared.
		if (m_In == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			if (m_In == null) {
				throw new RuntimeException(strings[1]);
			}
		}

		long writeBytes = 0;
		// The cast is outside the try, so a method of another type throws out of run without
		// setting m_Exception or m_bCompleted.
		MultipartPostMethod method = (MultipartPostMethod) m_httpMethod;

		try {
			FilePart[] parts = new FilePart[1];

			// Uses the file's name when there is one, otherwise strings[2].
			parts[0] = new UploadFilePart((m_File != null) ? m_File.getName() : strings[2], m_File);

			method.addPart(parts[0]);

			m_httpClient.setConnectionTimeout(5000);

			m_lStartTime = System.currentTimeMillis();
			int respStatusCode = m_httpClient.executeMethod(method);

			if (respStatusCode != HttpStatus.SC_OK) {
				String error = strings[0] + m_httpMethod.getStatusText();

				throw new StorageException(HttpStatus.getStatusText(respStatusCode) + strings[5]
						+ respStatusCode + error);
			}

			// executeMethod sends the body before returning, so this time covers the upload and
			// the server's reply.
			m_lTransferTime = System.currentTimeMillis() - m_lStartTime;

			String strResp = method.getResponseBodyAsString();

			try {
				// The body comes in one of two forms: after the strings[7] prefix, the number is
				// taken from 8 characters past the start of strings[6] up to strings[4]; otherwise
				// the last character is dropped, so "42" plus one trailing character yields 42.
				if (strResp.startsWith(strings[7])) {
					strResp = strResp.substring(strResp.indexOf(strings[6]) + 8, strResp
							.indexOf(strings[4]));

					m_Return = new Long(strResp);
				} else {
					m_Return = new Long(strResp.substring(0, strResp.length() - 1));
				}
			} catch (Exception e) {
				// Any parse or index failure becomes a StorageException that carries the original
				// message.
				String error = strings[3] + e.getMessage();
				throw new StorageException(error);
			}
		} catch (TransferInterruptedException e) {
			// Interruption skips m_Exception and m_bCompleted, leaving the transfer looking
			// unfinished.
			return;
		} catch (Exception e) {
			m_Exception = e;
		} finally {
			try {
				if (m_bCloseInputStream && m_In != null) {
					m_In.close();
				}
			} catch (IOException e) {
			}

			method.releaseConnection();
		}

		m_bCompleted = true;
	}

	/**
	 * An inner class, so it reads the outer m_In and counters; both constructors therefore upload
	 * through the same stream path.
	 */
	public class UploadFilePart extends FilePart {
		private static final String[] strings = { decrypt(toChars("")), decrypt(toChars("")) };

		public UploadFilePart(String name, File file) throws FileNotFoundException {
			super(name, file);
		}

		protected void sendData(OutputStream out) throws IOException {
			LOG.trace(strings[1]);
			byte[] tmp = new byte[64 * 1024];
			InputStream instream = m_In;
			try {
				int len = 0;
				// Loops until read returns a negative count; zero-length reads do not end the
				// loop.
				while ((len = instream.read(tmp)) >= 0) {
					out.write(tmp, 0, len);
					m_lTransferedSize += len;
				}
			} finally {
				if (m_bCloseInputStream)
					instream.close();
			}
		}

		protected long lengthOfData() throws IOException {
			LOG.trace(strings[0]);
			// Reports the file's source length when there is a file, else the caller's size, and
			// the part declares this many bytes.
			return (m_File != null) ? getSource().getLength() : m_lSize;
		}

		private static char[] toChars(String s) {
			char[] x = s.toCharArray();

			if (x.length == 1) {
				// For a one-character string the character is XORed with 0x50 before decrypt runs.
				x[0] ^= 0x50;
			}
			return x;
		}

		// XOR-decodes an embedded string with a repeating five-value key
		private static String decrypt(char[] value) {
			int length = value.length;

			for (int i = 0; i < length; ++i) {
				char c = value[i];
				// The key cycles by index modulo 5, e.g. index 3 uses 14.
				int keyIndex = i % 5;
				byte key = 66;

				switch (keyIndex) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 80;
				}

				value[i] = (char) (c ^ key);
			}

			return (new String(value)).intern();
		}
	}

	private static char[] toChars(String s) {
		char[] x = s.toCharArray();

		if (x.length == 1) {
			// For a one-character string the character is XORed with 0xe before decrypt runs.
			x[0] ^= 0xe;
		}
		return x;
	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decrypt(char[] value) {
		int length = value.length;

		for (int i = 0; i < length; ++i) {
			char c = value[i];
			// The key cycles by index modulo 5, e.g. index 6 gives 1 and key 16; the result is
			// interned.
			int keyIndex = i % 5;
			byte key = 13;

			switch (keyIndex) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 16;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 14;
			}

			value[i] = (char) (c ^ key);
		}

		return (new String(value)).intern();
	}
}
