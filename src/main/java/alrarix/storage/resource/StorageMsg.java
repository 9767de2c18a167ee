/*
 * Supplies a ListResourceBundle whose key/value table is built once, when the class is loaded, by
 * passing each literal through two helpers. unscrambleChars turns the literal into a char array
 * and XORs it with 114 only when it has exactly one character. unscrambleString then XORs every
 * character in place with a key picked by its position modulo 5 and returns the interned result.
 * getContents hands that table to the bundle machinery.
 */
package alrarix.storage.resource;

import java.util.ListResourceBundle;

public class StorageMsg extends ListResourceBundle
{
    /**
     * Returns the static array itself rather than a copy, so a change made to contents changes
     * what this method returns.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only a one-character input is changed here, by XOR with 114. Empty or longer arrays pass
     * through untouched, so for them only unscrambleString's cycle applies.
     */
    private static char[] unscrambleChars(String x)
    {
        char[] c = x.toCharArray();
        if (c.length==1)
        {
            c[0]^=114;
        }
        return c;
    }

    /**
     * Edits the passed array in place, so the caller's array is changed. Each key repeats every
     * five characters: index 7 gives 7 % 5 = 2, so key 24. A one-character input gets both XORs on
     * index 0, 114 from unscrambleChars and then 55 here. Interning makes equal results share one
     * String instance.
     */
    private static String unscrambleString(char[] c)
    {
        for(int i=0,max=c.length;i<max;i++)
        {
            int crypt=0;
            switch(i%5)
            {
                case 0:
                    crypt=55;
                    break;
                case 1:
                    crypt=48;
                    break;
                case 2:
                    crypt=24;
                    break;
                case 3:
                    crypt=90;
                    break;
                default:
                    crypt=114;
            }
            c[i]^=crypt;
        }
        return new String(c).intern();
    }

    /**
     * Each row is a {key, value} pair, the layout ListResourceBundle expects. The first three rows
     * use their keys as written; every other key and value goes through both helpers.
     */
    protected static Object[][] contents = {
        { "", unscrambleString(unscrambleChars("")) },
        { "", unscrambleString(unscrambleChars("")) },
        { "", unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) },
        { unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars((""))) }
    };
}
