package destiny.service.common.util;

import alrarix.common.util.ThreadContext;

import destiny.service.common.user.XUser;

/**
 * 요청 스레드의 문맥 값(세션 키 객체 등). alrarix ThreadContext에 담는다.
 */
public class ContextUtil {

	public static void put(String key, Object value) {
		ThreadContext.put(key, value);
	}

	public static SessionKey getSessionKeyObject() {
		return (SessionKey) ThreadContext.get(ThreadContext.SESSION_KEY_OBJECT);
	}

	public static void setSessionKeyObject(SessionKey sessionKey) {
		ThreadContext.put(ThreadContext.SESSION_KEY_OBJECT, sessionKey);
	}

	/** 로그인 없이(short url) 들어온 요청에 사용자 없는 세션 키를 둔다. */
	public static void setDummySessionKeyObject(String sessionKey, String clientHost) {
		setSessionKeyObject(new SessionKey(sessionKey, new XUser(null), clientHost));
	}
}
