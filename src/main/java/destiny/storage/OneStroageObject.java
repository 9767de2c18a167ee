/*
 * Holds names that storage requests share, on top of what StorageObject provides: a request method
 * name, file header tag names, URL parameter names and codes sent in the Warning response header.
 */
package destiny.storage;

import alrarix.storage.StorageObject;

/**
 * destiny 스토리지에서 StorageObject에 더해 쓰는 메서드, URL 파라미터, 헤더 태그 이름
 */
public class OneStroageObject extends StorageObject {

	private static final long serialVersionUID = 1L;

	/** short url 키로 다운로드/뷰 하는 메서드 */
	public static final String BLOB_SERVLET_SHORT_METHOD = "short";

	// file header tags
	public static final String TAG_FLAG_FILE_DUPLICATED = "flagFileDuplicated";
	/**
	 * These values are stored as header tag names, so renaming one changes what existing headers
	 * match.
	 */
	public static final String TAG_FLAG_FILE_UPDATE_UPLOAD = "flagFileUpdateUpload";
	public static final String TAG_USE_DEFAULT_IMAGE = "useDefaultImage";

	// url parameters
	public static final String URLPARAM_BODY = "body";
	public static final String URLPARAM_CONTENT_TYPE = "contentType";
	public static final String URLPARAM_ENCODING = "encoding";
	public static final String URLPARAM_ENCRYPTIONCLIENT = "encryptionClient";
	public static final String URLPARAM_FILEEXT = "fileExt";
	public static final String URLPARAM_FILEOID = "fileOID";
	/**
	 * Each value is the literal query parameter name that requests carry.
	 */
	public static final String URLPARAM_IP = "ip";
	public static final String URLPARAM_KEY = "key";
	public static final String URLPARAM_LOCALSHARE = "localShare";
	public static final String URLPARAM_RESPONSE_REDIRECT_URL = "responseRedirectUrl";
	public static final String URLPARAM_USEHISTORY = "useHistory";
	public static final String URLPARAM_USE_RESPONSE_REDIRECT = "useResponseRedirect";

	// "Warning" header codes
	public static final String WARNING_CODE_INVALID_SESSION_KEY = "-10001";
	/**
	 * Codes are negative numeric strings, kept apart from the CM error codes that DestinyException
	 * carries.
	 */
	public static final String WARNING_CODE_ACCESS_VIOLATION = "-10002";
}
