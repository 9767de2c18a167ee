/*
 * Wraps a throwable raised by a listener and returns it unchanged from getCausedByException.
 */
package alrarix.common.util;

/**
 * Listener들의 Exception을 위한 Class
 */
public class DAListenerException extends CException
{
    private Throwable m_Throwable;
    
    public DAListenerException(Throwable t)
    {
        m_Throwable = t;
    }
    
    public Throwable getCausedByException()
    {
        return m_Throwable;
    }
}
