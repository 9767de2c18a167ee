package alrarix.metal;

import alrarix.common.util.IOUtils;
import alrarix.metal.servlet.BufferedServletOutputStream;
import alrarix.metal.servlet.HttpServletResponseAdapter;
import alrarix.metal.util.ContentTypes;
import alrarix.metal.util.CookieHeaders;
import alrarix.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpResponse {

	private static final String[] encodedStrings  = new String[]
	{
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
	};
	
	private static final Locale s_DefaultLocale = Locale.getDefault();
	private Locale m_Locale = s_DefaultLocale;

	private HttpConnection	m_HttpConnection;
	private BufferedServletOutputStream m_SOS;
	private OutputStream	m_OS;
	private PrintWriter		m_Writer;
	private HttpServletResponseAdapter m_ResponseAdapter;
	
	private String 			m_szResponseLine;
	private HttpHeader		m_Headers = new HttpHeader();
	private int				m_nStatus = HttpServletResponse.SC_OK;
	private String			m_szCharacterEncoding = MConstants.DEFAULT_CHAR_ENCODING;

	// Committed - boolean flag which indicates whether the Response instance
	//				has been committed or not.
	private boolean 		m_bCommitted = false;
	
	private boolean			m_bReusable = Boolean.getBoolean(encodedStrings[18]); 
	
	void initialize()
	{
		m_Locale = s_DefaultLocale;
		m_Writer = null;
		m_szResponseLine = null;
		m_Headers = new HttpHeader();
		m_nStatus = HttpServletResponse.SC_OK;
		m_szCharacterEncoding = MConstants.DEFAULT_CHAR_ENCODING;
		
		// Committed flag initialization
		m_bCommitted = false;
		m_SOS.initialize();
		
		MThreadContext.setResLine(m_szResponseLine);
		MThreadContext.setResHeaders(m_Headers);
	}

	// Constructor
	public HttpResponse(OutputStream os, HttpConnection httpConnection)
	{
		m_SOS = new BufferedServletOutputStream(os, this);
		m_OS = os;

		m_HttpConnection = httpConnection;

		if(System.getProperty(encodedStrings[18]) != null)
			m_bReusable = Boolean.getBoolean(encodedStrings[18]);
		else
			m_bReusable = true;
	}
		
	public void writeRequestLine() throws IOException
	{
		// capture commit moment
		m_bCommitted = true;
		
		// Write response data
		m_szResponseLine = StatusCode.getStatusLine(m_nStatus);
		MetalLog.debug(encodedStrings[9] + m_szResponseLine);
		m_OS.write(m_szResponseLine.getBytes());
		
		MThreadContext.setResLine(m_szResponseLine);
	}
	
	public void writeHeaders()
		throws IOException
	{
		StringBuffer sbData = new StringBuffer(MConstants.DEFAULT_HEADERS);
		ArrayList alHeaders = m_Headers.getAllHeanders();
		HttpHeader.HeaderField hf =  null;
		for(int i = 0; i < alHeaders.size(); i++)
		{
			hf = (HttpHeader.HeaderField)alHeaders.get(i);

			sbData.append(hf.m_szName)
				.append(encodedStrings[8])
				.append(hf.m_szValue)
				.append(encodedStrings[7]);
		}
		
		sbData.append(encodedStrings[7]);

		m_OS.write(sbData.toString().getBytes());
		m_OS.flush();
		
		MThreadContext.setResHeaders(m_Headers);
	}

	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
	}
	
	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 *
	 * Getter for the OutputStream instance which is the communication
	 * channel with the client.
 	 *
	 */
	public ServletOutputStream getOutputStream()
	{
		return m_SOS;
	}

	public Locale getLocale()
	{
		return m_Locale;
	}

	public void setLocale(Locale l)
	{
		m_Locale = l;

		m_Headers.set(encodedStrings[3], m_Locale.getLanguage());
	}

	/**
	 *
	 * Adds or replaces the response header with the specified data.
	 *
	 * @param szName String, name of the header
	 * @param szValue String, value of the header
 	 *
	 */
	public void setHeader(String szName, String szValue)
	{
		checkCommitted();

		m_Headers.set(szName, szValue);
	}

	/**
	 *
	 * Append a copy of the header with the specified data to the end of
	 * the list of headers.
	 *
	 * @param szName String, name of the header
	 * @param szValue String, value of the header
	 *
	 */
	public void addHeader(String szName, String szValue)
	{
		checkCommitted();

		m_Headers.add(szName, szValue);
	}

	/**
	 *
	 * Sets the content type for this response
	 *
	 * @param szType String, content type of the response
	 *
	 */
	public void setContentType(String szType)
	{
		checkCommitted();

		String szCharacterEncoding = ContentTypes.getCharacterEncoding(szType);
		if(szCharacterEncoding != null)
			m_szCharacterEncoding = szCharacterEncoding;

		m_Headers.set(encodedStrings[5], (szType == null) ? encodedStrings[6] : szType);
	}


	/**
	 *
	 * Sets the content length for this response
	 *
	 * @param lCL long, content length of the response
	 *
	 */
	public void setContentLength(long lCL)
	{
		checkCommitted();

		m_Headers.set(encodedStrings[0], String.valueOf(lCL));
	}


	/**
	 *
	 * Sets the time the contents of this response
	 * were last modified.
	 *
	 * @param lTime time in millis of the file last modification
	 *
	 */
	public void setLastModified(long lTime)
	{
		checkCommitted();

		m_Headers.set(encodedStrings[1], DateUtil.getDateFormat(lTime));
	}

	/**
	 *
	 * Helper method to set the date header, optionally without the
	 * commit check
	 *
	 * @param lDateValue long, date in millis
	 * @param bCommitChk boolean, checks for commit
	 *
	 */
	private void setDateHeader(long lDateValue, boolean bCommitChk)
	{
		if(bCommitChk)
			checkCommitted();

		m_Headers.set(encodedStrings[2], DateUtil.getDateFormat(lDateValue));
	}

	/**
	 *
	 * Sets the date header for this response
	 *
	 * @param lDateValue long, date in millis
	 *
	 */
	public void setDateHeader(long lDateValue)
	{
		setDateHeader(lDateValue, true);
	}


	/**
	 * Checks whether a header with the given name is set
	 *
	 * @return boolean true if the header is present
	 */
	public boolean containsHeader(String szName)
	{
		return m_Headers.contains(szName);
	}		


	/**
	 * Getter for the m_bCommitted value
	 *
	 * @return boolean committed flag
	 */
	public boolean isCommitted()
	{
		return m_bCommitted;
	}		


	/**
	 * Marks the response as committed
	 */
	public void setCommitted()
	{
		m_bCommitted = true;
	}		


	public PrintWriter getWriter()
		throws IOException
	{
		if(m_Writer == null)
			m_Writer = new PrintWriter(new OutputStreamWriter(m_SOS, m_szCharacterEncoding),true);

		return m_Writer;
	}
	
	public int getBufferSize()
	{
		return m_SOS.getBufferSize();
	}
	
	private void flushWriter()
	{
		if(m_Writer != null)
			m_Writer.flush();
	}
	
	public void setBufferSize(int nSize)
	{
		flushWriter();
		m_SOS.setBufferSize(nSize);
	}
	
	public String getCharacterEncoding()
	{
		return m_szCharacterEncoding;
	}


	public void reset()
	{	
		checkCommitted();

		m_Locale = s_DefaultLocale;
		m_SOS.reset();
		m_Writer = null;
		m_Headers.clear();
		m_nStatus = HttpServletResponse.SC_OK;
	}

	public void resetBuffer()
	{	
		checkCommitted();

		m_SOS.reset();
		m_Writer = null;
	}

	public void flushBuffer()
		throws IOException	
	{
		// check for response commit
		if(!m_bCommitted)
		{
			// Write request line
			this.writeRequestLine();
			// Write headers
			this.writeHeaders();
		}
		
		flushWriter();
		m_SOS.flushBuffer();
	}

	public void sendResponse()
		throws IOException
	{
		writeRequestLine();

		this.writeHeaders();

		m_OS.flush();
	}
	
	/**
	 * Sends a static file as response.
	 * @param fileToSend file whose contents are sent
	 * @param bHeaderWritten if true, the response line is not written again
	 * @throws IOException if writing the response fails
	 */
	public void sendFileResponse(File fileToSend, boolean bHeaderWritten)
		throws IOException
	{
		FileInputStream fisFile = null;
		try
		{
			try
			{
				fisFile = new FileInputStream(fileToSend);
			}
			catch (FileNotFoundException e)
			{
				sendError(HttpServletResponse.SC_NOT_FOUND);
				MetalLog.printStackTrace(e);
				return;
			}
			if ( !bHeaderWritten ) 
				this.writeRequestLine();
	
			this.writeHeaders();
			IOUtils.streamCopier(fisFile, m_OS, false);
			m_OS.flush();
		} finally { 
			if(fisFile != null)
				try { fisFile.close(); } catch(IOException ignore) { ignore.printStackTrace(); }
		}
	}

	public void sendServletResponse()
		throws IOException
	{
		flushWriter();
		
		if(m_bCommitted)
		{
			if(!this.containsHeader(encodedStrings[0]))
				m_bReusable = false;
		}
		else
		{
			if(!this.containsHeader(encodedStrings[0]))
				this.setContentLength(m_SOS.getBufferCount());

			// Write response line
			writeRequestLine();
			
			// write headers
			this.writeHeaders();
		}

		// Write data
		m_SOS.flushBuffer();

	}

	public void sendError(Throwable t)
		throws IOException
	{
		sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		MetalLog.printStackTrace(t);
	}

	public void sendError(int nStatus)
		throws IOException
	{
		String szStatus = StatusCode.getStatusLine(nStatus);
		MetalLog.println(szStatus);
		sendError(nStatus, szStatus);
    }


	public void sendError(int nStatus, String szMsg)
		throws IOException
	{
		checkCommitted();

		if(szMsg == null)
			szMsg = "";

		// Build the error page

		StringBuffer sbHTMLError = new StringBuffer(encodedStrings[16]);
		sbHTMLError
			.append(nStatus)
			.append(encodedStrings[15])
			.append(encodedStrings[7]);
		sbHTMLError
			.append(encodedStrings[14])
			.append(StatusCode.getStatusLineWithoutCRLF(nStatus))
			.append(encodedStrings[10])
			.append(encodedStrings[7]);
		sbHTMLError
			.append(encodedStrings[17])
			.append(escapeHtml(szMsg))
			.append(encodedStrings[11])
			.append(encodedStrings[7]);
		sbHTMLError
			.append(encodedStrings[13]);

		// The length is taken from the bytes actually written
		byte[] abHTMLError = sbHTMLError.toString().getBytes();
		int nHTMLErrorLen = abHTMLError.length;

		// set status
		this.setStatus(nStatus);

		// Set response headers
		this.setHeader(encodedStrings[5], encodedStrings[12]);

		this.setHeader(encodedStrings[0], String.valueOf(nHTMLErrorLen));

		writeRequestLine();

		this.writeHeaders();

		if(nHTMLErrorLen > 0)
		{
			m_OS.write(abHTMLError);
		}
		m_OS.flush();
		
		MetalLog.println(sbHTMLError.toString());

	}

	/**
	 * Encodes the HTML special characters of the given text
	 * @param szText plain text
	 * @return text for inclusion in an HTML page
	 */
	private static String escapeHtml(String szText)
	{
		StringBuffer sb = new StringBuffer(szText.length());
		for (int i = 0; i < szText.length(); i++)
		{
			char c = szText.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 *
	 * Throws an IllegalStateException if the response has already been committed.
	 *
 	 */
	public void checkCommitted()
	{
		if(m_bCommitted)
			throw new IllegalStateException(encodedStrings[4]);
	}
	
	public HttpServletResponseAdapter getResponseAdapter()
	{
		if(m_ResponseAdapter == null)
			m_ResponseAdapter = new HttpServletResponseAdapter(this);
		
		return m_ResponseAdapter;
	}
	
	public boolean isReusable()
	{
		return m_bReusable;
	}
	
	public void addCookie(Cookie cookie)
	{
		addHeader(CookieHeaders.getHeaderName(cookie), CookieHeaders.getHeaderValue(cookie));
		if (cookie.getVersion() == 1)
		{
			// Also send a version 0 copy of the cookie
			Cookie clone = (Cookie) cookie.clone();
			clone.setVersion(0);
			addHeader(CookieHeaders.getHeaderName(clone), CookieHeaders.getHeaderValue(clone));
		}
	}
	
	/**
	 * Implementation of {@link HttpServletResponse#sendRedirect(String)}
	 */
	public void sendRedirect(String location) throws java.io.IOException
	{
		if(isCommitted())
			throw new IllegalStateException(encodedStrings[20]);
		else
		{
			resetBuffer();

			// Absolutize the URL if necessary
			try 
			{
				location = toAbsolute(location);
				setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				setHeader(encodedStrings[19], location);
			}
			catch (IllegalArgumentException e) { setStatus(HttpServletResponse.SC_NOT_FOUND); }
		}
	}
	
	/**
	 * Validates the given URL and returns it in external form
	 */
	private String
		toAbsolute(String location)
	{
		if (location == null)
			return location;

		// verify that the location is a valid URL
		java.net.URL url = null;
		try { url = new java.net.URL(location); }
		catch (java.net.MalformedURLException e)
		{
			// a relative location is resolved against the URL of the request
			HttpRequest request = m_HttpConnection.m_Request;
			try { url = new java.net.URL(new java.net.URL(request.getScheme() + "://" + request.getHeader(IRequestHeader.HOST) + request.getURI()), location); }
			catch (java.net.MalformedURLException e2) { throw new IllegalArgumentException(location); }
		}
		
		return (url.toExternalForm());
	}
	
	/**
	 * Converts the string to a char array, masking a single character
	 * @param str masked string
	 * @return characters of the string
	 */
	private static char[] prepareChars(String str) 
	{
		final char[] srcChars = str.toCharArray();
		if (srcChars.length == 1) { srcChars[0] ^= 0x2a; }
		return srcChars;
	}

	/**
	 * Decodes the characters with a repeating XOR key
	 * @param charSrc masked characters
	 * @return decoded, interned string
	 */
	private static String decodeString(char[] charSrc) 
	{
		final char[] text = charSrc;
		for (int n = 0, textLength = (charSrc.length); n < textLength; n++) 
		{
			text[n] = (char) (charSrc[n] ^ (n % 5 == 0 ? 7
							: n % 5 == 1 ? 11
								: n % 5 == 2 ? 51
									: n % 5 == 3 ? 110 : 42));
		}
		return new String(text).intern();
	}
}
