/*
 * Abstract source of JDBC connections; DBAppender builds a subclass by reflection and hands
 * connections back through release.
 */
package alrarix.util.logging;

import java.sql.Connection;

public abstract class ConnectionHandler {
    public ConnectionHandler(){}
    public ConnectionHandler(String url, String user, String password){}
    public abstract Connection getConnection();
    public abstract void release(Connection conn);
}
