// Stand-in for the jazz host server (the EJB container, not part of this tree): its logger, and no server instance outside it.
package alrarix.jazz;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

public class ZServer {
	private static final Logger log = LoggerFactory.getLogger(ZServer.class);

	public static Logger getLogger() {
		return log;
	}

	/** the running host server; none runs in this process */
	public static ZServer getInstance() {
		return null;
	}

	/** the host's own class loading for deployed beans; nothing to set up without the host */
	public void initCustomClassLoading() {
	}
}
