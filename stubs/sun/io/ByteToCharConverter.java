// Stand-in for sun.io.ByteToCharConverter (removed from the JDK in Java 8): decodes with java.nio.charset.
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Unlike the JDK class, which was abstract and subclassed per encoding, this stub is concrete and
 * wraps one java.nio Charset.
 */
public class ByteToCharConverter {
	private final Charset charset;

	private ByteToCharConverter(Charset charset) {
		this.charset = charset;
	}

	public static ByteToCharConverter getDefault() {
		return new ByteToCharConverter(Charset.defaultCharset());
	}

	public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
		try {
			return new ByteToCharConverter(Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/** decodes all of input; malformed or unmappable input is refused */
	public char[] convertAll(byte[] input) throws CharConversionException {
		CharsetDecoder decoder = charset.newDecoder();
		try {
			java.nio.CharBuffer out = decoder.decode(ByteBuffer.wrap(input));
			char[] chars = new char[out.remaining()];
			out.get(chars);
			return chars;
		} catch (CharacterCodingException e) {
			throw new CharConversionException(e.toString());
		}
	}
}
