package alrarix.storage.sgsp2;

import alrarix.common.util.CException;

public class SGNetException extends CException {

	/**
	 * 생  성 자
	 *
	 * @param strMessage  (String) 메세지
	 *
	 */
	public SGNetException(String strMessage) {
		//부모생성자 호출
		super(strMessage);
	}
}
