/*
 * Listener with one callback for each DML kind (insert, delete, update, select), each receiving a
 * DMLEvent and allowed to throw.
 */
package alrarix.common.util;

import java.sql.SQLException;

public interface IDMLEventListener extends IDAEventListener
{
	public void insert( DMLEvent a_event ) throws SQLException, DAListenerException;
	public void delete( DMLEvent a_event ) throws SQLException, DAListenerException;
	public void update( DMLEvent a_event ) throws SQLException, DAListenerException;
	public void select( DMLEvent a_event ) throws SQLException, DAListenerException;
}
