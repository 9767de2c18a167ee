/*
 * Serves storage uploads and downloads over HTTP by extending the storage servlet with this
 * system's URL parsing, response formats, filename encoding and history recording. init copies the
 * servlet parameters into system properties, points the storage factory at the master storage
 * server, checks the proxy class and loads the GET filename charset into static fields that
 * getFileName reads later. Uploads go from put through a FileUpload into uploadAfter, which writes
 * a body in the format chosen by the ResultType parameter. Downloads go from doGet or the
 * inherited dispatch into get, which sets a cookie, may answer an empty dummy response, records
 * view or download history and then streams the file through a FileDownload. handleException sends
 * failures either to the MyGuard handler or to a forwarded error page, or rethrows them as a
 * ServletException.
 */
package destiny.storage.servlet;

import alrarix.common.util.VirusException;
import alrarix.storage.ClientInfo.CheckClientInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BLOBManager;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.storage.servlet.FileDownload;
import alrarix.storage.servlet.FileUpload;
import alrarix.storage.servlet.StorageServlet;
import alrarix.storage.servlet.StorageServletMsgID;
import alrarix.storage.servlet.StorageURL;

import destiny.framework.exception.DestinyException;
import destiny.framework.util.ApplicationContextUtil;
import alrarix.common.util.StringUtil;
import destiny.framework.util.WebInfoUtil;
import destiny.service.common.DestinyCMException;
import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ConfigClientUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;
import destiny.storage.OneStroageObject;
import destiny.web.myguard.util.MyGuardExceptionHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.util.HtmlUtils;

public class OneStorageServlet extends StorageServlet {

	/**
	 * Request parameter naming the charset getFileName uses when it encodes the filename; values
	 * of one character or fewer are ignored and UTF-8 is used instead.
	 */
	public static String PARAM_KEY_ENCODING = "encoding";

	/**
	 * Request parameter that selects the upload response format: "json", "myguard", or anything
	 * else for XML. It also routes failures in handleException.
	 */
	public static final String PARAM_KEY_RESULT_TYPE = "ResultType";
	public static final String PARAM_VALUE_RESULT_TYPEMYGUARD = "myguard";

	private static final long serialVersionUID = 6209200616410237065L;

	/**
	 * Spring bean names looked up when handling a request; if the context is missing or has no
	 * such bean, a new OneFileDownload or OneFileUpload is built for the request.
	 */
	private static final String BEAN_ID_FILE_DOWNLOAD = "fileDownload";
	private static final String BEAN_ID_FILE_UPLOAD = "fileUpload";

	// get method 로 보내온 한글인코딩 데이터를 utf-8 로 변환할지 여부
	private static boolean getMethodEncoding = false;
	/**
	 * Charset read from the destiny.storage.servlet.get.charset setting in init; a null or empty
	 * value leaves getMethodEncoding false.
	 */
	private static String getMethodEncodingCharset = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		logger.info("Loading OneStorageServlet ...\n");
		logger.info("logger Class : " + logger.getClass().getName());

		try {
			// Every init parameter becomes a JVM-wide system property, so the storage classes read
			// later in this method can see values set in web.xml.
			Enumeration params = config.getInitParameterNames();

			while (params.hasMoreElements()) {
				String szParam = (String) params.nextElement();
				System.setProperty(szParam, config.getInitParameter(szParam));

				logger.info("[StorageServlet Property] " + szParam + "="
						+ config.getInitParameter(szParam));
			}

			// These two blocks only log which upload and download classes put and get will use;
			// they do not create them.
			if (ApplicationContextUtil.getContext() != null
					&& ApplicationContextUtil.getContext().containsBean(
							BEAN_ID_FILE_UPLOAD)) {
				logger.info("[StorageServlet Upload Class] "
						+ ApplicationContextUtil.getContext()
								.getBean(BEAN_ID_FILE_UPLOAD).getClass()
								.getName());
			} else {
				logger.info("[StorageServlet Upload Class] "
						+ OneFileUpload.class.getName());
			}

			if (ApplicationContextUtil.getContext() != null
					&& ApplicationContextUtil.getContext().containsBean(
							BEAN_ID_FILE_DOWNLOAD)) {
				logger.info("[StorageServlet Download Class] "
						+ ApplicationContextUtil.getContext()
								.getBean(BEAN_ID_FILE_DOWNLOAD).getClass()
								.getName());
			} else {
				logger.info("[StorageServlet Download Class] "
						+ OneFileDownload.class.getName());
			}

			// Defaults the storage proxy only when neither an init parameter nor anything else has
			// set it already.
			if (System.getProperty("alrarix.storage.server.StorageProxy") == null) {
				System.setProperty("alrarix.storage.server.StorageProxy",
						"destiny.storage.server.OneStorageService");
			}

			String szStorageURL = System
					.getProperty("alrarix.masterStorageServer");
			String szStorageServer = "127.0.0.1";
			int nStoragePort = 6500;

			if (szStorageURL != null) {
				int nPos = szStorageURL.indexOf(":");

				if (nPos > 0) {
					szStorageServer = szStorageURL.substring(0, nPos);
					nStoragePort = Integer.parseInt(szStorageURL
							.substring(nPos + 1));
				}
			}

			// The server address must be set before getDefaultServer is called, because that call
			// decides the proxy class that is checked below.
			StorageFactory.set(szStorageServer, nStoragePort);

			StorageFactory.getDefaultServer();

			String szProxyClassName = StorageFactory.getDefaultServer()
					.getClass().getName();

			logger.info("\tStorage Servlet : " + this.getClass().getName());
			logger.info("\tStorage Server : " + szStorageServer);
			logger.info("\tStorage Port   : " + nStoragePort);
			logger.info("\tStorage Proxy : " + szProxyClassName);

			// The proxy class is enforced only when this servlet's class name lacks "Proxy". Any
			// other proxy class stops initialisation with a ServletException.
			if (this.getClass().getName().indexOf("Proxy") == -1
					&& !(szProxyClassName
							.equals("destiny.storage.server.OneStorageService"))) {
				logger.error("[ERROR] StorageServlet ProxyClass Error : "
						+ szProxyClassName);
				throw new ServletException(
						"OneStorageServlet must have destiny.storage.server.OneStorageService as StorageProxy Class\n Check Config File(the web.xml)");
			}

			// Sets the static re-decoding switch that getFileName reads on every download.
			getMethodEncodingCharset = ConfigClientUtil
					.getString("destiny.storage.servlet.get.charset");
			getMethodEncoding = (getMethodEncodingCharset == null || getMethodEncodingCharset
					.length() <= 0) ? false : true;

		} catch (RemoteException e) {
			logger.error("StorageServlet Not Loaded!! \n", e);
			throw new ServletException(e);
		}
		logger.info("\n");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrarix.storage.servlet.StorageServlet#getStorageURL(javax.servlet.http.HttpServletRequest)
	 */
	protected StorageURL getStorageURL(HttpServletRequest req)
			throws ServletException {
		return new OneStorageURL(req);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException {
		try {
			// Requests using the short method are answered here through get. All other methods go
			// to the parent dispatch. Every exception from either path goes to handleException, so
			// none escapes without being handled.
			StorageURL url = getStorageURL(req);

			String method = url.getMethod();

			if (OneStroageObject.BLOB_SERVLET_SHORT_METHOD.equals(method)) {
				this.get(url, req, res);
			} else {
				super.doGet(req, res);
			}
		} catch (Exception e) {
			handleException(req, res, e);
		}

		return;
	}

	/**
	 * get, put 메서드 처리 과정에서 올라온 exception이 doGet 이나 do Post 메서드 내에서 처리되지 않도록 catch를 하여
	 * 적절한 처리가 되도록한다.
	 * 
	 * @param request
	 *            요청 {@link HttpServletRequest}
	 * @param e
	 *            발생하는 exception
	 * @throws ServletException
	 *             {@link ServletException}
	 */
	protected void handleException(HttpServletRequest request,
			HttpServletResponse response, Exception e) throws ServletException {
		// A MyGuard request never throws. Other requests get moveToPage=false. A DestinyException
		// from a short-method request is forwarded to the configured exception page with its
		// message. Any other exception is rethrown as a ServletException, wrapping it when needed.
		boolean isMyGuardRequest = PARAM_VALUE_RESULT_TYPEMYGUARD
				.equals(request.getParameter(PARAM_KEY_RESULT_TYPE));
		if (isMyGuardRequest) {
			handleMyGuardException(request, response, e);
		} else {
			request.setAttribute("moveToPage", Boolean.FALSE.toString());
			if (OneStroageObject.BLOB_SERVLET_SHORT_METHOD
					.equals(request
							.getParameter(StorageObject.URLPARAM_METHOD))
					&& e instanceof DestinyException) {
				try {
					String exceptionUrl = ConfigClientUtil
							.getString("document.shorturl.exception.url");
					request.setAttribute("errorMessage", e.getMessage());
					// A forward that fails with IOException is wrapped in a ServletException, so
					// the caller always sees a ServletException.
					request.getRequestDispatcher(exceptionUrl).forward(request,
							response);
				} catch (IOException ioe) {
					throw new ServletException(ioe);
				}
			} else if (e instanceof ServletException) {
				throw (ServletException) e;
			} else {
				throw (ServletException) new ServletException(
						"StorageServlet Exception").initCause(e);
			}
		}
	}

	/**
	 * MyGuard 요청 처리 중 발생한 예외를 로그로 남기고 MyGuard 응답 형식으로 처리한다.
	 * 
	 * @param request
	 *            요청
	 * @param response
	 *            응답
	 * @param e
	 *            예외
	 */
	protected void handleMyGuardException(HttpServletRequest request,
			HttpServletResponse response, Exception e) {
		// The storage error is converted before it is logged, so the log and the MyGuard response
		// show the same exception.
		e = this.castStorageException(e);
		logger.error(e.getMessage(), e);

		MyGuardExceptionHandler.handleException(request, response, e);
	}

	/**
	 * StorageException 이 Cause 로 Nesting 되어있다면 해당 에러를 DestinyCMException 로 변환한다.
	 * 
	 * @param e
	 *            예외
	 * @return 변환된 예외
	 */
	protected Exception castStorageException(Exception e) {
		// Looks at the exception itself and then only one level of cause. A StorageException
		// nested deeper is not found and is returned unchanged.
		Throwable current = e;
		Throwable cause = null;
		if (current instanceof StorageException) {
			cause = current;
		} else {
			cause = current.getCause();
		}
		// Only the prohibited-file-uploaded error ID is replaced with a DestinyCMException. Every
		// other exception, storage or not, is returned as it was.
		if ((cause instanceof StorageException)
				&& StorageServletMsgID.PROHIBITED_FILE_UPLOADED == ((StorageException) cause).getERROR_ID()) {
			current = new DestinyCMException("CM5080");
		}
		return (Exception) current;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrarix.storage.servlet.StorageServlet#put(alrarix.storage.servlet.StorageURL, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void put(StorageURL url, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		OneFileUpload fu = null;
		// A bean taken from the context is given this request's request and response before use. A
		// new instance gets them through its constructor.
		if (ApplicationContextUtil.getContext() != null
				&& ApplicationContextUtil.getContext().containsBean(
						BEAN_ID_FILE_UPLOAD)) {
			fu = (OneFileUpload) ApplicationContextUtil.getContext().getBean(
					BEAN_ID_FILE_UPLOAD);
			fu.setRequest(req);
			fu.setResponse(res);
		} else {
			fu = new OneFileUpload(req, res);
		}
		this.put(url, fu, req, res);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrarix.storage.servlet.StorageServlet#put(alrarix.storage.servlet.StorageURL, alrarix.storage.servlet.FileUpload, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void put(StorageURL url, FileUpload fu, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// UTF-8 is set on the response before any writer is obtained, so that the upload response
		// body is written with it.
		res.setCharacterEncoding("UTF-8");

		/**
		 * 확장 BLOB 관련 Parameter(EXTENDED_BLOB_USE,EXTENDED_BLOB_MODULE_NAME,EXTENDED_BLOB_BASE_PATH,EXTENDED_BLOB_TARGET_PATH)
		 */
		String szExtendedBlobUse = req
				.getParameter(BLOBManager.EXTENDED_BLOB_USE);
		String szExtednedBlobModuleName = req
				.getParameter(BLOBManager.EXTENDED_BLOB_MODULE_NAME);
		String szExtednedBlobBasePath = req
				.getParameter(BLOBManager.EXTENDED_BLOB_BASE_PATH);
		String szExtednedBlobTargetPath = req
				.getParameter(BLOBManager.EXTENDED_BLOB_TARGET_PATH);

		// ID, Type, Status를 CM 내부 값으로 변경한다.
		long lFileID = url.getFileID();
		// Turns the URL's text type and status into the numeric codes the StorageObject
		// constructor takes.
		byte bFileType = StorageObject.getType(url.getBLOBType());
		int nFileStatus = StorageObject.getStatus(url.getFileStatus());

		StorageObject so = new StorageObject(lFileID, bFileType, nFileStatus);

		if (url.getFileName() != null) {
			so.setFileName(url.getFileName());
		}

		// A positive file ID means an existing file is being replaced, so the header marks the
		// upload as an update. An ID of zero or less is treated as a new file.
		if (lFileID > 0L) {
			so.addFileHeaderItem(
					OneStroageObject.TAG_FLAG_FILE_UPDATE_UPLOAD, "true");
		}

		if (url.getModeAppend() != null) {
			so.addFileHeaderItem(StorageObject.TAG_MODE_APPEND,
					url.getModeAppend());
		}

		// The URL's additional properties are added after the flags above, together with them in
		// the file header.
		so.addFileHeader(url.getAdditionalProperties());

		// EXTENDED_BLOB ADDITIONAL_PROPERTY Settings
		if ("true".equalsIgnoreCase(szExtendedBlobUse)) {
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE, "true");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_MODULE_NAME,
					szExtednedBlobModuleName != null ? szExtednedBlobModuleName
							: "");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_BASE_PATH,
					szExtednedBlobBasePath != null ? szExtednedBlobBasePath
							: "");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_TARGET_PATH,
					szExtednedBlobTargetPath != null ? szExtednedBlobTargetPath
							: "");
			so.setFileNoHeader();
		}

		try {
			// uploadAfter writes the response only after doFileUpload returns normally, so a
			// failed upload never produces a success body.
			fu.doFileUpload(so);

			this.uploadAfter(url, fu, req, res, so);
		} catch (VirusException ve) {
			logger.error(ve.getMessage(), ve);
			// A virus error answers with HTTP 500. When its code is non-zero, the code is also
			// sent as a Warning header. The exception is not rethrown.
			int nErr = ve.getErrCode();
			if (nErr != 0) {
				res.setHeader("Warning", Integer.toString(nErr));
			}
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					alrarix.common.util.Utils.toString(ve));
		} catch (Exception se) {
			// Any other failure is printed and rethrown to the caller.
			se.printStackTrace();
			throw se;
		}
	}

	/**
	 * 파일업로드 이후 실행되는 메서드<br>
	 * response에 content type과 내용을 작성
	 * 
	 * @param url
	 *            : storage url
	 * @param fu
	 *            : 업로드할 FileUpload 객체
	 * @param req
	 *            : request
	 * @param res
	 *            : response
	 * @param so
	 *            : 업로드되는 파일
	 * @throws Exception
	 */
	protected void uploadAfter(StorageURL url, FileUpload fu,
			HttpServletRequest req, HttpServletResponse res, StorageObject so)
			throws Exception {
		PrintWriter out = null;
		// The writer is obtained before the content type is set. The body is then printed as one
		// line.
		out = res.getWriter();

		res.setContentType(getUploadResponseContentType(req, res, url, fu, so));
		out.println(getUploadResponseBody(req, res, url, fu, so));
	}

	/**
	 * 파일업로드에 대한 응답의 content type을 설정
	 * 
	 * @param request
	 *            : request
	 * @param response
	 *            : response
	 * @param url
	 *            : storage url
	 * @param fileUpload
	 *            : 파일업로드 객체
	 * @param so
	 *            : 업로드한 파일
	 * @return : content type 문자열
	 */
	protected String getUploadResponseContentType(HttpServletRequest request,
			HttpServletResponse response, StorageURL url,
			FileUpload fileUpload, StorageObject so) {
		String resultType = null;

		// Checked in this order: the jweditor header gives text/html, then ResultType json gives
		// text/plain, myguard gives JSON with UTF-8, and anything else gives text/xml. This
		// matches the branches in getUploadResponseBody.
		if (so.existsFileHeaderItem("jweditor")) {
			return "text/html";
		}

		resultType = request.getParameter(PARAM_KEY_RESULT_TYPE);
		if ("json".equals(resultType)) {
			return "text/plain";
		} else if (PARAM_VALUE_RESULT_TYPEMYGUARD.equals(resultType)) {
			return "application/json;charset=utf-8";
		}

		return "text/xml";

	}

	/**
	 * 파일업로드에 대한 응답의 body를 설정
	 * 
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @param url
	 *            storage url
	 * @param fileUpload
	 *            파일업로드 객체
	 * @param so
	 *            업로드한 파일
	 * @return 응답메세지
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected String getUploadResponseBody(HttpServletRequest request,
			HttpServletResponse response, StorageURL url,
			FileUpload fileUpload, StorageObject so) throws Exception {
		String resultType = null;

		Iterator iterator = null;
		StorageObject file = null;

		StringBuffer body = null;

		int i = 1;
		RIStorage server = null;

		// The files actually stored are read from the upload's file list. The so argument only
		// carries the request-level headers and ID.
		iterator = fileUpload.m_arrFiles.iterator();
		body = new StringBuffer();

		if (so.existsFileHeaderItem("jweditor")) {
			// 에디터 업로드인 경우 첫 번째 파일의 조회 URL만 응답한다.
			if (iterator.hasNext()) {
				file = (StorageObject) iterator.next();

				// When the request supplied a read URL, it is HTML-escaped and returned. Otherwise
				// the inherited editor download prefix is joined with the file ID.
				if (so.existsFileHeaderItem("jweditor.ImgFileReadUrl")) {
					body.append(HtmlUtils.htmlEscape(String.valueOf(so
							.getFileHeaderItem("jweditor.ImgFileReadUrl"))));
				} else {
					body.append(s_JwEditorDownUrl + file.getID());
				}
			}
		} else {
			resultType = request.getParameter(PARAM_KEY_RESULT_TYPE);
			// Builds a JSON array with one object per file, taking the size from the server that
			// owns the file's ID. For example, two files give
			// [{"name":"a.txt","size":12,"fileID":"101"},{...}], and request attributes FileID1
			// and FileID2 are set for later use.
			if ("json".equals(resultType)) {
				body.append("[");
				while (iterator.hasNext()) {
					file = (StorageObject) iterator.next();
					server = StorageFactory.getServer(StorageObject
							.getStorageServerID(file.getID()));

					// i starts at 1, so the comma goes before every object except the first.
					if (i > 1)
						body.append(",");

					body.append("{");
					body.append("\"name\":\"" + file.getFileName() + "\",");
					body.append("\"size\":"
							+ server.getFileSize(file) + ",");
					body.append("\"fileID\":\"" + file.getID() + "\"");
					body.append("}");
					request.setAttribute("FileID" + String.valueOf(i++),
							String.valueOf(file.getID()));
				}
				body.append("]");
			} else if (PARAM_VALUE_RESULT_TYPEMYGUARD.equals(resultType)) {
				// The MyGuard reply is one fixed success object carrying so's ID, not a per-file
				// list, and it sets no FileID attributes.
				body.append("{");
				body.append("\"errcode\":\"0\",");
				body.append("\"errmsg\":\"정상처리되었습니다.\",");
				body.append("\"UPLOAD_UUID\":\"" + so.getID() + "\"");
				body.append("}");
			} else {
				// The XML reply is the result header for so followed by one content element per
				// stored file. Each file also sets a FileIDn attribute, numbered from 1.
				body.append(getResultHeader(so));
				body.append("<contents>");
				while (iterator.hasNext()) {
					file = (StorageObject) iterator.next();
					body.append(this.getResultString(file));

					request.setAttribute("FileID" + String.valueOf(i++),
							String.valueOf(file.getID()));
				}
				body.append("</contents>");
			}
		}

		return body.toString();
	}

	/**
	 * 실제 다운로드 요청이 아닌 확인용 요청인지 판단한다. 이 경우 download처리를 해주지 않고 돌려 보낸다.
	 * 
	 * @param req
	 * @return boolean 처리되어야 하면 false, 아직 download 되선 안된다면 true
	 */
	protected boolean isDummyCall(HttpServletRequest req) {
		boolean rtn = false;

		try {
			String deviceType = WebInfoUtil.getClientMobileDevice(req);
			String blobType = ServletRequestUtils.getStringParameter(req,
					StorageObject.URLPARAM_BLOBTYPE);

			// On Android phones and tablets, a request with no Referer (or a one-character one) or
			// with BLOB type "tn" is a real download. Any other Android request with a Referer is
			// treated as a dummy call.
			if (deviceType.equals(WebInfoUtil.CONST_AGENT_ANDROID_PHONE)
					|| deviceType.equals(WebInfoUtil.CONST_AGENT_ANDROID_TABLET)) {
				String referer = req.getHeader("Referer");

				// referer 가 없으면 다운로드 처리한다.
				if (referer == null || referer.length() <= 1) {
					rtn = false;
				} else if (blobType.equals("tn")) {
					// blobType 이 tn 인 요청은 다운로드 처리한다.
					rtn = false;
				} else {
					rtn = true;
				}
			} else {
				// 안드로이드가 아닌 경우 HEAD 요청만 dummy call 로 본다.
				if ("HEAD".equalsIgnoreCase(req.getMethod()))
					rtn = true;
			}
		} catch (Exception e) {
			// If the check fails for any reason, the request is treated as a real download rather
			// than refused.
			logger.error("dummy call check error!", e);
			// dummycall 판단에 실패하더라도 토해내버리지 않고 다운로드 처리해야 문제가 없음
			rtn = false;
		}

		return rtn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrarix.storage.servlet.StorageServlet#get(alrarix.storage.servlet.StorageURL, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void get(StorageURL url, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// 파일다운로드 요청시 요청한 파일 ID를 쿠키에 설정한다.
		Cookie blobInfo = new Cookie("blobInfo",
				String.valueOf(url.getFileID()));
		// The cookie is added before the dummy-call check, so even a dummy call receives the
		// requested file ID.
		blobInfo.setPath(ConfigClientUtil
				.getString("cookie.path"));
		res.addCookie(blobInfo);

		if (isDummyCall(req)) {
			// A dummy call gets an empty body of unknown type with zero length and closed output.
			// Nothing is downloaded and no history is recorded.
			res.setContentType("application/unknown");
			res.setContentLength(0);
			res.getOutputStream().close();

			return;
		}

		OneFileDownload fd = null;

		if (ApplicationContextUtil.getContext() != null
				&& ApplicationContextUtil.getContext().containsBean(
						BEAN_ID_FILE_DOWNLOAD)) {
			fd = (OneFileDownload) ApplicationContextUtil.getContext()
					.getBean(BEAN_ID_FILE_DOWNLOAD);
			fd.setRequest(req);
			fd.setResponse(res);
		} else {
			fd = new OneFileDownload(req, res);
		}

		// History is recorded before streaming starts, and its failures are logged inside
		// addFileHistory, so they never stop the download.
		addFileHistory(url, req, res);
		this.get(url, fd, req, res);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrarix.storage.servlet.StorageServlet#get(alrarix.storage.servlet.StorageURL, alrarix.storage.servlet.FileDownload, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void get(StorageURL url, FileDownload fd, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		/**
		 * 확장 BLOB 관련 Parameter(EXTENDED_BLOB_USE,EXTENDED_BLOB_MODULE_NAME,EXTENDED_BLOB_BASE_PATH,EXTENDED_BLOB_TARGET_PATH)
		 */
		String szExtendedBlobUse = req
				.getParameter(BLOBManager.EXTENDED_BLOB_USE);
		String szExtednedBlobModuleName = req
				.getParameter(BLOBManager.EXTENDED_BLOB_MODULE_NAME);
		String szExtednedBlobBasePath = req
				.getParameter(BLOBManager.EXTENDED_BLOB_BASE_PATH);
		String szExtednedBlobTargetPath = req
				.getParameter(BLOBManager.EXTENDED_BLOB_TARGET_PATH);

		// ID, Type, Status를 CM 내부 값으로 변경한다.
		long lFileID = url.getFileID();

		// The type is converted before the duplicate check because PDF files keep their own ID.
		byte bFileType = StorageObject.getType(url.getBLOBType());
		int nFileStatus = StorageObject.getStatus(url.getFileStatus());
		// 중복 파일 체크 모듈 사용 시 연결된 저장소 파일 ID로 바꾼다.
		if (ConfigClientUtil.getBoolean(
				"alrarix.storage.server.useNewDuplicatedFileCheckModule", false)) {
			if (StorageObject.TYPE_PDF != bFileType) {
				lFileID = Long.parseLong(CommonServiceUtil.getStorageFileService()
						.getLinkedStorageFileId(String.valueOf(lFileID)));
			}
		}

		// ID, Type, Status를 CM에 맞게 변경하고 StorageServlet에 보낼 StorageObject를 생성한다.
		StorageObject so = new StorageObject(lFileID, bFileType, nFileStatus);

		// Copies the session, context, properties, size, page, name and JSESSIONID from the URL so
		// the download layer can check access and serve the right page.
		so.setSessionID(url.getSessionID());
		so.setContextName(url.getContextName());
		so.addFileHeader(url.getAdditionalProperties());

		so.setFileLength(url.getFileSize());
		// REQUEST 파라미터로 들어온 file page, name, jsessionID 셋팅
		so.setPage(url.getPage());
		if (url.getFileName() != null) {
			so.setFileName(url.getFileName());
		}
		so.setJSessionID(url.getJSessionID());

		// EXTENDED_BLOB ADDITIONAL_PROPERTY Settings
		if ("true".equalsIgnoreCase(szExtendedBlobUse)) {
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE, "true");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_MODULE_NAME,
					szExtednedBlobModuleName != null ? szExtednedBlobModuleName
							: "");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_BASE_PATH,
					szExtednedBlobBasePath != null ? szExtednedBlobBasePath
							: "");
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_TARGET_PATH,
					szExtednedBlobTargetPath != null ? szExtednedBlobTargetPath
							: "");
			so.setFileNoHeader();
		}

		// 다운로드 가능한 경우에만 파일을 내려보낸다.
		if (CheckClientInfo.getInstance().checkDownloadable(so)) {
			String filename = getFileName(url, fd, req, res);

			fd.doFileDownload(res, so, filename, url.getBrowser(), url
					.getMode().equals("view"));
		}
	}

	protected String getFileName(StorageURL url, FileDownload fd,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The charset comes from the encoding parameter only when it is longer than one character;
		// otherwise UTF-8 is used.
		String szEncoding = req.getParameter(PARAM_KEY_ENCODING);
		String encoding = "UTF-8";
		if (szEncoding != null && szEncoding.length() > 1) {
			encoding = szEncoding;
		}

		String filename = url.getFileName() != null ? url.getFileName() : "";
		// When a GET charset is configured, the name's bytes in that charset are re-decoded as
		// UTF-8 before any browser-specific encoding.
		if (getMethodEncoding) {
			filename = new String(filename.getBytes(getMethodEncodingCharset),
					"UTF-8");
		}

		String userAgent = req.getHeader("User-Agent");
		// With no User-Agent header, the name is returned without quoting or encoding. The branch
		// order matters: a user agent containing several tokens takes the first match, with
		// Android tested before Chrome and MSIE before "rv".
		if (userAgent != null) {
			if (userAgent.matches(".*Android.*")) {
				// For Android, spaces become underscores, the listed symbols are removed, and the
				// result is URL-encoded. For example "my (1).doc" becomes "my_1.doc".
				filename = StringUtil.replace(filename, " ", "_");
				filename = filename
						.replaceAll("[!@#$%^&*<>~`\\{\\}\\[\\]\\(\\)]", ""); // 일부 특수문자
																			// replace
																			// 처리
				filename = URLEncoder.encode(filename, encoding);
			} else if (userAgent.matches(".*(iPhone|iPad).*")) {
				// On iOS the name is re-encoded by reinterpreting its bytes in the chosen charset
				// as ISO-8859-1, and it is not quoted.
				filename = new String(filename.getBytes(encoding),
						"ISO-8859-1");
			} else if (userAgent.contains("MSIE")) {
				// URLEncoder turns spaces into "+", so they are changed to %20. For example "a
				// b.doc" becomes "a%20b.doc".
				filename = URLEncoder.encode(filename, encoding).replaceAll(
						"\\+", "%20");
			} else if (userAgent.contains("Firefox")) {
				filename = "\"" + new String(filename.getBytes(encoding), "ISO-8859-1") + "\"";
			} else if (userAgent.contains("rv")) {
				filename = URLEncoder.encode(filename, encoding).replaceAll(
						"\\+", "%20");
			} else if (userAgent.contains("Chrome")) {
				StringBuffer sb = new StringBuffer();
				// Only characters above '~' are percent-encoded as UTF-8, one char at a time, and
				// ASCII is left as it is. For example "é.txt" becomes "%C3%A9.txt", which is then
				// quoted.
				for (int i = 0; i < filename.length(); i++) {
					char c = filename.charAt(i);
					if (c > '~') {
						sb.append(URLEncoder.encode("" + c, "UTF-8"));
					} else {
						sb.append(c);
					}
				}
				filename = "\"" + sb.toString() + "\"";
			} else if (userAgent.contains("Opera")) {
				// Opera and every other user agent get the quoted ISO-8859-1 reinterpretation used
				// for Firefox.
				filename = "\"" + new String(filename.getBytes(encoding), "ISO-8859-1")
						+ "\"";
			} else {
				filename = "\"" + new String(filename.getBytes(encoding), "ISO-8859-1")
						+ "\"";
			}

		}
		return filename;
	}

	@Override
	protected String getAdditionalInfo(final StorageObject so) {
		// Adds the deduplicated flag only when the duplicate header is exactly the string "true".
		// Otherwise the parent's additional info is returned unchanged.
		final StringBuffer sbAddintionInfo = new StringBuffer(
				super.getAdditionalInfo(so));

		if ("true".equals(so
				.getFileHeaderItem(OneStroageObject.TAG_FLAG_FILE_DUPLICATED))) {
			sbAddintionInfo.append("<deduplicated>true</deduplicated>");
		}
		return sbAddintionInfo.toString();
	}

	protected String getResultString(StorageObject so)
			throws ServletException, IOException, StorageException {
		// A null object adds nothing to the XML. Otherwise a file with ID 101 gives
		// <content><fileid>101</fileid>…</content>, with the additional info inside.
		if (so == null)
			return "";

		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<content><fileid>").append(so.getID()).append("</fileid>").append(getAdditionalInfo(so)).append("</content>");
		return sbResult.toString();
	}

	protected void addFileHistory(StorageURL url, HttpServletRequest request,
			HttpServletResponse response) {
		String sessionID = url.getSessionID();
		String mode = url.getMode();
		String blobType = url.getBLOBType();
		String fileOID = request
				.getParameter(OneStroageObject.URLPARAM_FILEOID);

		String paramUseHistory = request
				.getParameter(OneStroageObject.URLPARAM_USEHISTORY);
		String paramLocalShare = request
				.getParameter(OneStroageObject.URLPARAM_LOCALSHARE);

		// History is recorded by default. Local share is off by default. Boolean.valueOf makes any
		// non-empty value other than "true" (ignoring case) false.
		boolean useHistory = true;
		boolean localShare = false;

		if (StringUtil.isNotEmpty(paramUseHistory)) {
			useHistory = Boolean.valueOf(paramUseHistory);
		}
		if (StringUtil.isNotEmpty(paramLocalShare)) {
			localShare = Boolean.valueOf(paramLocalShare);
		}

		try {
			if (useHistory) {
				// Recording needs a session ID, a file OID, a mode of view or save, and a document
				// or PDF BLOB type. Any other combination is skipped.
				if (StringUtil.isNotEmpty(sessionID)
						&& StringUtil.isNotEmpty(fileOID)) {
					if (("view".equals(mode) || "save"
							.equals(mode))
							&& (StorageObject.OBJECT_TYPE_DOCUMENT
									.equals(blobType) || StorageObject.OBJECT_TYPE_PDF
									.equals(blobType))) {
						String mode_ = request
								.getParameter("Mode_");

						// Mode_ can turn a save into a view. For example, mode "save" with
						// Mode_=view is recorded as a view.
						if ("view".equals(mode)
								|| "view".equals(mode_)) {
							mode = "view";
						}

						addFileHistory(sessionID, fileOID, mode, blobType,
								localShare);
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so the download continues when history recording fails.
			logger.error("Storage addFileHistory fail!", e);
		}
	}

	protected void addFileHistory(String sessionID, String fileOID,
			String mode, String blobType, boolean localShare) {
		SessionKey sessionKey = null;

		// The session key already in the context is reused. Otherwise it is validated from the
		// session ID and stored in the context for later calls. A null key means nothing is
		// recorded.
		sessionKey = ContextUtil.getSessionKeyObject();
		if (sessionKey == null) {
			sessionKey = CommonServiceUtil.getSessionManagerService()
					.checkSessionKeyValidation(sessionID);
			ContextUtil.setSessionKeyObject(sessionKey);
		}

		if (sessionKey != null) {
			// View mode records a view in the file service for documents or in the convert service
			// for PDFs. Any other mode records a download, passing the local-share flag.
			if ("view".equals(mode)) {
				if (StorageObject.OBJECT_TYPE_DOCUMENT.equals(blobType)) {
					// Document Viewer
					CommonServiceUtil.getFileService().addViewHistory(fileOID);
				} else if (StorageObject.OBJECT_TYPE_PDF.equals(blobType)) {
					// Convert Viewer
					CommonServiceUtil.getConvertFileService().addViewHistory(
							fileOID);
				}
			} else {
				if (StorageObject.OBJECT_TYPE_DOCUMENT.equals(blobType)) {
					CommonServiceUtil.getFileService().addDownloadHistory(
							new String[] { fileOID }, localShare);
				} else if (StorageObject.OBJECT_TYPE_PDF.equals(blobType)) {
					CommonServiceUtil.getConvertFileService()
							.addDownloadHistory(fileOID, localShare);
				}
			}
		}
	}

}
