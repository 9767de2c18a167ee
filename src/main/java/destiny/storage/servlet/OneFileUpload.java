/*
 * Parses a multipart/form-data POST into a StorageObject. doFileUpload finds the content length,
 * checks the content type, boundary and first line, then calls doProcessMultipartFileUpload until
 * it returns true. After that it runs the extended BLOB step when so's header requests it, and the
 * DRM upload when enabled. isProhibitedFileType rejects names whose extension is on a configured
 * list.
 */
package destiny.storage.servlet;

import alrarix.common.util.StringUtil;
import alrarix.storage.StorageConstants;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BLOBManager;
import alrarix.storage.servlet.FileUpload;
import alrarix.storage.servlet.MultipartServletInputStream;

import alrarix.util.logging.LogContext;
import destiny.link.drm.DestinyDRM;
import destiny.service.common.util.ConfigClientUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OneFileUpload extends FileUpload {

	/**
	 * Read once at class load; when it is true, destinyDRM must be set before uploads.
	 */
	public static boolean useDRM = ConfigClientUtil.getBoolean("destiny.link.drm.service.destinydrm.use", false);

	protected DestinyDRM	destinyDRM = null;
	public void setDestinyDRM(DestinyDRM destinyDRM) {
		this.destinyDRM = destinyDRM;
	}

	public OneFileUpload() {
	}

	/**
	 * Assigns the request and response fields inherited from FileUpload.
	 */
	public OneFileUpload(HttpServletRequest request, HttpServletResponse response) {
		m_Request = request;
		m_Response = response;
	}

	public void setRequest(HttpServletRequest request) {
		m_Request = request;
	}

	public void setResponse(HttpServletResponse response) {
		m_Response = response;
	}

	/**
	 * Parse HTTP POST request.
	 */
	@Override
	public void doFileUpload(StorageObject so) throws Exception {

		if (m_Request == null)
			throw new IllegalArgumentException("request cannot be null");

		String szContentLength = m_Request.getHeader("Content-Length");
		logger.info("Header Content-Length : " + szContentLength);
		long lContentLength = 0;
		try {
			// The header is parsed as a long to allow bodies over 2 GB. When it is missing or not
			// numeric, parseLong throws and the servlet's int length is used, which is -1 when
			// unknown.
			lContentLength = Long.parseLong(szContentLength);
		} catch (Exception e) {
			lContentLength = m_Request.getContentLength();
		}

		LogContext.put(StorageConstants.STORAGE_LOG_CONTENT_LENGTH, lContentLength);

		String szContentType = m_Request.getContentType();

		if (szContentType == null || !szContentType.toLowerCase().startsWith("multipart/form-data")) {
			throw new IOException("Posted content type isn't multipart/form-data");
		} else {
			String szBoundary = getBoundary(szContentType);

			if (szBoundary == null) {
				throw new IOException(szContentType + "\nSeparation boundary was not specified");
			}

			// The stream is bounded by the boundary and the content length found above.
			MultipartServletInputStream in = new MultipartServletInputStream(m_Request.getInputStream(), szBoundary, lContentLength);
			String szLine = in.readLine();

			if (szLine == null) {
				throw new IOException("Corrupt form data: premature ending");
			}

			// Check that the line we got is a boundary.
			if (!szLine.startsWith(szBoundary.trim())) {
				throw new IOException("Corrupt form data - " + szLine + " : no leading boundary(" + szBoundary + ")");
			}

			boolean bDone = false;

			// Each call consumes input from the shared stream, and the loop ends only when the
			// call returns true.
			while (bDone == false) {
				bDone = doProcessMultipartFileUpload(in, szBoundary, so);
			}
			
			if(bDone == true && StringUtil.VL_TRUE.equals(so.getFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE))){
				processBLOBExtendProcess(so);
			}
			
			// DRM runs after the parts have been written into so.
			if (useDRM) {
				destinyDRM.upload(m_Request, m_Response, so);
			}
		}
	}
	
	@Override
	protected boolean isProhibitedFileType(String fileName) {
		boolean prohibit = false;
		String extList = null;
		String fileExt = null;
				
		// 설정값에 따라 첨부 불가능한 확장자를 체크 한다.
		if (ConfigClientUtil.getBoolean("file.UseFileExtensionCheck", false)) {
			
			fileExt = StringUtil.getFileType(fileName);
			extList = ConfigClientUtil.getString("file.UnableFileExtensions", "").toLowerCase();
			
			if (StringUtil.isNotEmpty(fileExt) && StringUtil.isNotEmpty(extList)){
				extList = "," + StringUtil.replace(extList, " ", "") + ",";
				fileExt = "," + StringUtil.replace(fileExt.toLowerCase(), " ", "") + ",";
				if (extList.indexOf(fileExt) >= 0)
					prohibit = true;
			}
		}
		return prohibit;
	}
}
