/*
 * Declares a native free-space query bound to a library loaded when the class initialises. main
 * calls the query 1000 times on the given path and prints each result with elapsed milliseconds.
 */
package alrarix.storage.server;

import alrarix.common.util.LoadLibrary;

public class FileSystem_Native {

    static {
        // Loaded in the static block so the native method is bound before getFreeSpace or main can
        // run.
        LoadLibrary.load(xorDecode(xorChars("")));
    }

    public native static long getFreeSpace(String path);

    private FileSystem_Native() {
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println(strings[0]);
            System.exit(0);
        }

        String path = args[0];
        long lStart = System.currentTimeMillis();
        // lStart is set only once before the loop, so each printed time is cumulative since the
        // first call, not per call.
        for (int i = 0; i < 1000; i++)
            System.out.println(i + strings[2] + getFreeSpace(path) + strings[3]
                + (System.currentTimeMillis() - lStart) + strings[1]);
        lStart = System.currentTimeMillis();
    }

    // first decode step, a single-character string is XORed once more.
    private static char[] xorChars(String plain) {
        char[] ans = plain.toCharArray();
        if (ans.length == 1) {
            ans[0] ^= 27;
        }
        return ans;
    }

    // string decode method, XORs with a repeating five-value key.
    private static String xorDecode(char[] ans) {
        int alen = ans.length;
        char[] key = {
            112, 10, 36, 23, 27
        };
        for (int i = 0; i < alen; i++) {
            ans[i] ^= key[i % key.length];
        }
        return (new String(ans)).intern();
    }

    private final static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };
}
