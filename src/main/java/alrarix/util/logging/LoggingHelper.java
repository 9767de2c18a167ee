/*
 * Builds multi-line text dumps for log output. Maps become one key and value per line with the
 * value moved toward a fixed column, and collections become one element per line. A single object
 * becomes a list of every field declared on its class and superclasses, read by reflection. The
 * array overloads label each element by position, starting at 1, and delegate to the single-object
 * traceObject. Every entry starts with a line separator taken from a system property at class
 * load, and the labels come from the strings table.
 */
package alrarix.util.logging;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class LoggingHelper
{
	public static final int SPACING_LENGTH = 30;
	public static final String BLANK = " ";
	/**
	 * Appended before each entry rather than after it, so every dump begins with a line break.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(decode(toChars("")));
	public static final String CONSOLE_START_INDENT = decode(toChars(""));
	public static final String CONSOLE_FOLLOW_INDENT = decode(toChars(""));
	public static final String CONSOLE_SPACE = decode(toChars(""));

	public static String getSystemPropertiesAsString()
	{
		return (mapToString(System.getProperties()));
	}

	private static String createSpacing(Object o)
	{
		StringBuffer buff = new StringBuffer();
		// The pad is 30 minus the key length; for a key of 30 or more characters it is zero or
		// negative and no blanks are added. For example, an 8-character key gets strings[1]
		// followed by 22 blanks.
		int length = SPACING_LENGTH - o.toString().length();
		buff.append(strings[1]);
		for (int i = 0; i < length; i++)
		{
			buff.append(BLANK);
		}
		return (buff.toString());
	}

	public static String mapToString(Map map)
	{
		StringBuffer buff = new StringBuffer();

		// The order follows the map's key set, so rows for a Hashtable such as the system
		// properties have no fixed order.
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			Object key = i.next();
			// Each value is looked up by its key and joined by concatenation, so a null value
			// prints as "null".
			Object value = map.get(key);
			buff.append(LINE_SEPARATOR + key + createSpacing(key) + value);
		}
		return (buff.toString());
	}

	public static String collectionToString(Collection collection)
	{
		StringBuffer buff = new StringBuffer();
		for (Iterator i = collection.iterator(); i.hasNext();)
		{
			Object object = i.next();
			// toString is called explicitly, so every element must be non-null.
			buff.append(LINE_SEPARATOR + object.toString());
		}
		return (buff.toString());
	}

	public static String traceObject(Object o)
	{
		StringBuffer trace = new StringBuffer();

		// Returns null rather than empty text; the array overloads then append the word "null" for
		// that element.
		if (o == null)
		{
			return (null);
		}

		Field fields[];
		trace.append(LINE_SEPARATOR + CONSOLE_START_INDENT + strings[0] + o.getClass().getName() + strings[1] + LINE_SEPARATOR);
		// Walks from the runtime class up to Object, listing the subclass's fields before those of
		// each superclass; static fields are included too, because getDeclaredFields returns them.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];
				try
				{
					field.setAccessible(true);
					// Field values are joined by concatenation, so nested objects show only their
					// toString and are not traced further.
					trace.append(CONSOLE_FOLLOW_INDENT + field.getName() + CONSOLE_SPACE + field.get(o) + LINE_SEPARATOR);
				}
				catch (Exception e)
				{
				}
			}
		}

		return trace.toString();
	}

	public static String traceObject(Object[] objects)
	{
		String REC_STRING = strings[3];
		String LINE_STRING = "";

		StringBuffer buff = new StringBuffer();
		buff.append(LINE_SEPARATOR + strings[8]);
		for (int r = 0; r < objects.length; r++)
		{
			buff.append(LINE_SEPARATOR + REC_STRING + (r + 1) + LINE_STRING);
			buff.append(LINE_SEPARATOR + traceObject(objects[r]));
		}
		buff.append(strings[7]);

		return buff.toString();
	}

	public static String traceObject(Object[][] objects)
	{
		// Returns strings[4] alone, with no header or separators.
		if (objects == null || objects.length == 0)
		{
			return strings[4];
		}

		String REC_STRING = strings[3], CELL_STRING = strings[5], LINE_STRING = "";

		StringBuffer buff = new StringBuffer();

		buff.append(LINE_SEPARATOR + strings[6]);

		for (int r = 0; r < objects.length; r++)
		{
			for (int c = 0; c < objects[0].length; c++)
			{
				// For a 2x3 array, the labels run row 1 cells 1 to 3, then row 2 cells 1 to 3.
				buff.append(LINE_SEPARATOR + REC_STRING + (r + 1) + CELL_STRING + (c + 1) + LINE_STRING);
				buff.append(LINE_SEPARATOR + traceObject(objects[r][c]));
			}
		}

		buff.append(LINE_SEPARATOR + strings[2] + LINE_SEPARATOR);

		return buff.toString();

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
	};

	private static char[] toChars(String str)
	{
		char[] result = str.toCharArray();
		if (result.length == 1)
		{
			result[0] = (char) (result[0] ^ 'v');
		}
		return result;
	}

	private static String decode(char[] encoded)
	{
		// XOR with a repeating five-value key
		int[] key = {18, 69, 82, 123, 118};
		char[] decoded = encoded;
		for (int i = 0, len = decoded.length; i < len; i++)
		{
			decoded[i] = (char) (decoded[i] ^ key[i % 5]);
		}
		return (new String(decoded)).intern();
	}
}
