/*
 * A no-op IDMLEventListener whose four callbacks ignore the event, so a subclass overrides only
 * the DML kinds it needs.
 */
package alrarix.common.util;

import java.sql.SQLException;

public class DMLEventListenerAdapter implements IDMLEventListener {

	public void insert(DMLEvent event) throws SQLException, DAListenerException {
	}

	public void delete(DMLEvent event) throws SQLException, DAListenerException {
	}

	public void update(DMLEvent event) throws SQLException, DAListenerException {
	}

	public void select(DMLEvent event) throws SQLException, DAListenerException {
	}

}
