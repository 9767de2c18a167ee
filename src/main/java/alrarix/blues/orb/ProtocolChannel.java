package alrarix.blues.orb;

import alrarix.blues.orb.tcp.TcpConnection;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

/**
 * Wrapper for the TcpConnection
 *
 */
public class ProtocolChannel {
    private TcpConnection connection;
    private InputStream input;
    private OutputStream output;
    private ObjectOutputStream objectOutput;
    private boolean headerSent = false;


    /**
     * Create a channel encapsulating the TCP connection.
     *
     * @param conn TcpConnection to wrap with this protocol layer.
     */
    public ProtocolChannel(TcpConnection conn) throws IOException {
        this.connection = conn;
        input = conn.getInput();
        output = conn.getOutput();
    }


    public TcpConnection getConnection() {
        return connection;
    }


    public InputStream getInputStream() {
        return input;
    }


    public OutputStream getOutputStream() {
        return output;
    }


    /**
     * Once the header has been written, an ObjectInputStream is used to
     * read the arguments.
     */
    public ObjectInputStream getObjectInput()
            throws StreamCorruptedException, IOException {
        return new ObjectInputStream(input);
    }


    public ObjectOutputStream getObjectOutput() throws IOException {
        if (objectOutput == null)
            objectOutput = new ObjectOutputStream(output);
        return objectOutput;
    }


    /**
     * Called after the request or result has been entirely written to the
     * connection.  The caller can no longer write to the connection.
     */
    public void finish() throws IOException {
        try {
            if (objectOutput != null) objectOutput.flush();  // empty stream
            connection.flush();
        } finally {
            objectOutput = null;
        }
    }


    /**
     * Allow another header to be written.
     */
    public void resetHeader() {
        headerSent = false;
    }


    /**
     * Write the reply header, 33 for a result and 34 for an exception.
     * Only one header may be written until resetHeader is called.
     */
    public void writeHeader(boolean call) throws IOException, StreamCorruptedException {
        if (headerSent)
            throw new StreamCorruptedException(errorMessage);
        headerSent = true;
        DataOutputStream out = new DataOutputStream(output);
        if (call)
            out.writeByte(BluesProtocol.RESULT_OK);
        else
            out.writeByte(BluesProtocol.RESULT_EXCEPTION);
    }

    public byte readByte2() throws IOException {
        DataInputStream inp = new DataInputStream(input);
        return inp.readByte();
    }

    public int readInt2() throws IOException {
        DataInputStream inp = new DataInputStream(input);
        return inp.readInt();
    }

    public long readLong2() throws IOException {
        DataInputStream inp = new DataInputStream(input);
        return inp.readLong();
    }

    public void writeByte(byte b) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        out.writeByte(b);
        out.flush();
    }

    public void writeInt(int n) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(n);
        out.flush();
    }

    public void writeLong(long n) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        out.writeLong(n);
        out.flush();
    }

    private static final String errorMessage = decode(chars(""));

    // helpers that decode the string constants
    private static char[] chars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] = (char) (c[0] ^ 0x22);
        return c;
    }

    private static String decode(char[] s) {
        for (int i = 0, n = s.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    s[i] = (char) (s[i] ^ 0x75);
                    continue;
                case 1:
                    s[i] = (char) (s[i] ^ 0x1B);
                    continue;
                case 2:
                    s[i] = (char) (s[i] ^ 0x5F);
                    continue;
                case 3:
                    s[i] = (char) (s[i] ^ 0x46);
                    continue;
                default:
                    s[i] = (char) (s[i] ^ 0x22);
                    continue;
            }
        }

        return new String(s).intern();
    }
}
