/*
 * Holds four public static String constants, each built when the class loads by passing a literal
 * through toXorChars and decodeString; the fields are not final, so other code can reassign them.
 */
package alrarix.storage.servlet;

public class StorageServletConstants {	
	
	public static String METHOD_PARAM_PDF_COPY= decodeString(toXorChars(""));
	public static String METHOD_PARAM_LOCAL_STORAGE_FILE_PATH = decodeString(toXorChars(""));
	public static String METHOD_PARAM_NEW_FILE_STATUS = decodeString(toXorChars(""));
	public static String HTTP_HEADER_ERROR_MESSAGE = decodeString(toXorChars(""));
		
    
    /**
     * simple Encoder
     */
    private static char[] toXorChars(String s) {

        char[] a = s.toCharArray();

        // Only a one-character string is first XORed with 0x33; longer strings are left for
        // decodeString alone.
        if (a.length == 1) {

            a[0] ^= 0x33;

        }

        return a;

    }
    
    /**
     * Simple Decoder
     * @param strings
     * @return
     */
	private static String decodeString(char[] strings){
		
		// Keys repeat every five characters by index modulo 5, changing the array in place before
		// it is interned.
		for (int i = 0, len = strings.length; i < len; i++){ 
			
			strings[i] = (char)(strings[i] ^ ((char)(i % 5 > 3 ? 51 :i % 5 > 2 ?117 : i % 5 > 1 ? 27 : i % 5 > 0 ? 6 : 44)));
			
		}
		
		return new String(strings).intern();
	}




}
