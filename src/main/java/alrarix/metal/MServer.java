/*
 * Starts an HTTP server from the command line. main loads system properties from the file named by
 * its first argument, or prints strings[0] and exits with -1 when there is none. startServer then
 * sets the locale, initializes MetalLog and Config, and builds the singleton, whose constructor
 * binds a ServerSocket, creates and registers a ThreadPool, and starts a thread that hands each
 * accepted socket to an HttpProtocolHandler on that pool. MetalLog.init must run before the
 * constructor, because every println goes through the logger singleton it creates.
 */
package alrarix.metal;

import alrarix.common.util.IOUtils;
import alrarix.common.util.ThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class MServer {
	
	private ServerSocket m_ServerSocket;
	/**
	 * Integer.getInteger falls back to 6501 when the property named by strings[12] is missing or
	 * is not a valid integer.
	 */
	private int m_nServerPort = Integer.getInteger(strings[12],6501).intValue();
	/**
	 * May be null when the property is unset; it is only written into a log line.
	 */
	private String m_szHostName = System.getProperty(strings[7]);
	private ThreadPool m_ThreadPool;
	private Thread m_ListeningThread;
    /**
     * Set once by startServer, so getInstance returns null until then.
     */
    private static MServer s_MServer;
    /**
     * Filled in startServer from an Integer system property, defaulting to 150.
     */
    private static int s_nMaxConnection;

	/**
	 * Each entry goes through toXorChars and then xorDecode, and call sites pick entries by index,
	 * so reordering this table changes which key or message every caller gets.
	 */
	private static final String strings[] = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			};

    public static MServer getInstance() {
        return s_MServer;
    }

    private static String getBuildNumber() {
        return strings[4];
    }

    /**
     * The default locale changes only when the language and the strings[3] value are both set:
     * with all three values it uses the three-argument constructor, with strings[2] missing the
     * two-argument one, and any other combination leaves the default untouched.
     */
    private static void initLocale() {
        String szLanguage = System.getProperty(strings[1], null);
        String szVariant = System.getProperty(strings[3], null);
        String szCountry = System.getProperty(strings[2], null);
        if (szLanguage != null && szVariant != null && szCountry != null) {
            Locale.setDefault(new Locale(szLanguage, szVariant, szCountry));
        } else if (szLanguage != null && szVariant != null && szCountry == null) {
            Locale.setDefault(new Locale(szLanguage, szVariant));
        }
    }

    public static void startServer() throws Exception {
        // Runs before MetalLog.init, so the locale is already in place when logging starts.
        initLocale();
        MetalLog.init();
        Config.init();
        MetalLog.println(strings[25]);
        s_nMaxConnection = Integer.getInteger(strings[19], 150).intValue();
        // The constructor binds the port and starts accepting, so an IOException such as a port
        // already in use propagates out of startServer.
        s_MServer = new MServer();
        
        MetalLog.println(strings[18] + System.getProperty(strings[23]));
        MetalLog.println(strings[17]);
        // The raw Iterator yields Object, so each element is cast to Context before its paths are
        // logged.
        for(Iterator i=ContextManager.getInstance().getContexts(); i.hasNext(); ) {
            Context context = (Context) i.next();
            MetalLog.println(strings[22] + context.getContextPath() + strings[21] + context.getDocPath() );
        }
        MetalLog.println(new Date() + strings[20] + getBuildNumber() + strings[24]);
    }

    private MServer() throws IOException {
    	// Binds first, because the bound socket's host name is then published as a system
    	// property.
    	m_ServerSocket = new ServerSocket(this.m_nServerPort);    	
    	System.setProperty(strings[16],
				m_ServerSocket.getInetAddress().getHostName());
        MetalLog.println(strings[13] + m_szHostName);
        MetalLog.println(strings[11] + m_nServerPort + strings[15]);
        
        MetalLog.println(strings[8]);
        // The wait time defaults to 500 and the thread count to 20 when their properties are
        // missing or malformed.
        int nWaitingTime = Integer.getInteger(strings[10], 500);
        int nTotalThreadCount = Integer.getInteger(strings[6], 20);
        m_ThreadPool = new ThreadPool(nTotalThreadCount, nWaitingTime);
        ThreadPool.registerThreadPool(strings[5], m_ThreadPool);
        MetalLog.println(strings[14] + nTotalThreadCount +
                strings[9] + nWaitingTime);
        // Called last, so the pool already exists when the first socket is accepted.
        listen();
    }
    
    private void listen() {
        // An IOException from one accept or submission is logged and the loop keeps going; any
        // other Throwable ends the loop, and the finally block then closes the server socket so
        // the port is released.
        m_ListeningThread = new Thread() {
            private final String errorMessage = xorDecode(toXorChars(""));

            @Override
            public void run() {
                try {
                    while (true) {
                        try {
                            Socket socket = m_ServerSocket.accept();
                            m_ThreadPool.execute(
                            	new HttpProtocolHandler(socket));
                            // Called after every submission, and its result is discarded.
                            m_ThreadPool.getWThreadInfo();
                        } catch (IOException e) {
                            MetalLog.getLogger().error(errorMessage, e);
                        }
                    }
                } catch (Throwable e) {
                    MetalLog.getLogger().error(errorMessage, e);
                    e.printStackTrace();
                }
                finally {
                	try {
						m_ServerSocket.close();
					} catch (IOException e) {
						MetalLog.getLogger().error(errorMessage, e);
	                    e.printStackTrace();
					}
                }
            }

            // The listening thread decodes its message with its own key
            private char[] toXorChars(String s) {
                char[] c = s.toCharArray();
                // A one-character input has its single char XORed with 0x52 here, before xorDecode
                // applies its position key.
                if (c.length == 1) {
                    c[0] = (char) (c[0] ^ 0x52);
                }
                return c;
            }

            private String xorDecode(char[] c) {
                char[] cxor = null;
                cxor = c;
                int cxl = cxor.length;
                for (int i = 0; i < cxl; i++) {
                    // Overwrites the array in place, XORing each char with one of five values
                    // chosen by i % 5; for example, index 7 gives 7 % 5 = 2 and uses 0x47.
                    cxor[i] = (char) (cxor[i] ^ (i % 5 == 0 ? 0x16 : (i % 5 == 1 ? 0xc : (i % 5 == 2 ? 0x47 : (i % 5 == 3 ? 0x4f : 0x52)))));
                }
                // Interning makes equal results share one String instance.
                return (new String(cxor)).intern();
            }
        };
        m_ListeningThread.start();
    }

    public static void main(String[] szArgument) throws Exception {
        if (szArgument.length >= 1) {
        	//System Propertie Setting
            IOUtils.loadProperties(szArgument[0], true);
        } else {
    		System.out.println(strings[0]);
    		System.exit(-1);
        }
        //Server Start
        startServer();
    }
    

	/**
	 * Same scheme as the listening thread's helper, but with 0x15 for one-character inputs.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] = (char) (c[0] ^ 0x15);
		}
		return c;
	}

	private static String xorDecode(char[] c) {
		char[] cxor = null;
		cxor = c;
		int cxl = cxor.length;
		for (int i = 0; i < cxl; i++) {
			// The key cycles every five positions: index 0 uses 0x14, index 6 uses 0x6a.
			cxor[i] = (char) (cxor[i] ^ (i % 5 == 0 ? 0x14 : (i % 5 == 1 ? 0x6a : (i % 5 == 2 ? 0x2b : (i % 5 == 3 ? 0x1a : 0x15)))));
		}
		return (new String(cxor)).intern();
	}
}
