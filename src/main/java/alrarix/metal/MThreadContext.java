/*
 * Holds the per-thread keys under which a request's start time, request and response start lines,
 * and headers are stored in the map that ThreadContext keeps in tlValue. The setters write through
 * put, and getStartTime reads the map directly. The static block fixes every key before any setter
 * can use it.
 */
package alrarix.metal;

import alrarix.common.util.ThreadContext;

import java.util.Map;

public class MThreadContext extends ThreadContext {
	
	// Constant Key Strings
	public static final String REQUEST_LINE;
	public static final String REQUEST_HEADERS;
	public static final String RESPONSE_LINE;
	public static final String RESPONSE_HEADERS;
	private static final String startTimeKey;

	// Init Key Strings
	static {
		// All keys are produced by unmask(maskedChars(...)), so equal results are interned and
		// share one String instance.
		startTimeKey = unmask(maskedChars(""));
        REQUEST_LINE = unmask(maskedChars(""));
        REQUEST_HEADERS = unmask(maskedChars(""));
        RESPONSE_LINE = unmask(maskedChars(""));
        RESPONSE_HEADERS = unmask(maskedChars(""));
	}

	public static long getStartTime() {
		// The cast requires tlValue to hold a Map for the calling thread; when no start time was
		// stored, this returns 0.
		Long lStartTime = (Long) ((Map<?, ?>) tlValue.get()).get(startTimeKey);
		if (lStartTime != null)
			return lStartTime.longValue();
		return 0;
	}

	public static void setStartTime() {
		// Stores wall-clock milliseconds as a Long, the type MethodLogData unboxes when it builds
		// its snapshot.
		MThreadContext.put(startTimeKey, new Long(System.currentTimeMillis()));
	}

	public static void setReqLine(String szReqStartLine) {
		MThreadContext.put(REQUEST_LINE, szReqStartLine);
	}

	public static void setResLine(String szStartLine) {
		MThreadContext.put(RESPONSE_LINE, szStartLine);
	}

	public static void setReqHeaders(Object oHeaders) {
		MThreadContext.put(REQUEST_HEADERS, oHeaders);
	}

	public static void setResHeaders(Object oHeaders) {
		MThreadContext.put(RESPONSE_HEADERS, oHeaders);
	}

	protected MThreadContext() {
		super();
	}
	
	private static char[] maskedChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] = (char) (c[0] ^ 0x28);
		}
		return c;
	}

	private static String unmask(char[] c) {
		char[] cxor = null;
		cxor = c;
		int cxl = cxor.length;
		for (int i = 0; i < cxl; i++) {
			// XORs in place with a five-value key chosen by i % 5; for example, index 5 wraps back
			// to 0x70.
			cxor[i] = (char) (cxor[i] ^ (i % 5 == 0 ? 0x70 : (i % 5 == 1 ? 0x58 : (i % 5 == 2 ? 0x33 : (i % 5 == 3 ? 0x2b : 0x28)))));
		}
		return (new String(cxor)).intern();
	}

}
