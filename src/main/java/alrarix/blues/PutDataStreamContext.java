/*
 * Context for a put transfer; ServiceObject sets its stream length to the caller's length before
 * sending it, and it also holds an output stream and a return value.
 */
package alrarix.blues;

import java.io.IOException;
import java.io.OutputStream;

public class PutDataStreamContext extends DataStreamContext {

    private final static long serialVersionUID = 600L;
    private Object m_Return = null;
    private OutputStream m_OS = null;

    public PutDataStreamContext(Object request) {
        super(request);
    }

    public Object getReturn() {
        return m_Return;
    }

    public void setReturn(Object oReturn) {
        m_Return = oReturn;
    }

    public OutputStream getOutputStream() {
        return m_OS;
    }

    public void setOutputStream(OutputStream os) {
        m_OS = os;
    }

    /**
     * Does nothing when no output stream has been set, so callers can invoke it without checking
     * first.
     */
    public void closeOutputStream() throws IOException {
        if (m_OS != null) {
            m_OS.close();
        }
    }
}
