/*
 * Wraps a storage write stream, computing a CRC32 of every byte written, and registers the stored
 * file under that checksum when the stream closes. Appended writes and type-4 objects are not
 * registered. A config flag picks the path. One path queues a pending record for a background
 * duplicate check. The other compares the new file now against files with the same hash and, on a
 * match, deletes it and repoints the StorageObject at the existing ID. Records are written on a
 * separate thread, with the ID cached in the service until that thread ends.
 */
package destiny.storage.server;

import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.FileManager;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import alrarix.common.util.Utils;
import destiny.service.common.file.StorageFileService;
import destiny.service.common.file.XStorageFile;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.CommonVOUtil;
import destiny.service.common.util.ConfigClientUtil;
import destiny.storage.OneStroageObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public class CheckedStorageOutputStream extends CheckedOutputStream {
	private static Logger logger = LoggerFactory.getLogger("logger.StroageServer", "StorageLog");
	private StorageObject m_so = null;
	private static StorageFileService storageFileService = CommonServiceUtil.getStorageFileService();

	public CheckedStorageOutputStream(OutputStream out, StorageObject so) {
		super(out, new CRC32());
		m_so = so;
	}

	@Override
	public void close() throws IOException {
		// The underlying stream is closed first, so the checksum covers the whole file and the
		// file is complete before any compare or delete.
		super.close();
		String modeAppend = m_so.getFileHeaderItem(StorageObject.TAG_MODE_APPEND);
		// Boolean.valueOf ignores case, so "TRUE" also marks append mode. A missing or other
		// header value falls through to registration.
		if (modeAppend != null && Boolean.valueOf(modeAppend) == true) {
			return;
		} else {
			// get log file 이면 리턴
			if (m_so.getType() == 4) {
				return;
			}
			if (ConfigClientUtil.getBoolean("alrarix.storage.server.useNewDuplicatedFileCheckModule",false)){
				checkDuplicatedFileBackground();
			}else{
				checkDuplicatedFile();
			}
		}
	}

	protected void checkDuplicatedFile() {	
		// The CRC32 value is an unsigned 32-bit number (0 to 4294967295), used as decimal text for
		// the hash key.
		long checkSum = getChecksum().getValue();
		logger.info("------------------------------------");
		logger.info("FileID : " + m_so.getID() + " CheckSum : " + checkSum);
		String hashValue = String.valueOf(checkSum);
		XStorageFile[] arrFile = null;
		boolean duplicate = false;

		boolean checkeDuplicate = ConfigClientUtil.getBoolean("document.CheckDuplicatedFile", true);
		boolean fileUpdateUpload = Boolean.valueOf(m_so.getFileHeaderItem(OneStroageObject.TAG_FLAG_FILE_UPDATE_UPLOAD));

		// Searching is skipped for update uploads, or when document.CheckDuplicatedFile is false
		// (default true). In those cases a new record is always created below.
		if (!fileUpdateUpload && checkeDuplicate) {
			arrFile = storageFileService.searchByHashValue(hashValue);
			if (arrFile != null) {
				for (int i = 0, m = arrFile.length; i < m; i++) {
					// Equal CRC32 values can come from different content, so each candidate is
					// checked with FileManager.compareFile before being treated as a duplicate.
					if (compareFile(arrFile[i])) {
						String dupFileID = arrFile[i].getStorageFileID();
						logger.info("file dulplicated : " + dupFileID);
						try {
							File deleteFile = FileManager.getInstance().getFile(m_so);
							logger.info(" Delete : " + m_so.getID() + " > " + deleteFile.getAbsolutePath());

							// Storage file 이 정상동작 중이면 true
							if (deleteFile.delete()) {
								// The object is repointed to the existing ID only after the new
								// file is really deleted. If deletion returns false or throws, the
								// next candidate is tried.
								m_so.setID(Long.parseLong(dupFileID));
								// 중복된 파일을 생성 하지 않해야 할 경우를 위해 처리
								m_so.addFileHeaderItem(OneStroageObject.TAG_FLAG_FILE_DUPLICATED, "true");
								duplicate = true;
								break;
							}
						} catch (StorageException se) {
							logger.error("file deduplication error", se);
						}
					}
				}
			}
		}

		if (!duplicate) {
			// The object's ID here is still the new file's own ID, because no match was applied.
			createStorageFile(String.valueOf(m_so.getID()), hashValue);
		}
	}

	protected void createStorageFile(String storageFileId, String hashValue) {
		// 비동기처리될때까지 캐쉬해둠:스레드처리되는 중간에 비슷한파일이 들어왔을때 이용하기위해
		storageFileService.putStorageFileIDCache(storageFileId, hashValue);
		new CreateStorageFileThread(storageFileId, hashValue).start();
	}
	
	protected void createStorageFile(XStorageFile storageFile){
		// 비동기처리될때까지 캐쉬해둠:스레드처리되는 중간에 비슷한파일이 들어왔을때 이용하기위해
		storageFileService.putStorageFileIDCache(storageFile.getStorageFileID(), storageFile.getHashValue());
		new CreateStorageFileThread(storageFile).start();
	}

	/**
	 * Writes one storage file record off the caller's thread. Given only an ID and hash, it first
	 * builds a pending record. It updates the record if the ID already exists, otherwise creates
	 * it. The cached ID is removed in finally, even when the write fails.
	 */
	protected class CreateStorageFileThread extends Thread {
		protected String storageFileId = null;
		protected String hashValue = null;
		protected XStorageFile storageFile = null;

		public CreateStorageFileThread(String storageFileId, String hashValue) {
			this.storageFileId = storageFileId;
			this.hashValue = hashValue;
			this.storageFile = null;
		}
		
		public CreateStorageFileThread(XStorageFile storageFile){
			this.storageFileId = storageFile.getStorageFileID();
			this.hashValue = null;
			this.storageFile = storageFile;
		}

		@Override
		public void run() {
			try {
				if(storageFile == null){
					storageFile = CommonVOUtil.getStorageFile();
					storageFile.setStorageFileID(this.storageFileId);
					storageFile.setHashValue(this.hashValue);
					storageFile.setCreatedAt(Utils.getNow());
					storageFile.setFileStatus("W"); //create미만 status가 다른 status로 변하면 안됨
					storageFile.setFlagCheckDuplication(true); // 중복 체크전 상태
				}
				
				// exists returns a count of matching records, and any positive count means update
				// instead of create.
				int refFileCount  = storageFileService.exists(storageFile.getStorageFileID(), false);
				if (refFileCount > 0){ // UPDATE	
					storageFileService.update(storageFile);
				}else{
					storageFileService.create(storageFile);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				storageFileService.removeStorageFileIDCache(this.storageFileId);
			}
		}
	}

	public boolean compareFile(XStorageFile targetFile) {

		// Both sides are rebuilt from IDs alone. Any exception during the compare counts as "not
		// equal", so the new file is kept.
		StorageObject sourceSO = new StorageObject(m_so.getID());
		StorageObject targetSO = new StorageObject(Long.parseLong(targetFile.getStorageFileID()));

		try {
			logger.info("ComareFile Target : " + FileManager.getInstance().getFilePath(targetSO));
			return FileManager.getInstance().compareFile(sourceSO, targetSO);
		} catch (Exception se) {
			se.printStackTrace();
			logger.error("[Exception] 파일 중복 체크 오류 발생", se);
			return false;
		}
	}

	protected InputStream getInputStream(StorageObject storageObject) throws StorageException, FileNotFoundException {
		File file = FileManager.getInstance().getFile(storageObject);
		return new BufferedInputStream(new FileInputStream(file));
	}

	public void closeStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException ie) {
			logger.error(null, ie);
		}
	}	
	
	/**
	 * Unlike checkDuplicatedFile, nothing is compared or deleted here. The record is created with
	 * its duplication-check flag false and link type "W", leaving the check to a background
	 * process.
	 */
	protected void checkDuplicatedFileBackground() {
		XStorageFile storageFile = null;
		String storageFileId = null;
		String hashValue = null;	
		
		storageFile = CommonVOUtil.getStorageFile();
		storageFileId = String.valueOf(m_so.getID());
		hashValue = String.valueOf(getChecksum().getValue());
		storageFile.setStorageFileID(storageFileId);
		storageFile.setHashValue(hashValue);
		storageFile.setCreatedAt(Utils.getNow());
		storageFile.setFileStatus("W"); //create미만 status가 다른 status로 변하면 안됨
		storageFile.setFlagCheckDuplication(false);
		storageFile.setLinkType("W"); // TEMP ( 백그라운드에서 중복체크 진행하기 위하여 셋팅함)
		createStorageFile(storageFile);
	}
}
