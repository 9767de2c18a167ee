package destiny.storage.distribution.service;

public interface StorageRemote {
	void addFileHistory(String sessionKey, String fileUID, String businessId, String sourceId, boolean thumbnailFlag);
}
