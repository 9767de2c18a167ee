/*
 * Writes an exception as a single JSON object with errcode and errmsg; errcode is the
 * DestinyException code, or -1 for any other exception.
 */
package destiny.web.myguard.util;

import destiny.framework.exception.DestinyException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MyGuard 클라이언트에 오류를 MyGuard 응답 형식(JSON errcode/errmsg)으로 보낸다.
 */
public class MyGuardExceptionHandler {

	public static void handleException(HttpServletRequest request, HttpServletResponse response, Exception e) {
		String errCode = e instanceof DestinyException ? ((DestinyException) e).getErrCode() : "-1";
		// Falls back to the class name when the message is null, so escape never receives null.
		String errMsg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		try {
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print("{\"errcode\":\"" + escape(errCode) + "\",\"errmsg\":\"" + escape(errMsg) + "\"}");
		} catch (IOException ioe) {
			// Writer failures are rethrown unchecked, because this method declares no checked
			// exceptions.
			throw new IllegalStateException(ioe);
		}
	}

	private static String escape(String value) {
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled. Other control characters pass through unchanged.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
}
