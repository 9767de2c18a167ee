/*
 * String constants for the HTTP/1.1 request header names. They are added to the names inherited
 * from IGeneralHeader, so implementers see both sets through one interface.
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

public interface IRequestHeader extends IGeneralHeader {

	public static final String ACCEPT = "Accept";  // (section 14.1)
	public static final String ACCEPT_CHARSET = "Accept-Charset";  // (section 14.2)
	public static final String ACCEPT_ENCODING = "Accept-Encoding";  // (section 14.3)
	public static final String ACCEPT_LANGUAGE = "Accept-Language";  // (section 14.4)
	public static final String AUTHORIZATION = "Authorization";  // (section 14.8)
	public static final String EXPECT = "Expect";  // (section 14.20)
	public static final String FROM = "From";  // (section 14.22)
	public static final String HOST = "Host";  // (section 14.23)
	public static final String IF_MATCH = "If-Match";  // (section 14.24)
	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";  // (section 14.25)
	public static final String IF_NONE_MATCH = "If-None-Match";  // (section 14.26)
	public static final String IF_RANGE = "If-Range";  // (section 14.27)
	public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since";  // (section 14.28)
	public static final String MAX_FORWARDS = "Max-Forwards";  // (section 14.31)
	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";  // (section 14.34)
	public static final String RANGE = "Range";  // (section 14.35)
	/**
	 * Referer keeps the protocol's own spelling with a single r; changing it would stop it
	 * matching real requests.
	 */
	public static final String REFERER = "Referer";  // (section 14.36)
	/**
	 * TE is all capitals as defined, but received names may differ in case, so compare them with
	 * equalsIgnoreCase.
	 */
	public static final String TE = "TE";  // (section 14.39)
	public static final String USER_AGENT = "User-Agent";  // (section 14.43)

}
