/*
 * Immutable value of one short url row, with optional client IP binding, optional expiry and a
 * one-time flag.
 */
package destiny.service.common.shorturl;

import java.sql.Timestamp;

/**
 * short url: 키 하나로 저장소 URL 파라미터(query string 형식)를 대신한다. (destiny_short_url)
 */
public class XShortUrl {

	private String parameters;
	private String clientIP;
	/**
	 * Null means the short url never expires.
	 */
	private Timestamp expiresAt;
	private boolean oneTime;

	public XShortUrl(String parameters, String clientIP, Timestamp expiresAt, boolean oneTime) {
		this.parameters = parameters;
		this.clientIP = clientIP;
		this.expiresAt = expiresAt;
		this.oneTime = oneTime;
	}

	public String getParameters() { return parameters; }
	public String getClientIP() { return clientIP; }
	public boolean isOneTime() { return oneTime; }

	public boolean isExpired() {
		// Counts as expired from the exact instant onward, so an expiresAt equal to the current
		// time is already expired.
		return expiresAt != null && expiresAt.getTime() <= System.currentTimeMillis();
	}
}
