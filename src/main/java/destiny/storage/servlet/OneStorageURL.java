/*
 * Extends the base storage URL parsing with extra fields: file extension, file OID, history, local
 * share, encoding, client IP, key and an encryption-client flag. When URL encryption is enabled
 * and "encParam" is present, these fields come from the decrypted query string; otherwise they
 * come from plain request parameters. The constructor runs in a fixed order: base parsing, then
 * these fields, then, for the short method only, the base fields are reloaded from the short-URL
 * service by key. Last, status letters for encryption and compression are appended. The short-URL
 * step depends on key and iP already being set by setOneParameter.
 */
package destiny.storage.servlet;

import alrarix.common.util.HttpUtils;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BlobIDCrypt.ICryptor;
import alrarix.storage.servlet.StorageURL;
import alrarix.storage.servlet.URLCryptorFactory;

import alrarix.common.util.StringUtil;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ConfigClientUtil;
import destiny.storage.OneStroageObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class OneStorageURL extends StorageURL {
	
	/**
	 * Both flags are read once when the class is loaded, so every instance shares the same values.
	 */
	static boolean useFileEncryption = ConfigClientUtil.getBoolean("setup.UseFileEncryption", false);
	static boolean useFileCompress = ConfigClientUtil.getBoolean("setup.UseCompressedFile", false);
	
	protected String fileExt = "";
	protected String fileOID = "";
	protected String useHistory = "";
	protected String localShare = "";
	protected String encoding = "";
	protected String iP = "";
	protected String key = "";
	protected String encryptionClient = "";
	
	public OneStorageURL(HttpServletRequest req) throws ServletException
	{
		super(req);
		
		// Must run before setShortUrlParameter, which reads key and iP set here.
		setOneParameter(req);
		
		// short call 사용시 , short url에서 parameter를 꺼내옴.
		if (OneStroageObject.BLOB_SERVLET_SHORT_METHOD.equals(m_szMethod)){
			setShortUrlParameter(req);
		} 
		
		// Runs last so the encryption and compression markers are appended to whatever file status
		// the short-URL step may have loaded.
		setFileEncParameter(req);
	}
	
	public String getFileExt()		{ return fileExt; }
	public String getFileOID()		{ return fileOID; }
	public String getUseHistory()	{ return useHistory; }
	public String getLocalShare()	{ return localShare; }
	public String getEncoding()		{ return encoding; }
	public String getIP()			{ return iP; }
	public String getKey()			{ return key; }
	public String getEncryptionClient()	{ return encryptionClient; }
	
	/**************************************************************************************
	* HTTP Paramter 에서 분산서버관련 파라미터를 셋팅한다.
	* @param req HTTP Servlet Request
	*************************************************************************************/
	public boolean setOneParameter(HttpServletRequest req) {
		// If the base parsing fails, returns false before any field here is assigned, leaving them
		// at their empty-string defaults.
		if ( !super.setParameter(req) )
			return false;
		
		String[] szTemp = null;
		// EncParam(Encrypted URLs)을 이용 여부에 따라 파라미터 추출을 분리한다.
		String szCryptParam = req.getParameter("encParam");		
		// The encrypted path is taken only when URL encryption is globally enabled and encParam is
		// non-empty; otherwise plain parameters are read even if encParam is present.
		if (URLCryptorFactory.getURLCryptUse() && szCryptParam != null && szCryptParam.length() > 0) { 
			String szDecryptParam = "";			
			
			// EncParam Parameter가 추가되어 있을 경우 복호화 작업을 한다.
			ICryptor iCryptor = URLCryptorFactory.getURLCryptor();
			try{
				szDecryptParam = iCryptor.decValue(szCryptParam);
			}catch ( Exception e ){
				// A decryption failure returns false before any field is assigned.
				return false;
			}
				
			Hashtable htParameters = HttpUtils.parseQueryString(szDecryptParam);
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_FILEEXT);
			// Each value is the first element of the array stored for that name; a missing name
			// sets the field to null, not to its initial empty string.
			fileExt = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_FILEOID);
			fileOID = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_USEHISTORY);
			useHistory = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_LOCALSHARE);
			localShare = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_ENCODING);
			encoding = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_IP);
			iP = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_KEY);
			key = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;
			szTemp = (String[])htParameters.get(OneStroageObject.URLPARAM_ENCRYPTIONCLIENT);
			encryptionClient = (szTemp != null && szTemp.length > 0) ? szTemp[0] : null;			
		}else{
			// Missing parameters become null here too.
			fileExt = req.getParameter(OneStroageObject.URLPARAM_FILEEXT);
			fileOID = req.getParameter(OneStroageObject.URLPARAM_FILEOID);
			useHistory = req.getParameter(OneStroageObject.URLPARAM_USEHISTORY);
			localShare = req.getParameter(OneStroageObject.URLPARAM_LOCALSHARE);
			encoding = req.getParameter(OneStroageObject.URLPARAM_ENCODING);
			iP = req.getParameter(OneStroageObject.URLPARAM_IP);
			key = req.getParameter(OneStroageObject.URLPARAM_KEY);
			encryptionClient = req.getParameter(OneStroageObject.URLPARAM_ENCRYPTIONCLIENT);
		}
		
		// With no usable IP parameter (null or empty), the connecting address reported by the
		// container is used instead.
		if ( iP==null || iP.length() <= 0 )
			iP = req.getRemoteAddr();
		
		return true;
	}
	
	/** 
	* ShortUrl을 이용한 다운로드/뷰 호출일 경우 사용되는 키값으로 파라미터 목록을 load하여 셋팅
	* 
	* @param request HttpServletRequest object
	*/
	protected void setShortUrlParameter(HttpServletRequest request) throws ServletException {
		boolean isOneCall = false;		
		// key 파라미터가 없을 경우 예외 처리 
		if(key == null || key.length() == 0) {
			// Thrown rather than returned, so the constructor itself fails for a short call
			// without a key.
			throw new ServletException("request parameter [key] is null!");
		}
		
		// GET 요청일 경우 1회성 short url로 조회.
		if("GET".equals(request.getMethod()))
		{
			// The fourth argument to the short-URL lookup is true only for GET; every other HTTP
			// method passes false.
			isOneCall = true;
		}
		// short url 값을 읽어와서 파라미터 목록을 생성.
		String parameters = CommonServiceUtil.getShortUrlService().getValidShortUrlParameters(key, iP, true, isOneCall); 
		
		// 파싱된 paramter를 다시 셋팅
		Map param = getParameterMap(parameters);
		// Each base field is replaced by the stored value, so a name absent from the stored string
		// sets that field to null and discards what the request carried.
		m_szBLOBType	= (String)param.get(StorageObject.URLPARAM_BLOBTYPE);
        m_szFileStatus	= (String)param.get(StorageObject.URLPARAM_FILESTATUS);
        m_szCustomFileID= (String)param.get(StorageObject.URLPARAM_FILEID);
        m_szMode		= (String)param.get(StorageObject.URLPARAM_MODE);
        m_szBrowser		= (String)param.get(StorageObject.URLPARAM_BROWSER);
        m_szFileName	= (String)param.get(StorageObject.URLPARAM_FILENAME);
        m_szPage		= (String)param.get(StorageObject.URLPARAM_PAGE);
        m_szSessionID	= (String)param.get(StorageObject.URLPARAM_SESSIONID);
        m_szContextName	= (String)param.get(StorageObject.URLPARAM_CONTEXT_NAME);
        m_szJSessionID	= (String)param.get(StorageObject.URLPARAM_JSESSIONID); 
        m_szNoWebView   = (String)param.get(StorageObject.URLPARAM_NOWEBVIEW);
        
        String szStorageID = (String)param.get(StorageObject.URLPARAM_STORAGEID);
        // Storage ID and file size are parsed only when present; a non-numeric value throws
        // NumberFormatException out of the constructor.
        if (szStorageID != null && szStorageID.length() > 0)
            m_nStorageID    = Integer.parseInt(szStorageID);
        
        String szFileSize = (String)param.get(StorageObject.URLPARAM_FILESIZE);
        if (szFileSize != null && szFileSize.length() > 0)
            m_lFileSize     = Long.parseLong(szFileSize);
        
        // 셋팅된 파라미터로 custom file id 설정.
        setCustomFileID();
	}
	
	
	/** 
	* 파일 생성시 encryption 사용 혹은 compression 사용일 경우 
	* 
	* @param request HttpServletRequest object
	*/
	protected void setFileEncParameter(HttpServletRequest request) {
		boolean isEncryptionClient = false;
		String fileStatus = null;
		
		// 업로드 대상이 썸네일이 아닌 경우만 encryption 적용.
		if(useFileEncryption && !StorageObject.OBJECT_TYPE_THUMBNAIL.equals(getBLOBType())) {
			if(StringUtil.isNotEmpty(encryptionClient)) {
				// Boolean.valueOf yields true only for "true" in any letter case, so any other
				// text keeps the server-side "C" marker.
				isEncryptionClient = Boolean.valueOf(encryptionClient).booleanValue();
			}
			
			// encryption 을 client 에서 한것이 아닐 경우
			if(!isEncryptionClient) {
				fileStatus = getFileStatus();
				if(fileStatus == null) {
					fileStatus = "C";
				}else {
					fileStatus += "C";
				}
				
				setFileStatus(fileStatus);
			}
		}
		
		// 업로드 대상이 썸네일이 아닌 경우만 compression 적용.
		if(useFileCompress && !StorageObject.OBJECT_TYPE_THUMBNAIL.equals(getBLOBType())) {
			// The status is re-read after the encryption step, so with both options on, no client
			// encryption and a null status, the result is "C" then "CZ"; a status "A" becomes
			// "ACZ". Thumbnail blob types get neither marker.
			fileStatus = getFileStatus();
			if(fileStatus == null) {
				fileStatus = "Z";
			}else {
				fileStatus += "Z";
			}

			setFileStatus(fileStatus);
		}
	}
	
	/***************************************************************************************
	 * Method Name    : getParameterMap
	 * Method Comment : http get parameter형식의 string을 parsing하여 Map 객체로 변환
	 * @param parameters http get parameter형식의 string
	 * @return parameter key/value 쌍의 Map 객체 
	 ***************************************************************************************/
	protected Map getParameterMap(String parameters) {		
		// Returns an empty map for null or empty input. Each non-empty "&" piece is split on "=",
		// and the second part is used as the value, or null if there is none. A repeated name
		// overwrites the earlier entry.
		Map map = new HashMap();
		String[] paramSets = null;
		String[] param = null;
		
		if(parameters != null && parameters.length() > 0) {
			paramSets = StringUtil.getStringArray(parameters, "&");
			for(int i=0, m=paramSets.length; i < m; i++) {
				if(paramSets[i] != null && paramSets[i].length() > 0) {
					param = StringUtil.getStringArray(paramSets[i], "=");
					map.put(param[0], param.length >= 2?param[1]:null);
				}
			}
		}
		
		return map;
	}

}
