/*
 * Checked exception that can carry a numeric status next to its message; the status stays 0 unless
 * the two-argument constructor or setStatus sets it.
 */
package alrarix.common.util;

public class CException extends Exception
{
    private int m_status=0;

    public CException()
    {
        super();
    }

    public CException(String msg)
    {
        super(msg);
    }

    public CException(int httpStatusCode, String msg)
    {
        super(msg);
        m_status = httpStatusCode;
    }

    public int getStatus()
    {
        return m_status;
    }
    
    protected void setStatus( int i)
    {
        m_status = i;
    }

}
