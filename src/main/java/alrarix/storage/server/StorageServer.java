/*
 * Storage server entry point. main loads a properties file, and startServer creates an instance of
 * a class named by a system property, then starts a ServerListener thread. Each StorageServer
 * thread serves one socket: run tags BluesContext and LogContext with the client's host address,
 * then checks the wire prefix and a protocol byte. It passes protocol 3 to a ConnectionHandler and
 * closes the socket in its finally block on every path.
 */
package alrarix.storage.server;

import alrarix.blues.BluesContext;
import alrarix.blues.orb.BluesProtocol;
import alrarix.blues.orb.ConnectionHandler;
import alrarix.common.util.IOUtils;
import alrarix.common.util.Utils;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.DataInputStream;
import java.net.Socket;

public class StorageServer extends Thread
{
	public static Logger	logger;

	public static String getLabel()
	{
		return names[0];
	}

	public static void startServer() throws Exception
	{
		logger.info(names[7]);

		// The class name comes from the system property names[5], with names[6] as the default.
		// The instance is created only for the effects of its constructor and is then dropped,
		// before the listener starts.
		Class cl = Class.forName(System.getProperty(names[5], names[6]));
		cl.newInstance();

		(new ServerListener()).start();
	}

	private Socket	socket	= null;

	public StorageServer(Socket socket)
	{
		this.socket = socket;
	}

	public void run()
	{
		String host = socket.getInetAddress().getHostAddress();
		BluesContext.put(names[2], host);
		LogContext.put(names[3], host);

		try
		{
			byte[] prefixBytes = new byte[ BluesProtocol.WIRE_PREFIX_BYTES.length];
			DataInputStream in = new DataInputStream(socket.getInputStream() );
			in.read(prefixBytes, 0, prefixBytes.length);
			// A connection whose leading bytes differ from WIRE_PREFIX_BYTES is logged and ended;
			// the finally block still closes its socket.
			if (!Utils.compareByteArray(prefixBytes, BluesProtocol.WIRE_PREFIX_BYTES))
			{
				SLogWriter.println(StorageMsgID.INVALID_MAGIC_NUMBER);
				return;
			}
			byte protocol = in.readByte();
			switch (protocol)
			{
			// Only protocol byte 3 is handled; any other value returns without logging.
			case 3:
				new ConnectionHandler(socket).handleRequest();
				break;
			default:
				return;
			}
		}
		catch (Throwable e)
		{
			SLogWriter.printStackTrace(e);
		}
		finally
		{
			closeSocket();
		}
	}

	private void closeSocket()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
			SLogWriter.printStackTrace(e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		// args[0] names the properties file. Without it, names[1] is printed and the process exits
		// with status -1.
		if (args.length >= 1)
		{
			IOUtils.loadProperties(args[0], true);
		}
		else
		{
			System.out.println(names[1]);
			System.exit(-1);
		}

		startServer();
	}

	public static void printHeaderSize() throws Exception
	{
		StorageObject so = new StorageObject(1044323802010000003L, StorageObject.TYPE_DOCUMENT);
		int hs = FileManager.getInstance().getHeaderSize(so);
		// Prints names[4] followed by the header size that FileManager reports for a fixed
		// document object.
		System.out.println(names[4] + hs);
		return;
	}

	private static final String names[] = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};

		static {
			logger = LoggerFactory.getLogger(decodeString(toXorChars("")), decodeString(toXorChars("")));
		}

		// Decodes the obfuscated string constants with a rotating XOR key.
		private static char[] toXorChars(String str) {
			char[] ch = str.toCharArray();
			if(ch.length == 1)
				ch[0] ^= 0x40;
			return ch;
		}

		private static String decodeString(char[] ch) {
			for(int i = 0, n = ch.length; i<n; i++) {
				char c = ch[i];
				switch(i%5) {
					case 0:
						c ^= 0x36;
						break;
					case 1:
						c ^= 0x53;
						break;
					case 2:
						c ^= 0x20;
						break;
					case 3:
						c ^= 0x28;
						break;
					default:
						c ^= 0x40;
						break;
				}
				ch[i] = c;
			}
			return (new String(ch)).intern();
		}
}
