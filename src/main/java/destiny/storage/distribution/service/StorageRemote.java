/*
 * Declares a remote call that records a file's view or download history for a session.
 */
package destiny.storage.distribution.service;

public interface StorageRemote {
	void addFileHistory(String sessionKey, String fileOID, String mode, String blobType, boolean localShare);
}
