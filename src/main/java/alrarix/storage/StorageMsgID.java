/*
 * Maps numeric message IDs to text from a ResourceBundle whose base name is built at class load.
 * The static block loads the bundle once. If that fails, resources stays null and every getMsg
 * call returns the fallback encodedStrings[0]. Integer IDs become their decimal strings, so a
 * constant such as DISK_FULL = 48 is looked up under the key "48".
 */
package alrarix.storage;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StorageMsgID {

	private static ResourceBundle resources;

	static {
		try {
			resources =
				ResourceBundle.getBundle(
					xorToString(
						toXorChars("")));
		} catch( Exception e) {
			System.err.println(
				xorToString(
					toXorChars("")));
		}
	}

	public static String getMsg(int id)
	{
		return getMsg(String.valueOf(id));
	}

	/**
	 * If the key is absent from the bundle, this prints the key and the stack trace to stderr. It
	 * then falls through to the same fallback that a missing bundle gives.
	 */
	public static String getMsg(String id)
	{
		if (resources != null)
		{
			try {
				return resources.getString(id);
			}
			catch (MissingResourceException e)
			{
				System.err.println(encodedStrings[1] + id);
				e.printStackTrace();
			}
		}   

		return encodedStrings[0];
	} 
		
	// Create no StorageMsgID instance
	protected StorageMsgID() {}

	public static final int INVALID_STORAGEOBJECT_ID_AND_TYPE_PAIR = 1;
	public static final int INVALID_MAGIC_NUMBER = 2;
	public static final int SECRETKEY_NOT_INSTALLED = 3;
	public static final int STORAGE_SERVER_STARTUP = 11;
	public static final int SERVER_LIST_FILE_SYNTEX_ERROR = 16;
	public static final int NO_SERVER_LIST = 31;
	public static final int FILE_NOT_FOUND = 33;
	public static final int SYSTEM_FILE_NOT_FOUND = 34;
	public static final int INVALIDE_STORAGE_SERVER_ID = 35;
	public static final int VIRUS_INFECTED = 44;
	public static final int DIRECTORY_SEQUENCE_OVERFLOW = 45;
	public static final int PDF_OPTION_IS_TURN_OFF = 46;
	public static final int BASE_DIRECTORY_NOT_FOUND = 47;
	public static final int DISK_FULL = 48;
	public static final int TRY_TO_ACCESS_NONE_FILE_HEADER = 51;
	public static final int NO_SUCH_A_HEADER_ITEM = 52;
	public static final int INVALID_FILE_HEADER_ACCESS = 53;

	private static final String[] encodedStrings = {
		xorToString(toXorChars("")),
		xorToString(toXorChars(""))
	};

	private static char[] toXorChars( String str ) {
		char[] xorchars = str.toCharArray();
		if( xorchars.length != 1 ) return xorchars;
		else {
			xorchars[0] = (char)(xorchars[0] ^ 76);
		}
		return xorchars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by index mod 5 and interns the
	 * result. The static block calls it before encodedStrings is initialized, which works because
	 * it reads no static fields.
	 */
	private static String xorToString( char[] xorchars ) {
		char[] chars = xorchars;
		for( int i=0, len=chars.length; i < len; i++ )
		{
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 53);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 85);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 29);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 39);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 76);
				break;
			}
		}
		return (new String(chars)).intern();
	}

}
