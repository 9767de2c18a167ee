/*
 * A watchdog thread that, once started, sleeps for the timeout in milliseconds, then destroys the
 * given process and records that it did so. Interrupting it during the sleep cancels the kill.
 */
package alrarix.common.util;

class ProcessKiller extends Thread {

    private Process process = null;

    private boolean destroyed = false;

    private int timeout;

    public ProcessKiller(Process process, int timeout) {
        this.process = process;
        this.timeout = timeout;
    }

    /**
     * True only after run has destroyed the process; false if the thread was interrupted first or
     * the process was null.
     */
    public boolean isDestroyed() {
        return this.destroyed;
    }

    public void run() {
        try {
            this.sleep(this.timeout);

            // With a null process the thread just ends after the timeout.
            if (this.process != null) {
                this.process.destroy();
                this.destroyed = true;
                System.out.println(message);
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private static final String message = decodeString(toKeyedChars(""));

    private static char[] toKeyedChars(String data) {
        char[] chars = data.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'g';
        return chars;
    }

    /**
     * Decodes the printed message with a positional XOR over five fixed keys.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 'j';
                    break;
                case 1:
                    chars[i] ^= '\177';
                    break;
                case 2:
                    chars[i] ^= 'D';
                    break;
                case 3:
                    chars[i] ^= '\003';
                    break;
                case 4:
                default:
                    chars[i] ^= 'g';
                    break;
            }
        }
        return new String(chars).intern();
    }

}
