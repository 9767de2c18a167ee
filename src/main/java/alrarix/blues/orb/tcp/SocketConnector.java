package alrarix.blues.orb.tcp;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the sockets of a ConnectionPool to one host and port.
 */
class SocketConnector {
    private String host;
    private int port;

    SocketConnector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    Socket createSocket() throws IOException {
        Socket s = new Socket(host, port);
        s.setTcpNoDelay(true);
        return s;
    }
}
