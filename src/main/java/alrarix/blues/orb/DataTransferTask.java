package alrarix.blues.orb;

import alrarix.blues.orb.tcp.ConnectionPool;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * Task that sends a file or stream over a protocol channel and reads the reply.
 *
 */
class DataTransferTask extends TransferTask {
    protected InputStream input;
    protected boolean closeWhenDone = true;


    /**
     * Map the given file to the channel.
     *
     * @param connectionPool Pool the connection is released to.
     * @param file           File to transfer.
     * @param channel        Channel to use.
     * @throws IOException
     */
    public DataTransferTask(ConnectionPool connectionPool, File file, ProtocolChannel channel) throws IOException {
        super(connectionPool, channel, file);
        try {
            this.input = new FileInputStream(file);
        } catch (IOException e) {
            throw abort(e);
        }
        this.length = file.length();
    }


    /**
     * Initialize the task with a stream.
     *
     * @param connectionPool Pool the connection is released to.
     * @param is             Stream whose data is sent.
     * @param len            Expected data length.
     * @param closeWhenDone  Whether to close the stream after the transfer.
     * @param channel        Channel on which the data is sent.
     * @throws IOException
     */
    public DataTransferTask(ConnectionPool connectionPool, InputStream is, long len, boolean closeWhenDone, ProtocolChannel channel) throws IOException {
        super(connectionPool, channel, null /*file is null*/);
        this.closeWhenDone = closeWhenDone;
        this.input = is;
        this.length = len;
    }


    @Override
    public void run() {
        // Send the input over the channel, then read the reply.
        while (input == null) {
            if (aborted)
                return;
            try {
                Thread.sleep(10);   // wait until the input stream is set
            } catch (InterruptedException ix) {
            }
        }

        OutputStream out = null;
        try {
            out = channel.getOutputStream();
            startTime = System.currentTimeMillis();
            synchronized (out) {
                synchronized (input) {
                    byte[] buffer = new byte[BluesProtocol.BUFFER_SIZE];
                    int n;

                    do {
                        checkInterrupted();
                        n = input.read(buffer);
                        if (n == -1 || n == 0)
                            break;
                        out.write(buffer, 0, n);
                        out.flush();
                        bytesTransferred += n;
                    } while (true);
                }
            }
            elapsed = (System.currentTimeMillis() - startTime);

            int cmd = channel.readByte2();
            switch (cmd) {
                case BluesProtocol.RESULT_OK:
                    result = channel.getObjectInput().readObject();
                    break;

                case BluesProtocol.RESULT_EXCEPTION:
                    Object o = channel.getObjectInput().readObject();
                    if (o instanceof Exception) {
                        try {
                            ServiceObject.rethrowRemote((Exception) o);
                        } catch (Exception e) {
                            error = e;
                        }
                    } else {
                        error = new RemoteException(strings[0]);
                    }
                    break;
                default:
                    error = new RemoteException(strings[1]);
                    break;
            }

            // if all is well, release the pooled connection
            connectionPool.release(channel.getConnection());
        } catch (TransferInterruptedException ex) {
            channel.getConnection().close();
            return;
        } catch (Exception ex) {
            channel.getConnection().close();
            error = ex;
        } finally {
            try {
                if (closeWhenDone && input != null)
                    input.close();
            } catch (IOException e) {
            }
        }

        done = true;
    }

    private static final String[] strings =
            {
                    decode(chars("")),
                    decode(chars("")),
            };

    // helpers that decode the string constants
    private static char[] chars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] = (char) (c[0] ^ 0x70);
        return c;
    }
    private static String decode(char[] s) {
        for (int i = 0, n = s.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    s[i] = (char) (s[i] ^ 0x41);
                    continue;
                case 1:
                    s[i] = (char) (s[i] ^ 0x58);
                    continue;
                case 2:
                    s[i] = (char) (s[i] ^ 0x53);
                    continue;
                case 3:
                    s[i] = (char) (s[i] ^ 0x43);
                    continue;
                default:
                    s[i] = (char) (s[i] ^ 0x70);
                    continue;
            }
        }
        return new String(s).intern();
    }
}
