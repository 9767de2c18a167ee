package alrarix.common.util;

/**
 * Base of the crypt helpers: turns encrypted bytes into text and back
 * (two hex digits a byte, as BlobIDCrypt.Cryptor writes them).
 */
public class BaseCrypt {

	public static String toString(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] toByte(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length: " + text.length());
		}
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	protected BaseCrypt() {
	}
}
