/*
 * Builds the public constant text once, at class load, by passing a literal through toChars and
 * then xorToString. Those helpers XOR each char with a key chosen by its position and intern the
 * result.
 */
package alrarix.storage.massstorage.hitachi;

public class StringCipher {

    public final static String text = xorToString(
            toChars(""));
    
    private static char[] toChars(String s) {
		char[] tmp = s.toCharArray();
		
		// 不足两个字符时先调整首字符
		if(tmp.length == 1) {
			tmp[0] ^= 0x42;
		}
		
     	return tmp;
    }
    
    
    private static String xorToString(char[] tmp) {
        // Index i uses key i % 5, so the five keys repeat; for example, index 7 takes key 2, 0x50.
        for (int i = 0, j = tmp.length; i < j; i++) {
            switch (i % 5) {
                case 0:
                    tmp[i] ^= 0x11;
                    break;

                case 1:
                    tmp[i] ^= 0x4D;
                    break;

                case 2:
                    tmp[i] ^= 0x50;
                    break;

                case 3:
                    tmp[i] ^= 0x5C;
                    break;

                default:
                    tmp[i] ^= 0x42;
                    break;
            }
        }
        return new String(tmp).intern();
    }
}
