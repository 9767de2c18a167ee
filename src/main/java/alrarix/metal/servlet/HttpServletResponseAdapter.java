/*
 * Presents an alrarix HttpResponse through the servlet HttpServletResponse interface. Nearly every
 * method forwards to the wrapped response. The adapter itself turns date headers into text with
 * DateUtil, turns int headers into decimal strings, and stores the content type as an ordinary
 * header. URL encoding, setting the character encoding, status with reason, and reading the
 * content type all throw UnsupportedOperationException, with messages from a static table built at
 * class load.
 */
package alrarix.metal.servlet;

import alrarix.metal.HttpResponse;
import alrarix.util.DateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpServletResponse Object Adapter
 *
 */
public class HttpServletResponseAdapter implements HttpServletResponse {

	/**
	 * The wrapped response. It holds the output stream, writer, buffer and commit state, so the
	 * buffer and flush methods here act on the same object that include hands to the context.
	 */
	private HttpResponse m_HttpRes;
	
	public HttpServletResponseAdapter(HttpResponse res) {
		m_HttpRes = res;
	}
	
	public void setStatus( int nStatus ){
		m_HttpRes.setStatus( nStatus );
	}
	
	public void setContentLength( int len ){
		m_HttpRes.setContentLength( len );
	}
	public void setContentType( String contentType ){
		//only mean ContentType
		m_HttpRes.setHeader(decodedStrings[3], contentType);
	}
	
	public boolean containsHeader( String name ){
		return m_HttpRes.containsHeader( name );
	}
	
	public void addDateHeader(String name, long date ) {
		// The epoch-millisecond date becomes header text through DateUtil.getDateFormat before it
		// reaches the wrapped response.
		m_HttpRes.addHeader( name, DateUtil.getDateFormat( date ) );
	}
	
	public void setDateHeader(String name, long date ) {
		m_HttpRes.setHeader( name, DateUtil.getDateFormat( date ) );
	}
	public void addHeader( String name, String value ){
		m_HttpRes.addHeader( name, value );
	}	
	public void setHeader( String name, String value ){
		m_HttpRes.setHeader( name, value );
	}
	public void addIntHeader(String name, int value) {
		// The value is written as decimal text; for example, addIntHeader("X", 42) adds "42".
		m_HttpRes.addHeader( name, Integer.toString(value) );
	}
	public void setIntHeader(String name, int value) {
		m_HttpRes.setHeader( name, Integer.toString(value) );
	}
	public Locale getLocale(){
		return m_HttpRes.getLocale();
	}
	public void setLocale( Locale loc ){
		m_HttpRes.setLocale( loc );
	}
	public ServletOutputStream getOutputStream() throws IOException{
		return m_HttpRes.getOutputStream();
	}
	public PrintWriter getWriter() throws IOException {
		return m_HttpRes.getWriter();
	}
	
	public boolean isCommitted() {
		return m_HttpRes.isCommitted();
	}
	
	public int getBufferSize() {
		return m_HttpRes.getBufferSize();
	}
	
	public void setBufferSize(int size) {
		m_HttpRes.setBufferSize( size );
	}
	
	public void reset() {
		m_HttpRes.reset();
	}
	
	public void resetBuffer() {
		m_HttpRes.resetBuffer();
	}
	
	public void flushBuffer() throws IOException {
		m_HttpRes.flushBuffer();
	}
	
	public String getCharacterEncoding(){
		return m_HttpRes.getCharacterEncoding();
	}
	
	public void sendError( int code) throws IOException {
		m_HttpRes.sendError( code );
	}
	
	public void sendError( int code, String text) throws IOException {
		m_HttpRes.sendError( code, text );
	}
	
	public void addCookie( Cookie cookie ){
		m_HttpRes.addCookie( cookie );
	}

	public void sendRedirect( String szPath) throws IOException {
		m_HttpRes.sendRedirect( szPath );
	}
	/**
	 * Not part of the servlet interface; lets HttpServletDispatcher pass this same HttpResponse to
	 * the context during include.
	 */
	public HttpResponse getHttpResponse() {
		return m_HttpRes;
	}

	public String encodeRedirectURL(String url) 
	{
		throw new UnsupportedOperationException(decodedStrings[7]);
	}
	
	public String encodeURL(String url) 
	{
		throw new UnsupportedOperationException(decodedStrings[2]);
	}
	
	public String encodeUrl(String url) 
	{
		throw new UnsupportedOperationException(decodedStrings[1]);
	}
	public String encodeRedirectUrl(String url) 
	{
		throw new UnsupportedOperationException(decodedStrings[0]);
	}

	public void setCharacterEncoding(String charset) 
	{
		throw new UnsupportedOperationException(decodedStrings[4]);
	}

	public void setStatus(int nStatus, String szReason) 
	{
		throw new UnsupportedOperationException(decodedStrings[5]);
	}

	public String getContentType() 
	{
		throw new UnsupportedOperationException(decodedStrings[6]);
	}

	/**
	 * Eight strings: exception messages plus the header name used by setContentType, built once
	 * when the class loads.
	 */
	private static final String decodedStrings[];

	static {
		decodedStrings = new String[8];
		decodedStrings[0] = xorDecode(toXorChars(new String("")));
		decodedStrings[1] = xorDecode(toXorChars(new String("")));
		decodedStrings[2] = xorDecode(toXorChars(new String("")));
		decodedStrings[3] = xorDecode(toXorChars(new String("")));
		decodedStrings[4] = xorDecode(toXorChars(new String("")));
		decodedStrings[5] = xorDecode(toXorChars(new String("")));
		decodedStrings[6] = xorDecode(toXorChars(new String("")));
		decodedStrings[7] = xorDecode(toXorChars(new String("")));
	}

	/**
	 * Only a single-character input is changed, by XOR with 28; inputs of other lengths pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String string) {
		char[] chars;
		if ((chars = string.toCharArray()).length == 1) chars[0] = (char)(chars[0] ^ 28);
		return chars;
	}

	/**
	 * Each char is XORed in place with a key picked by its index modulo 5, so indexes 3 and 8 use
	 * the same key. The interned result is stored in the table.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, j = chars.length; j > i; i++) {
			char xorKey = 0; switch (i % 5) {
				case 0: xorKey = 111;
				break;
				case 1: xorKey = 121;
				break;
				case 2: xorKey = 26;
				break;
				case 3: xorKey = 28;
				break;
				default: xorKey = (char)28;
			}
			chars[i] = (char)(chars[i] ^ xorKey);
		} return new String(chars).intern();
	}
}
