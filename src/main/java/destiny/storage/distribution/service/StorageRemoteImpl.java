/*
 * Records view or download history for a stored file, but only once the caller's session is known.
 * The session is taken from the thread context. If the context has none, the given key is
 * validated and the result is stored back in the context. If there is still no session, nothing is
 * recorded.
 */
package destiny.storage.distribution.service;

import alrarix.storage.StorageObject;

import destiny.service.common.util.CommonServiceUtil;
import destiny.service.common.util.ContextUtil;
import destiny.service.common.util.SessionKey;

public class StorageRemoteImpl implements StorageRemote {
	public void addFileHistory(String sessionKey, String fileOID, String mode, String blobType, boolean localShare) {
		SessionKey sessionKeyObject = null;
		sessionKeyObject = ContextUtil.getSessionKeyObject();
		if (sessionKeyObject == null) {
			sessionKeyObject = CommonServiceUtil.getSessionManagerService().checkSessionKeyValidation(sessionKey);
			ContextUtil.setSessionKeyObject(sessionKeyObject);
		}

		if (sessionKeyObject != null) {
			// Any mode other than "view", including null, is treated as a download. Blob types
			// other than document or PDF are ignored in both branches.
			if ("view".equals(mode)) {
				if (StorageObject.OBJECT_TYPE_DOCUMENT.equals(blobType)) {
					CommonServiceUtil.getFileService().addViewHistory(fileOID);
				} else if (StorageObject.OBJECT_TYPE_PDF.equals(blobType)) {
					CommonServiceUtil.getConvertFileService().addViewHistory(fileOID);
				}
			} else {
				if (StorageObject.OBJECT_TYPE_DOCUMENT.equals(blobType)) {
					// The document download call takes an array, so the single ID is wrapped.
					CommonServiceUtil.getFileService().addDownloadHistory(new String[] { fileOID }, localShare);
				} else if (StorageObject.OBJECT_TYPE_PDF.equals(blobType)) {
					CommonServiceUtil.getConvertFileService().addDownloadHistory(fileOID, localShare);
				}
			}
		}

	}
}
