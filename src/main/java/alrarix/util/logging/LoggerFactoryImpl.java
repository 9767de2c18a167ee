/*
 * Hands out Logger objects by name through one shared factory instance. On a cache miss it asks
 * LoggingConfiguration for the logger class, builds an instance by reflection with the name as its
 * only argument, calls configure on it and caches it. A lazily built boot logger records each of
 * these steps, and it is returned in place of any logger whose creation fails. The default logger
 * is fetched through the same getLogger path under a fixed name.
 */
package alrarix.util.logging;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class LoggerFactoryImpl
{
    /**
     * Built eagerly at class load; with the constructor private, getInstance always returns this
     * one object.
     */
    public static final LoggerFactoryImpl s_Obj = new LoggerFactoryImpl();

    Logger defaultLogger = null;
    Logger bootLogger = null;
    /**
     * Maps a logger name to the Logger built for it; only creations that succeed are stored, so a
     * name that failed is tried again on its next request.
     */
    Map cache = new HashMap();

    private LoggerFactoryImpl()
    {
    }

    public static LoggerFactoryImpl getInstance()
    {
        return s_Obj;
    }

    public Logger getBootLogger()
    {
        if (bootLogger == null)
        {
            // Created directly rather than through getLogger, so it does not depend on the
            // configured logger class and can report failures on that path.
            bootLogger = new SimpleLoggerImpl(strings[8]);
            String logLevel = System.getProperty(strings[9], strings[11]);
            // Only an exact match of the property value, or of the default used when it is unset,
            // selects DEBUG; every other value gives INFO.
            if (logLevel.equals(strings[10]))
            {
                ((SimpleLoggerImpl) bootLogger).setLevel(Logger.DEBUG);
            }
            else
            {
                ((SimpleLoggerImpl) bootLogger).setLevel(Logger.INFO);
            }
        }
        return (bootLogger);
    }

    public Logger getDefaultLogger()
    {
        if (defaultLogger == null)
        {
            // If creation fails here, getLogger returns the boot logger; that value is non-null,
            // so it stays the default logger and is never requested again.
            defaultLogger = getLogger(strings[7]);
        }

        return (defaultLogger);
    }

    public Logger getLogger(Class clazz)
    {
        // Uses the fully qualified class name, so a class and its name string share one cached
        // logger.
        return (getLogger(clazz.getName()));
    }

    public Logger getLogger(String logName)
    {
        Logger logger = null;

        if (cache.containsKey(logName))
        {
            getBootLogger().debug(strings[6] + logName + "");
            logger = (Logger) cache.get(logName);
        }
        else
        {
            getBootLogger().debug(strings[3] + logName + strings[5]);

            Object[] createArgs = null;
            Class targetClass = null;
            // The chosen class needs a public constructor taking a single String; otherwise the
            // reflective lookup throws and the catch supplies the boot logger.
            try
            {
                targetClass = LoggingConfiguration.getLoggerClass();
                getBootLogger().debug(strings[2] + targetClass + strings[1] + logName);
                // create calling parameter types
                Class[] createArgTypes = new Class[]{String.class};
                // create calling parameters
                createArgs = new Object[]{logName};
                // get the logger constructor
                Constructor ctor = targetClass.getConstructor(createArgTypes);

                // create and instance the object
                logger = (Logger) ctor.newInstance(createArgs);
                getBootLogger().debug(strings[0] + logName);
                // configure runs before the put, so a logger whose configure throws is never
                // cached.
                logger.configure();
                cache.put(logName, logger);
            }
            catch (Throwable t)
            {
                // Catches every Throwable, errors included; targetClass is still null in the
                // message if getLoggerClass itself threw.
                logger = getBootLogger();
                getBootLogger().error(strings[4] + targetClass, t);
            }
        }
        return (logger);
    }

    private static final String[] strings =
            {
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars(""))
            };

    private static char[] toChars(String str)
    {
        char[] result = str.toCharArray();
        if (result.length == 1)
        {
            result[0] = (char) (result[0] ^ '9');
        }
        return result;
    }

    private static String decode(char[] encoded)
    {
        // XOR with a repeating five-value key
        int[] key = {112, 39, 13, 63, 57};
        char[] decoded = encoded;
        for (int i = 0, len = decoded.length; i < len; i++)
        {
            decoded[i] = (char) (decoded[i] ^ key[i % 5]);
        }
        // Interning makes equal decoded texts share one String instance.
        return (new String(decoded)).intern();
    }
}
