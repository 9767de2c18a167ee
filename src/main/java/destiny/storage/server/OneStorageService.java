/*
 * Storage service whose static initializer runs once when the class loads. It installs
 * OneFileManager as the shared FileManager, loads the server info list, and sets the server ID
 * from a system property.
 */
package destiny.storage.server;

import alrarix.storage.server.FileManager;
import alrarix.storage.server.SSInfoList;
import alrarix.storage.server.StorageService;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

public class OneStorageService extends StorageService {
	public static Logger logger = LoggerFactory.getLogger("logger.StroageServer", "StorageLog");

	static {
		logger.info("\nDestiny Storage Service loading ...");
		FileManager.setInstance(new OneFileManager());
		SSInfoList.getInstance().load();
		// A missing or unparsable property gives server ID 0.
		int nServerID = Integer.getInteger("alrarix.storage.server.StorageServer.ID", 0).intValue();
		FileManager.getInstance().setServerID(nServerID);
	}

	public OneStorageService() {
		super();
	}

	public OneStorageService(String szHost, int nPort) {
	}
}
