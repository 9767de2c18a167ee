/*
 * Looks up message texts by numeric or string ID in a ResourceBundle loaded once in the static
 * initializer. getMsg(int) turns the ID into a string and delegates; getMsg(String) returns the
 * bundle text, or a fixed fallback when the bundle failed to load or lacks the key.
 * PROHIBITED_FILE_UPLOADED is the ID FileUpload raises when an upload's extension is rejected.
 */
package alrarix.storage.servlet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * StorageServlet Resource Bundle 관련 컨트롤 유틸 클래스
 * 
 */
public class StorageServletMsgID extends alrarix.storage.StorageMsgID {

	private static ResourceBundle resources;

	public StorageServletMsgID() {

	}
	/**
	 * 금지된 확장자 등록시 발생 오류
	 */
	public final static int PROHIBITED_FILE_UPLOADED = 1001;
	
	static {
		try {
			// automatic read the resources file(locale is the vm setting)
			resources = ResourceBundle.getBundle(StorageServletMsgID.xorToString(toXorChars("")));
		} catch (Exception e) {
			System.err.println(StorageServletMsgID.xorToString(toXorChars("")));
		}
	}

	public static String getMsg(int msgID) {
		return StorageServletMsgID.getMsg(String.valueOf(msgID));
	}

	public static String getMsg(String msgID) {
		if (resources != null) {
			try {
				// A missing key prints the ID and stack trace to standard error and then falls
				// through to the fallback text.
				return resources.getString(msgID);
			} catch (MissingResourceException e) {
				System.err.println(encodedStrings[0] + msgID);
				e.printStackTrace();
			}

		}
		return encodedStrings[1];

	}

    /**
     * simple Encoder
     */
    private static char[] toXorChars(String s) {

        char[] a = s.toCharArray();

        if (a.length == 1) {

            a[0] ^= 0x47;

        }

        return a;

    }
	
	/**
	 * XOR String 을 String 으로 변환
	 * @param strings
	 * @return
	 */
	private static String xorToString(char[] strings){
		
		for (int i = 0, len = strings.length; i < len; i++){ 
			
			// Each character is XORed with one of five keys picked by its index modulo 5, changing
			// the array in place.
			strings[i] = (char)(strings[i] ^ ((char)(i % 5 > 3 ? 71 :i % 5 > 2 ?90 : i % 5 > 1 ? 22 : i % 5 > 0 ? 34 : 32)));
			
		}
		return new String(strings).intern();
		
	}    
	
	private final static String[]      encodedStrings = {
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
	};

}
