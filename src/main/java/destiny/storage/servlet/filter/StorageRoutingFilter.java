/*
 * Servlet filter that acts only when distributed storage is enabled in configuration. It answers
 * "/route" requests with the host and port of the server holding the requested file. It redirects
 * get and short requests whose file lives on another server to that server's URL with the same
 * query string. Everything else passes down the chain. The target server ID is derived from the
 * numeric file ID, or for short URLs from the file ID inside the stored parameter string, with "0"
 * when none is found.
 */
package destiny.storage.servlet.filter;

import alrarix.storage.StorageConstants;
import alrarix.storage.StorageObject;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;
import alrarix.common.util.StringUtil;
import destiny.service.common.shorturl.XShortUrl;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ConfigClientUtil;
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

public class StorageRoutingFilter implements Filter {
	protected String currentStorageServerId = null;
	/** 스토리지 로직에서 사용할 Logger */
	protected Logger logger = null;
	
	public void init(FilterConfig filterConfig) throws ServletException {
		// Default "0" equals the fallback server ID, so without this setting, requests carrying no
		// file ID stay on this server.
		currentStorageServerId = ConfigClientUtil.getString("alrarix.storage.server.StorageServer.ID", "0");
		logger = LoggerFactory.getLogger(StorageConstants.STORAGE_LOGGER_NAME);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		
		try {
			// The route check comes first, so a "/route" request is never redirected even if it
			// also names a get method.
			if(isTargetResponseStorageRouteInfo(httpServletRequest, httpServletResponse)) {
				responseStorageRouteInfo(httpServletRequest, httpServletResponse);
				return;
			}else if(isTargetSendToDistributedStorageServer(httpServletRequest, httpServletResponse)) {
				sendToDistributedStorageServer(httpServletRequest, httpServletResponse);
				return;
			}
		}catch (Exception e) {
			// Logged, then checked exceptions are rethrown as-is and any other exception is
			// wrapped in a ServletException.
			logger.error(e.getMessage(), e);
			
			if(e instanceof IOException) {
				throw (IOException) e;
			}else if(e instanceof ServletException){
				throw (ServletException) e;
			}else {
				throw new ServletException(e);
			}
		}
		
		// Reached only when neither routing case applies.
		chain.doFilter(request, response);
	}

	public void destroy() {}
	
	protected boolean isTargetSendToDistributedStorageServer(HttpServletRequest request, HttpServletResponse response) {
		String method = null;
		String storageServerId = null;
		
		// The setting is read on every request, not cached in init.
		if(ConfigClientUtil.getBoolean("alrarix.storage.server.useDistributedServer", false)) {
			method = request.getParameter(StorageObject.URLPARAM_METHOD);
	
			if(StorageObject.BLOB_SERVLET_GET_METHOD.equals(method)) {
				storageServerId = getTargetStorageServerId(request);
			}else if(OneStroageObject.BLOB_SERVLET_SHORT_METHOD.equals(method)) {
				storageServerId = getTargetShortStorageServerId(request);
			}else {
				// Methods other than get and short are never redirected.
				return false;
			}
			
			if(!currentStorageServerId.equals(storageServerId)) {
				return true;
			}
		}
		
		return false;
	}
	
	protected boolean isTargetResponseStorageRouteInfo(HttpServletRequest request, HttpServletResponse response) { 
		String servletPath = null;
		
		if(ConfigClientUtil.getBoolean("alrarix.storage.server.useDistributedServer", false)) {
			servletPath = request.getServletPath();
			if(StringUtil.isNotEmpty(servletPath) && servletPath.endsWith("/route")) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void responseStorageRouteInfo(HttpServletRequest request, HttpServletResponse response) {
		String storageServerId = getTargetStorageServerId(request);
		String storageUrl = null;
		String host = null;
		String port = "80";
		String hostPrefix = "://";
		String portPrefix = ":";
		int hostCharIndex = -1;
		
		// For a file on this server nothing is written, yet doFilter still returns without calling
		// the chain.
		if(!currentStorageServerId.equals(storageServerId)) {
			storageUrl = CommonServiceUtil.getConfigurationService().getUploadStorageServerUrl(storageServerId);
			hostCharIndex = storageUrl.indexOf(hostPrefix) + hostPrefix.length();
			host = storageUrl.substring(hostCharIndex, storageUrl.indexOf("/", hostCharIndex));
			
			hostCharIndex = host.indexOf(portPrefix);
			if(hostCharIndex >= 0) {
				port = host.substring((hostCharIndex + portPrefix.length()));
				host = host.substring(0, hostCharIndex);
			}
			
			// Answers with status 501 plus RedirectHostName and RedirectPort headers instead of an
			// HTTP redirect.
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			response.setHeader("RedirectHostName", host);
			response.setHeader("RedirectPort", port);
		}
	}
	
	/**
	 * 파라미터값 중 fie_id값으로 부터 해당 파일이 저장된 스토리지가 어디인지 확인하여 storage server id 값 리턴.
	 * 
	 * @param request
	 * @return
	 */
	protected String getTargetStorageServerId(HttpServletRequest request) {
		String storageFileId = null;
		
		storageFileId = getStorageFileId(request);
		if(StringUtil.isNotEmpty(storageFileId)) {
			// A non-numeric file ID throws NumberFormatException, which doFilter wraps in a
			// ServletException.
			return String.valueOf(StorageObject.getStorageServerID(Long.parseLong(storageFileId)));
		}else {
			return "0";
		}
	}
	
	/**
	 * short url 키로 조회한 파라미터 중 file id 값으로 storage server id 값 리턴.
	 */
	protected String getTargetShortStorageServerId(HttpServletRequest request) {
		String key = request.getParameter(OneStroageObject.URLPARAM_KEY);
		XShortUrl shortUrl = null;
		String parameters = null;
		String storageFileId = null;
		String prefix = null;
		int startPosition = 0;
		
		if(StringUtil.isNotEmpty(key)) {
			shortUrl = CommonServiceUtil.getShortUrlService().getShortUrl(key, true);
			
			if(shortUrl != null) {
				parameters = shortUrl.getParameters();
				prefix = "&" + StorageObject.URLPARAM_FILEID + "=";
				startPosition = parameters.indexOf(prefix) + prefix.length();
				storageFileId = parameters.substring(startPosition, parameters.indexOf("&", startPosition));
				
				if(StringUtil.isNotEmpty(storageFileId)) {
					return String.valueOf(StorageObject.getStorageServerID(Long.parseLong(storageFileId)));
				}
			}
		}
		
		return "0";
	}
	
	protected String getStorageFileId(HttpServletRequest request) {
		String storageFileId = null;
		int indexComma = -1;
		
		storageFileId = request.getParameter(StorageObject.URLPARAM_FILEID);
		if (StringUtil.isNotEmpty(storageFileId)) {
			// Only the first of a comma-separated list is used: "123,456" becomes "123".
			indexComma = storageFileId.indexOf(",");
			if (indexComma >= 0) {
				storageFileId = storageFileId.substring(0, indexComma);
			}
		}
		
		return storageFileId;
	}
	
	protected void sendToDistributedStorageServer(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String storageServerId = null;
		String location = null;
		String queryString = null;
		String method = null;
		
		method = request.getParameter(StorageObject.URLPARAM_METHOD);
		// Only get and short requests reach this method, because the decision method returns false
		// for any other method.
		if(StorageObject.BLOB_SERVLET_GET_METHOD.equals(method)) {
			storageServerId = getTargetStorageServerId(request);
		}else if(OneStroageObject.BLOB_SERVLET_SHORT_METHOD.equals(method)) {
			storageServerId = getTargetShortStorageServerId(request);
		}
		
		location = getStorageServerUrl(storageServerId);
		queryString = request.getQueryString();
		
		if(StringUtil.isNotEmpty(queryString)) {
			location = location + "?" + queryString;
		}
		// Lets the container rewrite the URL, for example to carry a session ID, before
		// redirecting.
		location = response.encodeRedirectURL(location);
		
		response.sendRedirect(location);
	}
	
	protected String getStorageServerUrl(String storageServerId) {
		return CommonServiceUtil.getConfigurationService().getUploadStorageServerUrl(storageServerId);
	}
}
