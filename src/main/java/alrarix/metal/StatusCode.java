package alrarix.metal;

import org.apache.commons.httpclient.HttpStatus;

/**
 * <dl>
 * <dt>Description
 * <dd>Status-Line of an HTTP response (RFC 2616 section 6.1):
 *     HTTP-Version SP Status-Code SP Reason-Phrase CRLF
 *
 * <dt>Server
 * <dd>Metal
 * </dl>
 */

public class StatusCode {

	public static String getStatusLineWithoutCRLF(int nStatus) {
		String szReason = HttpStatus.getStatusText(nStatus);
		return MConstants.HTTP_VERSION + MConstants.SP + nStatus + MConstants.SP + (szReason == null ? "" : szReason);
	}

	public static String getStatusLine(int nStatus) {
		return getStatusLineWithoutCRLF(nStatus) + MConstants.CRLF;
	}
}
