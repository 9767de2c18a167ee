/*
 * Holds the numeric message ids used across the storage code and turns them into text from a
 * ResourceBundle that a static initializer loads once. Ids are looked up by their decimal string.
 * Every failure falls back to the fixed text in strings[0] instead of throwing, so callers that
 * build SGException messages always get a non-null string.
 */
package alrarix.storage.sgsp2;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class SGMsgID {
	/**
	 * Null when the bundle failed to load; getMsg then skips the lookup.
	 */
	private static ResourceBundle resources;
	/**
	 * These values serve only as bundle keys, and the text shown for each comes from the bundle.
	 */
	public static final int REGISTER = 0;		//blob 등록
	public static final int CHECKIN = 1;		//blob 체크인
	public static final int CHECKOUT = 2;		//blob 체크아웃
	public static final int COPY = 3;			//blob 복사
	public static final int MOVE = 4;			//blob 이동
	public static final int REMOVE = 5;			//blob 삭제
	public static final int VIEW = 6;			//blob 정보조회
	public static final int DOWNLOAD = 7;		//blob download
	public static final int RECV = 8;			//recieve
	public static final int LOAD_STORAGE_SERVER_SEQUENCE_NUMBER = 9;
	public static final int STORAGE_MANAGER_SERVER_STARTUP = 10;
	public static final int STORAGE_SERVER_STARTUP = 11;
	public static final int CLIENT_CONNECTED = 12;
	public static final int CLIENT_DISCONNECTED = 13;
	public static final int CANT_FILE_FOUND = 14;
	public static final int CANT_FILE_INITIALIZE = 15;
	public static final int SERVER_LIST_FILE_SYNTEX_ERROR = 16;
	public static final int CANT_FOUND_STORAGE_SERVER = 17;
	public static final int CANT_FOUND_DEFAULT_STORAGE_SERVER = 18;
	public static final int OUT_OF_STORAGE_SERVER = 19;
	public static final int IS_NOT_FILE = 20;
	public static final int NETWORK_NOT_CONNECTED = 21;
	public static final int NETWORK_DISCONNECTED = 22;
	public static final int CANT_CREATE_DIRECTORY = 23;
	public static final int CANT_USE_DW1X = 24;
	public static final int CANT_WRITE_SEQUENCE_NUMBER = 25;
	public static final int CANT_LOAD_SEQUENCE_NUMBER = 26;
	public static final int UNSUPPORTED_STORAGE_TYPE = 27;
	public static final int UNKNOWN_PROTOCOL = 28;
	public static final int GATEWAY_SERVER_STARTUP  = 29;
	public static final int NO_SERVER_LIST  = 31;

    private static final String[] strings = {
            decipher(toChars("")),
            decipher(toChars("")),
    };

	static {
		try {
			// A failed load only prints a line to standard error, so class initialization still
			// succeeds.
			resources = ResourceBundle.getBundle(decipher(toChars("")));
		} catch (Exception e) {
			System.err.println(decipher(toChars("")));
		}
	}

	public static String getMsg(int id) {
		// The id becomes its decimal text, so CANT_CREATE_DIRECTORY (23) is looked up under the
		// key "23".
		return getMsg(String.valueOf(id));
	}

	public static String getMsg(String id) {
		String message = strings[0];
		if (resources != null) {
			try {
				// A missing key prints the id and the stack trace to standard error and leaves the
				// fallback text in place.
				message = resources.getString(id);
			}  catch (MissingResourceException ex) {
				System.err.println(strings[1] + id);
				ex.printStackTrace();
			}
		}
		return message;
	}

	//SGMsgID 생성금지
	private SGMsgID() {}

	// 난독화된 문자열을 복원한다
	private static String decipher(char[] value) {
		int __len = value.length;
		for (int i = 0 ; __len > i; i++) {
			switch(i % 5) {
				case 0: value[i] ^= (char) 0x53; break;
				case 1: value[i] ^= (char) 0x62; break;
				case 2: value[i] ^= 0x30; break;
				case 3: value[i] ^= (char) 0x34; break;
				default: value[i] ^= (char) 0x69; break;
			}
		}
		return new String(value).intern();
	}

	private static char[] toChars(String value) {
		char[] __chars = value.toCharArray();
		if (__chars.length == 1) __chars[0] = (char) ( (int) __chars[0] ^ 0x69 );
		return __chars;
	}
}
