/*
 * Writes one history row per file view or download. Each row is tagged with this instance's file
 * kind and with the user of the session key bound to the current thread.
 */
package destiny.service.common.file;

import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;

/**
 * 파일 조회/다운로드 이력 (destiny_file_history). 사용자는 현재 요청의 세션 키 사용자.
 */
public class FileHistoryService {

	/**
	 * Fixed for each instance, e.g. document or convert, and written into every row.
	 */
	private String fileKind;

	public FileHistoryService(String fileKind) {
		this.fileKind = fileKind;
	}

	public void addViewHistory(String fileOID) {
		addHistory(fileOID, "view", false);
	}

	public void addDownloadHistory(String fileOID, boolean localShare) {
		addHistory(fileOID, "download", localShare);
	}

	public void addDownloadHistory(String[] fileOIDs, boolean localShare) {
		// Inserts one row per ID, in array order. If an insert fails, the loop stops and the
		// earlier IDs have already been inserted; a null array throws.
		for (int i = 0; i < fileOIDs.length; i++) {
			addHistory(fileOIDs[i], "download", localShare);
		}
	}

	protected void addHistory(String fileOID, String action, boolean localShare) {
		// With no session key bound, user_id is stored as null. The timestamp comes from the
		// database, not from this JVM.
		SessionKey sessionKey = ContextUtil.getSessionKeyObject();
		CommonServiceUtil.getJdbcTemplate().update(
				"INSERT INTO destiny_file_history (file_oid, file_kind, action, user_id, local_share, created_at) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
				fileOID, fileKind, action, sessionKey == null ? null : sessionKey.getUser().getUserID(), Boolean.valueOf(localShare));
	}
}
