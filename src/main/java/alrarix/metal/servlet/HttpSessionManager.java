/*
 * Keeps a process-wide registry of session managers and runs one background thread that, at a
 * fixed interval, asks each registered manager to drop its expired sessions. Constructing a
 * manager is the only step needed to join the sweep, because the constructor adds it to the shared
 * Vector that the thread reads. The interval is read once, at class load, from a system property.
 */
package alrarix.metal.servlet;

import java.util.Vector;

public class HttpSessionManager {

    /**
     * Filled only by the constructor and never emptied in this class, so each manager stays in the
     * sweep for the life of the process.
     */
    private static Vector s_vctHttpSessionManager = new Vector();
    /**
     * Long.getLong returns the 20000 ms default when the property is absent or is not a valid
     * long.
     */
    private static long s_lCheckInterval =
            Long.getLong(decodeString(toCharBuffer("")), 20000
                    );

    static {
        // Periodically asks every session manager to drop its expired sessions
        Thread timer = new Thread() {
            public void run() {
                while (true) {
                    try {
                        // An interrupt is swallowed, so an interrupted sleep only starts the next
                        // sweep early; the loop never ends.
                        Thread.sleep(s_lCheckInterval);
                    } catch (InterruptedException ignored) {
                    }
                    // The size is read once per pass, so a manager registered during a pass is
                    // first swept on the next one.
                    int length = s_vctHttpSessionManager.size();
                    for (int i = 0; i < length; i++) {
                        HttpSessionManager httpsessionmanager = (HttpSessionManager)
                                s_vctHttpSessionManager.get(i);
                        httpsessionmanager.removeExpiredSessionKey();
                    }

                }
            }

        };
        timer.setName(decodeString(toCharBuffer("")));
        timer.start();
    }

    public HttpSessionManager() {
        s_vctHttpSessionManager.add(this);
    }

    void removeExpiredSessionKey() {
    }

    private static char[] toCharBuffer(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 46;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char chars[]) {
        int length = chars.length;
        char buffer[] = chars;
        for (int i = 0; (length = length) > i; i++) {
            char c;
            switch (i % 5) {
                case 0: // '\0'
                    c = 'j';
                    break;

                case 1: // '\001'
                    c = 'C';
                    break;

                case 2: // '\002'
                    c = '-';
                    break;

                case 3: // '\003'
                    c = 'l';
                    break;

                case 4: // '\004'
                default:
                    c = '.';
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ c);
        }

        return (new String(buffer)).intern();
    }

}
