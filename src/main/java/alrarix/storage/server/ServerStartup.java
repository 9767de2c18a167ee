/*
 * Builds a table of strings when the class loads by passing each literal through toXorChars and
 * then xorDecode. main uses table entries as system property names and values, and
 * printStartupInfo uses them as prefixes for printed lines. main only sets properties and never
 * calls printStartupInfo.
 */
package alrarix.storage.server;

public class ServerStartup
{
    /**
     * Entries are filled in order during static initialisation, so the indexes used below refer to
     * position in this array.
     */
    private static final String[] strings = {
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars(""))
};

    public ServerStartup()
    {
    }

    public static void main(String args[])
            throws Exception
    {
        // Each call pairs a name entry with a value entry by index, not by table order.
        System.setProperty(strings[2], strings[0]);
        System.setProperty(strings[1], strings[5]);
        System.setProperty(strings[3], strings[4]);
    }

    public static void printStartupInfo(String args[])
            throws Exception
    {
        System.out.println(strings[8]);
        System.out.println(strings[6] + System.currentTimeMillis());
        // Whole seconds, truncated by integer division, so 12345 ms prints 12.
        System.out.println(strings[7] + System.currentTimeMillis() / 1000L);
    }

    private static char[] toXorChars(String str)
    {
        char chars[] = str.toCharArray();
        // A one-character input gets its low bit flipped here, then is XORed again in xorDecode.
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 1);
        return chars;
    }

    private static String xorDecode(char chars[])
    {
        char param[] = chars;
        int sz = param.length;
        for(int i = 0; i < sz; i++)
        {
            // The key cycles by i % 5, so position 0 uses 15, 1 uses 98, 2 uses 103, 3 uses 105
            // and 4 uses 1, and then the cycle repeats.
            param[i] = (char)(param[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 1 : 105 : 103 : 98 : 15));
        }

        return (new String(param)).intern();
    }


}
