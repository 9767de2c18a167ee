package alrarix.storage.sgsp2;

import alrarix.common.util.CException;

public class SGException extends CException {

	//Nested
	/** < 예외정보 */
	Exception		m_Exception;

	/**
	 * 생  성 자
	 *
	 * @param strMessage  (String) 메세지
	 *
	 */
	public SGException(String strMessage) {
		//부모생성자 호출
		super(strMessage);
	}

	/**
	 * 생 성 자
	 *
	 * @param strMessage  (String) 메세지
	 * @param iException  (java.lang.Exception) 예외정보
	 *
	 */
	public SGException(String strMessage, Exception iException) {
		//부모생성자 호출
		super(strMessage);
		this.m_Exception = iException;
	}

	public SGException(Exception iException) {
		this(iException.getMessage(), iException);
	}

	/**
	 * 예외정보를 반환한다
	 *
	 * @return  (java.lang.Exception) 예외정보
	 *
	 */
	public Exception getNestedException () {
		return m_Exception;
	}

	/**
	 * 예외정보 추적 출력
	 *
	 */
	@Override
	public void printStackTrace() {
		if (this.m_Exception != null)
			this.m_Exception.printStackTrace();
		else
			super.printStackTrace();
	}
}
