/*
 * Adapts the project's Logger interface to a log4j logger of the same name. Integer levels are
 * mapped to log4j Levels through a fixed table. The log4j logger is created on first use;
 * configure can then apply a level taken from LoggingConfiguration. The safe* methods concatenate
 * a message and an argument only when the level is enabled, and they still log if the argument's
 * toString throws.
 */
package alrarix.util.logging;

import org.apache.log4j.Level;

/**
 * Default Logger of LoggerFactory: writes through the log4j logger of the same name, so the
 * log4j appenders (DailyFileAppender, DBAppender) and the MDC values of LogContext apply.
 */
public class SimpleLoggerImpl implements Logger
{
    /**
     * Passed to log4j as the wrapper's class name, so log4j reports the caller of this class as
     * the log location.
     */
    private static final String FQCN = SimpleLoggerImpl.class.getName();
    /**
     * Integer levels index this table, so every level passed in must lie between 0 and 5. Any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = {Level.ALL, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL};

    private String name;
    /**
     * Filled on first use by log(). Being transient, it is rebuilt from name after
     * deserialization.
     */
    private transient org.apache.log4j.Logger log;

    public SimpleLoggerImpl(String name)
    {
        this.name = name;
    }

    private org.apache.log4j.Logger log()
    {
        if (log == null)
        {
            log = org.apache.log4j.Logger.getLogger(name);
        }
        return log;
    }

    public void setLevel(int level)
    {
        log().setLevel(LEVELS[level]);
    }

    public void configure()
    {
        // A null result leaves the current level in place.
        String level = LoggingConfiguration.getLogLevel(name);
        if (level != null)
        {
            // Level.toLevel falls back to the second argument, the logger's own level, when the
            // configured text names no log4j level.
            log().setLevel(Level.toLevel(level, log().getLevel()));
        }
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabledFor(int level)
    {
        return log().isEnabledFor(LEVELS[level]);
    }

    public boolean isDebugEnabled()
    {
        return log().isDebugEnabled();
    }

    private void log(int level, Object message, Throwable throwable)
    {
        log().log(FQCN, LEVELS[level], message, throwable);
    }

    // the argument's toString() may fail; the message is logged anyway
    private void safeLog(int level, String message, Object argument, Throwable throwable)
    {
        // Returning early skips the string concatenation when the level is off.
        if (!isEnabledFor(level))
        {
            return;
        }
        String text;
        try
        {
            // Concatenation calls the argument's toString. A null argument prints as "null"
            // without throwing.
            text = message + argument;
        }
        catch (RuntimeException e)
        {
            // If toString throws, the class name stands in for the argument, so the message is
            // still logged.
            text = message + argument.getClass().getName();
        }
        log(level, text, throwable);
    }

    public void debug(Object message) { log(DEBUG, message, null); }
    public void info(Object message) { log(INFO, message, null); }
    public void warn(Object message) { log(WARN, message, null); }
    public void error(Object message) { log(ERROR, message, null); }
    public void fatal(Object message) { log(FATAL, message, null); }

    public void debug(Object message, Throwable throwable) { log(DEBUG, message, throwable); }
    public void info(Object message, Throwable throwable) { log(INFO, message, throwable); }
    public void warn(Object message, Throwable throwable) { log(WARN, message, throwable); }
    public void error(Object message, Throwable throwable) { log(ERROR, message, throwable); }
    public void fatal(Object message, Throwable throwable) { log(FATAL, message, throwable); }

    public void safeDebug(String message, Object argument) { safeLog(DEBUG, message, argument, null); }
    public void safeDebug(String message, Object argument, Throwable throwable) { safeLog(DEBUG, message, argument, throwable); }
    public void safeInfo(String message, Object argument) { safeLog(INFO, message, argument, null); }
    public void safeInfo(String message, Object argument, Throwable throwable) { safeLog(INFO, message, argument, throwable); }
    public void safeWarn(String message, Object argument) { safeLog(WARN, message, argument, null); }
    public void safeWarn(String message, Object argument, Throwable throwable) { safeLog(WARN, message, argument, throwable); }
    public void safeError(String message, Object argument) { safeLog(ERROR, message, argument, null); }
    public void safeError(String message, Object argument, Throwable throwable) { safeLog(ERROR, message, argument, throwable); }
    public void safeFatal(String message, Object argument) { safeLog(FATAL, message, argument, null); }
    public void safeFatal(String message, Object argument, Throwable throwable) { safeLog(FATAL, message, argument, throwable); }
}
