/*
 * Wraps one accepted socket in buffered input and output streams and hands those streams to new
 * HttpRequest and HttpResponse objects, passing itself along so they can reach the connection.
 * getRequest keeps the request it creates in m_Request so the response side can read it later.
 */
package alrarix.metal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 연결(커넥션)을 관리한다.
 * 
 */

public class HttpConnection {

	private Socket m_Socket;
	private InputStream m_IS;
	private OutputStream m_OS;
	HttpRequest m_Request;	// the last request read, for the response's redirect URL
	/**
	 * Built once at class load by passing a literal through the two helpers below.
	 */
	private static final String debugMessage = unmask(toMaskedChars(""));
	
	public HttpConnection(Socket socket) throws IOException {
		MetalLog.debug(debugMessage);
		m_Socket = socket;
		m_Socket.getInputStream();
		// Both streams are buffered, so bytes written through the response reach the client only
		// when that stream is flushed or closed.
		m_OS = new BufferedOutputStream(m_Socket.getOutputStream());
		m_IS = new BufferedInputStream(m_Socket.getInputStream());
	}
	
	/**
	 * @return 입력 스트림을 읽는 HttpRequest 
	 * 
	 */
	public HttpRequest getRequest() throws IOException {
		// Each call builds a new request over the same buffered input stream and replaces
		// m_Request.
		return m_Request = new HttpRequest(m_IS, this);
	}
	
	/**
	 * @return 출력 스트림에 쓰는 HttpResponse 
	 */
	public HttpResponse getResponse() throws IOException {
		return new HttpResponse(m_OS, this);
	}
	
	/**
	 * 접속된 소켓의 주소를 리턴한다 
	 */
	public InetAddress getInetAddress() {
		return m_Socket.getInetAddress();
	}

	/**
	 * connection을 종료한다 
	 */
	public void close() {
		try {
			// A failure on close is ignored, so callers can close in a finally block without
			// handling exceptions.
			m_Socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Only a single-character string is changed, by XOR with one constant; empty or longer input
	 * comes back as its plain characters.
	 */
	private static char[] toMaskedChars(String str) {
		char[] achar = str.toCharArray();
		if (achar.length == 1) {
			achar[0] = (char)(achar[0] ^ 'y');
		}
		return achar;
	}
	
	private static String unmask(char[] achar) {
		int i1 = achar.length;
		char[] achar2 = achar;
		// XORs every character with a key picked by its position modulo 5, so positions 0 and 5
		// share a key; the result is interned.
		for (int i = 0; i1 > i; i1 = i1) {
			achar2[i] = (char)(achar2[i] ^
					(i % 5 == 0 ? '\016' : i % 5 == 1 ? 'G' : i % 5 == 2 ? '\013' : i % 5 == 3 ? '5' : 'y'));
			i++;
		}
		return (new String(achar2)).intern();
	}
}
