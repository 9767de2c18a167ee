/*
 * Unchecked exception whose status defaults to 0 and can be set only through the two-argument
 * constructor, since no setter exists.
 */
package alrarix.common.util;

public class CRuntimeException extends RuntimeException
{
    private int m_status = 0;

    public CRuntimeException()
    {
        super();
    }

    public CRuntimeException(String msg)
    {
        super(msg);
    }

    public CRuntimeException(int httpStatusCode, String msg)
    {
        super(msg);
        m_status = httpStatusCode;
    }

    public int getStatus()
    {
        return m_status;
    }
}
