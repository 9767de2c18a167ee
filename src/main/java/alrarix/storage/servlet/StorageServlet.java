/*
 * Receives storage HTTP requests, parses each into a StorageURL and dispatches on its method name
 * to download, upload, ping or storage-server operations performed on a StorageObject. init must
 * run first: it copies servlet init parameters into JVM system properties, reads settings back
 * from them and points StorageFactory at a host and port. Any failure during a request becomes a
 * numeric error code in a response header plus a ServletException. Subclasses extend the behaviour
 * through the protected hooks getProxyFile, chained_method_call, getResultHeader and
 * getAdditionalInfo. The text the servlet uses comes from an indexed string table built when the
 * class loads.
 */
package alrarix.storage.servlet;

import alrarix.common.util.IOUtils;
import alrarix.common.util.Utils;
import alrarix.common.util.VirusException;
import alrarix.storage.ClientInfo.CheckClientInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BLOBManager;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*  StorageServlet는 기본적으로 들어오는 요청을 처리하여 BLOB Storage 모듈에 넘겨주는 역할을 수행한다.
*/

public class StorageServlet extends HttpServlet {
	/**
	 * Prefix printed before the stored object's ID in the editor-mode upload response, unless the
	 * request supplies its own value; init sets it from a system property with a default.
	 */
	protected static String s_JwEditorDownUrl 	= "";

	protected static String s_prohibitedFileExts 	= "";
	/**
	 * True only when init found a non-empty prohibited-extension property; the list itself is then
	 * held in lower case.
	 */
	protected static boolean s_prohibitedFileExtsFlag 	= false;
	/**
	 * Lower-cased by init so later comparisons can ignore the case of extensions.
	 */
	protected static String s_NoWebViewExts 		= "";

	/**
	 * Name of the request parameter that getDownloadFileName reads to choose the charset for the
	 * requested file name.
	 */
	public static String PARAM_KEY_ENCODING = decodeString(toXorChars(""));

	public StorageServlet() {
	}

	/**
	 * Static, so every instance of this servlet and its subclasses logs through this one logger,
	 * which getLogger returns.
	 */
	protected static Logger logger = LoggerFactory.getLogger(decodeString( toXorChars("") ));

	public static Logger getLogger()
	{
		return logger;
	}

	/**
	 * Built once at class load; every method looks up its header names, property keys, content
	 * types and message text here by index, so the index order must stay fixed.
	 */
	private static final String[] decodedStrings = new String[]
	{
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ),
		decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") ), decodeString( toXorChars("") )
	};
	
	/**
	 * Runs before any request is served; a ServletException thrown here leaves the servlet
	 * unusable.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		logger.info(decodedStrings[41]);
		try {
			// System properties are JVM-wide, so each init parameter copied in below is also
			// visible to other code in the same JVM.
			Enumeration paramNames = config.getInitParameterNames();
			while (paramNames.hasMoreElements()) {
				String key = (String)paramNames.nextElement();
				// One designated parameter names a properties file that IOUtils loads; a failed
				// load is ignored and initialization continues.
				if (key.equals(decodedStrings[36])) {
					try {
						IOUtils.loadProperties(config.getInitParameter(key), true);
					}
					catch (Exception ignore) {}
				} else {

					System.setProperty(key, config.getInitParameter(key));
					logger.info(decodedStrings[29]+key+""+config.getInitParameter(key));
				}
			}

			// The remaining settings are read back from system properties, so they can come from
			// an init parameter, a loaded properties file or the JVM command line.
			s_JwEditorDownUrl = System.getProperty(decodedStrings[35], decodedStrings[40]);

			s_prohibitedFileExts = System.getProperty(decodedStrings[34]);
			if (s_prohibitedFileExts != null && s_prohibitedFileExts.length() > 0) {
				s_prohibitedFileExtsFlag = true;
				s_prohibitedFileExts = s_prohibitedFileExts.toLowerCase();
			}

			// Falls back to a default extension list, so the value is never null when it is
			// lower-cased on the next line.
			s_NoWebViewExts = System.getProperty(decodedStrings[26], decodedStrings[24]);
			s_NoWebViewExts = s_NoWebViewExts.toLowerCase();

			// Supplies a default value only when the property is absent, so a configured value is
			// kept.
			if( System.getProperty(decodedStrings[32]) == null ) {
				System.setProperty(decodedStrings[32], decodedStrings[27]);
			}

			// The server property holds host and port in one string; when it is missing, the
			// default host and port 6500 are used.
			String servers = System.getProperty(decodedStrings[37]);
			String server;
			int port;
			if( servers == null ) {
				server = decodedStrings[23];
				port = 6500;
			} else {
				// Text before the separator becomes the host and text after it the port; a
				// separator missing or at index 0 falls back to the defaults, and a non-numeric
				// port throws NumberFormatException out of init.
				int separatorIndex = servers.indexOf("");
				if( separatorIndex > 0 ) {
					server = servers.substring(0, separatorIndex);
					port = Integer.parseInt(servers.substring(separatorIndex+1));
				} else {
					server = decodedStrings[23];
					port = 6500;
				}
			}
			// A RemoteException raised by these factory calls is turned into a ServletException by
			// the handler below, so init fails.
			StorageFactory.set(server, port);
			StorageFactory.getDefaultServer();

			String rclassName = StorageFactory.getDefaultServer().getClass().getName();
			logger.info(decodedStrings[28]+this.getClass().getName());
			logger.info(decodedStrings[38]+server);
			logger.info(decodedStrings[31]+port);
			logger.info(decodedStrings[25]+rclassName);

			// Init aborts unless this class's name contains the marker entry or the remote server
			// class matches the expected name.
			if( this.getClass().getName().indexOf(decodedStrings[39]) == -1 && !rclassName.equals(decodedStrings[27]) ) {
				logger.error(decodedStrings[33]+rclassName);
				throw new ServletException(decodedStrings[22]);
			}
		} catch( RemoteException e ) {
			logger.error(decodedStrings[30], e);
			throw new ServletException(e);
		}
		logger.info("\n");
	}

	/**
	 * Hook that subclasses can override to parse requests in another way; doGet calls it once per
	 * request.
	 */
	protected StorageURL getStorageURL(HttpServletRequest request) throws ServletException {
		return new StorageURL(request);
	}

	/**
	 * The StorageURL's method name picks the handler, and any method not listed is handed to
	 * method_call.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		try {
			StorageURL su = getStorageURL(req);

			String method = su.getMethod();

			if( method.equals(StorageObject.BLOB_SERVLET_GET_METHOD) || method.equals(StorageObject.BLOB_SERVLET_GET_METHOD1) ||
				method.equals(StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD) ) {
				get(su, req, resp);
			}
			else if( method.equals(StorageObject.BLOB_SERVLET_PROXY_METHOD) ) {
				getProxyFile(su, req, resp);
			}
			else if( method.equals(StorageObject.BLOB_SERVLET_PUT_METHOD) ) {
				put(su, req, resp);
			}
			else if( method.equals(StorageObject.BLOB_SERVLET_PING_METHOD) ) {
				ping(req, resp);
			}
			else {
				method_call(su, req, resp);
			}
		}
		catch( Exception e ) {
			// Maps failures to one code: FILE_NOT_FOUND or SYSTEM_FILE_NOT_FOUND gives -105, a
			// StorageException with ID 0 or any other exception gives -10000, and a
			// SocketException gives -9000.
			int err_id = -10000;
			if(e instanceof StorageException){
				err_id = ((StorageException)e).getERROR_ID();
				if( err_id == StorageMsgID.FILE_NOT_FOUND || err_id == StorageMsgID.SYSTEM_FILE_NOT_FOUND ) {
					err_id = -105;
				} else if( err_id == 0 ) {
					err_id = -10000;
				} 
			}
			if( e instanceof SocketException )
				err_id = -9000;
			// The code is set as a header before the exception is thrown, so a client can read it
			// even though the servlet container produces the error body.
			resp.setHeader(decodedStrings[19], Integer.toString(err_id));
			throw (ServletException)new ServletException(decodedStrings[20] + err_id+"").initCause(e);
		}
	}

	/**
	 * POST gets the same handling as GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Each download builds a new FileDownload for this request and response.
	 */
	protected void get(StorageURL su, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		get(su, new FileDownload(req,resp), req, resp);
	}

	/**
	 * The base class has no proxy support, so every proxy request ends in a StorageException that
	 * doGet turns into error code -10000.
	 */
	protected void getProxyFile(StorageURL su, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		throw new StorageException(this.getClass().getName()+decodedStrings[18]);
	}

	protected void put(StorageURL su, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		put(su, new FileUpload(req, resp), req, resp);
	}

	/**
	 * Builds the StorageObject entirely from the parsed URL, adds extended-BLOB headers when
	 * requested, and then streams the file only if CheckClientInfo allows it.
	 */
	protected void get(StorageURL su, FileDownload fd, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String use_mode = req.getParameter(BLOBManager.EXTENDED_BLOB_USE);
		String module_name = req.getParameter(BLOBManager.EXTENDED_BLOB_MODULE_NAME);
		String base_path = req.getParameter(BLOBManager.EXTENDED_BLOB_BASE_PATH);
		String target_path = req.getParameter(BLOBManager.EXTENDED_BLOB_TARGET_PATH);
	
		long fid = su.getFileID();
		StorageObject so = new StorageObject(fid, StorageObject.getType(su.getBLOBType()), StorageObject.getStatus(su.getFileStatus()));
		so.setSessionID(su.getSessionID());
		so.setContextName(su.getContextName());
		so.addFileHeader(su.getAdditionalProperties());
		so.setFileLength(su.getFileSize());
		so.setPage(su.getPage());
		so.setFileName(su.getFileName());

		so.setJSessionID(su.getJSessionID());

		// The no-web-view flag is added as a header item only when it is non-empty.
		String noWebView = su.getNoWebView();

		if(noWebView != null && noWebView.length() > 0) {
			so.addFileHeaderItem(StorageObject.TAG_NO_WEBVIEW, noWebView);
		}
	
		// Extended mode is matched without regard to case; missing module, base or target path
		// parameters are stored as empty strings rather than null, and the object is marked as
		// having no file header.
		if ( decodedStrings[16].equalsIgnoreCase(use_mode) ) {
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE, decodedStrings[16]);
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_MODULE_NAME, (module_name != null?module_name:""));
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_BASE_PATH, (base_path != null?base_path:""));
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_TARGET_PATH, (target_path != null?target_path:""));
			so.setFileNoHeader();
		}
		// When the client check fails, nothing is written and the response stays empty.
		if (CheckClientInfo.getInstance().checkDownloadable(so)) {
			// The last argument is true only when the URL's mode equals the configured entry.
			fd.doFileDownload(resp, so, getDownloadFileName(req, su), su.getBrowser(), su.getMode().equals(decodedStrings[15]));
		}
	}

	/**
	 * Uploads through FileUpload and then writes a response whose format depends on the object's
	 * header items and a request parameter.
	 */
	protected void put(StorageURL su, FileUpload fu, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String use_mode = req.getParameter(BLOBManager.EXTENDED_BLOB_USE);
		String module_name = req.getParameter(BLOBManager.EXTENDED_BLOB_MODULE_NAME);
		String base_path = req.getParameter(BLOBManager.EXTENDED_BLOB_BASE_PATH);
		String target_path = req.getParameter(BLOBManager.EXTENDED_BLOB_TARGET_PATH);
		StorageObject so = new StorageObject(su.getFileID(), StorageObject.getType(su.getBLOBType()),
				StorageObject.getStatus(su.getFileStatus()));
		if (su.getFileName() != null)
			so.setFileName(su.getFileName());
		// The append-mode header item is added only when the URL carries a value for it.
		if (su.getModeAppend() != null) {
			so.addFileHeaderItem(StorageObject.TAG_MODE_APPEND, su.getModeAppend());
		}
		so.addFileHeader(su.getAdditionalProperties());

		if ( decodedStrings[16].equalsIgnoreCase(use_mode) ) {
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE, decodedStrings[16]);
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_MODULE_NAME, (module_name != null?module_name:""));
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_BASE_PATH, (base_path != null?base_path:""));
			so.addFileHeaderItem(BLOBManager.EXTENDED_BLOB_TARGET_PATH, (target_path != null?target_path:""));
			so.setFileNoHeader();
		}

		try {

			// After this call, fu.m_arrFiles holds one StorageObject for each stored file, and the
			// response below reads from that list.
			fu.doFileUpload( so );
			Iterator it = fu.m_arrFiles.iterator();
			PrintWriter pw = resp.getWriter();
	
			// Editor mode writes only the first uploaded file: a URL given in a header item wins,
			// otherwise the download prefix followed by the file's ID.
			if(so.existsFileHeaderItem(decodedStrings[45])){	//JW_Editore 일경우..
				resp.setContentType(decodedStrings[13]);
				if (it.hasNext()) {
					StorageObject tmpObject = (StorageObject) it.next();
					if(so.existsFileHeaderItem(decodedStrings[49])){
						pw.print(so.getFileHeaderItem(decodedStrings[49]));
					}else{
						pw.print( s_JwEditorDownUrl + tmpObject.getID());
					}
				}
			}
			else {
				String modeFlag = req.getParameter( decodedStrings[42] );
				// Multi-file mode lists every uploaded file with its name, its size fetched from
				// the owning storage server, and its ID.
				if( decodedStrings[44].equals( modeFlag ) ) {

					int idx = 1;
					resp.setContentType( decodedStrings[43] );
					StringBuffer buff = new StringBuffer();
					buff.append( "" );
	
					while (it.hasNext()) {
	
						StorageObject tmpObject = (StorageObject) it.next();
						// Each file's ID encodes which storage server holds it, so sizes are read
						// from that server.
						RIStorage rs = StorageFactory.getServer(StorageObject.getStorageServerID(tmpObject.getID()));
						if( idx > 1 )
							buff.append("");
						buff.append("");
						buff.append( decodedStrings[47] + tmpObject.getFileName() + decodedStrings[48]);
						buff.append( decodedStrings[46] + rs.getFileSize( tmpObject ) + "");
						buff.append( decodedStrings[51] + tmpObject.getID() + "");
						buff.append( "" );
						// Request attributes are numbered from 1 in upload order; for example,
						// three files produce suffixes 1, 2 and 3, each set to that file's ID.
						req.setAttribute( decodedStrings[50]+String.valueOf(idx++), String.valueOf( tmpObject.getID() ) );
					}
					buff.append("");
					pw.println( buff.toString() );
				}
				else {

					// The default mode reports only the first uploaded file, through
					// getResultString, and stores its ID under the attribute with suffix 1.
					int idx = 1;
					resp.setContentType(decodedStrings[13]);
					StorageObject tmpObject = (StorageObject) it.next();
					pw.print(getResultString(tmpObject));

					req.setAttribute( decodedStrings[50]+String.valueOf(idx), String.valueOf( tmpObject.getID() ) );
				}
			}
		} catch (VirusException e) {
			// A virus rejection does not go through doGet's error mapping; it is answered here
			// with HTTP 500.
			logger.error(e.getMessage(),e);
			int errCode = e.getErrCode();
			// An error code of zero sets no header.
			if(errCode != 0) {
				resp.setHeader( decodedStrings[19], Integer.toString(errCode));	
			}
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utils.toString(e));
		} catch( StorageException e ) {
			// Storage and other exceptions are logged and rethrown, so doGet sets the error-code
			// header for them.
			logger.error(e.getMessage(),e);
			throw e;
		} catch( Exception e ) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * Handles administrative methods against the storage server that owns the file, and passes any
	 * unknown method to chained_method_call.
	 */
	protected void method_call(StorageURL su, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, StorageException {
		long fid = su.getFileID();
		StorageObject so = new StorageObject(fid, StorageObject.getType(su.getBLOBType()));
		so.setFileStatus(StorageObject.getStatus(su.getFileStatus()));
		so.addFileHeader(su.getAdditionalProperties());
		so.setFileLength(su.getFileSize());
		so.setPage(su.getPage());
		
		// The server is taken from the server ID encoded in the file ID; when none is found, the
		// default server set up in init is used.
		RIStorage rs = StorageFactory.getServer(StorageObject.getStorageServerID(fid));
		if (rs == null) {
			rs = StorageFactory.getDefaultServer();
		}
	
		String method = su.getMethod();
		if (method.equals(StorageObject.BLOB_SERVLET_COPY_METHOD)) {
			StorageObject thatObj = null;
			Properties types = su.getAdditionalProperties();
			// A PDF copy flag in the additional properties is parsed with Boolean.valueOf, so any
			// value other than true (ignoring case) counts as false.
			if( types.containsKey(StorageServletConstants.METHOD_PARAM_PDF_COPY) ) {
				thatObj = rs.copy( so, Boolean.valueOf((String)types.get(StorageServletConstants.METHOD_PARAM_PDF_COPY)).booleanValue() );
			}else {
				thatObj = rs.copy( so );
			}

			PrintWriter pw = resp.getWriter();

			resp.setContentType(decodedStrings[13]);
			if (thatObj != null) 
				pw.print(thatObj.getID());
		}
		else if (method.equals(StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD)) {
			Properties types = su.getAdditionalProperties();
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			// The new status must be an integer string in the additional properties; the server's
			// result is written back as text.
			pw.print(String.valueOf(rs.changeFileStatus(so, Integer.parseInt((String)types.get(StorageServletConstants.METHOD_PARAM_NEW_FILE_STATUS)))));
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_GET_HEADER_SIZE_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			pw.print(rs.getHeaderSize(so));
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_GET_FILE_SIZE_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			pw.print(rs.getFileSize(so));
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			// The fast size is sent both in a header and in the body.
			long size = rs.getFileSizeFast(so);
			resp.addHeader(decodedStrings[21], Long.toString(size));
			pw.print(size);
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_GET_FILE_PATH_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			pw.print(rs.getFilePath(so));
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_REMOVE_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			pw.print(String.valueOf(rs.remove(so)));
		}
		else if( method.equals(StorageObject.BLOB_SERVLET_REMOVE_PDF_METHOD)) {
			PrintWriter pw = resp.getWriter();
			resp.setContentType(decodedStrings[13]);
			pw.print(String.valueOf(rs.remove(so, true)));
		}
		else {
			// Extension point: subclasses override chained_method_call to add methods, while the
			// base version rejects every method.
			chained_method_call(su, req, resp, so);
		}
	}
	
	/**
	 * getResultString calls this hook and getAdditionalInfo; subclasses override them to change
	 * what an upload response contains.
	 */
	protected String getResultHeader(StorageObject so) {
		return decodedStrings[52];
	}
	
	protected String getAdditionalInfo(StorageObject so) {
		return "";
	}
	
	/**
	 * A null object gives an empty string; otherwise the result is the header, the object's ID and
	 * the additional info, joined by fixed separator entries.
	 */
	protected String getResultString(StorageObject so) throws ServletException, IOException, StorageException {
		if (so == null) {
			return "";
		} else {
			StringBuffer sbuff = new StringBuffer(256);
			sbuff.append(getResultHeader(so)).append(decodedStrings[54]).append(so.getID()).
							append(decodedStrings[53]).append(getAdditionalInfo(so)).append(decodedStrings[55]);
	
			return sbuff.toString();
		}
	}
	
	/**
	 * Reached only for method names that method_call does not handle; the StorageException's
	 * message includes the method name.
	 */
	protected void chained_method_call(StorageURL su, HttpServletRequest req, HttpServletResponse resp, StorageObject so) throws ServletException, IOException, StorageException {
		throw new StorageException( decodedStrings[17] + su.getMethod());
	}
	
	/**
	 * Lets clients check that the servlet answers, without any call to a storage server.
	 */
	protected void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		PrintWriter pw = resp.getWriter();
		resp.setContentType(decodedStrings[13]);
		pw.print(decodedStrings[14]);
	}
	
	/**
	 * Re-encodes the stored file name for the client, depending on which marker entries appear in
	 * a request header; when the first marker is present, the name is returned unchanged.
	 */
	protected String getDownloadFileName(HttpServletRequest request, StorageURL su) throws Exception {

		String hedNm = request.getHeader(decodedStrings[12]);
		String fileName = su.getFileName() != null ? su.getFileName() : "";

		if (hedNm.indexOf(decodedStrings[4]) < 0) {

			String fileCharset = decodedStrings[3];
			String fileCharset_In_Encoding = request.getParameter(PARAM_KEY_ENCODING);
			String outputCharset = System.getProperty(decodedStrings[11], decodedStrings[8]);

			// A value from the encoding parameter replaces the default charset only if it has more
			// than one character, so a single-character value is ignored.
			if(fileCharset_In_Encoding != null && fileCharset_In_Encoding.length() > 1) {
				fileCharset = fileCharset_In_Encoding;
			}
			
			// In this branch, characters above 126 are percent-encoded one at a time, while ASCII
			// characters up to and including '~' are kept; for example, "a" followed by one
			// non-ASCII character keeps "a" and turns the second character into its escaped bytes.
			if (hedNm.indexOf(decodedStrings[7]) > -1) {

				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < fileName.length(); j++) {
						char ch = fileName.charAt(j);

						if( ch > 126){
							sb.append( URLEncoder.encode(""+ch, decodedStrings[5]) );
						}else{
							sb.append(ch);
						}
				}
				fileName = "" + sb.toString() + "";

			} else if (hedNm.indexOf(decodedStrings[0]) > -1) {
				// The other branches take the name's bytes in one charset and decode them as
				// outputCharset, so the browser receives the bytes it expects for the header.
				fileName = "" + new String(fileName.getBytes(decodedStrings[5]), outputCharset) + "";
			} else if (hedNm.indexOf(decodedStrings[2]) > -1) {
				fileName = new String(fileName.getBytes(fileCharset), outputCharset);
			} else if (hedNm.toUpperCase().indexOf(decodedStrings[9]) > -1 && hedNm.indexOf(decodedStrings[1]) > -1 && hedNm.indexOf(decodedStrings[10]) > -1) {
				fileName = new String(fileName.getBytes(fileCharset), outputCharset);
			} else if (hedNm.indexOf(decodedStrings[6]) > -1) {
				fileName = "" + new String(fileName.getBytes(fileCharset), outputCharset) + "";
			} else {
				fileName = "" + new String(fileName.getBytes(fileCharset), outputCharset) + "";
			}
		}

		return fileName;
	}

	/**
	 * Only a string of exactly one character is changed, by XOR with 0x24; longer or empty strings
	 * are returned as their unchanged character array.
	 */
	private static char[] toXorChars(String str)
	{
		char[] chars = str.toCharArray();
		if( chars.length == 1 ) {
			chars[0] ^= 0x24;
		}
		return chars;
	}

	// Unmasks a string by XOR-ing each char with a repeating five-value key.
	private static String decodeString(char[] src)
	{
		// The key depends only on position modulo 5, so for example index 7 uses the key for slot
		// 2, which is 52.
		char c2;
		int keyInd = 0;
		final int keyLen = 5;
		int len = src.length;
		for (int a=0,l=len;a<l;a++)
		{
			c2 = src[a];
			switch(a % keyLen)
			{
				case 0:
					keyInd = 28;
					break;
				case 1:
					keyInd = 115;
					break;
				case 2:
					keyInd = 52;
					break;
				case 3:
					keyInd = 19;
					break;
				default:
					keyInd = 36;
			}
			// The passed array is overwritten in place, so callers must not reuse it.
			src[a] = (char)(c2^keyInd);
		}
		// Interning makes equal table entries share one String instance.
		return new String(src).intern();
	}
}
