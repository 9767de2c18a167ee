/*
 * Checked exception for the extended-BLOB code that can wrap another exception and then print the
 * wrapped exception's stack trace instead of its own.
 */
package alrarix.storage.blobextend;

public class BLOBExtendException
	extends	Exception
{
	private static final long serialVersionUID = 60705L;
	Exception	m_Exception ;

	public BLOBExtendException (String szMessage)
	{
		super (szMessage) ;
	}

	public BLOBExtendException (Exception exception)
	{
		super (exception) ;
		m_Exception = exception ;
	}

	public Exception	getNestedException ()
	{
		return m_Exception ;
	}

	/**
	 * Only the wrapping constructor sets m_Exception, so instances built from a message print
	 * their own trace.
	 */
	public void printStackTrace ()
	{
		if (m_Exception != null)
			m_Exception.printStackTrace () ;
		else
			super.printStackTrace () ;
	}
}
