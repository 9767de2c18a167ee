package alrarix.jazz.jdbc;

import alrarix.common.util.JDBCConnection;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * A connection a transaction holds, with the DataSource it came from.
 */
public class ExtConnection extends JDBCConnection {
	protected DataSource m_DataSource;

	public ExtConnection(Connection connection, DataSource ds) {
		super(connection);
		m_DataSource = ds;
	}
}
