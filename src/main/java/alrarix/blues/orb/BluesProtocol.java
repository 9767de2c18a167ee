/*
 * Constants for the wire protocol: one-byte codes for connection control, call results, request
 * kinds and stream directions, plus a buffer size and configuration key strings decoded at class
 * load. ServiceObject writes INVOKE_CODE or TRANSFER_CODE followed by a service ID. For transfers
 * it adds GET_STREAM_CODE or PUT_STREAM_CODE, then branches on the result code it reads back.
 */
package alrarix.blues.orb;

public class BluesProtocol {
    private final static long serialVersionUID = 2000L;

    /**
     * getBytes() converts the decoded string with the platform default charset, so the byte values
     * follow that charset.
     */
    public static final byte[] WIRE_PREFIX_BYTES = decodeString(decodeChars("")).getBytes();

    public static final byte CLOSE_CODE = 3;

    public static final byte CALL_HEADER = 16;
    public static final byte CANCEL_CODE = 17;
    public static final byte PING_CODE = 18;
    public static final byte PONG_CODE = 19;

    /**
     * Each reply starts with one of these; ServiceObject acts on RESULT_OK and RESULT_EXCEPTION
     * and turns any other code into a RemoteException.
     */
    public static final byte RESULT_OK = 33;
    public static final byte RESULT_EXCEPTION = 34;
    public static final byte RESULT_PENDING = 35;
    public static final byte RESULT_ABORT = 36;

    public static final byte INVOKE_CODE = 37;
    public static final byte TRANSFER_CODE = 38;
    public static final byte STATUS_CODE = 39;

    public static final byte GET_STREAM_CODE = 48;
    public static final byte PUT_STREAM_CODE = 49;

    /**
     * 64 KiB.
     */
    public static final int BUFFER_SIZE = 65536;
    public static final String CONFIG_KEY_S = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_T = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_U = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_V = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_W = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_X = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_Y = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_Q = decodeString(decodeChars(""));
    public static final String CONFIG_KEY_R = decodeString(decodeChars(""));

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ 'p');
        }
        return buf;
    }

    private static String decodeString(char[] buf) {
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = (char) (buf[i] ^ (char) ((i % 5) == 0 ? 26 : ((i % 5) == 1 ? 52 : ((i % 5) == 2 ? 35 : ((i % 5) == 3 ? 116 : 112)))));
        }
        return new String(buf).intern();
    }
}
