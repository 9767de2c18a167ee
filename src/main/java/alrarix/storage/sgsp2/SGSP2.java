/*
 * Protocol constants: a version byte, the field separator character that SGSocket writes after
 * every field, result codes and message type codes.
 */
package alrarix.storage.sgsp2;

public class SGSP2 {
	public static final byte VERSION = 2;
	public static final int FIELD_SEPARATOR = 1;
	public static final int RESULT_SUCCEED = 5;
	public static final int RESULT_FAILED = 6;

	//Ping Message
	public static final int PING = 9;

	//Storage Server List Message
	public static final int GET_SERVER_COUNT = 2;
	public static final int GET_SERVER_ITEM = 3;
	/**
	 * GET_SERVER_ITEM and GET_SERVER_ITEMS share the value 3, so a switch cannot give them
	 * separate case labels.
	 */
	public static final int GET_SERVER_ITEMS = 3;

	//Blob Request Message
	public static final int BLOB_REGISTER = 10;
	public static final int BLOB_CHECKIN = 11;
	public static final int BLOB_CHECKOUT = 12;
	public static final int BLOB_REMOVE = 13;
	public static final int BLOB_COPY = 15;
	public static final int BLOB_VIEW = 16;

	//Blob Send Message
	public static final int BLOB_DOWNLOAD_FILE = 30;

	//Blob Recv Message
	public static final int BLOB_RECV_FILE = 32;
}
