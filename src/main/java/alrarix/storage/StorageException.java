/*
 * Checked exception for storage errors that can carry an integer error code, which defaults to 0,
 * and a wrapped cause. getErrorCode and getERROR_ID both return that code.
 */
package alrarix.storage;

public class StorageException extends Exception
{
	private static final long serialVersionUID = 60200L;

	/**
	 * Set only by the (String, Exception) constructor. Only in that case does printStackTrace
	 * print the wrapped exception's trace instead of this one's.
	 */
	Exception m_Exception;

	private int m_nErrorID = 0;

	public StorageException()
	{
	}

	public StorageException(String message) {
	    super(message);
	}
	
	public StorageException(String message, int errorid) {
		super(message);
		m_nErrorID = errorid;
	}

	public StorageException(String message, Exception ex) {
	    super(message, ex);
	    m_Exception = ex;
	}

	public int getErrorCode() {
		return m_nErrorID;
	}

	public StorageException(Exception ex, int errorid) {
		super(ex);
		m_nErrorID = errorid;
	}

	public StorageException(Exception ex) {
	    super(ex);
	}

	public Exception getNestedException()
	{
		return m_Exception;
	}

	@Override
	public void printStackTrace()
	{
		if( m_Exception != null )
		{
			m_Exception.printStackTrace();
		}
		else
		{
			super.printStackTrace();
		}
	}

	public int getERROR_ID() {
		return m_nErrorID;
	}


}
