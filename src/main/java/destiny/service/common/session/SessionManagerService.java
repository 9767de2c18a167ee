/*
 * Validates a session key against destiny_session, accepting rows that have no expiry or an expiry
 * in the future.
 */
package destiny.service.common.session;

import destiny.service.common.DestinyCMException;
import destiny.service.common.user.XUser;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.SessionKey;

import java.util.List;

/**
 * 세션 키 검증 (destiny_session)
 */
public class SessionManagerService {

	/** 유효한(있고 만료되지 않은) 세션 키이면 그 SessionKey, 아니면 CM1002 */
	public SessionKey checkSessionKeyValidation(String sessionKey) {
		List users = CommonServiceUtil.getJdbcTemplate().queryForList(
				"SELECT user_id FROM destiny_session WHERE session_key = ? AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)",
				String.class, sessionKey);
		// Unknown and expired keys both give CM1002; if several rows match, the first user is
		// taken.
		if (users.isEmpty()) {
			throw new DestinyCMException("CM1002");
		}
		// The client host is left null for keys validated here.
		return new SessionKey(sessionKey, new XUser((String) users.get(0)), null);
	}
}
