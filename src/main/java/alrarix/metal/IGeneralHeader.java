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

public interface IGeneralHeader {

	// Cache-Control    = "Cache-Control" ":" 1#cache-directive
	public static final String CACHE_CONTROL = "Cache-Control";  // (section 14.9)
	// Connection       = "Connection" ":" 1#(connection-token) 
	public static final String CONNECTION = "Connection";  // (section 14.10)
	// Date             = "Date" ":" HTTP-date
	public static final String DATE = "Date";  // (section 14.18)
	// Pragma           = "Pragma" ":" 1#pragma-directive
	public static final String PRAGMA = "Pragma";  // (section 14.32)
	// Trailer          = "Trailer" ":" 1#field-name
	public static final String TRAILER = "Trailer";  // (section 14.40)
	// Transfer-Encoding= "Transfer-Encoding" ":" 1#transfer-coding
	public static final String TRANSFER_ENCODING = "Transfer-Encoding";  // (section 14.41)
	// Upgrade          = "Upgrade" ":" 1#product
	public static final String UPGRADE = "Upgrade";  // (section 14.42)
	// Via              = "Via" ":" 1#( received-protocol received-by [comment] )
	public static final String VIA = "Via";  // (section 14.45)
	// Warning          = "Warning" ":" 1#warning-value
	public static final String WARNING = "Warning";  // (section 14.46)

}
