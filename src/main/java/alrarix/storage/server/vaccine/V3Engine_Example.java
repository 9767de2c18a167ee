/*
 * Provides a VaccineEngine subclass whose init and checkVirus have empty bodies, so a check on any
 * path returns without a VirusException. Its name is built once, at class load, by passing a
 * literal through toMaskedChars and then unmaskToString.
 */
package alrarix.storage.server.vaccine;

import alrarix.common.util.VirusException;

/**
 * Scan Virus
 */
public class V3Engine_Example extends VaccineEngine {

    /**
     * Computed once in static initialization. unmaskToString interns the result, so it is the same
     * String object as any equal interned string.
     */
    private static final String name = unmaskToString(toMaskedChars("")); // $NON-NLS-1$
    
    /**
     * @see alrarix.storage.server.vaccine.IVaccine#init()
     */
    @Override
    public void init() throws VirusException {
    }


    /**
     * @see alrarix.storage.server.vaccine.IVaccine#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see alrarix.storage.server.vaccine.IVaccine#checkVirus(java.lang.String)
     */
    @Override
    public void checkVirus(String filePath) throws VirusException {
    }

    /**
     * Only a one-character input is changed, XORed with 0x24 (36). Empty or longer input is
     * returned as its plain char array.
     */
    private static char[] toMaskedChars(String pw) {
        char[] path = pw.toCharArray();
        if (path.length == 1) {
            path[0] = (char) (path[0] ^ 0x24);
        }
        return path;
    }

    /**
     * XORs each char in place with a key picked by index mod 5: 49, 14, 80, 115 and 36. The
     * caller's array is overwritten. For example, index 7 gives 7 % 5 = 2, so key 80 is used.
     */
    private static String unmaskToString(char[] pw) {
        char[] path = pw;
        for (int i = 0, n = pw.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                path[i] = (char) (pw[i] ^ 49);
                break;
            case 1:
                path[i] = (char) (pw[i] ^ 14);
                break;
            case 2:
                path[i] = (char) (pw[i] ^ 80);
                break;
            case 3:
                path[i] = (char) (pw[i] ^ 115);
                break;
            case 4:
            default:
                path[i] = (char) (pw[i] ^ 36);
                break;
            }
        }
        return new String(path).intern();
    }
}
