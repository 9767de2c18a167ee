/*
 * Gathers shared constants for the storage package: the buffer size, the default server port and
 * storage ID, and the object type codes. It also holds three strings that are built at class load
 * through toXorChars and xorToString.
 */
package alrarix.storage;

public class StorageConstants {

	public static final int BUFFER_SIZE = 65536;

	public static final int STORAGE_SERVER_DEFAULT_PORT = 6500; 
	public static final int DEFAULT_STORAGE_ID = 0;

	// OBJECT
	public static final int ID_TYPE_DOCUMENT = 1;
	/**
	 * The type codes 1, 2 and 4 are distinct single bits, so they can be combined with | and
	 * tested with &.
	 */
	public static final int ID_TYPE_PDF = 2;
	public static final int ID_TYPE_THUMBNAIL = 4;

	public static final String STORAGE_LOGGER_NAME = xorToString(toXorChars(""));

	public static final String STORAGE_LOG_CLIENT_IP = xorToString(toXorChars(""));
	public static final String STORAGE_LOG_CONTENT_LENGTH = xorToString(toXorChars(""));
	
	private static char[] toXorChars( String str ) {
		char[] xorchars = str.toCharArray();
		if( xorchars.length != 1 ) return xorchars;
		else {
			xorchars[0] = (char)(xorchars[0] ^ 79);
		}
		return xorchars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by index mod 5, then interns the
	 * result.
	 */
	private static String xorToString( char[] xorchars ) {
		char[] chars = xorchars;
		for( int i=0, len=chars.length; i < len; i++ )
		{
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 19);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 30);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 99);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 31);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 79);
				break;
			}
		}
		return (new String(chars)).intern();
	}
}
