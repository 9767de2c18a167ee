/*
 * Daemon thread that repeatedly processes storage files awaiting the duplicate check and then
 * sleeps for the configured interval. For each file it tries the same-hash originals in creation
 * order. For the first one whose content matches, it deletes the new file's data and records the
 * link. In every case it marks the file as checked and writes it back. Errors other than
 * interruption are logged, and the loop carries on.
 */
package destiny.storage.batch;

import alrarix.storage.StorageObject;
import alrarix.storage.server.FileManager;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import destiny.service.common.file.StorageFileService;
import destiny.service.common.file.XStorageFile;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ConfigClientUtil;

/**
 * 새 중복 파일 검사 모듈(alrarix.storage.server.useNewDuplicatedFileCheckModule)의 백그라운드 작업.
 * 업로드 때 검사 대기(flag_check_duplication=false)로 기록된 파일마다 해시가 같은 원본과 내용을 비교해,
 * 같으면 새 파일을 지우고 원본에 연결한다. 주기는 설정 destiny.storage.batch.checkAndDeleteDuplicatedFile.interval (ms, 기본 60000).
 */
public class CheckAndDeleteDuplicatedFile extends Thread {

	private static Logger logger = LoggerFactory.getLogger("logger.StroageServer", "StorageLog");

	public CheckAndDeleteDuplicatedFile() {
		super("CheckAndDeleteDuplicatedFile");
		// As a daemon, the thread does not keep the JVM alive.
		setDaemon(true);
	}

	public void run() {
		// Parsed once when the thread starts; a non-numeric value throws before the loop begins
		// and ends the thread.
		long interval = Long.parseLong(ConfigClientUtil.getString("destiny.storage.batch.checkAndDeleteDuplicatedFile.interval", "60000"));
		while (!isInterrupted()) {
			try {
				checkFiles();
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				logger.error("duplicated file check error", e);
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void checkFiles() throws Exception {
		StorageFileService service = CommonServiceUtil.getStorageFileService();
		XStorageFile[] files = service.searchUncheckedFiles();
		for (int i = 0; i < files.length; i++) {
			// The candidates can include this file itself, e.g. through the in-memory cache; the
			// ID comparison below skips it.
			XStorageFile[] sameHash = service.searchByHashValue(files[i].getHashValue());
			// Storage file IDs must be numeric strings; a non-numeric ID throws and aborts the
			// rest of this pass.
			StorageObject so = new StorageObject(Long.parseLong(files[i].getStorageFileID()));
			for (int j = 0; j < sameHash.length; j++) {
				StorageObject original = new StorageObject(Long.parseLong(sameHash[j].getStorageFileID()));
				// The && chain short-circuits: data is deleted only after the contents match, and
				// the link is recorded only if the delete succeeds. A failed delete moves on to
				// the next candidate.
				if (original.getID() != so.getID() && FileManager.getInstance().compareFile(so, original)
						&& FileManager.getInstance().getFile(so).delete()) {
					logger.info("file duplicated : " + so.getID() + " > " + original.getID());
					files[i].setLinkedStorageFileID(sameHash[j].getStorageFileID());
					files[i].setLinkType("L");
					break;
				}
			}
			// With no match, the file stays unlinked and any stale link type is cleared.
			if (files[i].getLinkedStorageFileID() == null) {
				files[i].setLinkType(null);
			}
			// The file is marked checked even without a match, so it is not retried and becomes a
			// candidate original for later uploads.
			files[i].setFlagCheckDuplication(true);
			service.update(files[i]);
		}
	}
}
