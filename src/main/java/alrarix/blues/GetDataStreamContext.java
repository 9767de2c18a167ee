/*
 * Context for a get transfer that adds an input stream slot; ServiceObject sends it with that
 * stream left unset and the length unknown.
 */
package alrarix.blues;

import java.io.InputStream;

public class GetDataStreamContext extends DataStreamContext {

    private final static long serialVersionUID = 500L;

    private InputStream m_IS = null;

    public GetDataStreamContext(Object request) {
        super(request);
    }

    public InputStream getInputStream() {
        return m_IS;
    }

    public void setInputStream(InputStream is) {
        m_IS = is;
    }
}
