// Stand-in for the SG storage server, which the tree does not hold: a small loopback server written from the
// client's codec (SGSocket fields, SGSP2 codes). It keeps each blob as a file named by its id in one directory.
// Request: VERSION, code, fields. Reply: RESULT_SUCCEED or RESULT_FAILED, then fields.
package alrarix.storage.sgsp2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SGServer extends Thread {
	private final ServerSocket server;
	private final File dir;
	private long lastId = 0;

	public SGServer(int port, File dir) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.dir = dir;
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final SGSocket s = new SGSocket(server.accept());
				new Thread() {
					public void run() {
						serve(s);
					}
				}.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private synchronized long nextId() {
		return ++lastId;
	}

	// one request after another until the client goes away
	void serve(SGSocket s) {
		try {
			while (true) {
				if (s.recv() != SGSP2.VERSION) {
					fail(s, SGMsgID.UNKNOWN_PROTOCOL);
					break;
				}
				int code = s.recv();
				if (code == SGSP2.PING) {
					s.send(SGSP2.RESULT_SUCCEED);
				} else if (code == SGSP2.BLOB_REGISTER) {	// length, then the bytes one char each -> id
					long id = nextId();
					int len = (int) s.recvLong();
					OutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)));
					try {
						for (int i = 0; i < len; i++)
							out.write(s.recv());
					} finally {
						out.close();
					}
					s.send(SGSP2.RESULT_SUCCEED);
					s.sendLong(id);
				} else if (code == SGSP2.BLOB_CHECKOUT || code == SGSP2.BLOB_REMOVE) {	// id
					File f = new File(dir, String.valueOf(s.recvLong()));
					if (!f.isFile()) {
						fail(s, SGMsgID.CANT_FILE_FOUND);
					} else if (code == SGSP2.BLOB_REMOVE) {
						s.send(f.delete() ? SGSP2.RESULT_SUCCEED : SGSP2.RESULT_FAILED);
					} else {	// length, then the bytes one char each
						char[] data = new char[(int) f.length()];
						InputStream in = new FileInputStream(f);
						try {
							for (int i = 0; i < data.length; i++)
								data[i] = (char) in.read();
						} finally {
							in.close();
						}
						s.send(SGSP2.RESULT_SUCCEED);
						s.sendLong(data.length);
						s.send(data, data.length);
					}
				} else {
					fail(s, SGMsgID.UNKNOWN_PROTOCOL);
				}
			}
		} catch (Exception e) {
			// client gone
		}
		try {
			s.close();
		} catch (SGNetException e) {
		}
	}

	private static void fail(SGSocket s, int msgId) throws SGNetException {
		s.send(SGSP2.RESULT_FAILED);
		s.sendField(SGMsgID.getMsg(msgId));
	}
}
