/*
 * Checks that a new session stores attributes, has a positive creation time and an id unlike
 * another session's, and that after invalidate it reports itself invalid and throws on attribute
 * access.
 */
package alrarix.metal.servlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class HttpSessionImplTest {

	// a new session keeps attributes until it is invalidated
	@Test
	public void attributesUntilInvalidated() {
		HttpSessionImpl session = new HttpSessionImpl();
		session.setAttribute("user", "kim");
		assertEquals("kim", session.getAttribute("user"));
		assertTrue(session.getCreationTime() > 0);
		assertNotEquals(session.getId(), new HttpSessionImpl().getId());

		session.invalidate();
		assertFalse(session.isValid());
		try {
			session.getAttribute("user");
			fail();
		} catch (IllegalStateException expected) { }
	}
}
