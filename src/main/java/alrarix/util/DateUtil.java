package alrarix.util;

import java.util.Date;

import org.apache.commons.httpclient.util.DateParseException;

/**
 * HTTP-date (RFC 2616 section 3.3.1) conversions for the Metal server.
 */
public class DateUtil {

	/**
	 * @return the time in RFC 1123 form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT"
	 */
	public static String getDateFormat(long lTime) {
		return org.apache.commons.httpclient.util.DateUtil.formatDate(new Date(lTime));
	}

	/**
	 * @return the time of an HTTP-date in any of its three forms; a two-digit
	 *         year names the nearest such year, at most 50 years ahead (RFC 2616 section 19.3)
	 * @throws IllegalArgumentException when the value is no HTTP-date
	 */
	public static long toDate(String szHttpDate) {
		try {
			return org.apache.commons.httpclient.util.DateUtil.parseDate(szHttpDate, null,
					new Date(System.currentTimeMillis() - 50L * 365 * 24 * 3600 * 1000)).getTime();
		} catch (DateParseException e) {
			throw new IllegalArgumentException(szHttpDate);
		}
	}

	/**
	 * @return true when the HTTP-date names the same second as the time
	 *         (an HTTP-date holds no milliseconds); false for null or a bad date
	 */
	public static boolean equals(String szHttpDate, long lTime) {
		if (szHttpDate == null)
			return false;
		try {
			return toDate(szHttpDate) / 1000 == lTime / 1000;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
