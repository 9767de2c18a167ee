/*
 * Encodes a long as a base-64 string with the most significant digit first, using a 64-entry digit
 * table built once in the static block. The length is the number of 6-bit digits the value needs,
 * raised to minLength and capped at 11. The single-argument form asks for at least one digit.
 */
package alrarix.common.util;

public class Long2StringUtil {
    private static final int exclamationChar = 0x21;
    private static final int zeroChar = 0x30;
    private static final int upperAChar = 0x41;
    private static final int lowerAChar = 0x61;
    private static final byte[] digitTable = new byte[64];
    /**
     * Traced: indices 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z'; 62 maps to
     * 0x21+62, which is '_', and 63 maps to -27+63 = 36, which is '$'.
     */
    static
    {
        int currentCharIndex = zeroChar;
        for (int i=0; i<64; i++)
        {
            int currentChar = currentCharIndex + i;
            digitTable[i] = (byte)currentChar;
            if (i == 9) currentCharIndex = upperAChar - 10;
            if (i == 35) currentCharIndex = lowerAChar - 36;
            if (i == 61) currentCharIndex = exclamationChar;
            if (i == 62) currentCharIndex = -27;
        }
    }

    public static String convertLongTo64String(long value) {
        return convertLongTo64String(value, 1);
    }

	public static String convertLongTo64String(long value, int minLength) {
		

		// Each bound is 2^(6k)-1, so 100 exceeds 0x3f but not 0xfff and gets length 2. A negative
		// value passes no test and gets length 1.
		int length = value > 0xfffffffffffffffL ? 11
				: value > 0x3fffffffffffffL ? 10
				: value > 0xffffffffffffL ? 9 : value > 0x3ffffffffffL ? 8
						: value > 0xfffffffffL ? 7 : value > 0x3fffffffL ? 6
								: value > 0xffffffL ? 5 : value > 0x3ffffL ? 4
										: value > 0xfffL ? 3
												: value > 0x3fL ? 2 : 1;
		if (minLength > length) {
			length = minLength;
		}
		// Eleven digits cover all 64 bits, so a minLength above 11 is ignored.
		if (length > 11) length = 11;
		byte[] result = new byte[length];
		for (int currentByte=0; currentByte < length; currentByte++) {
			// Fills the result from the right: 100 gives digitTable[36] = 'a', then digitTable[1]
			// = '1', producing "1a". Padding digits are '0' for non-negative values, and '$' for
			// negative ones because the arithmetic shift keeps supplying set bits.
			result[length - (currentByte+1)] = digitTable[(int) (value & 0x3f)];
			value >>= 6;
		}
		return new String(result);
	}
}
