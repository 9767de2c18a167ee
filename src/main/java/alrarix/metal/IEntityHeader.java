/*
 * String constants for the HTTP/1.1 entity header names, spelled exactly as they appear on the
 * wire so they can be used directly when reading or writing headers. HTTP header names are
 * case-insensitive, so received names should be compared with equalsIgnoreCase rather than equals.
 */
package alrarix.metal;

/**
 * <dl>
 * <dt>Server
 * <dd>Metal
 *
 * <dt>SeeAlso
 * <dd>RFC 2616
 * </dl>
 */

public interface IEntityHeader {

	public static final String ALLOW = "Allow";  // (section 14.7)
	public static final String CONTENT_ENCODING = "Content-Encoding";  // (section 14.11)
	public static final String CONTENT_LANGUAGE = "Content-Language";  // (section 14.12)
	public static final String CONTENT_LENGTH = "Content-Length";  // (section 14.13)
	public static final String CONTENT_LOCATION = "Content-Location";  // (section 14.14)
	public static final String CONTENT_MD5 = "Content-MD5";  // (section 14.15)
	public static final String CONTENT_RANGE = "Content-Range";  // (section 14.16)
	public static final String CONTENT_TYPE = "Content-Type";  // (section 14.17)
	public static final String EXPIRES = "Expires";  // (section 14.21)
	public static final String LAST_MODIFIED = "Last-Modified";  // (section 14.29)

}
