/*
 * Unchecked business error that carries an error code besides its message; with the one-argument
 * constructor the code also becomes the message, e.g. CM1002.
 */
package destiny.framework.exception;

/**
 * destiny 업무 오류. 오류 코드(예: CM1001)를 가진다.
 */
public class DestinyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String errCode;

	public DestinyException(String errCode) {
		this(errCode, errCode);
	}

	public DestinyException(String errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
