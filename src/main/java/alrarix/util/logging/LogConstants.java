/*
 * Holds the string keys that tag logging context entries (user, account, client IP, session,
 * request ID, and details of API and SQL calls), plus a line separator read from a system
 * property. Each key is built once at class initialization by passing a literal through toXorChars
 * and then decodeString, so every field's value exists before any other class reads it. LogUtils
 * reads LINE_SP when it renders arrays.
 */
package alrarix.util.logging;

public class LogConstants {
	
    public static String  LOG_CONTEXT_KEY_UserID				= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_Account				= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_ClientIP				= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SessionID			= decodeString(toXorChars(""));
    
    
    //API LOG
    public static String  LOG_CONTEXT_KEY_API_RESULT			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_ElapseTime		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_PARAMS			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_RETURN			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_StartTime		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_EndTime			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_Name				= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_AliasName		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_ClassName		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_ClassAliasName	= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_API_ErrorMsg			= decodeString(toXorChars(""));
    
    //SQL LOG
    public static String  LOG_CONTEXT_KEY_SQL_RESULT			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_ElapseTime		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_PARAMS			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_RETURN			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_StartTime		= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_EndTime			= decodeString(toXorChars(""));
    public static String  LOG_CONTEXT_KEY_SQL_SQL				= decodeString(toXorChars(""));
    
    public static String  LOG_CONTEXT_KEY_RequestID			= decodeString(toXorChars(""));
    
    /**
     * These two values are plain literals and are not passed through the decoder.
     */
    public static String  LOG_CONTEXT_VALUE_SUCESS				= "";
    public static String  LOG_CONTEXT_VALUE_FAIL				= "";
    public static String  LOG_CONTEXT_KEY_SQL					= decodeString(toXorChars(""));
    /**
     * The property name is decoded first and then looked up; if the property is unset,
     * System.getProperty returns null and LINE_SP holds null.
     */
    public static String  LINE_SP								= System.getProperty(decodeString(toXorChars("")));

    /**
     * Works on a fresh copy from toCharArray. Only a one-character input is changed, by XOR with
     * 0x4c; empty or longer input is returned as is. Because decodeString runs afterwards, a
     * single character ends up XORed twice.
     */
    private static char[] toXorChars(String str) {
        char[] charArr = str.toCharArray();
        if (charArr.length == 1)
            charArr[0] ^= 0x4c;
        return charArr;
    }

    // XOR each character with a repeating five-value sequence
    private static String decodeString(char[] str) {
        // Rewrites the given array in place, so the caller's array no longer holds the input.
        int len = str.length;
        for (int i = 0; i < len; i++) {
            int keyValue;
            // The key depends only on position modulo 5: for example, index 7 gives 7 % 5 = 2 and
            // key 40, and index 5 gives 0 and key 47.
            switch (i % 5) {
                case 0:
                    keyValue = 47;
                    break;
                case 1:
                    keyValue = 29;
                    break;
                case 2:
                    keyValue = 40;
                    break;
                case 3:
                    keyValue = 79;
                    break;
                default:
                    keyValue = 76;
                    break;
            }
            str[i] ^= keyValue;
        }
        // Interning makes equal keys share one String instance.
        return (new String(str)).intern();
    }
}
