/*
 * Static logging helpers for the storage server that share one logger. println turns a message ID
 * into text through StorageMsgID, appends a formatted timestamp, and logs at info. printStackTrace
 * logs a throwable at error with a null message, and initialLogMessage logs a startup line with
 * the current date.
 */
package alrarix.storage.server;

import alrarix.storage.StorageMsgID;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SLogWriter {
    // logger
    public static Logger logger = LoggerFactory.getLogger(xorDecode(xorChars("")), xorDecode(xorChars("")));

    public static void println(int aMsgID) {
        StringBuffer buf = new StringBuffer(strings[5]);
        buf.append(StorageMsgID.getMsg(aMsgID));
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
        // between threads.
        buf.append(strings[3]).append(new SimpleDateFormat(strings[4]).format(new Date()));
        buf.append("");
        logger.info(buf.toString());
    }

    public static void printStackTrace(Throwable t) {
        logger.error(null, t);
    }

    /**
     * Unlike the rest, this is an instance method, so it needs an SLogWriter object or a subclass.
     */
    protected void initialLogMessage() {
        logger.info(strings[1] + (new Date()) + strings[0]
                + strings[2]);
    }

    // first decode step, a single-character string is XORed once more.
    private static char[] xorChars(String plain) {
        char[] ans = plain.toCharArray();
        if (ans.length == 1) {
            ans[0] ^= 50;
        }
        return ans;
    }

    // string decode method, XORs with a repeating five-value key.
    private static String xorDecode(char[] ans) {
        int alen = ans.length;
        char[] key = {
            26, 71, 44, 30, 50
        };
        for (int i = 0; i < alen; i++) {
            ans[i] ^= key[i % key.length];
        }
        return (new String(ans)).intern();
    }

    /**
     * Static fields initialise in textual order, so the logger is built before this array. That
     * works because the logger uses direct decode calls rather than this array.
     */
    private final static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };
}
