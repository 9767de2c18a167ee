package alrarix.blues.orb;

import java.io.IOException;

/**
 * A handler that serves the requests of one accepted connection.
 */
public interface RequestHandler {
    void handleRequest() throws IOException;
}
