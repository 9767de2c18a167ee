/*
 * Produces one-way password digests: the plaintext is hashed, part of that hash becomes a DES or
 * Triple DES key that encrypts the same plaintext, and the ciphertext is hashed again and turned
 * into a string by the inherited toString. The static initializer picks the algorithm once from a
 * boolean system property, registers SunJCE when absent and builds the shared key factory.
 * isCorrect checks a password by running encrypt again and comparing strings.
 */
package alrarix.common.util;

import com.sun.crypto.provider.SunJCE;

import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class PasswordCrypt extends BaseCrypt {
	private static SecretKeyFactory factory = null;

	private static boolean useTripleDes = false;
	private static final String[] strings = { decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")),

	decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars("")),

	decodeString(toKeyedChars("")), decodeString(toKeyedChars("")), decodeString(toKeyedChars(""))

	};
	static {
		// Boolean.getBoolean is true only when the named system property equals "true", ignoring
		// case, and it is read once at class load.
		useTripleDes = Boolean.getBoolean(decodeString(toKeyedChars("")));
		if (Security.getProvider(decodeString(toKeyedChars(""))) == null) {
			Security.addProvider(new SunJCE()); // 이미 등록되었는지 검사한다.
		}

		try {
			if (useTripleDes) {
				factory = SecretKeyFactory.getInstance(decodeString(toKeyedChars("")));
			} else {
				factory = SecretKeyFactory.getInstance(strings[11]);
			}
		} catch (Exception e) {
			System.err.println(new Date() + decodeString(toKeyedChars("")) + e.getMessage());
		}
	}

	/**
	 * 이 클래스가 내부적으로 사용하는 알고리즘의 이름을 반환한다.
	 * 
	 * @return 사용하고 있는 알고리즘의 이름
	 */
	public static String getAlgorithm() {
		return useTripleDes ? strings[10] : strings[11];
	}

	/**
	 * 평문을 암호화 한다.
	 * 
	 * @param T
	 *            변환할 평문
	 * 
	 * @return 암호화된 문자열.
	 */
	public static String encrypt(byte[] T) {
		if (T == null) {
			throw new IllegalArgumentException(strings[15]);
		}

		String cipherStr = null;

		Cipher cipher = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(strings[14]);
			byte[] hashEncrypt = null;
			Cipher encryptCipher = null;

			KeySpec keySpec = null;
			if (useTripleDes) {
				// The 24-byte Triple DES key is the first 20 digest bytes followed by four 0x20
				// bytes, so the digest must be at least 20 bytes long.
				hashEncrypt = new byte[24];
				encryptCipher = Cipher.getInstance(strings[13]);
				System.arraycopy(messageDigest.digest(T), 0, hashEncrypt, 0, 20);
				hashEncrypt[20] = 0x20;
				hashEncrypt[21] = 0x20;
				hashEncrypt[22] = 0x20;
				hashEncrypt[23] = 0x20;
				keySpec = new DESedeKeySpec(hashEncrypt);
			} else {
				hashEncrypt = new byte[8];
				encryptCipher = Cipher.getInstance(strings[12]);
				// The single DES key is the eight digest bytes from offset 3, that is bytes 3
				// through 10.
				System.arraycopy(messageDigest.digest(T), 3, hashEncrypt, 0, 8);
				keySpec = new DESKeySpec(hashEncrypt);
			}

			SecretKey key = factory.generateSecret(keySpec);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] cipherByte = encryptCipher.doFinal(T);

			// The result is a digest of the ciphertext rather than the ciphertext itself, so it is
			// never decrypted, only recomputed and compared.
			cipherByte = messageDigest.digest(cipherByte);

			cipherStr = toString(cipherByte);
		} catch (Exception ex) {
			// cipherStr is set only after the last step, so any failure, including a null factory,
			// returns null.
			ex.printStackTrace();

			return cipherStr;
		}

		return cipherStr;
	}

	public static boolean isCorrect(String inputPWD, String encryptedPWD) {
		if ((inputPWD == null) || (encryptedPWD == null)) {
			throw new IllegalArgumentException(strings[9]);
		}

		// getBytes uses the platform default charset, which must match the one used when the
		// stored value was made.
		String decrypted = encrypt(inputPWD.getBytes());

		// Only the stored value is trimmed, so surrounding whitespace from storage is tolerated.
		encryptedPWD = encryptedPWD.trim();

		return decrypted.equals(encryptedPWD);
	}

	/**
	 * 이 클래스가 호출되지 않도록 생성자를 private로 선언한다.
	 */
	private PasswordCrypt() {

	}

	public static void main(String[] args) throws Exception {
		System.out.println(strings[1] + getAlgorithm() + strings[8]);

		String str = "";
		String str2 = strings[3];
		String str3 = strings[2];
		String str4 = strings[4];
		String str5 = strings[7];

		String encryptString = PasswordCrypt.encrypt(str.getBytes());
		String encryptString2 = PasswordCrypt.encrypt(str2.getBytes());

		System.out.println(strings[6] + encryptString.length() + strings[5] + encryptString + "");
		System.out.println(strings[0] + encryptString2.length() + strings[5] + encryptString2 + "");
	}

	private static final char[] toKeyedChars(String data) {
		char[] chars = data.toCharArray();
		if (chars.length == 1)
			chars[0] ^= '\027';
		return chars;
	}

	/**
	 * Each character is XORed with one of five fixed keys chosen by its index modulo 5, and the
	 * result is interned.
	 */
	private static final String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= '2';
				break;
			case 1:
				chars[i] ^= '\030';
				break;
			case 2:
				chars[i] ^= '^';
				break;
			case 3:
				chars[i] ^= 'e';
				break;
			case 4:
			default:
				chars[i] ^= '\027';
				break;
			}
		}
		return new String(chars).intern();
	}
}
