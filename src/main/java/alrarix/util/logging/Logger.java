/*
 * Contract for serializable loggers. Levels are numbered from DEBUG = 1 up to FATAL = 5. Each
 * level has a message form and a message-plus-throwable form, and also safe* forms that take an
 * argument separately from the message string. isEnabledFor takes one of these level numbers.
 */
package alrarix.util.logging;

import java.io.Serializable;

public interface Logger extends Serializable {
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;

	public void debug(Object message);
	public void info(Object message);
	public void warn(Object message);
	public void error(Object message);
	public void fatal(Object message);

	public void debug(Object message, Throwable throwable);
	public void info(Object message, Throwable throwable);
	public void warn(Object message, Throwable throwable);
	public void error(Object message, Throwable throwable);
	public void fatal(Object message, Throwable throwable);

	public boolean isEnabledFor(int level);
	public boolean isDebugEnabled();
	public String getName();

	/**
	 * The argument is passed apart from the message text; how they are combined is left to
	 * implementations.
	 */
	public void safeDebug(String message, Object argument);
	public void safeDebug(String message, Object argument, Throwable throwable);

	public void safeInfo(String message, Object argument);
	public void safeInfo(String message, Object argument, Throwable throwable);

	public void safeWarn(String message, Object argument);
	public void safeWarn(String message, Object argument, Throwable throwable);

	public void safeError(String message, Object argument);
	public void safeError(String message, Object argument, Throwable throwable);

	public void safeFatal(String message, Object argument);
	public void safeFatal(String message, Object argument, Throwable throwable);

	/**
	 * Declared with no parameters, so an implementation must obtain its configuration on its own.
	 */
	public void configure();
}
