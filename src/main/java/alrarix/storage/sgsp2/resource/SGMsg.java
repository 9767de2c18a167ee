/*
 * Supplies a message resource bundle whose key/value table is built once, during class
 * initialization, by passing each entry through the local decodeString. The first ten rows pair a
 * literal key with a decoded value; the remaining rows decode both the key and the value.
 * toXorChars and decodeString follow the same scheme as their counterparts in IdGenerator but use
 * their own xor constants.
 */
package alrarix.storage.sgsp2.resource;

import java.util.ListResourceBundle;

public class
SGMsg extends ListResourceBundle
{
    @Override
    public Object[][]
    getContents()
    {
	// Returns the shared static array itself rather than a copy.
	return contents;
    }

	private static char[]
	toXorChars(String str)
	{
		char[]	data = str.toCharArray();

		// Only a one-character input gets this extra xor with 0x60.
		if (data.length == 1)
			data[0] ^= 0x60;

		return data;
	}
	
	private static String
	decodeString(char[] data)
	{
		// Each character is xored with a key chosen by its index modulo 5; the argument array is
		// changed in place and then copied into an interned String.
		for (int i = 0, length = data.length; i < length; i++)
		{
			int	key;

			// xor key cycles over five positions
			switch (i % 5)
			{
			case 0:
				key = 126;
				break;
			case 1:
				key = 41;
				break;
			case 2:
				key = 94;
				break;
			case 3:
				key = 36;
				break;
			default:
				key = 96;
				break;
			}

			data[i] ^= key;
		}
		return new String(data).intern();
	}

    /**
     * Each row is a {key, value} pair, the shape ListResourceBundle expects from getContents; all
     * entries are decoded once when the class initializes.
     */
    static private final Object[][]   contents =
	{
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   "", decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	    {   decodeString(toXorChars("")), decodeString(toXorChars("")), },
	};
}
