/*
 * Copies bytes from an input stream to an output stream in 64 KiB chunks and exposes progress,
 * timing and the outcome through IDataTransfer. Both constructors call run directly, so the copy
 * finishes or fails on the caller's thread before the object is returned. Failures are not thrown
 * from the constructor: run stores them in error and failed, and isComplete rethrows a stored
 * error. suspend, resume and terminate change state, which run checks before each read, and only
 * resume and terminate wake a sleeping copy, and only when thread is set; this class assigns
 * thread nothing but null.
 */
package alrarix.storage.server;

import alrarix.blues.IDataTransfer;
import alrarix.blues.orb.TransferInterruptedException;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransfer
        implements IDataTransfer, Runnable
{
    private static final int STATE_RUNNING = 1;
    private static final int STATE_SUSPENDED = 2;
    private static final int STATE_TERMINATED = 3;
    /**
     * Zero copies nothing, a negative value copies until end of stream, and a positive value must
     * be matched exactly or run fails with EOFException.
     */
    protected long totalSize = 0L;
    protected long transferredSize = 0L;
    protected long transferTime = 0L;
    /**
     * Reset at the start of run and shifted by resume, so elapsed-time figures leave out pauses.
     */
    protected long startTime = System.currentTimeMillis();
    protected long suspendTime = 0L;
    protected boolean started = false;
    protected boolean complete = false;
    protected boolean failed = false;
    protected int state;
    protected Exception error;
    protected Object returnValue;
    protected OutputStream outputStream;
    protected InputStream inputStream;
    protected File targetFile;
    protected Thread thread;
    protected boolean closeStreamsOnFinish;

    public StreamTransfer(File trgFile, InputStream inpStream, long expectedLength)
            throws IOException
    {
        state = STATE_RUNNING;
        error = null;
        returnValue = null;
        thread = null;
        closeStreamsOnFinish = true;
        inputStream = inpStream;
        targetFile = trgFile;
        // Opening the FileOutputStream creates or truncates the file before any byte is read.
        outputStream = new FileOutputStream(trgFile);
        totalSize = expectedLength;
        run();
    }

    public StreamTransfer(OutputStream outStream, InputStream inpStream, long expectedLength, boolean closeStreamsAfterTransfer)
        throws IOException
    {
        state = STATE_RUNNING;
        error = null;
        returnValue = null;
        thread = null;
        closeStreamsOnFinish = true;
        // Overrides the default set just above with the caller's choice.
        closeStreamsOnFinish = closeStreamsAfterTransfer;
        outputStream = outStream;
        inputStream = inpStream;
        totalSize = expectedLength;
        run();
    }

    public void run()
    {
        try
        {
            startTime = System.currentTimeMillis();
            if(totalSize != 0L)
            {
                // Both streams stay locked for the whole copy, input first and then output.
                synchronized(inputStream)
                {
                    synchronized(outputStream)
                    {
                        {
                            int received = -1;
                            byte buf[] = new byte[65536];
                            do
                            {
                                // Checked before each read, so suspend and terminate take effect
                                // between chunks.
                                checkControlState();
                                received = inputStream.read(buf);
                                if(received == -1)
                                {
                                    if(totalSize > 0L)
                                        throw new EOFException();
                                    break;
                                }
                                outputStream.write(buf, 0, received);
                                outputStream.flush();
                                transferredSize += received;
                            } while(totalSize <= 0L || totalSize != transferredSize);
                        }
                    }
                }
            }
            // Set only when the copy succeeds.
            transferTime = System.currentTimeMillis() - startTime;
        }
        catch(TransferInterruptedException tie)
        {
            failed = true;
            // Returns before complete is set, so a terminated transfer stays incomplete with error
            // left null.
            return;
        }
        catch(Exception e)
        {
            // Kept for isComplete to rethrow; complete is still set afterwards.
            error = e;
            failed = true;
        }
        finally
        {
            if(closeStreamsOnFinish)
            {
                try
                {
                    if(inputStream != null)
                        inputStream.close();
                }
                catch(IOException ioex)
                {
                    ioex.printStackTrace();
                }
                try
                {
                    if(outputStream != null)
                        outputStream.close();
                }
                catch(IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
            // a failed download leaves no partial target file behind
            if (failed && targetFile != null)
            {
                targetFile.delete();
            }
        }
        complete = true;
    }

    protected void checkControlState()
    {
        switch(state)
        {
        default:
            break;

        case STATE_SUSPENDED:
            try
            {
                // Only an interrupt ends this sleep, after which the state is checked again.
                Thread.sleep(Long.MAX_VALUE);
            }
            catch(InterruptedException ie) { }
            checkControlState();
            break;

        case STATE_TERMINATED:
            throw new TransferInterruptedException();
        }
    }

    public synchronized void terminate()
    {
        // A sleeping copy is interrupted so it re-checks its state and throws
        // TransferInterruptedException.
        if(state == STATE_SUSPENDED && thread != null)
        {
            state = STATE_TERMINATED;
            thread.interrupt();
        }
        state = STATE_TERMINATED;
    }

    public synchronized void suspend()
    {
        state = STATE_SUSPENDED;
        suspendTime = System.currentTimeMillis();
    }

    public synchronized void resume()
    {
        long currTime = System.currentTimeMillis();
        long diff = currTime - suspendTime;
        // Both times move forward by the pause, so suspending at 10000 ms and resuming at 13000 ms
        // adds 3000 to each.
        startTime += diff;
        transferTime += diff;
        // State returns to running only when thread is set; otherwise it stays suspended.
        if(state == STATE_SUSPENDED && thread != null)
        {
            state = STATE_RUNNING;
            thread.interrupt();
        }
    }

    public long getSize()
    {
        return totalSize;
    }

    public long getTransferedSize()
    {
        return transferredSize;
    }

    public long getTransferedPercent()
    {
        // Integer percentage, so 250 of 1000 gives 25, and an unknown or zero total gives 0.
        return totalSize <= 0L ? 0L : (transferredSize * 100L) / totalSize;
    }

    public long getExpectedTransferCompleteTime()
    {
        long ctime = 0L;
        if(totalSize > 0L && transferredSize > 0L)
        {
            long currTime = System.currentTimeMillis() - startTime;
            // Remaining time is the projected total time minus elapsed time: 4000 ms for 250 of
            // 1000 bytes gives 16000 minus 4000, which is 12000 ms.
            ctime = currTime * totalSize / transferredSize - currTime;
        }
        return ctime;
    }

    public long[] getTransferInfo()
    {
        // Slot 0 holds bytes copied, 1 the percentage, 2 the remaining ms and 3 the projected
        // total ms; slots 2 and 3 stay 0 until a known total and some progress exist.
        long resultValues[] = new long[4];
        long ts = resultValues[0] = transferredSize;
        resultValues[1] = totalSize <= 0L ? 0L : (ts * 100L) / totalSize;
        long estimatedTime = resultValues[3] = resultValues[2] = 0L;
        if(totalSize > 0L && ts > 0L)
        {
            long currTime = System.currentTimeMillis() - startTime;
            estimatedTime = resultValues[3] = currTime * totalSize / ts;
            resultValues[2] = estimatedTime - currTime;
        }
        return resultValues;
    }

    public long getTransferTime()
    {
        return transferTime;
    }

    public boolean isComplete(boolean wait)
            throws Exception
    {
        // A stored error is thrown before completion is checked, even when complete is true.
        if(error != null)
            throw error;
        if(complete)
            return complete;
        if(wait)
        {
            // Waits only when thread is set; then it reports true unless an error was stored.
            if(thread != null)
                thread.join();
            if(error != null)
                throw error;
            else
                return true;
        } else
        {
            return complete;
        }
    }

    public Object getReturn()
    {
        return returnValue;
    }

    public static void main(String args[])
    {
    }
}
