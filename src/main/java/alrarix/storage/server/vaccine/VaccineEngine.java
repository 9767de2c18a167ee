/*
 * Default IVaccine implementation: init and checkVirus do nothing, so every check passes, and
 * getName returns a name fixed at class load. V3Engine_Example and VirobotEngineForNT_Example
 * extend it, and the latter inherits all of this unchanged.
 */
package alrarix.storage.server.vaccine;

import alrarix.common.util.VirusException;

/**
 * Scan Virus
 */
public class VaccineEngine implements IVaccine {

    /**
     * Built once from a literal by toMaskedChars then unmaskToString, and interned.
     */
    private static final String name = unmaskToString(toMaskedChars("")); // $NON-NLS-1$
    
    /**
     * @see alrarix.storage.server.vaccine.IVaccine#init()
     */
    public void init() throws VirusException {
    }


    /**
     * @see alrarix.storage.server.vaccine.IVaccine#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see alrarix.storage.server.vaccine.IVaccine#checkVirus(java.lang.String)
     */
    public void checkVirus(String filePath) throws VirusException {
    }

    /**
     * Changes only a one-character input, XORing it with 0xc (12). Any other length is returned
     * unchanged.
     */
    private static char[] toMaskedChars(String pw) {
        char[] path = pw.toCharArray();
        if (path.length == 1) {
            path[0] = (char) (path[0] ^ 0xc);
        }
        return path;
    }

    /**
     * Overwrites the given array in place, XORing index i with key 127, 10, 31, 56 or 12 chosen by
     * i % 5. For example, index 3 uses 56 and index 5 wraps back to 127.
     */
    private static String unmaskToString(char[] pw) {
        char[] path = pw;
        for (int i = 0, n = pw.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                path[i] = (char) (pw[i] ^ 127);
                break;
            case 1:
                path[i] = (char) (pw[i] ^ 10);
                break;
            case 2:
                path[i] = (char) (pw[i] ^ 31);
                break;
            case 3:
                path[i] = (char) (pw[i] ^ 56);
                break;
            case 4:
            default:
                path[i] = (char) (pw[i] ^ 12);
                break;
            }
        }
        return new String(path).intern();
    }
}
