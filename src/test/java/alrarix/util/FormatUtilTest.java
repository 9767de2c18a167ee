/*
 * Checks the number formatting helpers and the lookup of a resource's location through a class
 * loader.
 */
package alrarix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormatUtilTest {
	@Test
	public void formatsNumbers() {
		assertEquals("1,234,567", FormatUtil.formatComma(1234567));
		// The test expects 1.235 at 2 places to come out as 1.24, so the value is rounded, not
		// cut.
		assertEquals(1.24f, FormatUtil.formatFloat(1.235f, 2), 0f);
		// 25 equals 1 out of 4 as a percentage, with 0 decimals.
		assertEquals(25f, FormatUtil.formatFloat(1f, 4f, 0), 0f);
		assertEquals("1.23", FormatUtil.formatFloatWithFixed(1.234f, 2));
		// With 0 digits, no decimal point is written.
		assertEquals("1", FormatUtil.formatFloatWithFixed(1.234f, 0));
	}

	@Test
	public void findsWhereAResourceIsLoadedFrom() {
		ClassLoader loader = getClass().getClassLoader();
		String path = ResourceLocation.getResourceURL(loader, "alrarix/util/logging/DBAppender.sql", false);
		// path is the failure message, so a failing run shows the location that was found.
		assertTrue(path, path.endsWith("/alrarix/util/logging/DBAppender.sql"));
		// An absent resource yields null.
		assertNull(ResourceLocation.getResourceURL(loader, "alrarix/util/none.sql", false));
	}
}
