/*
 * Classifies the requesting client from its User-Agent header and reports its remote address.
 * isMobile is true exactly when the device classification is non-empty.
 */
package destiny.framework.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 요청한 클라이언트(IP, 모바일 기기) 정보
 */
public class WebInfoUtil {

	public static final String CONST_AGENT_ANDROID_PHONE = "AndroidPhone";
	public static final String CONST_AGENT_ANDROID_TABLET = "AndroidTablet";
	public static final String CONST_AGENT_IPHONE = "iPhone";
	public static final String CONST_AGENT_IPAD = "iPad";

	/** 모바일 기기 종류, 모바일이 아니면 "" */
	public static String getClientMobileDevice(HttpServletRequest req) {
		String userAgent = req.getHeader("User-Agent");
		if (userAgent == null) {
			return "";
		} else if (userAgent.indexOf("Android") >= 0) {
			// Phones and tablets both carry the Android token, and only the Mobile token tells
			// them apart. For example, an agent with both Android and Mobile yields AndroidPhone.
			return userAgent.indexOf("Mobile") >= 0 ? CONST_AGENT_ANDROID_PHONE : CONST_AGENT_ANDROID_TABLET;
		} else if (userAgent.indexOf("iPhone") >= 0) {
			return CONST_AGENT_IPHONE;
		} else if (userAgent.indexOf("iPad") >= 0) {
			return CONST_AGENT_IPAD;
		}
		return "";
	}

	public static boolean isMobile(HttpServletRequest req) {
		return getClientMobileDevice(req).length() > 0;
	}

	public static String getClientIP(HttpServletRequest req) {
		// This is the address the connection came from, as the container reports it; no forwarding
		// headers are read.
		return req.getRemoteAddr();
	}
}
