/*
 * Downloads the body of an HTTP GET response into an output stream, either a file it opens itself
 * or a stream supplied by the caller, and runs as a thread body. run executes the method and
 * handles a 302 by building a new GetMethod and calling itself again. Otherwise it requires a 200,
 * reads the size header, and copies the body in 64 KB chunks while updating m_lTransferedSize and
 * calling checkStatus on each pass. A failure is kept in m_Exception and marks any file for
 * deletion. The finally block closes an owned stream, deletes a partial file and releases the
 * connection.
 */
package alrarix.storage.httpclient;

import alrarix.blues.orb.TransferInterruptedException;
import alrarix.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * Get방식으로 파일을 다운로드 받는 thread
 */
class HttpGetDataTransfer extends HttpDataTransfer {
	/**
	 * Set when the transfer fails or is interrupted; the finally block then deletes m_File, which
	 * is non-null only with the file constructor.
	 */
	private boolean m_bFileDelete = false;

	/** outputStream을 close할지 여부 */
	protected boolean m_bCloseOutputStream = true;

	/** 데이터를 저장하는 outputStream */
	protected OutputStream m_Out;

	private static final String[] strings = { decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

	/**
	 * Opening the FileOutputStream here creates or truncates the file before run starts, and
	 * m_bCloseOutputStream stays true so run closes it.
	 */
	public HttpGetDataTransfer(final HttpClient client, File file, HttpMethod method)
			throws IOException {
		super(client, method, file);
		m_Out = new FileOutputStream(file);
	}

	/**
	 * The file passed up is null, so a failed transfer deletes nothing and the caller's flag
	 * decides whether run closes the stream.
	 */
	public HttpGetDataTransfer(final HttpClient client, OutputStream out,
			boolean bCloseOutputStream, HttpMethod method) throws IOException {
		super(client, method, null);
		m_bCloseOutputStream = bCloseOutputStream;
		m_Out = out;
	}

	public void run() {
		// Polls every 10 ms until a stream is present; interrupts are swallowed and do not end the
		// wait.
		while (m_Out == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		long read = 0;

		try {
			m_lStartTime = System.currentTimeMillis();

			int respStatusCode = m_httpClient.executeMethod(m_httpMethod);

			if (respStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = m_httpMethod.getResponseHeader(strings[5]);

				if (locationHeader != null) {
					String location = locationHeader.getValue();
					logger.debug(strings[1] + location);

					HttpURL hurl = new HttpURL(location);
					URI uriOrig = m_httpMethod.getURI();

					location += URIUtil.getFromPath(uriOrig.toString());

					// The old connection is released before the method is replaced; the recursive
					// run does the whole transfer, and return keeps this call from reading a
					// second body.
					m_httpMethod.releaseConnection();
					m_httpMethod = new GetMethod(location);

					logger.debug(strings[0] + m_httpMethod.getURI());

					run();
					return;
				} else {
					String error = strings[3] + m_httpMethod.getStatusText();
					throw new StorageException(HttpStatus.getStatusText(respStatusCode) + strings[4]
							+ respStatusCode + error);
				}
			} else if (respStatusCode != HttpStatus.SC_OK) {
				String error = strings[3] + m_httpMethod.getStatusText();
				System.out.println(error);
				throw new StorageException(HttpStatus.getStatusText(respStatusCode) + strings[4]
						+ respStatusCode + error);
			}

			Header header = m_httpMethod.getResponseHeader(strings[2]);
			if (header != null) {
				m_lSize = Long.parseLong(header.getValue());
			}

			InputStream in = new BufferedInputStream(m_httpMethod.getResponseBodyAsStream());

			// A size header that parses to zero or less is treated as a failure rather than an
			// empty download.
			if (header != null && m_lSize <= 0)
				throw new StorageException();

			synchronized (in) {
				synchronized (m_Out) {
					int len = -1;
					byte[] buff = new byte[64 * 1024];

					while (true) {
						checkStatus();

						// With a positive expected size, reaching end of stream means the body was
						// short, e.g. size 100 and only 60 bytes read, so EOFException is raised.
						if ((len = in.read(buff)) == -1) {
							if (m_lSize > 0)
								throw new EOFException();
							break;
						}

						m_Out.write(buff, 0, len);
						m_Out.flush();
						m_lTransferedSize += len;

						// Stops as soon as the expected byte count is reached, without waiting for
						// the server to close the stream.
						if (m_lSize > 0 && m_lSize == m_lTransferedSize) {
							break;
						}
					}
				}
			}

			m_lTransferTime = System.currentTimeMillis() - m_lStartTime;
		} catch (TransferInterruptedException e) {
			// An interrupted transfer deletes its file and returns before m_bCompleted is set.
			m_bFileDelete = true;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			m_Exception = e;
			m_bFileDelete = true;
		} finally {
			try {
				if (m_bCloseOutputStream && m_Out != null) {
					m_Out.close();
				}
			} catch (IOException e) {
			}

			if (m_bFileDelete && m_File != null) {
				m_File.delete();
			}

			// Release the connection.
			m_httpMethod.releaseConnection();
		}

		// Reached after success or after a stored failure, so callers must check m_Exception as
		// well.
		m_bCompleted = true;
	}

	/**
	 * For a one-character string the character is XORed with 0x5b before decrypt applies its key.
	 */
	private static char[] toChars(String s) {
		char[] x = s.toCharArray();

		if (x.length == 1) {
			x[0] ^= 0x5b;
		}
		return x;
	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decrypt(char[] value) {
		int length = value.length;

		for (int i = 0; i < length; ++i) {
			char c = value[i];
			// The key depends on position modulo 5, e.g. index 7 gives 2 and key 65; XOR is its
			// own inverse, so a second pass restores the input.
			int keyIndex = i % 5;
			byte key = 53;

			switch (keyIndex) {
			case 0:
				key = 53;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 65;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 91;
			}

			value[i] = (char) (c ^ key);
		}

		return (new String(value)).intern();
	}
}
