/*
 * Mutable bean that mirrors one destiny_storage_file row; StorageFileService's row mapper fills
 * it, and its create and update methods write it.
 */
package destiny.service.common.file;

import java.sql.Timestamp;

/**
 * 저장소 파일의 중복 검사 정보 (destiny_storage_file)
 */
public class XStorageFile {

	private String storageFileID;
	private String hashValue;
	private Timestamp createdAt;
	private String fileStatus;
	/**
	 * False until the background check has processed the file; searchUncheckedFiles selects only
	 * rows where it is false.
	 */
	private boolean flagCheckDuplication;
	/**
	 * The check sets this to L when it links the file and clears it to null otherwise.
	 */
	private String linkType;
	/**
	 * ID of the original that this file duplicates. Null means not linked, and only unlinked,
	 * checked rows are offered as originals.
	 */
	private String linkedStorageFileID;

	public String getStorageFileID() { return storageFileID; }
	public void setStorageFileID(String storageFileID) { this.storageFileID = storageFileID; }
	public String getHashValue() { return hashValue; }
	public void setHashValue(String hashValue) { this.hashValue = hashValue; }
	public Timestamp getCreatedAt() { return createdAt; }
	public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; }
	public String getFileStatus() { return fileStatus; }
	public void setFileStatus(String fileStatus) { this.fileStatus = fileStatus; }
	public boolean getFlagCheckDuplication() { return flagCheckDuplication; }
	public void setFlagCheckDuplication(boolean flagCheckDuplication) { this.flagCheckDuplication = flagCheckDuplication; }
	public String getLinkType() { return linkType; }
	public void setLinkType(String linkType) { this.linkType = linkType; }
	public String getLinkedStorageFileID() { return linkedStorageFileID; }
	public void setLinkedStorageFileID(String linkedStorageFileID) { this.linkedStorageFileID = linkedStorageFileID; }
}
