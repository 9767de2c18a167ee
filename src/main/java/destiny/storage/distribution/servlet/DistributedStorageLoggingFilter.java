/*
 * Keeps the inherited logging filter but replaces its user-info step with an empty method.
 */
package destiny.storage.distribution.servlet;

import destiny.framework.web.loggging.LoggingFilter;

import javax.servlet.ServletException;

public class DistributedStorageLoggingFilter extends LoggingFilter {
	/**
	 * Disable DMS User session
	 */
	@Override
	protected void setUserInfo() throws ServletException {
	}
}
