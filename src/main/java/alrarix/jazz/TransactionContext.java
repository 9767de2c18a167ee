package alrarix.jazz;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * One running transaction: the connections it holds.
 */
public class TransactionContext {
	private final ConnectionHolder holder = new ConnectionHolder();

	/** the connection this transaction already took from ds, or null */
	public Connection getConnection(DataSource ds) {
		return holder.getConnection(ds);
	}

	public ConnectionHolder getConnectionHolder() {
		return holder;
	}
}
