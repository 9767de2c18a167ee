/*
 * Serializable description of one stream transfer: it carries the caller's request object and the
 * stream length, and ServiceObject sends it to the server when a get or put starts.
 */
package alrarix.blues;

import java.io.Serializable;

public class DataStreamContext implements Serializable {
    private final static long serialVersionUID = 400L;

    private Object m_Request = null;

    private long m_lStreamLength = UNKNOWN_STREAM_SIZE; //-1L means the stream length is unknown.

    public DataStreamContext(Object request) {
        m_Request = request;
    }

    public Object getRequest() {
        return m_Request;
    }

    public long getStreamLength() {
        return m_lStreamLength;
    }

    public void setStreamLength(long streamLen) {
        m_lStreamLength = streamLen;
    }

    public static final long UNKNOWN_STREAM_SIZE = -1L;
}
