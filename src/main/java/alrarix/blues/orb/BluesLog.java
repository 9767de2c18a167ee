/*
 * Shared logging helpers: a single static logger, created at class load from two decoded strings,
 * receives throwables at error level with a null message and plain text at debug level.
 */
package alrarix.blues.orb;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

public class BluesLog {
    public static Logger logger = LoggerFactory.getLogger(decodeString(decodeChars("")), decodeString(decodeChars("")));

    public static void printStackTrace(Throwable t) {
        logger.error(null, t);
    }

    public static void println(String str) {
        logger.debug(str);
    }

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ '\u003c');
        }
        return buf;
    }

    /**
     * Applies a position-dependent character XOR to buf in place and returns the interned string;
     * decodeChars first adjusts a single-character input.
     */
    private static String decodeString(char[] buf) {
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = (char) (buf[i] ^ (char) ((i % 5) == 0 ? 37 : ((i % 5) == 1 ? 120 : ((i % 5) == 2 ? 41 : ((i % 5) == 3 ? 55 : 60)))));
        }
        return new String(buf).intern();
    }
}
