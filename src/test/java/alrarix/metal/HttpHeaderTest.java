/*
 * Checks that header lookup ignores case, that set replaces a value and that add appends one.
 */
package alrarix.metal;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Test;

public class HttpHeaderTest {

	// request headers are looked up by name in any case; set replaces, add appends
	@Test
	public void findSetAdd() {
		HttpHeader h = new HttpHeader();
		h.add("Accept-Language", "ko");
		h.add("Accept-Language", "en");
		// With two Accept-Language values present, find returns the later one.
		assertEquals("en", h.find("accept-language"));
		assertNull(h.find("Cookie"));

		h.set("Content-Type", "text/plain");
		h.set("Content-Type", "text/html");
		// Two adds and two sets leave three entries, because the second set replaced the first.
		assertEquals(3, h.size());
		assertEquals("text/html", h.find(IEntityHeader.CONTENT_TYPE));

		// getHeaders returns every value of the name, in the order they were added.
		Enumeration e = h.getHeaders("Accept-Language");
		assertEquals("ko", e.nextElement());
		assertEquals("en", e.nextElement());
		assertFalse(e.hasMoreElements());
	}
}
