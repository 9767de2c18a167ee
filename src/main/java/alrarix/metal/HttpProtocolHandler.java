/*
 * Serves one client socket on its own thread: the constructor sets socket options and opens an
 * HttpConnection, and run calls handle and then closes the connection. handle reuses one request
 * and one response object in a loop that reads a request line, optionally its headers, passes both
 * to the ContextManager, logs the status, and either resets both for another request on the same
 * connection or stops. s_nHandlerCounter is raised in the constructor and lowered when run ends.
 */
package alrarix.metal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * HTTP 요청을 처리한다.
 * 
 */

public class HttpProtocolHandler implements Runnable {
	
	public static int s_nHandlerCounter = 0;
	/**
	 * Reads an integer system property given in seconds and turns it into milliseconds for the
	 * socket read timeout; 30 gives 30000.
	 */
	public static int s_nReadTimeout = Integer.getInteger(unmask(toMaskedChars(""))).intValue() * 1000;
	
	private Socket m_Socket;
	private HttpConnection m_HttpConnection;
	private static final String[] messages = {
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")), 
		unmask(toMaskedChars(""))
	};

	public HttpProtocolHandler(Socket socket) throws IOException {
		s_nHandlerCounter++;

		m_Socket = socket;
		try {
			// Failures to set these options are ignored, so the handler still runs with the
			// socket's defaults.
			m_Socket.setTcpNoDelay(true);
		} catch (Exception e) {}
		try {
			m_Socket.setSoTimeout(s_nReadTimeout);
		} catch (Exception e) {}

		m_HttpConnection = new HttpConnection(m_Socket);
	}

	/**
	 * 	<p><ul>
	 * 	<li>HttpConnection 으로 부터 HTTP 요청 객체와 응답 객체를 생성
	 * 	<li>요청 객체로 부터 하나의 요청을 읽는다
	 * 	<li>요청에 대한 처리를 수행 한다
	 * 	<li>응답이 재사용 가능한 경우 다음 HTTP 요청을 받을 준비를 한다
	 * 	<li>이외의 경우는 연결을 종료한다  
	 * 	</ul></p>
	 * @exception IOException
	 */
	public void handle() throws IOException {
		HttpRequest request = m_HttpConnection.getRequest();
		HttpResponse response = m_HttpConnection.getResponse();
		
		while (true) {
			int i;
			try {
				i = request.readRequestLine();
				
				// A result of -1 or 0 ends the loop without processing; 1 makes the headers get
				// read next, and any other value goes straight to processing.
				if (i == -1 || i == 0)
					break;
			}
			catch (SocketException se) {
				
				MetalLog.getLogger().error(messages[1], se);
				
				System.out.println(se.getMessage());
				break;
			}
			catch (InterruptedIOException ioe) {
				// With a read timeout set, a client idle past it lands here as a
				// SocketTimeoutException and ends the loop.
				MetalLog.getLogger().error(messages[2], ioe);
				
				System.out.println(ioe.getMessage());
				break;
			}
			
			if (i == 1) {
				request.readHeaders();
			}
			
			ContextManager.getInstance().process(request, response);
			
			MetalLog.getInstance().writeMethodLog(response.getStatus());
			
			// The connection is kept only when the response reports it reusable; resetting both
			// objects clears the last request's state before the next is read.
			if (!response.isReusable())
				break;
			
			request.initialize();
			response.initialize();			
		}
	}
	
	public void run() {
		// Stores the client's IP address in the thread context before any request is handled.
		MThreadContext.put(messages[0], m_Socket.getInetAddress().getHostAddress());
		
		try {
			handle();
		}
		catch (Throwable t) {
			t.printStackTrace();
			MetalLog.printStackTrace(t);
		}
		finally {
			// Runs even after an error, so the socket is closed and the counter lowered once per
			// run.
			m_HttpConnection.close();
			s_nHandlerCounter--;
		}
	}

	private static char[] toMaskedChars(String str) {
		char[] achar = str.toCharArray();
		if (achar.length == 1) {
			achar[0] = (char)(achar[0] ^ '&');
		}
		return achar;
	}
	
	private static String unmask(char[] achar) {
		int i1 = achar.length;
		char[] achar2 = achar;
		for (int i = 0; i1 > i; i1 = i1) {
			achar2[i] = (char)(achar2[i] ^
					(i % 5 == 0 ? 'A' : i % 5 == 1 ? 'o' : i % 5 == 2 ? '\022' : i % 5 == 3 ? 'f' : '&'));
			i++;
		}
		return (new String(achar2)).intern();
	}
}
