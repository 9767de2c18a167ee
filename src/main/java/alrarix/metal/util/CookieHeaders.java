/*
 * Builds the name and value of the response header that sets one servlet Cookie. The header name
 * and the value's syntax both depend on whether the cookie's version is 1 or not.
 */
package alrarix.metal.util;

import alrarix.util.DateUtil;

import javax.servlet.http.Cookie;

/**
 * Builds the response header that sets a cookie: Set-Cookie for a version 0
 * (Netscape) cookie, Set-Cookie2 (RFC 2965) for a version 1 cookie.
 */
public class CookieHeaders {

	public static String getHeaderName(Cookie cookie) {
		return (cookie.getVersion() == 1) ? "Set-Cookie2" : "Set-Cookie";
	}

	/**
	 * Attributes come in a fixed order: Version and Comment (version 1 only), then Domain, then
	 * Max-Age or Expires, then Path and Secure. A null value becomes an empty value.
	 */
	public static String getHeaderValue(Cookie cookie) {
		StringBuffer sb = new StringBuffer();
		boolean bVersion1 = (cookie.getVersion() == 1);
		String szValue = (cookie.getValue() == null) ? "" : cookie.getValue();
		sb.append(cookie.getName()).append('=').append(bVersion1 ? "\"" + szValue + "\"" : szValue);
		if (bVersion1) {
			sb.append("; Version=1");
			if (cookie.getComment() != null)
				sb.append("; Comment=\"").append(cookie.getComment()).append('"');
		}
		if (cookie.getDomain() != null)
			sb.append("; Domain=").append(cookie.getDomain());
		// A negative max age adds no expiry attribute. For a version 0 cookie, Expires is now plus
		// max age seconds; for example, 3600 gives a date 3,600,000 ms from now. The 1000L keeps
		// that product in long arithmetic.
		if (cookie.getMaxAge() >= 0) {
			if (bVersion1)
				sb.append("; Max-Age=").append(cookie.getMaxAge());
			else
				sb.append("; Expires=").append(DateUtil.getDateFormat(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
		}
		if (cookie.getPath() != null)
			sb.append("; Path=").append(cookie.getPath());
		if (cookie.getSecure())
			sb.append("; Secure");
		return sb.toString();
	}
}
