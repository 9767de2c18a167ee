/*
 * Servlet filter that brackets each request with log context. Before the chain runs it stores the
 * client IP, the start time and, if a session key object is already bound to the thread, the user
 * ID. Afterwards it adds the elapsed time and writes one info line. The context is cleared in
 * finally, so its values never carry over to the next request handled on the same thread.
 */
package destiny.framework.web.loggging;

import alrarix.util.logging.LogConstants;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import destiny.framework.util.WebInfoUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 요청마다 클라이언트, 사용자, 시작 시각을 로그 문맥에 두고, 끝나면 처리 시간과 함께 요청 한 줄을 남긴다.
 */
public class LoggingFilter implements Filter {

	protected static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		long startTime = System.currentTimeMillis();
		LogContext.put(LogConstants.LOG_CONTEXT_KEY_ClientIP, WebInfoUtil.getClientIP(httpRequest));
		LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_StartTime, new Date(startTime));
		// Runs before the chain, so it only sees a session key object that was bound to this
		// thread before the filter started.
		setUserInfo();
		// Set to true only when the chain returns normally. An exception leaves it false, so the
		// log line ends with " failed", and the exception still propagates to the caller.
		boolean success = false;
		try {
			chain.doFilter(request, response);
			success = true;
		} finally {
			// Elapsed milliseconds, e.g. a start at 1000 and an end at 1250 gives 250.
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_ElapseTime, System.currentTimeMillis() - startTime);
			logger.info(httpRequest.getMethod() + " " + httpRequest.getRequestURI() + (success ? "" : " failed"));
			LogContext.getContext().clear();
		}
	}

	/** 요청 사용자를 로그 문맥에 둔다. */
	protected void setUserInfo() throws ServletException {
		SessionKey sessionKey = ContextUtil.getSessionKeyObject();
		if (sessionKey != null) {
			// A session key made without a logged-in user still has an XUser, so this stores a
			// null user ID rather than failing.
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_UserID, sessionKey.getUser().getUserID());
		}
	}

	public void destroy() {
	}
}
