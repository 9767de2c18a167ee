/*
 * Base for HTTP transfers whose run executes either on a new thread or inline in the constructor,
 * depending on a system property. Progress comes from m_lSize and m_lTransferedSize. suspend,
 * resume and terminate change m_nStatus from other threads and interrupt the worker, which
 * checkStatus turns into sleeping, continuing or throwing. isComplete and getReturn report the
 * exception, completion flag and result that run leaves in the fields.
 */
package alrarix.storage.httpclient;

import alrarix.blues.IDataTransfer;
import alrarix.blues.orb.TransferInterruptedException;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * 
 * <p> 개요: 데이터 전송하기 위한 추상 클래스
 *
 * <p> 설명:
 * - 데이터 전송하는 기능을 수행
 *
 * 
 */



abstract class HttpDataTransfer
	implements	IDataTransfer,
				Runnable
{
    public Logger		logger				= LoggerFactory.getLogger (strings[0]) ;
    /**
     * Boolean.getBoolean returns true only when the named system property equals "true", ignoring
     * case, and the property is read again for each new instance.
     */
    public boolean		s_bNotThreadMode	= Boolean.getBoolean (strings[1]) ;

    private static final String[] strings;
    static
    {
        strings = (new String[] {
            decrypt (toChars ("")), decrypt (toChars (""))
        });
    }

	private static final int RUNNING	= 1 ;
	private static final int SUSPENDED	= 2 ;
	private static final int TERMINATE	= 3 ;

	protected long		m_lSize				= 0 ;
	protected long		m_lTransferedSize	= 0 ;
	protected long		m_lTransferTime		= 0;
	/**
	 * Set when the instance is created, not when the transfer starts; resume moves it forward by
	 * the time spent paused.
	 */
	protected long		m_lStartTime		= System.currentTimeMillis () ;
	protected long		m_lSuspendedTime	= 0 ;

	protected boolean	m_bStopFlag			= false ;
	protected boolean	m_bCompleted		= false ;
	protected int		m_nStatus			= RUNNING ;

	protected HttpClient    m_httpClient; 	// Servlet 접속하는 Httpclient 를 담을 변수
	protected HttpMethod    m_httpMethod; 	// Servlet 접속하는 HttpMethod 를 담을 변수

	protected Exception		m_Exception = null ;
	protected Object		m_Return	= null ;
	protected File			m_File ;

	protected Thread		m_InternalThread ;

	public HttpDataTransfer (HttpClient httpClient, HttpMethod httpMethod, File file)
	{
		m_httpClient = httpClient ;  // Httpclient 정보 받음
		m_httpMethod = httpMethod ;		// HttpMethod 정보 받음
		m_httpMethod.setFollowRedirects (true) ;	// Redirect 설정함
		m_File = file ;

		// In inline mode the constructor does not return until run finishes, and m_InternalThread
		// is the caller's thread.
		if	(s_bNotThreadMode)
		{
			m_InternalThread = Thread.currentThread () ;

			run () ;
		}
		else
		{
			m_InternalThread = new Thread (this) ;

			m_InternalThread.start () ;
		}
	}

	public abstract void			run () ;

	protected void checkStatus ()
	{
		// RUNNING does nothing here. SUSPENDED sleeps until resume or terminate interrupts it and
		// then checks again, so a terminate during the pause ends in TransferInterruptedException.
		// TERMINATE throws at once.
		switch	(m_nStatus)
		{
			case	SUSPENDED:
				try
				{
					m_InternalThread.sleep (Long.MAX_VALUE) ;
				}
				catch	(InterruptedException i)
				{
				}

				checkStatus () ;

				break ;

			case	TERMINATE:
				throw new TransferInterruptedException () ;
		}
	}

	public synchronized void		terminate ()
	{
		// The status becomes TERMINATE before the interrupt, so the woken checkStatus throws
		// instead of sleeping again.
		if	(m_nStatus == SUSPENDED)
		{
			m_nStatus = TERMINATE ;

			m_InternalThread.interrupt () ;
		}

		m_nStatus = TERMINATE ;
	}

	public synchronized void		suspend ()
	{
		m_nStatus			= SUSPENDED ;
		m_lSuspendedTime	= System.currentTimeMillis () ;
	}

	public synchronized void		resume ()
	{
		// The pause is added to both times so the estimates leave it out; suspended at 10000 and
		// resumed at 13000 adds 3000 ms.
		long suspended = System.currentTimeMillis () - m_lSuspendedTime ;

		m_lStartTime += suspended ;
		m_lTransferTime += suspended;

		if	(m_nStatus == SUSPENDED)
		{
			m_nStatus = RUNNING ;

			m_InternalThread.interrupt () ;
		}
	}

	public long		getSize ()
	{
		return m_lSize ;
	}

	public long	getTransferedSize ()
	{
		return m_lTransferedSize ;
	}

	public long		getTransferedPercent ()
	{
		// For example, 250 of 1000 gives 25; a size of zero or less gives 0 instead of a division
		// by zero.
		return m_lSize > 0L ? (m_lTransferedSize * 100L) / m_lSize : 0 ;
	}

	public long		getExpectedTransferCompleteTime ()
	{
		long interval = 0 ;

		// Elapsed time is scaled by the remaining ratio: 2000 ms in with 250 of 1000 done, the
		// total estimate is 8000 ms, so 6000 ms is returned.
		if	(m_lSize <= 0 || m_lTransferedSize <= 0)
			return 0 ;

		interval = System.currentTimeMillis () - m_lStartTime ;

		return interval * m_lSize / m_lTransferedSize - interval ;
	}

	// 현재 전송된 크기, 전송 진행율, 예상 남은 전송시간, 예상 전체 전송시간을 제공해 준다.
	public long[] getTransferInfo ()
	{
		long	transferInfo[] ;
		long	interval ;
		// Reading m_lTransferedSize once keeps all four values consistent while the worker goes on
		// updating it.
		long	transferedSize	= m_lTransferedSize ;

		transferInfo = new long[4] ;
		transferInfo[0] = transferedSize ;
		transferInfo[1] = m_lSize > 0 ? (transferedSize * 100) / m_lSize : 0 ;
		transferInfo[2] = 0 ;
		transferInfo[3] = 0 ;

		if	(m_lSize <= 0 || transferedSize <= 0)
			return transferInfo ;

		interval = System.currentTimeMillis () - m_lStartTime ;
		// Index 3 is the estimated total time and index 2 the remaining time; with the numbers
		// above they are 8000 and 6000, and index 1 is 25.
		transferInfo[3] = (interval * m_lSize) / transferedSize ;
		transferInfo[2] = transferInfo[3] - interval ;

		return transferInfo ;
	}

	public long getTransferTime()
	{
        	return m_lTransferTime;
	}

	public boolean			isComplete (boolean wait)
		throws	Exception
	{
		// A stored exception is rethrown before completion is checked, whether or not wait is set.
		if	(m_Exception != null)
			throw	m_Exception ;

		if	(m_bCompleted)
			return m_bCompleted ;

		if	(wait)
		{
			// After the worker thread ends without an exception the result is true, even if
			// m_bCompleted was never set.
			m_InternalThread.join () ;

			if	(m_Exception != null)
				throw	m_Exception ;

			return true ;
		}

		return m_bCompleted ;
	}
 
	public Object			getReturn ()
	{
		return m_Return ;
	}

	/**
	 * A one-character input is XORed with '\023' before decrypt processes it.
	 */
	private static char[] toChars(String str)
    {
        char chars[] = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= '\023';
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, and the resulting string
     * is interned.
     */
    private static String decrypt(char chars[])
    {
        int len = chars.length;
        for(int j = 0; (len = len) > j; j++)
        {
            int idx = j;
            char c = chars[idx];
            switch(j % 5)
            {
            case 0: // '\0'
            default:
                c ^= '\004';
                break;

            case 1: // '\001'
                c ^= 'j';
                break;

            case 2: // '\002'
                c ^= '\020';
                break;

            case 3: // '\003'
                c ^= '`';
                break;

            case 4: // '\004'
                c ^= '\023';
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
}
