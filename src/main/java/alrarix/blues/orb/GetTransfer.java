/*
 * Reads a long byte count and then that many bytes from a protocol channel, on the worker thread
 * that TransferTask starts, and copies them to a file or to a caller's stream. The thread is
 * started in the superclass constructor, before this class assigns output, so the worker polls
 * until output is set. If the file cannot be opened, the task is aborted instead. On success the
 * connection goes back to the pool and done is set. An error is stored for isComplete. Termination
 * only closes the connection.
 */
package alrarix.blues.orb;

import alrarix.blues.orb.tcp.ConnectionPool;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Task that receives the data stream of a GET reply (its long length, then the bytes)
 * into a file or stream, and gives the connection back to the pool.
 */
class GetTransfer extends TransferTask {
    protected OutputStream output;
    /**
     * False only when the caller keeps ownership of the stream it passed in; a file stream opened
     * here is always closed.
     */
    protected boolean closeWhenDone = true;

    public GetTransfer(ConnectionPool connectionPool, File file, ProtocolChannel channel) throws IOException {
        super(connectionPool, channel, file);
        try {
            this.output = new FileOutputStream(file);
        } catch (IOException e) {
            throw abort(e);
        }
    }

    public GetTransfer(ConnectionPool connectionPool, OutputStream os, boolean closeWhenDone, ProtocolChannel channel) {
        super(connectionPool, channel, null);
        this.closeWhenDone = closeWhenDone;
        this.output = os;
    }

    public void run() {
        while (output == null) {
            if (aborted)
                return;
            try {
                Thread.sleep(10);   // wait until the output stream is set
            } catch (InterruptedException ix) {
            }
        }

        try {
            length = channel.readLong2();
            startTime = System.currentTimeMillis();
            InputStream in = channel.getInputStream();
            byte[] buffer = new byte[BluesProtocol.BUFFER_SIZE];
            while (bytesTransferred < length) {
                checkInterrupted();
                // Each read is capped at the bytes still owed, so nothing past this reply is taken
                // from the channel; if the buffer held 4096 bytes, a 10000-byte reply is read as
                // 4096, 4096 and 1808.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - bytesTransferred));
                if (n == -1)
                    throw new EOFException();
                output.write(buffer, 0, n);
                bytesTransferred += n;
            }
            output.flush();
            elapsed = System.currentTimeMillis() - startTime;
            // Only a fully read reply leaves the connection ready for reuse.
            connectionPool.release(channel.getConnection());
        } catch (TransferInterruptedException ex) {
            // Unread reply bytes stay on the stream, so the connection is closed rather than
            // pooled, and done stays false.
            channel.getConnection().close();
            return;
        } catch (Exception ex) {
            channel.getConnection().close();
            error = ex;
        } finally {
            try {
                if (closeWhenDone)
                    output.close();
            } catch (IOException e) {
            }
        }

        done = true;
    }
}
