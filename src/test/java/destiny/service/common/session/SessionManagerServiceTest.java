/*
 * Checks session key validation against rows written straight into destiny_user and
 * destiny_session, and that the user from a valid key is the one recorded when view and download
 * history are added while that session key is set on ContextUtil.
 */
package destiny.service.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import destiny.framework.exception.DestinyException;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class SessionManagerServiceTest {

	/** 세션 검증 후 그 사용자로 조회/다운로드 이력이 남는다 (StorageRemoteImpl.addFileHistory의 흐름) */
	@Test
	public void validSessionKeyGivesUserForHistory() {
		JdbcTemplate db = CommonServiceUtil.getJdbcTemplate();
		// One nanoTime string serves as both user id and session key, so reruns do not meet old
		// rows.
		String id = "t" + System.nanoTime();
		db.update("INSERT INTO destiny_user (user_id, user_name) VALUES (?, ?)", id, "tester");
		db.update("INSERT INTO destiny_session (session_key, user_id) VALUES (?, ?)", id, id);

		SessionKey sessionKey = CommonServiceUtil.getSessionManagerService().checkSessionKeyValidation(id);
		assertEquals(id, sessionKey.getUser().getUserID());

		ContextUtil.setSessionKeyObject(sessionKey);
		CommonServiceUtil.getFileService().addViewHistory("doc-" + id);
		CommonServiceUtil.getConvertFileService().addDownloadHistory("doc-" + id, true);
		ContextUtil.setSessionKeyObject(null);
		// string_agg ordered by file_kind puts the convert row first; the last column is true from
		// the download call's flag and false for the view.
		assertEquals("convert download true,document view false", db.queryForObject(
				"SELECT string_agg(file_kind || ' ' || action || ' ' || local_share, ',' ORDER BY file_kind) FROM destiny_file_history WHERE file_oid = ? AND user_id = ?",
				String.class, "doc-" + id, id));
	}

	/** 없는 세션 키, 만료된 세션 키는 CM1002 */
	@Test
	public void unknownOrExpiredSessionKeyIsRejected() {
		JdbcTemplate db = CommonServiceUtil.getJdbcTemplate();
		String id = "x" + System.nanoTime();
		db.update("INSERT INTO destiny_user (user_id) VALUES (?)", id);
		// This session expired a minute ago, so it and the unknown key must both fail the same
		// way.
		db.update("INSERT INTO destiny_session (session_key, user_id, expires_at) VALUES (?, ?, CURRENT_TIMESTAMP - INTERVAL '1 minute')", id, id);
		String[] keys = { "no-such-" + id, id };
		for (int i = 0; i < keys.length; i++) {
			try {
				CommonServiceUtil.getSessionManagerService().checkSessionKeyValidation(keys[i]);
				fail(keys[i]);
			} catch (DestinyException e) {
				assertEquals("CM1002", e.getErrCode());
			}
		}
	}
}
