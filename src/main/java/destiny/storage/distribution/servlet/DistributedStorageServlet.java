/*
 * Storage servlet that records file history through a remote service bean and can answer uploads
 * with a redirect. init looks up the storageRemote bean, and addFileHistory forwards to it, so
 * init must run first. When the new duplicate-check setting is on, init also starts the background
 * duplicate checker bean. After an upload, a request can ask to be redirected, carrying the upload
 * response's content type and body as query parameters.
 */
package destiny.storage.distribution.servlet;

import alrarix.storage.StorageObject;
import alrarix.storage.servlet.FileUpload;
import alrarix.storage.servlet.StorageURL;

import destiny.framework.util.ApplicationContextUtil;
import destiny.service.common.util.ConfigClientUtil;
import destiny.storage.OneStroageObject;
import destiny.storage.batch.CheckAndDeleteDuplicatedFile;
import destiny.storage.distribution.service.StorageRemote;
import destiny.storage.servlet.OneStorageServlet;

import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;

public class DistributedStorageServlet extends OneStorageServlet {
	protected StorageRemote storageRemote;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		storageRemote = (StorageRemote) ApplicationContextUtil.getContext().getBean("storageRemote");
		
		// The config default is false, so the checker starts only when the setting is explicitly
		// enabled, once per servlet init.
		if(ConfigClientUtil.getBoolean("alrarix.storage.server.useNewDuplicatedFileCheckModule",false)){
			CheckAndDeleteDuplicatedFile checkAndDeleteDuplicatedFile=(CheckAndDeleteDuplicatedFile)ApplicationContextUtil.getContext().getBean("checkAndDeleteDuplicatedFile");
			checkAndDeleteDuplicatedFile.start();
		}
	}
	
	@Override
	protected void uploadAfter(StorageURL url, FileUpload fileUpload, HttpServletRequest request, HttpServletResponse response, StorageObject so) throws Exception {
		boolean useResponseRedirect = ServletRequestUtils.getBooleanParameter(request, OneStroageObject.URLPARAM_USE_RESPONSE_REDIRECT, false);
		String redirectUrl = null;

		String contentType = null;
		String body = null;

		if (useResponseRedirect) {
			// When a redirect is requested, a missing redirect URL parameter makes Spring throw
			// instead of falling back to the normal response.
			redirectUrl = ServletRequestUtils.getRequiredStringParameter(request, OneStroageObject.URLPARAM_RESPONSE_REDIRECT_URL);

			contentType = this.getUploadResponseContentType(request, response, url, fileUpload, so);
			body = this.getUploadResponseBody(request, response, url, fileUpload, so);

			// The query string is started with "?" here, so the given redirect URL is taken to
			// have none of its own. Only the body is URL-encoded; the content type is appended as
			// is.
			redirectUrl += "?" + OneStroageObject.URLPARAM_CONTENT_TYPE + "=" + contentType;
			redirectUrl += "&" + OneStroageObject.URLPARAM_BODY + "=" + URLEncoder.encode(body, "UTF-8");

			response.sendRedirect(response.encodeRedirectURL(redirectUrl));
		} else {
			super.uploadAfter(url, fileUpload, request, response, so);
		}
	}

	@Override
	protected void addFileHistory(String sessionID, String fileOID, String mode, String blobType, boolean localShare) {
		storageRemote.addFileHistory(sessionID, fileOID, mode, blobType, localShare);
	}
}
