/*
 * Checks formatting of a millisecond time as an HTTP date, parsing of the RFC 850 and asctime
 * forms back to the same time, and the comparison of a date string with a time that
 * If-Modified-Since relies on.
 */
package alrarix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateUtilTest {

	// the Date/Last-Modified value of a reply and the If-Modified-Since check of a static file
	@Test
	public void httpDateRoundTripAndIfModifiedSince() {
		long t = 784111777000L;
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtil.getDateFormat(t));
		assertEquals(t, DateUtil.toDate("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(t, DateUtil.toDate("Sun Nov  6 08:49:37 1994"));

		// The formatted date drops milliseconds, so t+999 and t+123 fall in the same second and
		// match, while t+1000 is the next second and does not.
		assertTrue(DateUtil.equals(DateUtil.getDateFormat(t + 999), t + 123));
		assertFalse(DateUtil.equals(DateUtil.getDateFormat(t), t + 1000));
		assertFalse(DateUtil.equals(null, t));
		// For unparsable text, equals returns false, while toDate throws.
		assertFalse(DateUtil.equals("yesterday", t));
		try {
			DateUtil.toDate("yesterday");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
