/*
 * Source of IDs, one at a time or in batches; IDGenerator implements it.
 */
package alrarix.common.util;

import java.rmi.RemoteException;

public interface IIDGenerator
{
	public long getID() throws RemoteException;

	public long[] getID( int count ) throws RemoteException;

}
