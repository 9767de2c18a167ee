/*
 * Holds the process-wide IBLOBManager. At class load it reads a system property naming an
 * implementation class and loads it with Class.forName, which runs only that class's static
 * initialisation; nothing here instantiates it. If nothing has registered a manager through
 * setBLOBManager by the time getBLOBManager is called, getBLOBManager installs
 * BLOBManager.getInstance().
 */
package alrarix.storage.server;

public class BLOBManagerFactory {
    private static IBLOBManager m_iBLOBManager = null;

    /**
     * Declared before the static block because static initialisers run in textual order, and the
     * block below prints these texts.
     */
    private final static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };

    static {
        // The second argument is the default class name, used when the property is unset.
        setBLOBManager(System.getProperty(xorDecode(xorChars("")), xorDecode(xorChars(""))));
    }

    public static void setBLOBManager(IBLOBManager aBLOBManager) {
        m_iBLOBManager = aBLOBManager;
    }

    /**
     * Any failure, including ClassNotFoundException, is printed to both stderr and stdout. The
     * catch still calls getBLOBManager, which installs the fallback when none is set.
     */
    public static IBLOBManager setBLOBManager(String className) {
        try {
            System.out.println(strings[3] + className);
            Class.forName(className);
            System.out.println(" " + getBLOBManager().getBLOBName() + strings[1]);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(System.out);
            System.out.println(strings[2] + getBLOBManager().getBLOBName());
        }
        return m_iBLOBManager;
    }

    public static IBLOBManager getBLOBManager() {
        if (m_iBLOBManager == null) {
            System.out.println(strings[0]);
            IBLOBManager iBlobManager = BLOBManager.getInstance();
            setBLOBManager(iBlobManager);
        }
        return m_iBLOBManager;
    }

    // first decode step, a single-character string is XORed once more.
    private static char[] xorChars(String plain) {
        char[] ans = plain.toCharArray();
        if (ans.length == 1) {
            ans[0] ^= 62;
        }
        return ans;
    }

    // string decode method, XORs with a repeating five-value key.
    private static String xorDecode(char[] ans) {
        // Same mechanism as in the other classes: XOR with the key entry at index i modulo the key
        // length, then intern.
        int alen = ans.length;
        char[] key = {
            95, 126, 87, 28, 62
        };
        for (int i = 0; i < alen; i++) {
            ans[i] ^= key[i % key.length];
        }
        return (new String(ans)).intern();
    }
}
