/*
 * Builds ciphers and cipher streams whose key is the text in strings[5], encoded with the charset
 * named in strings[7]; the same bytes also serve as the IV. The static block turns its nine
 * literals into text through toCharsXor and xorToString and registers SunJCE when the named
 * provider is missing. Each stream call gets a new Cipher, and only the mode argument sets its
 * direction.
 */
package alrarix.storage.server.skey;

import com.sun.crypto.provider.SunJCE;

import alrarix.common.util.IOUtils;
import alrarix.common.util.Stopwatch;
import alrarix.storage.StorageException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher streams using a key built into the class.
 */
public class LegacyCipherStreams
{

    private static final String[] strings;
    static{

        strings = new String[9];
        strings[0] = xorToString (toCharsXor(""));
        strings[1] = xorToString (toCharsXor(""));
        strings[2] = xorToString (toCharsXor(""));
        strings[3] = xorToString (toCharsXor(""));
        strings[4] = xorToString (toCharsXor(""));
        strings[5] = xorToString (toCharsXor(""));
        strings[6] = xorToString (toCharsXor(""));
        strings[7] = xorToString (toCharsXor(""));
        strings[8] = xorToString(toCharsXor(""));


        // SunJCE is added only when the provider named here is not already registered, so repeated
        // loading never registers it twice.
        if (Security.getProvider (xorToString(toCharsXor(""))) == null)
        {
            Security.addProvider (new SunJCE ());
        }
    }

    /**
     * The two arrays created with new byte[8] are replaced by the encoded key bytes, so the key
     * and IV length equal that encoding's length, which the key algorithm in strings[6] and the
     * transformation in strings[8] must both accept.
     */
    private static Cipher createCipher (int mode) throws GeneralSecurityException, NoSuchAlgorithmException
    {
        String key = strings[5];
        byte[] keyBytes = new byte[8];
        byte[] eightByteArray1 = new byte[8];
        try
        {
            eightByteArray1 = key.getBytes (strings[7]);
        }
        catch (Exception ex)
        {
            // An unknown charset name is rethrown as an unchecked RuntimeException rather than a
            // GeneralSecurityException.
            throw new RuntimeException (ex);
        }
        keyBytes = eightByteArray1;

        SecretKeySpec secretKeySpec = new SecretKeySpec (keyBytes, strings[6]);
        IvParameterSpec ivSpec = new IvParameterSpec(eightByteArray1);

        Cipher cipher = Cipher.getInstance (strings[8]);
        cipher.init (mode, secretKeySpec, ivSpec);

        return cipher;
    }

    /**
     * The direction follows mode, not the method name; main passes ENCRYPT_MODE here to read
     * encrypted bytes.
     */
    public static CipherInputStream openDecryptingStream (InputStream is, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherInputStream (is, createCipher(mode));
    }

    /**
     * Each call builds a fresh cipher from the same key and IV, so every stream starts from the
     * same state.
     */
    public static CipherOutputStream openEncryptingStream (OutputStream os, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherOutputStream (os, createCipher(mode));
    }


    private LegacyCipherStreams ()
    {
    }

    /**
     * Encrypts the file strings[2]+strings[4]+strings[3] into a copy whose name has strings[1]
     * before the extension, then prints the elapsed time.
     */
    public static void main (String[] args) throws Exception
    {

        String TestFile = strings[4];
        String TestExt = strings[3];
        Stopwatch sw = new Stopwatch ();
        CipherInputStream cis =
            LegacyCipherStreams.openDecryptingStream (new FileInputStream (strings[2]+TestFile+TestExt),
               Cipher.ENCRYPT_MODE);
        OutputStream fos  = new FileOutputStream (strings[2]+TestFile+ strings[1]+TestExt);
        sw.start ();

        IOUtils.streamCopier (cis, fos, true);
        System.out.println (strings[0] + sw.getElapsedTime ());
        sw.reset ();
    }

    /**
     * Uses the same scheme as KeyCipherFactory with other constants: only a one-character string
     * is changed, by XOR with 0x2d.
     */
    private static char[] toCharsXor(String s){
        int key1   = 0x2d;
        int clrLen = 2;
        char[] chars = s.toCharArray();

        if (chars.length == clrLen - 1) {
            chars[0] ^= key1;
        }

        return chars;
    }

    /**
     * The position keys repeat every five characters as 0x6f, 0x65, 0x56, 0x36, 0x2d; for a
     * one-character literal, the net effect together with toCharsXor is 0x2d XOR 0x6f, which is
     * 0x42.
     */
    private static String xorToString(char[] chars){
        int key1   = 0x2d;
        int key2   = 0x36;
        int key3   = 0x6f;
        int key4   = 0x65;
        int key5   = 0x56;

        for (int i = 0, len = chars.length; i < len; i++) {
            switch(i % 5) {
                case 0: chars[i] ^= key3; break;
                case 1: chars[i] ^= key4; break;
                case 2: chars[i] ^= key5; break;
                case 3: chars[i] ^= key2; break;
                default: chars[i] ^= key1; break;
            }
        }

        return new String(chars).intern();
    }
}
