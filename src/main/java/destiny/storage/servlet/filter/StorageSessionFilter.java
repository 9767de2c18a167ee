package destiny.storage.servlet.filter;

import alrarix.storage.StorageObject;
import alrarix.storage.servlet.StorageURL;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import destiny.framework.exception.DestinyException;
import alrarix.common.util.StringUtil;
import destiny.framework.util.WebInfoUtil;
import destiny.service.common.DestinyCMException;
import destiny.service.common.session.SessionManagerService;
import destiny.service.common.user.XUser;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ConfigClientUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;
import destiny.service.edm.util.EDMServiceUtil;
import destiny.storage.OneStroageObject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;

/***************************************************************************************
 * 
 * <p>· Program ID    : StorageSessionFilter.java </p>
 * <p>· Program Name  : 컨텐츠스토리지 서비스용 세션 인증 필터 </p>
 ***************************************************************************************/
public class StorageSessionFilter implements Filter {	

	/***************************************************************************************
	 * 설정 Key 값
	 ***************************************************************************************/	
    /** 세션 유효성 체크 파라미터명 */
    protected static final String CHECK_SESSION = "check_session";
    /** 도메인에서 세션 유효성 예외 체크하는 IP 값 */
    protected static final String CHECK_SESSION_EXCEPTION_IP_LIST = "check_session_exception_ip_list";
    /** 사용자 파일 READ 권한 유효성 체크 파라미터명 */
    protected static final String CHECK_READ_PERMISSION = "check_read_permission";
    /** 사용자 파일 READ 권한 예외 체크 IP 값 */
    protected static final String CHECK_READ_PERMISSION_EXCEPTION_IP_LIST = "check_read_permission_exception_ip_list";
    

	protected static final Logger logger = LoggerFactory.getLogger( "StorageServiceLogger" );
    
    protected static String s_SessionKeyName;
    
    
	/***************************************************************************************
	 * CM 설정 Key 값
	 ***************************************************************************************/	
    /** CM 컨텐츠스토리지 세션 유효성 사용 설정 기본값 */
    protected static final String CONFIG_KEY_CHECK_SESSION_USE = "destiny.storage.servlet.filter.storagesessionfilter.check_session.use";
    /** CM 컨텐츠스토리지 세션 유효성 예외 IP 설정 루틴 전용 기본값 */
    protected static final String CONFIG_KEY_CHECK_SESSION_EXCEPTION_IP_LIST = "destiny.storage.servlet.filter.storagesessionfilter.check_session.exception_ip_list";
    /** CM 컨텐츠스토리지 파일 READ 권한 유효성 사용 설정 기본값 */
    protected static final String CONFIG_KEY_CHECK_READ_PERMISSION_USE = "destiny.storage.servlet.filter.storagesessionfilter.check_read_permission.use";
    /** CM 컨텐츠스토리지 파일 READ 권한 예외 IP 설정 루틴 전용 기본값 */
    protected static final String CONFIG_KEY_CHECK_READ_PERMISSION_EXCEPTION_IP_LIST = "destiny.storage.servlet.filter.storagesessionfilter.check_read_permission.exception_ip_list";
    
	
    protected FilterConfig m_FilterConfig;
    /** 세션 유효성 검증 여부 */ 
    protected boolean s_bCheckSession;
    /** 사용자 READ 권한 유효성 검증 여부 */
    protected boolean s_bReadPermission;  
    
    /** 세션 유효성 예외 IP값 리스트*/
    protected String m_SessionExceptionIPList;
    /** 사용자 READ 권한 유효성 예외 IP값 리스트*/
    protected String m_PermissionExceptionIPList;
    
    private SessionManagerService sessionManagerService;


	private static boolean isTargetIP(HttpServletRequest req, String exceptionIPList) {
		// get client ip address....
		String ip = WebInfoUtil.getClientIP(req);

		boolean isTargetIP = true;
		if ( exceptionIPList != null && containsIP(exceptionIPList, ip) ) {
			isTargetIP = false;
			
			logger.info("["+ip+"] current ip is not session check."); 
		}
		return isTargetIP;
	}

	private static boolean containsIP(String ipList, String ip) {
		if ( ip == null || ip.length() == 0 ) {
			return false;
		}
		int idx = ipList.indexOf(ip);
		while ( idx >= 0 ) {
			int end = idx + ip.length();
			if ( (idx == 0 || !isAddressChar(ipList.charAt(idx - 1)))
					&& (end == ipList.length() || !isAddressChar(ipList.charAt(end))) ) {
				return true;
			}
			idx = ipList.indexOf(ip, idx + 1);
		}
		return false;
	}

	private static boolean isAddressChar(char c) {
		return Character.digit(c, 16) >= 0 || c == '.' || c == ':';
	}
	
    public void init(FilterConfig config) throws ServletException {
    	m_FilterConfig = config;

    	//--------------------------------------------------------------------------------
		// 필터에서 처리 되어야 하는 범위는 컨텐츠스토리지 서비스 범위에서 한한다.
		// 따라서 EDMS Servlet 처리와 Storage 관련 세션 처리는 분리한다.
		//--------------------------------------------------------------------------------
		
    	// 1. 세션을 체크 유효성 체크 여부 체크한다.
		String szCheckSession = config.getInitParameter(CHECK_SESSION);
		try{
			if (szCheckSession==null || szCheckSession.length() == 0) {
				szCheckSession = ConfigClientUtil.getString(CONFIG_KEY_CHECK_SESSION_USE);
			}			
			s_bCheckSession = Boolean.valueOf(szCheckSession).booleanValue();
		}catch (Exception e){
        	s_bCheckSession = true;
		}
		
    	// 2. 컨텐츠 파일 READ 접근 권한 유효성 체크 여부 체크한다.
		String szCheckReadPermission = config.getInitParameter(CHECK_READ_PERMISSION);
		try{
			if (szCheckReadPermission==null || szCheckReadPermission.length() == 0){
				szCheckReadPermission = ConfigClientUtil.getString(CONFIG_KEY_CHECK_READ_PERMISSION_USE);
			}
			s_bReadPermission = Boolean.valueOf(szCheckReadPermission).booleanValue();
		}catch (Exception e){
			s_bReadPermission = false;
		}
		
		// 3. 세션 체크 성능 예외 처리 IP 저장
		m_SessionExceptionIPList = config.getInitParameter(CHECK_SESSION_EXCEPTION_IP_LIST);		
		if (m_SessionExceptionIPList == null || m_SessionExceptionIPList.length() == 0) {
			m_SessionExceptionIPList = ConfigClientUtil.getString(CONFIG_KEY_CHECK_SESSION_EXCEPTION_IP_LIST);
		}
		
		// 4. 파일 접근 권한 성능 예외 처리 IP 저장
		m_PermissionExceptionIPList = config.getInitParameter(CHECK_READ_PERMISSION_EXCEPTION_IP_LIST);		
		if (m_PermissionExceptionIPList == null || m_PermissionExceptionIPList.length() == 0) {
			m_PermissionExceptionIPList = ConfigClientUtil.getString(CONFIG_KEY_CHECK_READ_PERMISSION_EXCEPTION_IP_LIST);
		}
		
		// This param to make session key.
		s_SessionKeyName = config.getInitParameter("session.key.prefix");
		
		logger.info("Loading filter : [Storage Session] - check_session="  + s_bCheckSession);
    }

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest  request  = (HttpServletRequest)  servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		// 1-1. CLIENT가 PC(Web, Windows)인 경우 clientType 정보를 설정
		// Context별로 메시지 사용이 가능하도록 설정
		String clientType = ServletRequestUtils.getStringParameter(request, "clientType", "W");
		
		// 모바일일 경우 설정하지 않음.
		if( !WebInfoUtil.isMobile(request) ) {
			ContextUtil.put ( "CLIENT_TYPE", clientType );
		}
		
		// 2. StorageURL을 이용하여 URL 문자열을 해석하고 유효성을 검증
		StorageURL url = null;
		String szMethod = null;
		
		String blobType = null;
		
		// 3. 세션 처리 관련 검증 여부
		boolean checkSession = false;
		boolean dummySession = false;
			
		url = new StorageURL(request);
		szMethod = url.getMethod();
		blobType = url.getBLOBType();
		
		// BLOBType이 문서가 아닌 경우에는 session check를 하지 않음.
		if ( s_bCheckSession == true 
				&& (StorageObject.BLOB_SERVLET_GET_METHOD.equals(szMethod) || StorageObject.BLOB_SERVLET_GET_METHOD1.equals(szMethod) || StorageObject.BLOB_SERVLET_PUT_METHOD.equals(szMethod))
				&& isTargetIP(request, m_SessionExceptionIPList) 				
				&& (StorageObject.OBJECT_TYPE_DOCUMENT.equals(blobType))) {
			checkSession = true;
		}
		
		// short url 경우 더미 세션키 설정
		if( OneStroageObject.BLOB_SERVLET_SHORT_METHOD.equals(szMethod) ) {
			dummySession = true;			
		}
		
		logger.debug("StorageSessionFilter " + request.getRequestedSessionId());
		
		// 4. 처리결과 예외처리 전용 block
		try {		
			// 5. ContetxUtil 내 데이터 셋팅 처리 
			
			// 5-1. 세션 메타 정보(사용자 정보) 초기 null 값 설정
			ContextUtil.setSessionKeyObject(null);	// null parameter : by pass session key validation.
			
			// 5-2. 세션 메타 정보(접근IP 대상) 설정
			ContextUtil.put ( "CLIENT_HOST", request.getRemoteAddr() );
			
			// 6. 세션체크 필요 루틴 처리
			if ( checkSession ) {
				// 6-1. SessionKeyValue 값을 읽어 온다.
				String sessionKeyValue = request.getParameter(StorageObject.URLPARAM_SESSIONID);
				
				// 6-2. SessionKeyValue 값 유효성 검증 
				if (StringUtil.isNotEmpty(sessionKeyValue) == false){
					throw new DestinyCMException("CM1001");
				}
				
				// 6-3. ContentSession Manager를 통하여 파라미터로 부터 session key를 유효성 검증 및 기본 객체 생성(메타정보 세트셋팅수행)
				SessionKey sessionKey = CommonServiceUtil.getSessionManagerService().checkSessionKeyValidation( sessionKeyValue );
				ContextUtil.setSessionKeyObject( sessionKey );
				
				// 6-4. 문서 읽기 권한 체크 유무 구분 처리
				if ( (StorageObject.BLOB_SERVLET_GET_METHOD.equals(szMethod) || StorageObject.BLOB_SERVLET_GET_METHOD1.equals(szMethod))
						&& s_bReadPermission 
						&& isTargetIP(request, m_PermissionExceptionIPList) )
				{
					// 6-5. sessionKey를 통해 현재 접근 중인 사용자가 누구인지 체크 처리
					// 6-5-1. 사용자 조회
					XUser user = sessionKey.getUser();
					// 6-5-2. 요청한 파일 PK값 읽기
					String fileOID = request.getParameter(OneStroageObject.URLPARAM_FILEOID);
					// 6-5-3. 사용자와 파일 PK 값을 통해 접근 권한 유무 체크 여부 결정(getBasicOpCodesByFileOID())
					String[] opCodes = EDMServiceUtil.getDocumentService().getBasicOpCodesByFileOID(fileOID, user);
					boolean hasPermission = false;
					if( opCodes != null) {
						for( int i=0; i<opCodes.length; i++ ) {
							if( "DocReadOPC".equals(opCodes[i]) ) {
								hasPermission = true;
								break;
							}
						}
					}
					
					if( !hasPermission ) {					
						throw new DestinyCMException("CM2001");
					}
				}
			} else {
				// 5-3. short url 경우 더미 세션키 설정 
				if ( dummySession ) {
					ContextUtil.setDummySessionKeyObject( "", request.getRemoteAddr() );
				}				
			}
			
			filterChain.doFilter(request, response);
		}
		// 7. 예외 처리 루틴
		catch (DestinyException e) {
			// 7-1. 파일 접근 권한 관련 오류
			if( "CM2001".equals( e.getErrCode() ) ){
				// 7-2. Warning Header Set 
				response.setHeader("Warning", OneStroageObject.WARNING_CODE_ACCESS_VIOLATION);
			}
			// 7-3. 사용자 세션 관련 오류
			else if( "CM1001".equals( e.getErrCode() ) 
					|| "CM1002".equals( e.getErrCode() ) ){
				// 7-4. Warning Header Set
				response.setHeader("Warning", OneStroageObject.WARNING_CODE_INVALID_SESSION_KEY);
			}
			// 7-5. CM 그외 오류
			else{
				response.setHeader("Warning", "-10000");
			}
			// 7-6. 예외처리 
			throw e;
		} 
		// 8. 후처리 루틴 
		finally{
			// 8-1. 세션키 객체 값 초기화
			ContextUtil.setSessionKeyObject(null);
		}			
	}	
    
    public void destroy() {
    	m_FilterConfig = null;
    }
    
}
