/*
 * Wraps one TCP socket for a text protocol in which each value travels as a field ended by the
 * SGSP2.FIELD_SEPARATOR character. setSocket, which both argument constructors call, wraps the
 * socket streams in a buffered writer and reader that use the platform default charset. Every send
 * flushes at once, and each I/O failure is rethrown as SGNetException. The no-argument constructor
 * leaves the streams null until setSocket runs.
 */
package alrarix.storage.sgsp2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public final class SGSocket {
	private Socket		socket = null;
	private String		clientHost;

	//Network I/O
	private BufferedWriter writer = null;
	private BufferedReader reader = null;

	/**
	 * 생  성  자
	 *
	 */
	public SGSocket() {
	}

	/**
	 * 생  성  자
	 *
	 * @param socket  (Socket) 소켓
	 *
	 */
	public SGSocket(Socket socket) throws SGNetException {
		setSocket(socket);
	}

	/**
	 * 생  성  자
	 *
	 * @param strIPAddress  (String) IP Address
	 * @param iPort  (int) IP 포트
	 *
	 */
	public SGSocket(String strIPAddress, int iPort) throws SGNetException {
		try {
			setSocket(new Socket(strIPAddress, iPort));
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}
	}

	/**
	 * 소켓을 설정한다
	 *
	 * @param socket  (Socket) 소켓
	 *
	 */
	public void setSocket(Socket socket) throws SGNetException {
		this.socket = socket;
		// A null socket, or one with no remote address, fails here with NullPointerException
		// before any stream is opened.
		this.clientHost = this.socket.getInetAddress().getHostAddress();

		try {
			this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}
	}

	/**
	 * 소켓을 반환한다
	 *
	 * @return  (Socket)  소켓
	 *
	 */
	public Socket getSocket(){
		return socket;
	}

	/**
	 * client host를 반환한다
	 *
	 * @return  (String)  client host
	 *
	 */
	public String getClientHost(){
		return clientHost;
	}

	/**
	 * close
	 *
	 */
	public void close() throws SGNetException {
		// Each resource is closed on its own with IOException ignored, so one failure does not
		// keep the others open; closing the writer first also flushes anything still buffered.
		try {
			if (this.writer != null)
				this.writer.close();
		} catch (IOException ioe) {
		}

		try {
			if (this.reader != null)
				this.reader.close();
		} catch (IOException ioe) {
		}

		try {
			if (this.socket != null)
				this.socket.close();
		} catch (IOException ioe) {
		}
	}

	/**
	 * 문자 배열을 전송한다
	 *
	 * @param value  (char[])  전송할 문자 배열
	 * @param iLength  (int)  전송할 길이
	 *
	 */
	public void send(char[] value, int iLength) throws SGNetException {
		if (this.writer == null)
			throw new SGNetException(SGMsgID.getMsg(SGMsgID.NETWORK_NOT_CONNECTED));

		try {
			this.writer.write(value, 0, iLength);
			this.writer.flush();
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}
	}

	/**
	 * Unlike send(char[], int), this method has no null check, so setSocket must have run first.
	 */
	public void sendField(String strField) throws SGNetException {
		try {
			this.writer.write(strField);
			// write(int) sends the separator as the single character with code 1, not as digits.
			this.writer.write(SGSP2.FIELD_SEPARATOR);
			this.writer.flush();
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}
	}

	public String recvField() throws SGNetException {
		boolean bEntry = false;
		StringBuffer strBuf = new StringBuffer();

		try {
			while(true) {
				int iRead = this.reader.read();
				// 스트림이 끝나면 필드 없이 종료
				if (iRead == -1)
					break;
				char ch = (char) iRead;

				if (ch == SGSP2.FIELD_SEPARATOR) {
					bEntry = true;
					break;
				} else {
					strBuf.append(ch);
				}
			}
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}

		String strValue = null;
		// Only a field ended by the separator is returned, trimmed of surrounding whitespace: "
		// 42 " followed by the separator gives "42", and a lone separator gives the empty string.
		if (bEntry) {
			if (strBuf.length() == 0)
				strValue = "";
			else
				strValue = strBuf.toString();
		}

		if (strValue != null)
			strValue = strValue.trim();

		return strValue;
	}

	public void sendLong(long lValue) throws SGNetException {
		sendField(String.valueOf(lValue));
	}

	public long recvLong() throws SGNetException {
		long lValue = 0;
		String strValue = recvField();

		// A null, empty or unparsable field all yield 0, so a received 0 does not show which case
		// occurred.
		if (strValue != null) {
			if (strValue.length() > 0) {
				try {
					lValue = Long.parseLong(strValue);
				} catch(Exception e) {
					lValue = 0L;
				}
			}
		}

		return lValue;
	}

	/**
	 * 한 문자를 전송한다
	 *
	 * @param iValue  (int)  전송할 값
	 *
	 */
	public void send(int iValue) throws SGNetException {
		try {
			// Only the low 16 bits of iValue are written, as one character.
			this.writer.write(iValue);
			this.writer.flush();
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}
	}

	/**
	 * 한 문자를 수신한다
	 *
	 * @return  (int)  수신한 값
	 *
	 */
	public int recv() throws SGNetException {
		int iValue = 0;

		try {
			iValue = this.reader.read();
			// End of stream is reported as an exception rather than returned as -1.
			if (iValue == -1) {
				throw new SGNetException(SGMsgID.getMsg(SGMsgID.NETWORK_DISCONNECTED));
			}
		} catch(IOException ioe) {
			throw new SGNetException(ioe.getLocalizedMessage());
		}

		return iValue;
	}
}
