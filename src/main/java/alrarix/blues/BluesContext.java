/*
 * Reads per-thread request attributes (client host, service signature and extra log information)
 * from the map held in the inherited thread-local tlValue. It uses three interned keys that are
 * built once at class load. Each getter looks up its key and turns a missing value into an empty
 * string, so callers never get null back.
 */
package alrarix.blues;

import alrarix.common.util.ThreadContext;

import java.util.Map;

public class BluesContext extends ThreadContext {
    public static final String ADDITIONAL_LOG_INFO = unmask(maskedChars(""));
    public static final String CLIENT_HOST = unmask(maskedChars(""));
    public static final String SERVICE_SIGNATURE = unmask(maskedChars(""));

    protected BluesContext() {
    }

    public static String getClientHost() {
        Map m = (Map) tlValue.get();
        String result = (String) m.get(CLIENT_HOST);
        return result != null ? result : "";
    }

    public static String getServiceSignature() {
        Map m = (Map) tlValue.get();
        String result = (String) m.get(SERVICE_SIGNATURE);
        return result != null ? result : "";
    }

    public static String getAdditionalLogInfo() {
        Map m = (Map) tlValue.get();
        String result = (String) m.get(ADDITIONAL_LOG_INFO);
        return result != null ? result : "";
    }

    private static char[] maskedChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ '\u005d');
        }
        return buf;
    }

    /**
     * Applies a position-dependent character XOR to buf in place and returns the interned result,
     * so each key is the canonical instance of its string.
     */
    private static String unmask(char[] buf) {
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = (char) (buf[i] ^ (char) ((i % 5) == 0 ? 66 : ((i % 5) == 1 ? 42 : ((i % 5) == 2 ? 119 : ((i % 5) == 3 ? 13 : 93)))));
        }
        return new String(buf).intern();
    }
}
