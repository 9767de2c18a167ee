/*
 * Encrypts or decrypts a whole file into another file using a password-based cipher. At class load
 * the SunJCE provider is registered if a lookup by name finds none, and one SecretKeyFactory is
 * shared by all instances. Each instance holds a salt and an iteration count. crypt derives a key
 * from the password, initialises a fresh Cipher with that salt and count, and streams the source
 * through a CipherInputStream into the target.
 */
package alrarix.common.util;

import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FileCrypt {
    /**
     * Salt and iteration count for constructors that are not given them; both are set in the
     * static block.
     */
    private static byte[] defaultSalt;
    private static int iterations;
    private static SecretKeyFactory keyFactory;
    private byte[] salt;
    private int iterations_;
    /**
     * Declared above the static block, so it is set before that block passes it to
     * SecretKeyFactory.getInstance.
     */
    private static final String algorithmName = decodeString(stringToChars(""));

    public FileCrypt() {
        salt = defaultSalt;
        iterations_ = iterations;
    }

    public FileCrypt(byte[] salt_) {
        salt = salt_;
        iterations_ = iterations;
    }

    /**
     * itCount replaces the shared default of 20 iterations for this instance only.
     */
    public FileCrypt(byte[] salt_, int itCount) {
        salt = salt_;
        iterations_ = itCount;
    }

    // cipherMode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
    private void crypt(File sourceFile, File targetFile, char[] password,
            int cipherMode)
            throws GeneralSecurityException, IOException {
        // The key is derived again on every call. A file round-trips only if decrypt uses the same
        // password, salt and iteration count as encrypt did.
        SecretKey key = (SecretKey) keyFactory
                .generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance(algorithmName);
        cipher.init(cipherMode, key, new PBEParameterSpec(salt, iterations_));
        FileInputStream fis = new FileInputStream(sourceFile);
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        FileOutputStream fos = new FileOutputStream(targetFile);
        // Bytes are transformed as they are read through cis, so the target receives the cipher's
        // output directly, with no intermediate buffer of the whole file.
        IOUtils.streamCopier(cis, fos, true);
    }

    public void encrypt(File source, File target, char[] password)
            throws GeneralSecurityException, IOException {
        crypt(source, target, password, Cipher.ENCRYPT_MODE);
    }

    public void encrypt(String source, String target, char[] password)
            throws GeneralSecurityException, IOException {
        encrypt(new File(source), new File(target), password);
    }

    public void decrypt(File source, File target, char[] password)
            throws GeneralSecurityException, IOException {
        crypt(source, target, password, Cipher.DECRYPT_MODE);
    }

    public void decrypt(String source, String target, char[] password)
            throws GeneralSecurityException, IOException {
        decrypt(new File(source), new File(target), password);
    }

    public static void main(String[] args) throws Exception {
    }

    static {
        defaultSalt = new byte[]{};

        iterations = 20;

        // The provider is added only when this lookup returns null, so an already-registered
        // provider is not added again.
        if (Security.getProvider(decodeString(stringToChars(""))) == null)
            Security.addProvider(new SunJCE());
        try {
            keyFactory = SecretKeyFactory.getInstance(algorithmName);
        } catch (Exception t) {
            t.printStackTrace();
        }

    }

    /**
     * A one-character input is XORed with 69; any other length passes through unchanged before
     * decodeString.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length != 1)
            return chars;
        chars[0] = (char) (69 ^ chars[0]);
        return chars;
    }

    /**
     * XORs each char in place with one of five constants, chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, max = chars.length; i < max; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 91
                    : i % 5 == 1 ? 84 : i % 5 == 2 ? 51 : i % 5 == 3 ? 82
                    : 69));
        }
        return new String(chars).intern();
    }
}
