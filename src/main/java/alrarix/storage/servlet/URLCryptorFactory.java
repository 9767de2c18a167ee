/*
 * Lazily picks and caches one process-wide ICryptor implementation through reflection. On the
 * first call, getURLCryptor reads a system property and compares it, ignoring case, with a fixed
 * value. A match selects DEFAULT_URL_CRYPTOR and anything else selects the class name in
 * strings[6]; the choice is recorded in m_bURLCryptUse. getURLCryptUse runs the same lookup before
 * it reports that flag.
 */
package alrarix.storage.servlet;

import alrarix.storage.server.BlobIDCrypt.ICryptor;

public class URLCryptorFactory {
    private static final String URL_CRYPTOR_IMPL_KEY =
            decipher(toChars(""));
    private static final String DEFAULT_URL_CRYPTOR =
            decipher(toChars(""));

    private static final String[] strings = {
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars(""))
    };

    private static ICryptor m_iURLCryptor = null;
    private static boolean m_bURLCryptUse = false;

    /**
     * Returns the cached instance once one exists. If loading or instantiating the class throws,
     * the stack trace is printed and null is returned, and the next call tries again because the
     * cache is still empty.
     */
    public static ICryptor getURLCryptor(){
        if(m_iURLCryptor != null){
            return m_iURLCryptor;
        }
        String curl = System.getProperty(strings[4], strings[7]);
        if (curl.equalsIgnoreCase(strings[5]))
            m_bURLCryptUse = true;
        else
            m_bURLCryptUse = false;
        try {
            if (m_bURLCryptUse) {
                if (m_iURLCryptor == null) {
                    String strURLCryptor = DEFAULT_URL_CRYPTOR;
                    Class cl = Class.forName(strURLCryptor);
                    m_iURLCryptor = (ICryptor) cl.newInstance();
                    System.out.println(strings[3] + strURLCryptor + strings[2]);
                }
            } else {
                if (m_iURLCryptor == null) {
                    String strURLCryptor = strings[6];
                    Class cl = Class.forName(strURLCryptor);
                    m_iURLCryptor = (ICryptor) cl.newInstance();
                    System.out.println(strings[1] + strURLCryptor + strings[2]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(strings[0]);
        return m_iURLCryptor;
    }

    public static boolean getURLCryptUse(){
        // Called only for its side effect: it sets m_bURLCryptUse from the property while nothing
        // is cached yet. Once an instance is cached, the flag from that earlier call is returned
        // unchanged.
        getURLCryptor();
        return m_bURLCryptUse;
    }

    private URLCryptorFactory() {}
    // 난독화된 문자열을 복원한다
    private static String decipher(char[] value) {
        int __len = value.length;
        for (int i = 0 ; __len > i; i++) {
            // Each character is XORed with one of five keys chosen by its position modulo 5, so
            // index 7 uses the case 2 key, and the result is interned.
            switch(i % 5) {
                case 0: value[i] ^= (char) 0x36; break;
                case 1: value[i] ^= (char) 0x17; break;
                case 2: value[i] ^= (char) 0x50; break;
                case 3: value[i] ^= (char) 0x7c; break;
                default: value[i] ^= (char) 0x29; break;
            }
        }
        return new String(value).intern();
    }
    private static char[] toChars(String value) {
        char[] __chars = value.toCharArray();
        if (__chars.length == 1) __chars[0] = (char) ( (int) __chars[0] ^ 0x29 );
        return __chars;
    }
}
