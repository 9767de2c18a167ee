/*
 * Wraps a socket in buffered streams and carries the expiry stamps that ConnectionPool reads and
 * writes. The data views are created fresh on each call but all wrap the same buffered streams, so
 * writes through any of them share one buffer and need flush to reach the socket. isStale checks
 * liveness with a one-byte round trip, and isExpired compares the stamped expiry with the clock.
 */
package alrarix.blues.orb.tcp;

import alrarix.blues.orb.Connection;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/***
 * A class represents TCP Connection layer
 */
public class TcpConnection implements Connection {

	private Socket socket;
	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * Long.MAX_VALUE means a connection that was never released is never expired.
	 */
	private long expiresAt = Long.MAX_VALUE;
	private long lastUsedAt = Long.MIN_VALUE;

	/**
	 * Built per instance from loggerName, which static initialization has already set before any
	 * constructor runs.
	 */
	private Logger log = LoggerFactory.getLogger(loggerName);

	/**
	 * Integer system property in milliseconds; the default of 15*60*1000 is 900000, fifteen
	 * minutes.
	 */
	public static int defaultTimeout = Integer.getInteger(TcpConnection.decodeString(TcpConnection.decodeToChars("")), 15*60*1000);
	
	/**
	 * Logger name comes from a system property, with a built-in default used when the property is
	 * unset.
	 */
	public static final String loggerName = System.getProperty(
			TcpConnection.decodeString(TcpConnection.decodeToChars("")), 
			TcpConnection.decodeString(TcpConnection.decodeToChars("")));

	public TcpConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.output = new BufferedOutputStream(this.socket.getOutputStream());
		this.input = new BufferedInputStream(this.socket.getInputStream());
	}

	@Override
	public OutputStream getOutput() {
		return output;
	}

	@Override
	public DataOutputStream getDataOutput() {
		// The wrapper adds no buffer of its own, so discarding it after use loses nothing; bytes
		// sit in the shared BufferedOutputStream until a flush.
		return new DataOutputStream(getOutput());
	}

	public void flush() throws IOException {
		this.output.flush();
	}

	@Override
	public InputStream getInput() {
		return input;
	}

	@Override
	public DataInputStream getDataInput() {
		// Wrapping the shared buffered input means bytes already read ahead by one wrapper are
		// still seen by the next.
		return new DataInputStream(getInput());
	}

	@Override
	public boolean isPersistent() {
		// Always true, so ConnectionPool never takes its non-persistent branches for this class.
		return true;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void setLastUsed(long lastUsedAt) {
		this.lastUsedAt = lastUsedAt;
	}

	/**
	 * Strict comparison; a connection stays unexpired up to and including the exact expiry
	 * millisecond.
	 */
	public boolean isExpired() {
		return expiresAt < System.currentTimeMillis();
	}

	/**
	 * Sends '#' and expects '$'; any other byte or any IOException, such as end of stream from a
	 * closed peer, counts as stale. It blocks until a byte arrives unless the socket has a read
	 * timeout.
	 */
	public boolean isStale() {
		DataInputStream in = getDataInput();
		DataOutputStream out = getDataOutput();

		try {
			out.write((byte) '#');
			out.flush();
			byte reply = in.readByte();
			if (reply == (byte) '$') {
				return false;
			} else {
				return true;
			}
		} catch (IOException ex) {
			// an I/O failure counts as stale
		}
		return true;
	}

	/**
	 * Closing the socket also closes both streams; a failure is logged as a warning and not
	 * thrown.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException ex) {
			log.safeWarn(messages, socket, ex);
		}

	}

	private static final String messages = TcpConnection.decodeString(TcpConnection.decodeToChars(""));

	/**
	 * A one-character input gets an extra XOR with 65 before decodeString runs.
	 */
	private static char[] decodeToChars(String codeString) {
		char[] code = codeString.toCharArray();
		if (code.length == 1) {
			code[0] ^= 65;
		}
		return code;
	}
	
	/**
	 * XORs character i with a key picked by i mod 5, in place, and interns the result.
	 */
	private static String decodeString(char[] rawString) {
		char[] code = rawString;
		for (int i = 0, len = code.length; len > i; i++) {
			// XOR key cycles through five values
			int key;
			switch (i % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 65;
				break;
			}
			code[i] ^= key;
		}
		return new String(code).intern();
	}
}
