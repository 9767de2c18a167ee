/*
 * Picks one IVaccine implementation when the class is first initialized and returns that single
 * instance to every caller. The class name comes from a system property whose key and default
 * value are both computed from literals at load time. The class is loaded through the thread
 * context class loader and built with its no-arg constructor. Any failure is only printed, which
 * leaves the engine null.
 */
package alrarix.storage.server.vaccine;

public class VaccineFactory {
    private static final String VACCINE_ENGINE_IMPL_KEY = unmaskToString(toMaskedChars("")); // $NON-NLS-1$

    private static final String DEFAULT_VACCINE_ENGINE = unmaskToString(toMaskedChars("")); // $NON-NLS-1$

    /**
     * Assigned only in the static block and never replaced, so callers of getVaccineEngine share
     * one instance or get null.
     */
    private static IVaccine s_IVaccine = null;

    static {
        // Uses the context loader of the thread that triggers class initialization, so
        // implementation classes visible only to that loader can still be found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
      
        // The property value overrides DEFAULT_VACCINE_ENGINE when set.
        String vaccineImplName = System.getProperty(VACCINE_ENGINE_IMPL_KEY,
                DEFAULT_VACCINE_ENGINE);

        try {
            // The true argument runs the target's static initializers. newInstance needs an
            // accessible no-arg constructor, and a class that is not an IVaccine fails the cast
            // with ClassCastException.
            s_IVaccine = (IVaccine) Class.forName(vaccineImplName, true, loader).newInstance();
        } catch (Exception e) {
            // Catching Exception lets class initialization finish even when the engine cannot be
            // created.
            e.printStackTrace();
        }
    }

    /**
     * getVaccineEngine
     * 
     * @return IVaccine
     */
    public static IVaccine getVaccineEngine() {
        return s_IVaccine;
    }

    private static char[] toMaskedChars(String pw) {
        char[] path = pw.toCharArray();
        if (path.length == 1) {
            path[0] = (char) (path[0] ^ '#');
        }
        return path;
    }

    private static String unmaskToString(char[] pw) {
        char[] path = pw;
        for (int i = 0, n = pw.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                path[i] = (char) (pw[i] ^ ']');
                break;
            case 1:
                path[i] = (char) (pw[i] ^ 'K');
                break;
            case 2:
                path[i] = (char) (pw[i] ^ 'c');
                break;
            case 3:
                path[i] = (char) (pw[i] ^ '?');
                break;
            case 4:
            default:
                path[i] = (char) (pw[i] ^ '#');
                break;
            }
        }
        return new String(path).intern();
    }
    
    /**
     * Private, so the class is used only through its static method.
     */
    private VaccineFactory() {
    }
}
