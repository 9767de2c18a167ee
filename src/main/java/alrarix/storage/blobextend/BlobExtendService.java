/*
 * Contract for extending and checking a batch of storage objects, reporting success as a boolean
 * or failure through BLOBExtendException.
 */
package alrarix.storage.blobextend;

import alrarix.storage.StorageObject;

public interface BlobExtendService
{
	public boolean extend (StorageObject[] so) throws BLOBExtendException ;

	public boolean check (StorageObject[] so) throws BLOBExtendException ;
}
