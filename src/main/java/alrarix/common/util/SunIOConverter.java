/*
 * Adapts the sun.io byte and char converters to the CharsetConverter interface, turning strings
 * into bytes and back. Both converters start at the platform default and setEncoding replaces them
 * together, so it must run before converting if another charset is wanted.
 */
package alrarix.common.util;

import com.sybase.jdbcx.CharsetConverter;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

import sun.io.ByteToCharConverter;
import sun.io.CharToByteConverter;

public class SunIOConverter implements CharsetConverter {
    private ByteToCharConverter decoder = ByteToCharConverter.getDefault();
    private CharToByteConverter encoder = CharToByteConverter.getDefault();

    public SunIOConverter() {
    }

    /**
     * Both directions are looked up by the same charset name, so encoding and decoding stay
     * matched.
     */
    public void setEncoding(String s) throws UnsupportedEncodingException {
        this.decoder = ByteToCharConverter.getConverter(s);
        this.encoder = CharToByteConverter.getConverter(s);
    }

    public final byte[] fromUnicode(String s) throws CharConversionException {
        // Encodes every character of s in one call; a null s fails at toCharArray.
        return this.encoder.convertAll(s.toCharArray());
    }

    public final String toUnicode(byte[] bs) throws CharConversionException {
        return new String(this.decoder.convertAll(bs));
    }
}
