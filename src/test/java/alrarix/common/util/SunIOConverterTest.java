/*
 * Checks that the converter encodes and decodes Korean text with the charset set on it, giving the
 * JDK's own EUC-KR bytes, and that it throws on an unpaired surrogate and on an unknown charset
 * name.
 */
package alrarix.common.util;

import static org.junit.Assert.*;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class SunIOConverterTest {

    @Test
    public void convertsInTheSetCharsetAndRefusesWhatItCannotHold() throws Exception {
        SunIOConverter c = new SunIOConverter();
        c.setEncoding("EUC-KR");
        byte[] b = c.fromUnicode("한글");
        assertArrayEquals("한글".getBytes("EUC-KR"), b);
        assertEquals("한글", c.toUnicode(b));
        // A lone high surrogate has no EUC-KR form, so fromUnicode must throw rather than put
        // another character in its place.
        try { c.fromUnicode("a\uD800"); fail(); } catch (CharConversionException expected) { }
        try { c.setEncoding("no-such-charset"); fail(); } catch (UnsupportedEncodingException expected) { }
    }
}
