/*
 * Mutable holder of column settings: minimum width (-1 means none), maximum width, a left-align
 * flag and a date. XPatternConverter copies these values in its constructor. reset restores the
 * defaults so that one instance can be reused, and dump writes the values to log4j's internal
 * debug output.
 */
package alrarix.util.logging;

import org.apache.log4j.helpers.LogLog;

public class XFormattingInfo
{
	/**
	 * 0x7FFFFFFF is Integer.MAX_VALUE, so by default nothing is truncated.
	 */
	int min = -1, max = 0x7FFFFFFF;
	boolean leftAlign = false;
	String date = null;

	 void reset()
	{
		min = -1;
		max = 0x7FFFFFFF;
		leftAlign = false;
		date = null;
	}

	 void dump() 
	{
		// LogLog.debug prints only when log4j internal debugging is switched on.
		LogLog.debug(strings[3] + min + strings[1] + max + strings[0] + leftAlign + strings[2] + date);
	}

	private static final String[] strings =
	{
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
			result[0] = (char) (result[0] ^ 'W');
		}
		return result;
	}

	private static String decode(char[] encoded) 
	{
		// XOR with a repeating five-value key
		int[] key = {84, 119, 2, 56, 87};
		char[] decoded = encoded;
		for (int i = 0, len = decoded.length; i < len; i++)
		{
			decoded[i] = (char) (decoded[i] ^ key[i % 5]);
		}
		return (new String(decoded)).intern();
	}
}
