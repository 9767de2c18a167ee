/*
 * Chooses the Logger implementation class from a system property, falling back to
 * SimpleLoggerImpl, and reports each choice through a boot logger obtained when the class loads.
 * When the property is absent, it writes the default class name into it, so later calls load that
 * class by name. When the named class cannot be found, it warns and keeps the default. getLogLevel
 * reads a level property with a fallback value.
 */
package alrarix.util.logging;

public class LoggingConfiguration
{
    /**
     * Fetched during class initialisation, so the first use of this class also creates the boot
     * logger.
     */
    static Logger logger = LoggerFactory.getBootLogger();

    public static Class getLoggerClass()
    {
        String loggerClassName = System.getProperty(strings[3]);

        Class loggerClass = SimpleLoggerImpl.class;

        if (loggerClassName == null)
        {
            String localLoggerClassName = loggerClass.getName();
            // Once this is set, later calls take the else branch and load SimpleLoggerImpl through
            // the class loader.
            System.setProperty(strings[3], localLoggerClassName);
            logger.warn(strings[5] + strings[3] + strings[2] + localLoggerClassName + "");
        }
        else
        {
            Class loggerClassDeclared = null;
            try
            {
                // Loads and initialises the class with the current thread's context class loader.
                // Only ClassNotFoundException is caught; other failures, such as a throwing static
                // initialiser, reach the caller.
                loggerClassDeclared = Class.forName(loggerClassName, true, Thread.currentThread().getContextClassLoader());
                loggerClass = loggerClassDeclared;
            }
            catch (java.lang.ClassNotFoundException e)
            {
                logger.warn(strings[7] + loggerClassName + strings[4] + strings[3] + strings[6] + loggerClass.getName() + "");
            }
        }
        return (loggerClass);
    }

    public static String getLogLevel(String logName)
    {
        // The result does not depend on logName; every name gets the same property value or
        // default.
        String logLevel = System.getProperty(strings[0], strings[1]);
        return logLevel;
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
                    decode(toChars(""))
            };

    private static char[] toChars(String str)
    {
        char[] result = str.toCharArray();
        if (result.length == 1)
        {
            result[0] = (char) (result[0] ^ 'u');
        }
        return result;
    }

    private static String decode(char[] encoded)
    {
        // XOR with a repeating five-value key
        int[] key = {88, 12, 101, 67, 117};
        char[] decoded = encoded;
        for (int i = 0, len = decoded.length; i < len; i++)
        {
            decoded[i] = (char) (decoded[i] ^ key[i % 5]);
        }
        return (new String(decoded)).intern();
    }
}
