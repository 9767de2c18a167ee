/*
 * Presents an alrarix HttpRequest through the servlet HttpServletRequest interface. Most methods
 * forward to the wrapped request. The adapter itself does a few things: it parses date and integer
 * headers, derives the remote address and host from the connection's InetAddress, and takes the
 * server name and port from system properties. Methods with no backing support throw
 * UnsupportedOperationException, with messages from a static table filled when the class loads.
 * getHttpRequest returns the wrapped object so HttpServletDispatcher can rewrite its URI.
 */
package alrarix.metal.servlet;

import alrarix.metal.HttpRequest;
import alrarix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequest Object Adapter
 *
 */
public class HttpServletRequestAdapter implements HttpServletRequest {
	/**
	 * The wrapped request. Attribute, encoding and session calls made here act on it directly, so
	 * anyone else holding the same HttpRequest sees the changes.
	 */
	private HttpRequest m_HttpReq;
	
	public HttpServletRequestAdapter(HttpRequest req) {
		m_HttpReq = req;
	}
	
	public String getMethod(){
		return m_HttpReq.getMethod();
	}
	
	public String getScheme(){
		return m_HttpReq.getScheme();
	}
	
	public boolean isSecure() {
		 return false; 
	}
	
	public int getContentLength(){
		return m_HttpReq.getContentLength();
	}
	
	public String getContentType(){
		return m_HttpReq.getContentType();
	}
	
	public String getQueryString(){
		return m_HttpReq.getQueryString();
	}
	
	
	public String getHeader(String name){
		return m_HttpReq.getHeader(name);
	}
	
	/**
	 * Returns -1 when the header is absent; otherwise returns the long that DateUtil.toDate
	 * produces from the header text.
	 */
	public long getDateHeader(String name) {
		 String value = m_HttpReq.getHeader(name);
		 if (value==null) return -1;
		 return DateUtil.toDate(value);
	}
	
	/**
	 * Returns -1 when the header is absent. A present value must be a decimal integer: "12" gives
	 * 12, while "abc" makes Integer.parseInt throw NumberFormatException.
	 */
	public int getIntHeader(String name) {
		 String value = m_HttpReq.getHeader(name);
		 if (value==null) return -1;
		 return Integer.parseInt(value);
	}
	
	public String getProtocol(){
		return m_HttpReq.getProtocol();
	}
	
	public String getRemoteAddr(){
		// Both remote-side methods read the connection's InetAddress. getHostName may perform a
		// reverse name lookup, so the host form can be slower than the address form.
		return m_HttpReq.getInetAddress().getHostAddress();
	}
	
	public String getRemoteHost(){
		return m_HttpReq.getInetAddress().getHostName();
	}
	
	public String getServerName(){
		// Reads the system property named by one table entry and falls back to a second entry when
		// that property is unset.
		return System.getProperty(decodedStrings[10],decodedStrings[11]);
	}
	
	public int getServerPort(){
		// Integer.getInteger reads the system property named by the first table entry; if the
		// property is missing or not a number, the port is 8080.
		return Integer.getInteger(decodedStrings[0], 8080).intValue();
	}
	
	public Enumeration getHeaderNames(){
		return m_HttpReq.getHeaderNames();
	}
	
	public Enumeration getHeaders(String name){
		return m_HttpReq.getHeaders(name);
	}
	
	public String getContextPath(){
		return m_HttpReq.getContextPath();
	}
	
	public String getRequestURI(){
		return m_HttpReq.getURI();
	}
	
	public String getServletPath(){
		return m_HttpReq.getServletPath();
	}
	
	public String getPathInfo(){
		return m_HttpReq.getPathInfo();
	}
	
	public String getPathTranslated(){
		return m_HttpReq.getPathTranslated();
	}
	
	public ServletInputStream getInputStream() throws IOException {
		return m_HttpReq.getInputStream();
	}
	
	public String getCharacterEncoding(){
		return m_HttpReq.getCharacterEncoding();
	}
	
	public void setCharacterEncoding(String szCharSet) throws UnsupportedEncodingException {
		m_HttpReq.setCharacterEncoding(szCharSet);
	}
	
	public BufferedReader getReader() throws IOException
	{
		return m_HttpReq.getReader();
	}
	
	public Locale getLocale(){
		return m_HttpReq.getLocale();
	}
	
	public Enumeration getLocales(){
		return m_HttpReq.getLocales();
	}
	
	public String getParameter(String name){
		return m_HttpReq.getParameter(name);
	}
	
	public Map getParameterMap() {
		 return m_HttpReq.getParameterMap();
	}
	
	public Enumeration getParameterNames(){
		return m_HttpReq.getParameterNames();
	}
	
	public String[] getParameterValues(String name){
		return m_HttpReq.getParameterValues(name);
	}
	
	public String getAuthType(){
		return m_HttpReq.getAuthType();
	}
	
	public String getRemoteUser(){
		return m_HttpReq.getRemoteUser();
	}
	
	public Cookie[] getCookies(){
		return m_HttpReq.getCookies();
	}
	
	public HttpSession getSession(){
		// The no-argument form always asks for creation, the same as getSession(true).
		return m_HttpReq.getSession(true);
	}
	
	public HttpSession getSession(boolean bCreate){
		return m_HttpReq.getSession(bCreate);
	}
	
	public String getRequestedSessionId(){
		return m_HttpReq.getRequestedSessionId();
	}
	
	public boolean isRequestedSessionIdFromCookie(){
		return m_HttpReq.isRequestedSessionIdFromCookie();
	}
	
	public boolean isRequestedSessionIdFromURL(){
		return m_HttpReq.isRequestedSessionIdFromURL();
	}
	
	public boolean isRequestedSessionIdFromUrl(){
		// Deprecated servlet API spelling, forwarded to isRequestedSessionIdFromURL so both names
		// give the same answer.
		return isRequestedSessionIdFromURL();
	}
	
	
	public boolean isRequestedSessionIdValid(){
		return m_HttpReq.isRequestedSessionIdValid();
	}
	
	/**
	 * Not part of the servlet interface; HttpServletDispatcher calls it to reach the wrapped
	 * request and change its URI during include.
	 */
	public HttpRequest getHttpRequest() {
		return m_HttpReq;
	}
	
	
	public RequestDispatcher getRequestDispatcher(String name ) 
	{
		// Dispatchers are not available from the request itself; callers get an exception at call
		// time, not null.
		throw new UnsupportedOperationException(decodedStrings[4]);
	}
	public Principal getUserPrincipal()
	{
		throw new UnsupportedOperationException(decodedStrings[4]);
	}
	public boolean isUserInRole(String role)
	{
		throw new UnsupportedOperationException(decodedStrings[9]);
	}
	
	public String getRealPath(String path) {
		throw new UnsupportedOperationException(decodedStrings[1]);
	}
	
	public Object getAttribute(String name){
		return m_HttpReq.getAttribute(name);
	}
	
	public Enumeration getAttributeNames(){
		return m_HttpReq.getAttributeNames();
	}
	
	/**
	 * Attributes go into the wrapped request, so getAttribute above reads back what is set here.
	 */
	public void setAttribute(String name, Object obj){
		m_HttpReq.setAttribute(name, obj);
	}
	
	/**
	 * Attributes can be read and set through the adapter, but this call always throws instead of
	 * removing one.
	 */
	public void removeAttribute(String name){
		throw new UnsupportedOperationException(decodedStrings[7]);
	}

	public StringBuffer getRequestURL() {
		throw new UnsupportedOperationException(decodedStrings[3]);
	}

	public int getRemotePort() {
		throw new UnsupportedOperationException(decodedStrings[6]);
	}

	public String getLocalName() {
		throw new UnsupportedOperationException(decodedStrings[5]);
	}

	public String getLocalAddr() {
		throw new UnsupportedOperationException(decodedStrings[2]);
	}

	public int getLocalPort() {
		throw new UnsupportedOperationException(decodedStrings[8]);
	}

	/**
	 * Holds the exception messages and the system property names used above. It is filled once in
	 * the static initializer, before any instance exists.
	 */
	private static final String decodedStrings[];

	static {
		// Twelve entries; each comes from passing a literal through toXorChars and then xorDecode.
		decodedStrings = new String[12];
		decodedStrings[0] = xorDecode(toXorChars(new String("")));
		decodedStrings[1] = xorDecode(toXorChars(new String("")));
		decodedStrings[2] = xorDecode(toXorChars(new String("")));
		decodedStrings[3] = xorDecode(toXorChars(new String("")));
		decodedStrings[4] = xorDecode(toXorChars(new String("")));
		decodedStrings[5] = xorDecode(toXorChars(new String("")));
		decodedStrings[6] = xorDecode(toXorChars(new String("")));
		decodedStrings[7] = xorDecode(toXorChars(new String("")));
		decodedStrings[8] = xorDecode(toXorChars(new String("")));
		decodedStrings[9] = xorDecode(toXorChars(new String("")));
		decodedStrings[10] = xorDecode(toXorChars(new String("")));
		decodedStrings[11] = xorDecode(toXorChars(new String("")));
	}

	/**
	 * Only a one-character input is changed, by XOR with 126; inputs of any other length are
	 * returned unchanged as a char array.
	 */
	private static char[] toXorChars(String string) {
		char[] chars;
		if ((chars = string.toCharArray()).length == 1) chars[0] = (char)(chars[0] ^ 126);
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, so the keys repeat every
	 * five characters; index 7, for example, uses the case 2 key. The result is interned, so equal
	 * outputs share one String instance.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, j = chars.length; j > i; i++) {
			char xorKey = 0; switch (i % 5) {
				case 0: xorKey = 27;
				break;
				case 1: xorKey = 75;
				break;
				case 2: xorKey = 68;
				break;
				case 3: xorKey = 72;
				break;
				default: xorKey = (char)126;
			}
			chars[i] = (char)(chars[i] ^ xorKey);
		} return new String(chars).intern();
	}
}
