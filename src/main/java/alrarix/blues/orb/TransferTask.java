/*
 * Runs one transfer on its own thread and shares its progress with caller threads through volatile
 * fields. Control is cooperative: suspend and terminate only change state. The worker acts on that
 * state when it calls checkInterrupted between blocks, where an interrupt from resume or terminate
 * wakes it. isComplete hands the worker's stored error to the caller as a thrown exception.
 */
package alrarix.blues.orb;

import alrarix.blues.IDataTransfer;
import alrarix.blues.orb.tcp.ConnectionPool;

import java.io.File;
import java.io.IOException;

/**
 * A data transfer over a protocol channel, run by its own thread.
 * The thread starts in the constructor; subclasses wait in run() for their stream.
 */
abstract class TransferTask implements IDataTransfer, Runnable {
    private static final int RUNNING = 1;
    private static final int SUSPENDED = 2;
    private static final int TERMINATED = 3;

    protected ConnectionPool connectionPool;
    protected ProtocolChannel channel;
    protected File file;

    protected long length = 0;
    protected long startTime = System.currentTimeMillis();
    protected long elapsed = 0;
    protected long suspendedAt = 0;
    protected volatile long bytesTransferred = 0;

    protected Object result = null;
    protected volatile Exception error = null;
    protected volatile boolean done = false;
    private volatile int state = RUNNING;
    protected volatile boolean aborted = false;

    protected Thread worker;

    protected TransferTask(ConnectionPool connectionPool, ProtocolChannel channel, File file) {
        this.connectionPool = connectionPool;
        this.channel = channel;
        this.file = file;
        // run may begin before a subclass constructor has finished, so subclasses must wait for
        // any field they set there.
        worker = new Thread(this);
        worker.start();
    }

    // the subclass could not open its stream: the waiting worker returns and the connection is dropped
    protected IOException abort(IOException e) {
        aborted = true;
        channel.getConnection().close();
        return e;
    }

    // called by the worker thread between blocks
    protected void checkInterrupted() {
        // A stray interrupt that arrives while the state is still SUSPENDED just leads to another
        // sleep.
        while (state == SUSPENDED) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ex) {
            }
        }
        if (state == TERMINATED)
            throw new TransferInterruptedException();
    }

    public synchronized void terminate() {
        // A running worker is not interrupted, so a blocking read is never cut short; the worker
        // sees TERMINATED at its next check.
        boolean wake = state == SUSPENDED;
        state = TERMINATED;
        if (wake)
            worker.interrupt();
    }

    public synchronized void suspend() {
        state = SUSPENDED;
        suspendedAt = System.currentTimeMillis();
    }

    public synchronized void resume() {
        if (state == SUSPENDED) {
            // Moving startTime by the length of the pause keeps times and rates free of it:
            // suspended at 5000 ms and resumed at 8000 ms, startTime moves 3000 ms later.
            startTime += System.currentTimeMillis() - suspendedAt;
            state = RUNNING;
            worker.interrupt();
        }
    }

    public boolean isComplete(boolean wait) throws Exception {
        if (error != null)
            throw error;
        // With wait false, an unfinished transfer answers false at once.
        if (done || !wait)
            return done;
        worker.join();
        if (error != null)
            throw error;
        // A worker that ended by termination never sets done, yet true is returned here after the
        // join.
        return true;
    }

    public long getSize() {
        return length;
    }

    public long getTransferedSize() {
        return bytesTransferred;
    }

    public long getTransferedPercent() {
        return length > 0 ? bytesTransferred * 100 / length : 0;
    }

    public long getExpectedTransferCompleteTime() {
        long[] info = getTransferInfo();
        return info[2];
    }

    public long getTransferTime() {
        return done ? elapsed : System.currentTimeMillis() - startTime;
    }

    // [0] bytes sent, [1] percent, [2] expected time left, [3] expected total time
    public long[] getTransferInfo() {
        long sent = bytesTransferred;
        long[] info = new long[4];
        info[0] = sent;
        info[1] = length > 0 ? sent * 100 / length : 0;
        // After 2000 ms with 250 of 1000 bytes sent, the expected total is 2000*1000/250 = 8000 ms
        // and 6000 ms remain; before the first byte both stay 0.
        if (length > 0 && sent > 0) {
            long time = System.currentTimeMillis() - startTime;
            info[3] = time * length / sent;
            info[2] = info[3] - time;
        }
        return info;
    }

    public Object getReturn() {
        return result;
    }
}
