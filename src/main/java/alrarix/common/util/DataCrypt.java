/*
 * Encrypts and decrypts byte arrays with a DESede key derived from a caller secret of any length.
 * The first static block installs the SunJCE provider when a provider looked up by name is absent.
 * The second creates the shared SecretKeyFactory; both run once at class load, in that order.
 * crypt hashes the caller key, pads the digest to 24 bytes and runs the cipher in the requested
 * mode, while encrypt and decrypt only fix that mode.
 */
package alrarix.common.util;

import com.sun.crypto.provider.SunJCE;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DataCrypt extends BaseCrypt {
	static {
		if (Security.getProvider(fromXorChars(toXorChars(""))) == null) {
			Security.addProvider(new SunJCE());
		}
	}

	/**
	 * Stays null if creation fails in the static block below, in which case crypt cannot build a
	 * key.
	 */
	private static SecretKeyFactory keyFactory;
	private static final String[] cryptoNames = {
			fromXorChars(toXorChars("")), // 0
			fromXorChars(toXorChars("")), // 1
			fromXorChars(toXorChars("")), // 2
			fromXorChars(toXorChars("")), // 3
			fromXorChars(toXorChars("")), // 4
	};

	static {
		try {
			keyFactory = SecretKeyFactory.getInstance(fromXorChars(toXorChars("")));
		} catch (Exception e) {
			// A failure is only logged to stderr with a timestamp, and class loading continues.
			System.err.println(new Date() + fromXorChars(toXorChars("")) + e.getMessage());
		}
	}

	public static byte[] crypt(byte data[], byte key[], int mode) throws GeneralSecurityException {
		// Both arrays must be non-null; otherwise IllegalArgumentException is thrown before any
		// crypto object is created.
		if (!(data != null && key != null)) {
			throw new IllegalArgumentException(cryptoNames[4]);
		}

		// A new digest and cipher are obtained on each call, so calls share only the key factory.
		MessageDigest md = MessageDigest.getInstance(cryptoNames[2]);
		// DESedeKeySpec reads 24 bytes. The digest must yield at least 20 bytes for the copy
		// below, which fills positions 0 to 19, and the spaces fill positions 20 to 23.
		byte[] pw = new byte[24];
		Cipher cipher = null;

		cipher = Cipher.getInstance(cryptoNames[3]);

		// 24 byte key: the first 20 digest bytes padded with spaces
		System.arraycopy(md.digest(key), 0, pw, 0, 20);
		pw[20] = (byte) 0x20;
		pw[21] = (byte) 0x20;
		pw[22] = (byte) 0x20;
		pw[23] = (byte) 0x20;
		DESedeKeySpec destKeySpec = new DESedeKeySpec(pw);
		cipher.init(mode, keyFactory.generateSecret(destKeySpec));

		// The whole array is processed in one doFinal call; padding and block mode come from the
		// cipher name in cryptoNames[3].
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte data[], byte key[]) throws GeneralSecurityException {
		return crypt(data, key, Cipher.ENCRYPT_MODE);
	}

	public static byte[] decrypt(byte data[], byte key[]) throws GeneralSecurityException {
		return crypt(data, key, Cipher.DECRYPT_MODE);
	}

	private DataCrypt() {
	}

	/**
	 * Round-trips a fixed sample through encrypt and decrypt with a fixed key, then prints the
	 * three lengths, the arrays as text, and whether the decrypted bytes equal the input. getBytes
	 * uses the platform default charset.
	 */
	public static void main(String[] args) throws Exception {
		String pw = "";

		byte[] b = cryptoNames[1].getBytes();
		byte[] encrypt = encrypt(b, cryptoNames[0].getBytes());
		byte[] decrypt = decrypt(encrypt, cryptoNames[0].getBytes());
		System.out.println(b.length + " " + encrypt.length + " " + decrypt.length);
		System.out.println(new String(b));
		System.out.println(new String(decrypt));
		System.out.println(new String(encrypt));
		System.out.println(Arrays.equals(b, decrypt));
	}
	// string literal decoding helpers
	private static char[] toXorChars(String s) { char[] t = s.toCharArray(); if (t.length == 1) { t[0] ^= 97; } return t; }
	private static String fromXorChars(char[] chars) { for (int n = chars.length, i = 0; i < n; ++i) chars[i] ^= "&\023V\031a".charAt(i%5); return new String(chars).intern(); }
}
