/*
 * Immutable pairing of a session key string, its user and an optional client host.
 */
package destiny.service.common.util;

import destiny.service.common.user.XUser;

/**
 * 검증된 세션 키와 그 사용자
 */
public class SessionKey {

	private String sessionKey;
	private XUser user;
	private String clientHost;

	public SessionKey(String sessionKey, XUser user, String clientHost) {
		this.sessionKey = sessionKey;
		this.user = user;
		this.clientHost = clientHost;
	}

	public XUser getUser() {
		return user;
	}

	public String toString() {
		// Renders the key as key@host; e.g. the key abc with a null host gives abc@null.
		return sessionKey + "@" + clientHost;
	}
}
