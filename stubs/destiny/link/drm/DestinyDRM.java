// Stand-in for the outside DRM library (destiny.link.drm) that packages files on download and unpacks them on upload.
// The library isn't available: this stand-in applies no protection; download sends the stored file as it is, upload keeps it as stored.
package destiny.link.drm;

import alrarix.storage.StorageObject;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DestinyDRM {

	/** 업로드된 파일(so)의 DRM을 푼다. 보호를 하지 않으므로 저장된 그대로 둔다. */
	public void upload(HttpServletRequest req, HttpServletResponse res, StorageObject so) throws Exception {
	}

	/** 파일(so)을 DRM으로 감싸 응답으로 보낸다. 보호 없이 저장된 내용을 보낸다. */
	public void download(HttpServletRequest req, HttpServletResponse res, StorageObject so) throws Exception {
		RIStorage sp = StorageFactory.getServer(StorageObject.getStorageServerID(so.getID()));
		if (sp == null)
			sp = StorageFactory.getDefaultServer();
		sp.get(res.getOutputStream(), false, so).isComplete(true);
	}
}
