/*
 * Wraps a ServletInputStream so a multipart body can be read line by line while the bytes consumed
 * are counted against an expected total. Once that total is reached, reads return end of data
 * without touching the underlying stream. The byte-level readLine serves the raw chunks FileUpload
 * writes into files, and the String readLine joins chunks into one line, decodes it and optionally
 * converts it with converseCharSet.
 */
package alrarix.storage.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

/**
 * 파일업로드 구현을 위한 추가적인 method 를 추가한 ServletInputStream
 * 
 */

public class MultipartServletInputStream {
	private ServletInputStream m_servletInputStream = null;
	private String m_szBoundary = "";
	private int m_nTotalExpected = 0;
	private long m_lTotalExpected = 0;

	private long m_lTotalRead = 0;
	private int m_nTotalRead = 0;

	/**
	 * Scratch buffer shared by every String readLine call on this instance.
	 */
	private byte[] m_arrByte = new byte[8192]; //8kb

	private String m_szCharsetFrom;
	private String m_szCharsetTo;

	public MultipartServletInputStream(ServletInputStream inputstream, String szBoundary, int nTotalExpected) {
		this(inputstream, szBoundary, nTotalExpected, null, null);
	}

	public MultipartServletInputStream(ServletInputStream inputstream, String szBoundary, long lTotalExpected) {
		this(inputstream, szBoundary, lTotalExpected, null, null);
	}

	public MultipartServletInputStream(ServletInputStream inputstream, String szBoundary, long lTotalExpected, String charsetFrom, String charsetTo) {
		m_servletInputStream = inputstream;
		m_szBoundary = szBoundary;
		m_lTotalExpected = lTotalExpected;
		m_szCharsetFrom = charsetFrom;
		m_szCharsetTo = charsetTo;
	}

	public MultipartServletInputStream(ServletInputStream inputstream, String szBoundary, int nTotalExpected, String charsetFrom, String charsetTo) {
		m_servletInputStream = inputstream;
		m_szBoundary = szBoundary;
		// The int total is widened into the same long field the other constructors fill, so
		// counting works the same for both.
		m_lTotalExpected = nTotalExpected;
		m_szCharsetFrom = charsetFrom;
		m_szCharsetTo = charsetTo;
	}
	/**
	 * 읽을 수 있는 bytes 수를 반환한다(java.io.InputStream.available())
	 * Encoding 처리 관계로 가급적 사용하지 말것.
	 * @return
	 * @throws IOException
	 */
	public int available() throws IOException {
		return m_servletInputStream.available();
	}

	/**
	 * ServletInputStream.readLine stops at a newline or a full buffer, so chunks are joined while
	 * each one fills the whole buffer; without a source charset the bytes are decoded with the
	 * platform default.
	 */
	public String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int nReadCount = 0;
		do {
			nReadCount = readLine(m_arrByte, 0, m_arrByte.length);
			if (nReadCount == -1) {
				break;
			}
			line.write(m_arrByte, 0, nReadCount);
		} while (nReadCount == m_arrByte.length);
		// the whole line is decoded at once, with the charset that converseCharSet starts from
		sb.append(converseCharSet(m_szCharsetFrom == null ? line.toString() : line.toString(m_szCharsetFrom), m_szCharsetFrom, m_szCharsetTo));
		if (sb.length() == 0) {
			return null;
		} else {
			// Drops the last two characters as the line end; for example the bytes "name\r\n" give
			// "name", and nothing read at all gives null.
			sb.setLength(sb.length() - 2);
			return sb.toString();
		}
	}

	/**
	 * 1줄을 읽는다.
	 * @param arrBuf
	 * @param nOffset
	 * @param nLength
	 * @return
	 * @throws IOException
	 */
	public int readLine(byte[] arrBuf, int nOffset, int nLength) throws IOException {

		// For example, with 100 bytes expected, reads of 60 and then 40 bring the count to 100 and
		// the third call returns -1.
		if (m_lTotalRead >= m_lTotalExpected) {
			return -1;
		}

		int nRead = 0;
		nRead = m_servletInputStream.readLine(arrBuf, nOffset, nLength);

		if (nRead > 0) {
			m_lTotalRead += nRead;
		}
		return nRead;
	}

	private String converseCharSet(String source, String sCharSetFrom, String sCharSetTo) {
		// Text is returned unchanged when it is empty, when either charset is null or when a
		// charset is unsupported; otherwise its bytes in the source charset are read again as the
		// target charset.
		if (source == null || source.length() <= 0 || sCharSetFrom == null || sCharSetTo == null) {
			return source;
		}
		try {
			return new String(source.getBytes(sCharSetFrom), sCharSetTo);
		} catch (UnsupportedEncodingException e) {
			return source;
		}
	}

}
