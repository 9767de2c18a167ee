/*
 * Tests three things: parsing a Cookie header into servlet Cookie objects, reading the charset
 * parameter of a content type, and building the Set-Cookie or Set-Cookie2 header for a cookie.
 */
package alrarix.metal.util;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class ContentTypesTest {

	// the request's Cookie header, where the session id comes from
	@Test
	public void parseCookies() {
		ArrayList cookies = new ArrayList();
		// $Version and $Path are attributes, not cookies, and the quotes around a1b2 are dropped,
		// so two cookies remain.
		ContentTypes.parseCookies("$Version=1; JSESSIONID=\"a1b2\"; $Path=/; lang=ko", cookies);
		assertEquals(2, cookies.size());
		assertEquals("JSESSIONID", ((Cookie) cookies.get(0)).getName());
		assertEquals("a1b2", ((Cookie) cookies.get(0)).getValue());
		assertEquals("ko", ((Cookie) cookies.get(1)).getValue());

		cookies.clear();
		ContentTypes.parseCookies(null, cookies);
		// A null header adds nothing, and neither does a pair with no value or a name that
		// contains a space.
		ContentTypes.parseCookies("novalue; bad name=1", cookies);
		assertEquals(0, cookies.size());
	}

	// the character encoding of a request body or of a reply
	@Test
	public void parseCharset() {
		assertEquals("UTF-8", ContentTypes.parseCharset("text/html; charset=UTF-8"));
		// The parameter name matches in any case, and the quotes around its value are removed.
		assertEquals("EUC-KR", ContentTypes.getCharacterEncoding("text/plain;Charset=\"EUC-KR\""));
		assertNull(ContentTypes.parseCharset("multipart/form-data; boundary=xyz"));
		assertNull(ContentTypes.parseCharset(null));
	}

	// the Set-Cookie header of HttpResponse.addCookie
	@Test
	public void cookieHeaders() {
		Cookie c = new Cookie("JSESSIONID", "a1b2");
		c.setPath("/storage");
		assertEquals("Set-Cookie", CookieHeaders.getHeaderName(c));
		assertEquals("JSESSIONID=a1b2; Path=/storage", CookieHeaders.getHeaderValue(c));
		// Version 1 switches the header to Set-Cookie2, quotes the value and adds Version and
		// Max-Age before Path.
		c.setVersion(1);
		c.setMaxAge(60);
		assertEquals("Set-Cookie2", CookieHeaders.getHeaderName(c));
		assertEquals("JSESSIONID=\"a1b2\"; Version=1; Max-Age=60; Path=/storage", CookieHeaders.getHeaderValue(c));
	}
}
