/*
 * Holds one DocumentService, created when the class loads and returned by every call.
 */
package destiny.service.edm.util;

import destiny.service.edm.document.DocumentService;

/**
 * EDM 서비스 모음
 */
public class EDMServiceUtil {

	private static final DocumentService documentService = new DocumentService();

	public static DocumentService getDocumentService() {
		return documentService;
	}
}
