/*
 * Static facade: every lookup delegates to the LoggerFactoryImpl singleton, which is fetched again
 * on each call.
 */
package alrarix.util.logging;

public class LoggerFactory {
	private static LoggerFactoryImpl getImpl() {
		return LoggerFactoryImpl.getInstance();
	}

	public static Logger getBootLogger() {
		return getImpl().getBootLogger();
	}

	public static Logger getDefaultLogger() {
		return getImpl().getDefaultLogger();
	}

	public static Logger getLogger(Class clazz) {
		// Uses the fully qualified class name; a null class throws NullPointerException here.
		return getImpl().getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return getImpl().getLogger(name);
	}

	public static Logger getLogger(String propertyName, String defaultName) {
		// The system property names the logger, and defaultName is used when the property is
		// unset.
		return getLogger(System.getProperty(propertyName, defaultName));
	}
}
