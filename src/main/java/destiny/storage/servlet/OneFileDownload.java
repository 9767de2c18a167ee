/*
 * Writes one stored object to an HTTP response. It picks the storage server from the object ID, or
 * the default server, then sets the content type, disposition, header size and file length. A TIFF
 * page request is passed to putTiff. Otherwise the request's mode parameter chooses between a
 * length-only reply and streaming the content, either directly from storage or through DRM.
 * m_Request must be set before doFileDownload, which reads that parameter.
 */
package destiny.storage.servlet;

import alrarix.storage.StorageConstants;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.storage.servlet.FileDownload;
import alrarix.util.image.tiff.TIFF;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import alrarix.common.util.MimeType;
import destiny.link.drm.DestinyDRM;
import destiny.service.common.util.ConfigClientUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class OneFileDownload extends FileDownload {

	public static Logger logger = LoggerFactory.getLogger(StorageConstants.STORAGE_LOGGER_NAME);
	/**
	 * Read once at class load, so a configuration change needs a restart; when it is true,
	 * destinyDRM must be set through setDestinyDRM.
	 */
	public static boolean useDRM = ConfigClientUtil.getBoolean("destiny.link.drm.service.destinydrm.use", false);
	
	protected DestinyDRM	destinyDRM = null;
	public void setDestinyDRM(DestinyDRM destinyDRM) {
		this.destinyDRM = destinyDRM;
	}

	protected HttpServletRequest m_Request;
	protected HttpServletResponse m_Response;

	/**
	 * Leaves request and response null; setRequest must be called before doFileDownload.
	 */
	public OneFileDownload() {
		this(null, null);
	}

	public OneFileDownload(PageContext pageContext) {
		this((HttpServletRequest) pageContext.getRequest(), (HttpServletResponse) pageContext.getResponse());
	}

	public OneFileDownload(HttpServletRequest request, HttpServletResponse response) {
		m_Request = request;
		m_Response = response;
	}

	public void setRequest(HttpServletRequest request) {
		m_Request = request;
	}

	public void setResponse(HttpServletResponse response) {
		m_Response = response;
	}

	@Override
	public void doFileDownload(HttpServletResponse res, StorageObject so, String szFileName, String szBrowser, boolean bView)
			throws IOException, StorageException, GeneralSecurityException {
		so.getType();
		long lFileSize = so.getFileLength();
		long lFileID = so.getID();

		// Tries the server encoded in the file ID and falls back to the default server when none
		// is registered.
		RIStorage sp = StorageFactory.getServer(StorageObject.getStorageServerID(lFileID));
		if (sp == null)
			sp = StorageFactory.getDefaultServer();
        
		String szContentType = MimeType.getContentTypeFor(so.getFileName());
		if (szContentType == null || szContentType.length() <= 0)
			szContentType = "application/unknown";
		res.setContentType(szContentType);
		// bView true sends the file inline; false makes the browser save it as an attachment.
		res.setHeader("Content-Disposition", (bView ? "filename=" : "attachment; filename=") + szFileName);
		// The header size is stored on so first, because the TIFF check below reads it back.
		so.setFileHeaderSize(sp.getHeaderSize(so));
		// A non-positive stored length is replaced by the server's size of the file.
		if (lFileSize <= 0)
			lFileSize = sp.getFileSize(so);
			
		if(so.isTiffPage()){
			File file = new File(sp.getFilePath(so));
			// When a page was asked for but the file is not TIFF, the page is cleared so the whole
			// file is sent, and the client is told by the Not-Tiff-Format header.
			if(!TIFF.isTiffFormat(file, so.getFileHeaderSize())){
				so.setPage(null);
				res.addHeader("Not-Tiff-Format", "1");
			}
		}
		
		if(!so.isTiffPage()){
			String mode = m_Request.getParameter(StorageObject.URLPARAM_MODE);			
			// mode=length sends only headers: a zero Content-Length, with the real size in
			// Storage-File-Size.
			if(mode != null && "length".equals(mode)){
				res.addHeader("Content-Length", "0");
				res.addHeader("Storage-File-Size", Long.toString(lFileSize));
				LogContext.put(StorageConstants.STORAGE_LOG_CONTENT_LENGTH, 0);
				return;
			}			
			
			res.addHeader("Content-Length", Long.toString(lFileSize));
			LogContext.put(StorageConstants.STORAGE_LOG_CONTENT_LENGTH, lFileSize);
			
			try{
				if (useDRM) {
					destinyDRM.download(m_Request, res, so);
				} else {
					sp.get(res.getOutputStream(), false, so).isComplete(true);
				}
			}catch(Exception e){
				logger.error(e);
				// Any failure is logged and rethrown as StorageException with the cause kept.
				throw (StorageException)new StorageException("FileDownload Error : " + e.getMessage()).initCause(e);
			}
		}else{
			File file = new File(sp.getFilePath(so));
			putTiff(so, file, res);
		}
	}
}
