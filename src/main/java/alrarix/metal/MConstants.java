/*
 * Holds server-wide constants: servlet version numbers, method codes, control characters, buffer
 * sizes and strings that are built when the class loads by passing literals through prepareChars
 * and then decodeString. Several string fields come from system properties, with a decoded default
 * used when the property is unset. All of these are fixed once during class initialization. Fields
 * that are not final can still be reassigned by other code at runtime.
 */
package alrarix.metal;

import java.io.File;

/**
 * <dl>
 * <dt>Description
 * <dd>Class that provides constant values used in the server.
 *
 * <dt>Server
 * <dd>Metal
 * </dl>
 */

public class MConstants {
	
	// Metal Server ServletVersion
	public static final int METAL_SERVER_SERVLET_MAJOR_VERSION = 2;
	public static final int METAL_SERVER_SERVLET_MINOR_VERSION = 2;

	// Methods
	public static final int METHOD_GET			= 1;
	public static final int METHOD_POST			= 2;

	// Control chars
	public static final char CR				= 13;		// Carriage return
	public static final char LF				= 10;		// Line feed
	public static final char SP				= 32;		// Space
	public static final char TAB			= 0x09;		// Horizontal tab
	public static final char HEAD_SEPARATOR	= ':';		// Header Separator
	
	// Other constants
	public static final String CRLF			= decodeString(prepareChars(""));
	public static final String METAL_THREADPOOL_NAME = decodeString(prepareChars("")); 
	
	public static final int LINE_BUFFERSIZE = 8192;
	public static final int DATA_BUFFERSIZE = 8192;
	
	public static String DEFAULT_SCHEME = decodeString(prepareChars(""));
	public static String DEFAULT_CHAR_ENCODING = decodeString(prepareChars(""));
	/**
	 * The platform separator is placed before, between and after the two segments, so the result
	 * has a separator at both ends.
	 */
	public static String SERVLET_CLASS_PATH = File.separator + decodeString(prepareChars("")) + File.separator + decodeString(prepareChars("")) + File.separator;
	public static String SERVLET_LIB_PATH = File.separator + decodeString(prepareChars("")) + File.separator + decodeString(prepareChars("")) + File.separator;
	public static String SERVLET_WEB_INF_PATH = File.separator + decodeString(prepareChars("")) + File.separator;
	public static String HTTP_VERSION = decodeString(prepareChars(""));
	public static String SERVER_INFO = decodeString(prepareChars(""));
	/**
	 * Static initializers run in textual order, so SERVER_INFO and CRLF must stay declared above
	 * this line; if either moved below it, this concatenation would see null.
	 */
	public static String DEFAULT_HEADERS = decodeString(prepareChars("")) + SERVER_INFO + CRLF;
	
	/**
	 * System.getProperty returns the second argument when the property is unset. The value is read
	 * only once at class load, so later changes to the property have no effect here.
	 */
	public static String WEBAPP_CONFIG_FILE = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static String SERVER_MANAGER_CONFIG_FILE= System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static final String SESSIONID_SOURCE_COOKIE = decodeString(prepareChars(""));
	public static final String SESSIONID_SOURCE_URL = decodeString(prepareChars(""));
	public static final String JSESSIONID = decodeString(prepareChars(""));
	
	public static String STORAGE_CONTEXT_PATH = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static String SERVER_MANAGER_CONTEXT_PATH = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static String STORAGE_SERVLET_NAME = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static String STORAGE_SERVLET_CLASS = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
	public static String ROUTING_SERVLET_NAME = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));	
	public static String ROUTING_SERVLET_CLASS = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));	
	public static String FILESIZER_SERVLET_NAME = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));	
	public static String FILESIZER_SERVLET_CLASS = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));    
	

	/**
	 * Converts the string to a char array, masking a single character
	 * @param str masked string
	 * @return characters of the string
	 */
	private static char[] prepareChars(String str) 
	{
		final char[] srcChars = str.toCharArray();
		// Only a one-character input has its character XORed with 0x0f here; longer inputs pass
		// through unchanged, and decodeString then applies its own key on top.
		if (srcChars.length == 1) { srcChars[0] ^= 0x0f; }
		return srcChars;
	}

	/**
	 * Decodes the characters with a repeating XOR key
	 * @param charSrc masked characters
	 * @return decoded, interned string
	 */
	private static String decodeString(char[] charSrc) 
	{
		// text aliases charSrc, so the array is rewritten in place; this is harmless because
		// prepareChars returns a fresh array from toCharArray.
		final char[] text = charSrc;
		for (int n = 0, textLength = (charSrc.length); n < textLength; n++) 
		{
			// The key depends on position n % 5 and cycles 80, 47, 31, 15, 15. For example, n = 7
			// gives 7 % 5 = 2 and uses 31. Because XOR is its own inverse, the same key applied
			// twice restores the input.
			text[n] = (char) (charSrc[n] ^ (n % 5 == 0 ? 80
							: n % 5 == 1 ? 47
								: n % 5 == 2 ? 31
									: n % 5 == 3 ? 15 : 15));
		}
		// Interning makes equal results share one pooled String instance.
		return new String(text).intern();
	}

	
}
