/*
 * Loads a native library by name with a suffix chosen by a system property. load reads the
 * property keyed by encodedStrings[11], with encodedStrings[8] as the default, and compares the
 * value against a fixed set of strings in turn. On the first match it appends the matching suffix
 * to libraryName and calls System.loadLibrary. A value that matches nothing loads nothing, and the
 * method returns without any error. All strings are built at class load by the two XOR helpers,
 * and the class has no instances.
 */
package alrarix.common.util;

public class LoadLibrary {  
	private final static String[] encodedStrings = new String[] {
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars(""))
    };
    /**
     * A one-character input is XORed with a fixed constant, and other inputs are returned
     * unchanged.
     */
    private static char[] stringToXorChars(String s) {
        char[] xs = s.toCharArray();
        if (xs.length == 1) {
            xs[0] ^= 29;
        }
        return xs;
    }
     /**
      * Each char is XORed in place with the five-char key, cycling by index, and the result is
      * interned.
      */
     private static String xorCharsToString(char[] xs) {
        for (int i = 0, n = xs.length; i < n; i++) {
            xs[i] ^= (char) ("v\u001bE\u001f\u001d".charAt(i % 5));
        }
        return new String(xs).intern();
    }
	   
    public static void load(String libraryName) 
    {  
    	// Since the default equals encodedStrings[8], a missing property takes the first branch.
    	String sOS = System.getProperty(encodedStrings[11], encodedStrings[8]);
    	if (sOS.equals(encodedStrings[8])) {
    		System.loadLibrary(libraryName+ encodedStrings[9]);
        }else if (sOS.equals(encodedStrings[2])) {
        	System.loadLibrary(libraryName+ encodedStrings[10]);
        }else if (sOS.equals(encodedStrings[3])) {
            System.loadLibrary(libraryName+ encodedStrings[14]);
		}else if (sOS.equals(encodedStrings[5])) {
        	System.loadLibrary(libraryName+ encodedStrings[6]);
		}else if (sOS.equals(encodedStrings[7])) {
        	System.loadLibrary(libraryName+ encodedStrings[13]);
		}else if (sOS.equals(encodedStrings[1])) {
        	System.loadLibrary(libraryName+ encodedStrings[4]);
	    }else if (sOS.equals(encodedStrings[0])) {
	        System.loadLibrary(libraryName+ encodedStrings[12]);
		}  
    }  
    private LoadLibrary() {}  
}
