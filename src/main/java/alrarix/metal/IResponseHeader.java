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

public interface IResponseHeader extends IGeneralHeader {

	// Accept-Ranges     = "Accept-Ranges" ":" acceptable-ranges
	public static final String ACCEPT_RANGES = "Accept-Ranges";  // (section 14.5)
	// Age                 = "Age" ":" age-value
	public static final String AGE = "Age";  // (section 14.6)
	// ETag                 = "ETag" ":" entity-tag
	public static final String ETAG = "ETag";  // (section 14.19)
	// Location         = "Location" ":" absoluteURI
	public static final String LOCATION = "Location";  // (section 14.30)
	// Proxy-Authenticate= "Proxy-Authenticate" ":" 1#challenge
	public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";  // (section 14.33)
	// Retry-After         = "Retry-After" ":" ( HTTP-date | delta-seconds )
	public static final String RETRY_AFTER = "Retry-After";  // (section 14.37)
	// Server              = "Server" ":" 1*( product | comment )
	public static final String SERVER = "Server";  // (section 14.38)
	// Vary                 = "Vary" ":" ( "*" | 1#field-name )
	public static final String VARY = "Vary";  // (section 14.44)
	// WWW-Authenticate= "WWW-Authenticate" ":" 1#challenge
	public static final String WWW_AUTHENTICATE = "WWW-Authenticate";  // (section 14.47)

}
