package alrarix.common.util;

import javax.ejb.SessionContext;

public interface ISessionCheck {

	/**
	 *  세션 체크 기능.
	 *
	 * @param  ctx
	 */
	public Object checkSession( SessionContext ctx );

	/**
	 *  프로젝트 그룹 체크.
	 *
	 * @param  oid
	 */
	public Object checkPGroup( long oid );

	/**
	 *  프로젝트 그룹 체크
	 *
	 * @param  oids
	 */
	public Object checkPGroup( long oids[] );

}
