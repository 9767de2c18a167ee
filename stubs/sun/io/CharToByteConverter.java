// Stand-in for sun.io.CharToByteConverter (removed from the JDK in Java 8): encodes with java.nio.charset.
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Unlike the JDK class, which was abstract and subclassed per encoding, this stub is concrete and
 * wraps one java.nio Charset.
 */
public class CharToByteConverter {
	private final Charset charset;

	private CharToByteConverter(Charset charset) {
		this.charset = charset;
	}

	public static CharToByteConverter getDefault() {
		return new CharToByteConverter(Charset.defaultCharset());
	}

	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
		try {
			return new CharToByteConverter(Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/** encodes all of input; characters the charset cannot hold are refused */
	public byte[] convertAll(char[] input) throws CharConversionException {
		try {
			ByteBuffer out = charset.newEncoder().encode(CharBuffer.wrap(input));
			byte[] bytes = new byte[out.remaining()];
			out.get(bytes);
			return bytes;
		} catch (CharacterCodingException e) {
			throw new CharConversionException(e.toString());
		}
	}
}
