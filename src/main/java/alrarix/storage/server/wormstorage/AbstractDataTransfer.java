/*
 * Runs a transfer on its own worker thread and exposes size, progress and timing that foreground
 * callers poll. The constructor starts the worker at once, so run can rely only on resource and
 * path, not on fields a subclass constructor sets later. The foreground methods suspend, resume
 * and terminate change the shared state field. The worker has to call checkState between units of
 * work to honour them. Failures are kept in error and rethrown by isComplete.
 */
package alrarix.storage.server.wormstorage;

import alrarix.blues.IDataTransfer;
import alrarix.blues.orb.TransferInterruptedException;
import alrarix.blues.orb.tcp.ConnectionPool;

import java.io.File;
import java.io.IOException;

import org.apache.webdav.lib.WebdavResource;

abstract class AbstractDataTransfer implements IDataTransfer, Runnable 
{
	private static final int STATE_RUNNING = 1;

	private static final int STATE_SUSPENDED = 2;

	private static final int STATE_TERMINATED = 3;

	protected ConnectionPool channel;

	protected Exception error = null;

	protected long size = 0;

	protected long transferedSize = 0;

	protected long transferTime = 0;

	/**
	 * Set at construction. resume pushes it forward by the paused time, so elapsed-time estimates
	 * leave out pauses.
	 */
	protected long startTime = System.currentTimeMillis();

	protected long suspendTime = 0;

	protected boolean aborted = false;

	protected boolean complete = false;

	protected int state = STATE_RUNNING;

	protected Object returnValue = null;

	protected File file;

	protected Thread worker;

	protected String path;

	protected WebdavResource resource;
	
	public AbstractDataTransfer(WebdavResource resource, String path) throws IOException
	{
		this.resource = resource;
		this.path = path;
		
		// Started before any subclass constructor body runs.
		worker = new Thread(this);
		worker.start();
	}

	public abstract void run();

	// Worker Thread
	protected void checkState()
	{
		// Called on the worker thread. A suspended worker blocks here, and a terminated one leaves
		// by the exception.
		switch (state)
		{
		case STATE_RUNNING:
			System.out.println(messages[2]);
			break;
		case STATE_SUSPENDED:
			System.out.println(messages[0]);
			try
			{
				// Sleeps until resume or terminate interrupts it. The recursive checkState then
				// continues the run or throws, depending on the new state.
				Thread.sleep(Long.MAX_VALUE);
			}
			catch (InterruptedException ignored)
			{
			}
			checkState();
			break;
		case STATE_TERMINATED:
			System.out.println(messages[1]);
			throw new TransferInterruptedException();
		}
	}

	// Foreground Thread
	public synchronized void terminate()
	{
		// Only a suspended worker is asleep and needs an interrupt. A running one sees TERMINATED
		// at its next checkState.
		if (state == STATE_SUSPENDED)
		{
			state = STATE_TERMINATED;
			worker.interrupt();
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
		// Advances both clocks by the length of the pause. For example, suspended at 10,000 ms and
		// resumed at 13,000 ms moves startTime and transferTime ahead by 3,000.
		long suspendDuration = System.currentTimeMillis() - suspendTime;
		startTime += suspendDuration;
		transferTime += suspendDuration;

		if (state == STATE_SUSPENDED)
		{
			state = STATE_RUNNING;
			worker.interrupt();
		}
	}

	/**
	 * @return Returns a long
	 */
	public long getSize()
	{
		return size;
	}

	public long getTransferedSize()
	{
		return transferedSize;
	}

	public long getTransferedPercent()
	{
		// Integer percent, and 0 while size is unknown. For example, 250 of 1,000 bytes gives 25.
		return size > 0 ? transferedSize * 100 / size : 0;
	}

	/**
	 * 전송 완료의 예상시간. 반환값이 0인 경우 아직 예상시간이 정해지지 않음을 의미함.
	 * 
	 * @return Returns a long
	 */
	public long getExpectedTransferCompleteTime()
	{
		long remainingTime = 0;
		if (size > 0 && transferedSize > 0)
		{
			long elapsedTime = System.currentTimeMillis() - startTime;
			// Linear extrapolation. With 4,000 ms elapsed and 250 of 1,000 bytes sent, the total
			// is 4,000 * 1,000 / 250 = 16,000 ms, so 12,000 ms remain.
			remainingTime = elapsedTime * size / transferedSize - elapsedTime;
		}
		return remainingTime;
	}

	/**
	 * @return long[] where [0]-transferedSize [1]-transferedPercent
	 */
	public long[] getTransferInfo()
	{
		// Index 2 holds the remaining time and index 3 the projected total time, using the same
		// extrapolation as getExpectedTransferCompleteTime. Both stay 0 until size and progress
		// are known.
		long[] transferInfo = new long[4];
		transferInfo[0] = transferedSize;
		// 퍼센트, 시간은 size가 0 일때는 의미가 없다
		transferInfo[1] = size > 0 ? transferInfo[0] * 100 / size : 0;
		// 전송 완료 예상 시간
		transferInfo[2] = transferInfo[3] = 0;
		if (size > 0 && transferInfo[0] > 0)
		{
			long currentTime = System.currentTimeMillis() - startTime;
			transferInfo[3] = currentTime * size / transferInfo[0];
			transferInfo[2] = transferInfo[3] - currentTime;
		}
		return transferInfo;
	}

	public long getTransferTime()
	{
		return transferTime;
	}
	
	public boolean isComplete(boolean waitFor) throws Exception
	{
		// An error is reported ahead of any completion status.
		if (error != null)
		{
			throw error;
		}

		if (complete)
		{
			return complete;
		}

		// worker thread가 종료되수 있도록 동기화를 한다.
		if (waitFor)
		{
			// Blocks until the worker thread ends. It then returns true unless the worker stored
			// an error, even if complete was never set.
			worker.join();
			if (error != null)
			{
				throw error;
			}
			return true;
		}

		return complete;
	}

	/**
	 * Gets the return.
	 * 
	 * @return Returns a Object
	 */
	public Object getReturn()
	{
		return returnValue;
	}

	private static final String[] messages = new String[] {
			// 0
			decodeString(decodeChars("")),
			// 1
			decodeString(decodeChars("")),
			// 2
			decodeString(decodeChars("")) };

	/**
	 * Changes only a one-character input, XORing it with 'V'.
	 */
	private static char[] decodeChars(String raw)
	{
		char[] path = raw.toCharArray();
		if (path.length == 1)
			path[0] = (char) (path[0] ^ 'V');
		return path;
	}

	/**
	 * XORs in place with '\003', 'p', '\021', 'M' and 'V' chosen by index mod 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] salt)
	{
		char[] path = salt;
		for (int i = 0, n = path.length; i < n; i++)
			switch (i % 5)
			{
			case 0:
				path[i] = (char) (path[i] ^ '\003');
				break;
			case 1:
				path[i] = (char) (path[i] ^ 'p');
				break;
			case 2:
				path[i] = (char) (path[i] ^ '\021');
				break;
			case 3:
				path[i] = (char) (path[i] ^ 'M');
				break;
			case 4:
				path[i] = (char) (path[i] ^ 'V');
				break;
			}
		return new String(path).intern();
	}
}
