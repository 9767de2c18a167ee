/*
 * Creates sockets for RMI, shared through a lazily created single instance. The property name is
 * fixed at class initialization, but its value is read again on every server-socket request, so
 * later changes affect only sockets created afterwards. Client sockets are plain connected sockets
 * with no extra options.
 */
package alrarix.common.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory whose server sockets use the backlog given by a system
 * property, when that property is set.
 */
public class CustomRMISocketFactory extends RMISocketFactory implements Serializable {

    private static final long serialVersionUID = 10500L;
	private static CustomRMISocketFactory instance;

    /**
     * The instance is created on first call under the class lock; the inner test keeps two threads
     * that passed the outer test together from creating two.
     */
    public static CustomRMISocketFactory getInstance() {
        if (instance == null) {
            synchronized (CustomRMISocketFactory.class) {
                if (instance == null) {
                    instance = new CustomRMISocketFactory();
                }
            }
        }
        return instance;
    }

    private static final String backlogProperty = xorDecode(toXorChars(""));
    
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Integer.getInteger returns null when the property is unset or not a number, and then the
        // ServerSocket default backlog of 50 applies; a backlog of 0 or less also falls back to
        // that default.
        Integer backlog = Integer.getInteger(backlogProperty);
        return backlog == null ? new ServerSocket(port) : new ServerSocket(port, backlog.intValue());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Connects immediately and blocks until connected or failed, with no timeout set.
        return new Socket(host, port);
    }


    /**
     * A one-character string has its character XOR-ed with 108 before xorDecode applies its
     * per-index key.
     */
    private static char[] toXorChars(String s)
    {
        char[] ca = s.toCharArray();
        if (ca.length == 1)
        {
            ca[0] ^= 108;
        }
        return ca;
    }

    /**
     * XORs each character in place with a key picked by index mod 5 (18, 107, 5, 73, 108) and
     * interns the result.
     */
    private static String xorDecode(char[] ca)
    {
        for (int i = 0; i < ca.length; ++i)
        {
            int ek = (i % 5);
            switch (ek) {
                case 0: ca[i] = (char)(ca[i] ^ 18); break;
                case 1: ca[i] = (char)(ca[i] ^ 107); break;
                case 2: ca[i] = (char)(ca[i] ^ 5); break;
                case 3: ca[i] = (char)(ca[i] ^ 73); break;
                default: ca[i] = (char)(ca[i] ^ 108);
            }
        }
        return new String(ca).intern();
    }
}
