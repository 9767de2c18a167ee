/*
 * Reports the free space under a path in whole MB through Commons IO FileSystemUtils.freeSpaceKb;
 * BLOBEntry uses it for its free-space cache. main is a command-line timer that takes the path and
 * an optional repeat count and prints each reading with the milliseconds it took.
 */
package alrarix.storage.server;

import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;

public class FileSystem {

    public static long getFreeSpace(String path) {
        try {
            // Integer division drops partial megabytes: 2,097,151 KB gives 2047 MB.
            return FileSystemUtils.freeSpaceKb(path) / 1024; // MB
        } catch (IOException e) {
            // The failure is rethrown unchecked so callers need no throws clause; the message
            // carries the path.
            throw new RuntimeException(strings[0] + path);
        }
    }

    /**
     * Private constructor, because the class offers only static methods.
     */
    private FileSystem() {
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println(strings[2]);
            System.exit(0);
        }

        String path = args[0];
        long lStart = System.currentTimeMillis();
        int counts = 1;
        // A missing or empty second argument keeps one run. A non-numeric one makes parseInt throw
        // NumberFormatException.
        if (args.length > 1 && args[1] != null && args[1].length() > 0) {
            counts = Integer.parseInt(args[1]);
        }
        for (int i = 0; i < counts; i++) {
            System.out.println(i + strings[4] + getFreeSpace(path) 
                    + strings[3] + (System.currentTimeMillis() - lStart) + strings[1]);
            // Resetting the start after each print makes every figure the time of one call, not a
            // running total.
            lStart = System.currentTimeMillis();
        }
    }

    // first decode step, a single-character string is XORed once more.
    private static char[] xorChars(String plain) {
        char[] ans = plain.toCharArray();
        if (ans.length == 1) {
            ans[0] ^= 107;
        }
        return ans;
    }

    // string decode method, XORs with a repeating five-value key.
    private static String xorDecode(char[] ans) {
        int alen = ans.length;
        char[] key = {
            15, 7, 79, 27, 107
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
        xorDecode(xorChars("")),
    };
}
