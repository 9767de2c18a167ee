/*
 * Error raised by the common service layer; its code doubles as its message, e.g. CM6001.
 */
package destiny.service.common;

import destiny.framework.exception.DestinyException;

/**
 * CM(공통 서비스) 오류
 */
public class DestinyCMException extends DestinyException {

	private static final long serialVersionUID = 1L;

	public DestinyCMException(String errCode) {
		super(errCode);
	}
}
