/*
 * Keeps idle persistent TCP connections to one host and port for reuse. acquire pops the most
 * recently released connection from the end of the shared vector and probes it with isStale. Stale
 * connections are closed and dropped until one passes or the vector is empty, and then a new
 * socket is opened and handshaked. release pushes persistent connections back, stamps their expiry
 * from idleTimeout, and starts a ConnectionReaper thread when none is running. purgeExpired,
 * reached through purgeAndCheck, closes expired entries and clears the reaper field once the pool
 * is empty, and every access to the vector locks on the vector itself.
 */
package alrarix.blues.orb.tcp;

import alrarix.blues.orb.BluesProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A class representing a pool of TcpConnection.
 */
public class ConnectionPool {

	private SocketConnector connector;

	/**
	 * The last element is always the most recently released connection, so acquire reuses
	 * connections in LIFO order.
	 */
	public Vector pool = new Vector();

	/**
	 * Null means no reaper thread is running; release sets it and purgeExpired clears it, both
	 * while holding the pool lock.
	 */
	private ConnectionReaper reaper = null;
	/**
	 * Read once at class load from a system property in milliseconds; the default of 600000 is ten
	 * minutes.
	 */
	private static long idleTimeout = Long.getLong(ConnectionPool.decodeString(ConnectionPool.decodeToChars("")),600000);

	static long getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Static bridge to the private purge; returns true while connections remain and false once the
	 * pool emptied and the reaper field was cleared.
	 */
	static boolean purgeAndCheck(ConnectionPool cp) {
		return cp.purgeExpired();
	}

	private boolean purgeExpired() {
		synchronized (pool) {
			int len = pool.size();
			if (len > 0) {
				// Walks backwards so removeElementAt only shifts elements that were already
				// checked.
				for (int i = len - 1; i >= 0; i--) {
					TcpConnection conn = (TcpConnection) pool.elementAt(i);
					if (conn.isExpired()) {
						conn.close();
						pool.removeElementAt(i);
					}
				}
			}
			// Clearing the reaper under the same lock that release uses means the next release
			// starts a fresh thread.
			if (pool.isEmpty()) {
				reaper = null;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Handshake: the wire prefix and a byte 3, then byte 16 for a non-persistent connection, or
	 * byte 17 followed by a required reply of 18 before the connection is returned.
	 */
	private TcpConnection openConnection() throws IOException, RemoteException {
		TcpConnection conn = new TcpConnection(connector.createSocket());
		DataOutputStream out = conn.getDataOutput();
		out.write(BluesProtocol.WIRE_PREFIX_BYTES, 0, BluesProtocol.WIRE_PREFIX_BYTES.length);
		out.writeByte(3);

		if (!conn.isPersistent()) {
			out.writeByte(16);
			out.flush();
		} else {
			// Check if KEEP_ALIVE supported
			out.writeByte(17);
			out.flush();
			DataInputStream din = conn.getDataInput();
			// Blocks until the peer answers; a closed stream surfaces as an IOException from
			// readByte.
			int reply = din.readByte();
			if (reply != 18) {
				throw new RemoteException(messages[0]);
			}
		}
		return conn;
	}

	public ConnectionPool(String host, int port) {
		this.connector = new SocketConnector(host, port);
	}

	public TcpConnection acquire() throws IOException, RemoteException {
		TcpConnection conn;
		do {
			conn = null;
			synchronized (pool) {
				int last = pool.size() - 1;
				if (last >= 0) {
					conn = (TcpConnection) pool.elementAt(last);
					pool.removeElementAt(last);
				}
			}

			// A popped connection is returned only if its '#'/'$' round trip succeeds; otherwise
			// its socket is closed and the loop tries the next one.
			if (conn != null) {
				if (!conn.isStale()) {
					return conn;
				} else {
					conn.close();
				}
			}
		} while (conn != null);
		// Reached only when the pool ran empty, either at the start or after discarding every
		// stale entry.
		return openConnection();
	}

	public void release(TcpConnection conn) throws IOException {
		if (conn == null) {
			return;
		}
		// Persistent connections are flushed first so no buffered request bytes are left for the
		// next user.
		if (conn.isPersistent()) {
			conn.flush();
			synchronized (pool) {
				pool.addElement(conn);
				if (reaper == null) {
					reaper = new ConnectionReaper(this);
					Thread reaperThread = new Thread(reaper);
					reaperThread.setName(messages[1] + threadCounter++);
					reaperThread.start();
				}
			}
			// Example: a release at time t with the default timeout gives an expiry of t + 600000,
			// and the first purge after that closes it.
			long time = System.currentTimeMillis();
			conn.setLastUsed(time);
			conn.setExpiresAt(time + idleTimeout);
		} else {
			conn.close();
		}
	}

	/**
	 * Closes only idle pooled connections; checked-out connections and the reaper field are left
	 * alone.
	 */
	public void closeAll() {
		synchronized (pool) {
			int len = pool.size();
			for (int i = 0; i < len; i++) {
				TcpConnection conn = (TcpConnection) pool.elementAt(i);
				conn.close();
			}
			pool.removeAllElements();
		}
	}

	/**
	 * Suffix for reaper thread names; it is incremented only under the pool lock.
	 */
	static int threadCounter = 0;

	private static final String[] messages = new String[] {
			ConnectionPool.decodeString(ConnectionPool.decodeToChars("")),
			ConnectionPool.decodeString(ConnectionPool.decodeToChars("")) };

	/**
	 * A one-character input gets an extra XOR with 36 before decodeString runs.
	 */
	private static char[] decodeToChars(String codeString) {
		char[] code = codeString.toCharArray();
		if (code.length == 1) {
			code[0] ^= 36;
		}
		return code;
	}

	/**
	 * XORs character i with a key chosen by i mod 5, changes the array in place, and interns the
	 * resulting string.
	 */
	private static String decodeString(char[] rawString) {
		char[] code = rawString;
		for (int i = 0, len = code.length; len > i; i++) {
			// XOR key cycles through five values
			int key;
			switch (i % 5) {
			case 0:
				key = 81;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 36;
				break;
			}
			code[i] ^= key;
		}
		return new String(code).intern();
	}
}
