/*
 * Parses one HTTP request at a time from a connection's input stream and exposes its parts through
 * servlet-style getters. Per request, initialize() resets state and skips any unread body of the
 * previous request, readRequestLine() splits method, URI, query and version, and readHeaders()
 * collects the header block; setContextInfo() can then derive servlet path and path info.
 * Parameters, cookies and the session id are parsed lazily on first access and cached until the
 * next initialize(). The request line and headers are also published to MThreadContext so other
 * code on the thread can see them. The body can be taken through getInputStream() or getReader(),
 * but not both.
 */
package alrarix.metal;

import alrarix.common.util.HttpUtils;
import alrarix.metal.servlet.BufferedServletInputStream;
import alrarix.metal.servlet.HttpServletRequestAdapter;
import alrarix.metal.servlet.HttpSessionImpl;
import alrarix.metal.util.ContentTypes;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;



public class HttpRequest {

    /**
     * Logger name comes from a system property, falling back to a default when the property is
     * unset; both strings are built by decodeString while the class loads.
     */
    public final static String s_LoggerName = java.lang.System.getProperty(decodeString(toXorChars("")), decodeString(toXorChars("")));

    static Logger logger = LoggerFactory.getLogger(s_LoggerName);

    /**
     * Wraps the connection stream once; initialize() never replaces it, so every request on the
     * connection reads from this same buffered stream.
     */
    private ServletInputStream m_SIS;

    private BufferedReader m_BR;

    /**
     * Holds one request or header line; a request line that does not fit, so that no CRLF ends the
     * bytes read, produces status 414.
     */
    private byte[] m_Buf = new byte[MConstants.LINE_BUFFERSIZE];

    /**
     * Stays 200 unless a parsing step records a failure; callers read it through getStatus() after
     * readRequestLine() and readHeaders().
     */
    private int m_nStatus = HttpServletResponse.SC_OK;

    private HttpHeader m_Headers = new HttpHeader();

    /**
     * Null means the query string and body have not been parsed yet; checkParameterRead() fills it
     * on first use.
     */
    private Hashtable m_htParameters;

    private Hashtable m_htAttributes;

    private HttpConnection m_HttpConnection;

    private HttpServletRequestAdapter m_RequestAdapter;

    private String m_szCharacterEncoding;

    /**
     * Record which body accessor was used; each blocks the other, and initialize() skips the
     * remaining body only when neither was used.
     */
    private boolean m_bUsingStream;
    private boolean m_bUsingReader;

    /**
     * An empty list is taken to mean the Cookie header has not been parsed yet, so a request with
     * no cookies is re-parsed on every getCookies() call.
     */
    private ArrayList m_alCookies;

    /**
     * Guards checkSessionID() so the cookie scan runs at most once per request.
     */
    private boolean m_bReadSessionID;
    private String m_szSessionIDSource;
    private String m_szSessionID;

    private String m_szScheme = MConstants.DEFAULT_SCHEME;
    private String m_szMethod;
    private String m_szRequestLine;
    private String m_szURI;
    private String m_szHTTPVersion;
    private String m_szQueryString;

    private String m_szContextPath;
    private String m_szServletPath;
    private String m_szPathInfo;
    private String m_szDocBase;

    /**
     * Set by readHeaders() when a matching client header is seen; body reads and skips then count
     * two extra bytes beyond the Content-Length value.
     */
    private boolean m_bNetscapeClient;


	/**
	 * Strings are looked up by array position throughout the class, so entries may only be
	 * appended; inserting one would shift every index used below.
	 */
	private static final String[] encodedStrings;
	
	static {
	encodedStrings = new String[]{
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars("")),
	    decodeString(toXorChars(""))
	};
	}

    /**
     * The cookie list and attribute table made here are reused for every request, because
     * initialize() clears the list and replaces only the table.
     */
    public HttpRequest(InputStream inputStream, HttpConnection conn) {
        m_SIS = new BufferedServletInputStream(inputStream);
        m_HttpConnection = conn;
        m_alCookies = new ArrayList();
        m_htAttributes = new Hashtable();
    }


    /**
     * Reads until at least iLength bytes arrive, asking for at most iLength + 2 bytes when the
     * client flag is set, then parses only the first iLength bytes as a query string. For example,
     * with iLength 10 and the flag set, one read may return 12 bytes; cnt becomes 12, the loop
     * ends, and the string is built from bytes 0 to 9. A zero or negative length yields an empty
     * table; a short or failed read raises IllegalArgumentException.
     */
    private Hashtable parsePostData(int iLength, ServletInputStream sis) {
        if (iLength <= 0)
            return new Hashtable();
        if (sis == null)
            throw new IllegalArgumentException();

        byte[] chunk = new byte[MConstants.DATA_BUFFERSIZE];
        // Initial capacity is capped at the chunk size, so a large declared length does not
        // preallocate the whole body.
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(iLength, chunk.length));

        // Netscape clients send two extra bytes after the body
        long lTotal = (m_bNetscapeClient) ? (long) iLength + 2 : (long) iLength;

        int ret = 0;
        int cnt = 0;
        int mark;
        try {
            do {
                // The int cast cannot overflow because the value is at most chunk.length.
                ret = sis.read(chunk, 0, (int) Math.min((long) chunk.length, lTotal - cnt));
                if (ret <= 0) {
                    throw new IllegalArgumentException(encodedStrings[16]);
                }
                body.write(chunk, 0, ret);
                cnt += ret;
                mark = iLength - cnt;
            } while (mark > 0);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        byte[] temp = body.toByteArray();
        try {
            return HttpUtils.parseQueryString(new String(temp, 0, iLength, encodedStrings[15]));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }


    /**
     * Query-string values go in first and form-body values are then added with putAll, so a body
     * field replaces a query field of the same name. Reading the body calls getInputStream(),
     * which marks the stream as used: getReader() then throws, and initialize() will not skip the
     * body again.
     */
    private void checkParameterRead() {
        if (m_htParameters == null) {
            logger.debug(encodedStrings[10] + m_szQueryString);
            m_htParameters = (m_szQueryString == null) ? HttpUtils.parseQueryString("") : HttpUtils.parseQueryString(m_szQueryString);
            // the fields of a form posted in the body
            if ("POST".equals(m_szMethod) && getContentType() != null && getContentType().startsWith("application/x-www-form-urlencoded"))
                m_htParameters.putAll(parsePostData(getContentLength(), getInputStream()));
        }
    }

    /**
     * Takes the value of the first cookie whose name matches and stops, so later cookies of the
     * same name are ignored; when none matches, the id and source stay null.
     */
    private void checkSessionID() {
        if (m_bReadSessionID)
            return;

        m_bReadSessionID = true;
        Cookie[] cookies = getCookies();

        for (int i = 0; i < cookies.length; i++) {
            if (!cookies[i].getName().equals(encodedStrings[14]))
                continue;
            m_szSessionID = cookies[i].getValue();
            m_szSessionIDSource = encodedStrings[2];
            break;
        }
    }


    /**
     * Must run before each new request on the connection. If the last body was never read, skips
     * Content-Length bytes (plus two when the client flag is set) so the next readRequestLine()
     * starts at the next request; the flag is therefore read before it is reset below. A
     * non-numeric Content-Length throws NumberFormatException out of this method, while an
     * IOException is printed and the reset continues.
     */
    void initialize() {
        try {
            if ((m_bUsingReader == false) && (m_bUsingStream == false)) {
                if (m_Headers.contains(encodedStrings[7])) {
                    int iLen = getContentLength();
                    if (iLen != 0 && m_bNetscapeClient)
                        iLen += 2;
                    long lSkipped = 1;
                    // lSkipped starts at 1 only to enter the loop; a skip that returns 0 ends it,
                    // so a stalled stream cannot loop forever.
                    while (iLen > 0 && lSkipped > 0) {
                        lSkipped = m_SIS.skip(iLen);
                        iLen -= lSkipped;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_BR = null;
        m_Buf = new byte[MConstants.LINE_BUFFERSIZE];
        m_nStatus = HttpServletResponse.SC_OK;
        m_Headers = new HttpHeader();
        m_htParameters = null;
        m_htAttributes = new Hashtable();

        m_szCharacterEncoding = null;

        m_bUsingStream = false;
        m_bUsingReader = false;

        m_szScheme = MConstants.DEFAULT_SCHEME;
        m_szMethod = null;
        m_szRequestLine = null;
        m_szURI = null;
        m_szHTTPVersion = null;
        m_szQueryString = null;

        m_szContextPath = null;
        m_szServletPath = null;
        m_szPathInfo = null;
        m_szDocBase = null;

        m_bNetscapeClient = false;

        m_alCookies.clear();
        m_szSessionIDSource = null;
        m_szSessionID = null;
        m_bReadSessionID = false;


        MThreadContext.setReqLine(m_szRequestLine);
        MThreadContext.setReqHeaders(m_Headers);
    }

    /**
     * Returns -1 when the stream ends before any byte, 0 when the line is rejected (status set),
     * and 1 when it was split, even if the method was refused with 501. For example "GET /a?x=1
     * HTTP/1.1\r\n" gives method "GET", URI "/a", query "x=1" and version "HTTP/1.1". The method
     * must end with one of two configured strings.
     */
    int readRequestLine() throws IOException {
        int iRet = m_SIS.readLine(m_Buf, 0, m_Buf.length);
        if (iRet == -1)
            return -1;

        // The start time is taken only once a line has arrived, so time spent waiting on an idle
        // connection is not counted.
        MThreadContext.setStartTime();
        if (iRet < 2) {
            m_nStatus = HttpServletResponse.SC_BAD_REQUEST;
            return 0;
        }
        if (m_Buf[iRet - 2] != '\r' || m_Buf[iRet - 1] != '\n') {
            m_nStatus = HttpServletResponse.SC_REQUEST_URI_TOO_LONG;
            System.out.println(encodedStrings[5] + m_Buf);
            return 0;
        }

        // Drops the trailing CRLF; bytes are turned into text with the platform default charset.
        m_szRequestLine = new String(m_Buf, 0, iRet - 2);
        MThreadContext.setReqLine(m_szRequestLine);

        int iStartIdx = m_szRequestLine.indexOf(' ');
        int iEndIdx = m_szRequestLine.indexOf(' ', iStartIdx + 1);
        if (iStartIdx == -1 || iEndIdx == -1) {
            m_nStatus = HttpServletResponse.SC_BAD_REQUEST;
            return 0;
        }

        m_szMethod = m_szRequestLine.substring(0, iStartIdx);
        m_szURI = m_szRequestLine.substring(iStartIdx + 1, iEndIdx);
        m_szHTTPVersion = m_szRequestLine.substring(iEndIdx + 1, m_szRequestLine.length());

        iStartIdx = m_szURI.indexOf('?');
        if (iStartIdx != -1) {
            m_szQueryString = m_szURI.substring(iStartIdx + 1, m_szURI.length());
            m_szURI = m_szURI.substring(0, iStartIdx);
        }

        if (!(m_szMethod.endsWith(encodedStrings[6]) || m_szMethod.endsWith(encodedStrings[4])))
            m_nStatus = HttpServletResponse.SC_NOT_IMPLEMENTED;
        return 1;
    }

    /**
     * Reads lines until a bare CRLF (two bytes), splitting each at its first colon; the value is
     * trimmed but the name is kept as sent. A line shorter than two bytes, including end of
     * stream, or one without a colon sets 400 and returns false.
     */
    boolean readHeaders() throws IOException {
        for (; ; ) {
            int iRet = m_SIS.readLine(m_Buf, 0, m_Buf.length);
            if (iRet == 2)
                break;
            if (iRet < 2) {
                m_nStatus = HttpServletResponse.SC_BAD_REQUEST;
                return false;
            }

            String szHeader = new String(m_Buf, 0, iRet - 2);
            int iStartIdx = szHeader.indexOf(':');
            if (iStartIdx == -1) {
                m_nStatus = HttpServletResponse.SC_BAD_REQUEST;
                return false;
            }

            String szName = szHeader.substring(0, iStartIdx);
            String szValue = szHeader.substring(iStartIdx + 1, szHeader.length()).trim();
            m_Headers.add(szName, szValue);
        }

        MThreadContext.setReqHeaders(m_Headers);
        String szClientHeader = m_Headers.find(encodedStrings[12]);
        if (szClientHeader != null && szClientHeader.indexOf(encodedStrings[13]) != -1)
            m_bNetscapeClient = true;
        return true;
    }

    /**
     * False until setContextInfo() supplies a context path; needs the URI to begin with the
     * context path followed by a fixed segment.
     */
    public boolean isServlet() {
        return (m_szContextPath != null) && (m_szURI.startsWith(m_szContextPath + encodedStrings[3]));
    }

    public String getMethod() {
        return m_szMethod;
    }

    public String getURI() {
        return m_szURI;
    }

    public void setURI(String uri) {
        m_szURI = uri;
    }

    public String getQueryString() {
        return m_szQueryString;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public String getScheme() {
        return m_szScheme;
    }

    /**
     * Returns -1 when the header is absent; a non-numeric value throws NumberFormatException.
     */
    public int getContentLength() {
        String szHeaderValue = m_Headers.find(encodedStrings[7]);
        return (szHeaderValue == null) ? -1 : Integer.parseInt(szHeaderValue);
    }

    public String getContentType() {
        return m_Headers.find(encodedStrings[9]);
    }

    /**
     * Caches the charset from the content type; when none is found the null result is parsed again
     * on the next call.
     */
    public String getCharacterEncoding() {
        if (m_szCharacterEncoding != null)
            return m_szCharacterEncoding;

        m_szCharacterEncoding = ContentTypes.parseCharset(getContentType());
        return m_szCharacterEncoding;
    }

    public void setCharacterEncoding(String szEnc) {
        m_szCharacterEncoding = szEnc;
    }

    public String getHeader(String szName) {
        return m_Headers.find(szName);
    }

    public String getProtocol() {
        return m_szHTTPVersion;
    }

    public java.net.InetAddress getInetAddress() {
        return m_HttpConnection.getInetAddress();
    }

    public Enumeration getHeaderNames() {
        return m_Headers.getHeaderNames();
    }

    public Enumeration getHeaders(String szName) {
        return m_Headers.getHeaders(szName);
    }

    /**
     * For servlet URIs, the servlet path runs from the end of the context path up to the first
     * slash found at or after nine characters past it; the rest, from that slash on, becomes path
     * info. Without such a slash the whole remainder is the servlet path and path info stays null.
     */
    public void setContextInfo(String szContext, String szDocBase) {
        m_szContextPath = szContext;
        m_szDocBase = szDocBase;
        if (isServlet()) {
            int iOff = m_szContextPath.length();
            int iSlash = m_szURI.indexOf('/', iOff + 9);
            if (iSlash == -1) {
                m_szServletPath = m_szURI.substring(iOff, m_szURI.length());
            } else {
                m_szServletPath = m_szURI.substring(iOff, iSlash);
                m_szPathInfo = m_szURI.substring(iSlash, m_szURI.length());
            }
        }
    }

    public String getServletPath() {
        return m_szServletPath;
    }

    public String getContextPath() {
        return m_szContextPath;
    }

    public String getPathInfo() {
        return m_szPathInfo;
    }

    public String getPathTranslated() {
        // Plain concatenation of the document base and path info; null whenever there is no path
        // info.
        return (m_szPathInfo == null) ? null : m_szDocBase + m_szPathInfo;
    }

    /**
     * Returns the text after the last slash, or the whole servlet path when it has none; the
     * servlet path must already be set.
     */
    public String getServletName() {
        int iSlash = m_szServletPath.lastIndexOf('/');
        return m_szServletPath.substring(iSlash + 1, m_szServletPath.length());
    }

    /**
     * Returns the same stream on every call; marking it used also stops initialize() from skipping
     * the body.
     */
    public ServletInputStream getInputStream() {
        if (m_bUsingReader)
            throw new IllegalStateException(encodedStrings[11]);
        m_bUsingStream = true;
        return m_SIS;
    }

    /**
     * A reader already built is returned before the stream check, so repeat calls succeed. It uses
     * the stored encoding field, not the content type, unless getCharacterEncoding() or
     * setCharacterEncoding() filled that field earlier; the default it falls back to is then what
     * getCharacterEncoding() reports.
     */
    public BufferedReader getReader() throws IOException {
        if (m_BR != null)
            return m_BR;
        if (m_bUsingStream)
            throw new IllegalStateException(encodedStrings[8]);

        m_bUsingReader = true;
        if (m_szCharacterEncoding == null)
            m_szCharacterEncoding = MConstants.DEFAULT_CHAR_ENCODING;

        m_BR = new BufferedReader(new InputStreamReader(m_SIS, m_szCharacterEncoding));
        return m_BR;
    }

    /**
     * Created once and kept for the life of this object, across initialize() calls, since it wraps
     * this same instance.
     */
    public HttpServletRequestAdapter getRequestAdapter() {
        if (m_RequestAdapter == null)
            m_RequestAdapter = new HttpServletRequestAdapter(this);
        return m_RequestAdapter;

    }

    public Locale getLocale() {
        // Enumeration.nextElement() throws NoSuchElementException if parseLocales returns no
        // elements.
        return (Locale) getLocales().nextElement();
    }

    public Enumeration getLocales() {
        return ContentTypes.parseLocales(this);
    }

    /**
     * Returns the first value, or null when the name is absent or maps to an empty array.
     */
    public String getParameter(String szParameter) {
        String ret[] = getParameterValues(szParameter);
        if (ret == null || ret.length == 0)
            return null;
        return ret[0];
    }

    /**
     * On a form-encoded POST the first parameter lookup consumes the request body.
     */
    public String[] getParameterValues(String szParam) {
        checkParameterRead();
        return (String[]) m_htParameters.get(szParam);
    }

    public Map getParameterMap() {
        checkParameterRead();
        // Returns the live table, so changes made by the caller affect later parameter lookups.
        return m_htParameters;
    }

    public Enumeration getParameterNames() {
        checkParameterRead();
        return m_htParameters.keys();
    }

    public String getAuthType() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public Cookie[] getCookies() {
        if (m_alCookies.size() == 0)
            ContentTypes.parseCookies(getHeader(encodedStrings[0]), m_alCookies);
        // Each call returns a new array, but the Cookie objects in it are the cached ones.
        return (Cookie[]) m_alCookies.toArray(new Cookie[m_alCookies.size()]);
    }

    public boolean isRequestedSessionIdFromCookie() {
        checkSessionID();
        // Compares against the source marker that checkSessionID() stores when the id came from a
        // cookie.
        return (m_szSessionIDSource != null) && (m_szSessionIDSource.equals(encodedStrings[2]));
    }

    public boolean isRequestedSessionIdFromURL() {
        checkSessionID();
        return (m_szSessionIDSource != null) && (m_szSessionIDSource.equals(encodedStrings[1]));
    }

    public boolean isRequestedSessionIdValid() {
        HttpSessionImpl session = (HttpSessionImpl) getSession(false);
        return (session != null) && (session.isValid());
    }

    public HttpSession getSession(boolean bCreate) {
        checkSessionID();
        return null;
    }

    public String getRequestedSessionId() {
        checkSessionID();
        // Null when no cookie with the session name was sent.
        return m_szSessionID;
    }

    public Object getAttribute(String name) {
        // Attributes last only for the current request because initialize() replaces the table.
        return m_htAttributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return m_htAttributes.keys();
    }

    public void setAttribute(String name, Object value) {
        m_htAttributes.put(name, value);
    }
        /**
         * Copies the string's characters and XORs the single character with 0x57 only when the
         * string has length one; other lengths are returned unchanged.
         */
        private static char[] toXorChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x57;
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] buf) {
        int size = buf.length;
        char[] decoded = buf;

        // The key is chosen by i % 5, so index 7 uses the same key as index 2; the array passed in
        // is changed in place.
        for (int i = 0; i < size; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (decoded[i] ^ 124);
                    break;
                case 1:
                    decoded[i] = (char) (decoded[i] ^ 34);
                    break;
                case 2:
                    decoded[i] = (char) (decoded[i] ^ 105);
                    break;
                case 3:
                    decoded[i] = (char) (decoded[i] ^ 83);
                    break;
                default:
                    decoded[i] = (char) (decoded[i] ^ 87);
                    break;
            }
        }

        // Interning makes equal results share one String instance.
        return new String(decoded).intern();
    }

}
