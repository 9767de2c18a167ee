package alrarix.jazz;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The connections a transaction has taken, one per DataSource.
 */
public class ConnectionHolder {
	private final Map connections = new HashMap();

	public synchronized void putConnection(DataSource ds, Connection c) {
		connections.put(ds, c);
	}

	synchronized Connection getConnection(DataSource ds) {
		return (Connection) connections.get(ds);
	}
}
