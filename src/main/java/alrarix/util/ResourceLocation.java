/*
 * Finds where a class or a named resource was loaded from by asking a class loader for the
 * resource and returning the file part of its URL. A class name is turned into a resource path by
 * swapping dots for slashes and appending a suffix, and a class with no class loader gets a
 * fallback string instead of a lookup. Both the suffix and the fallback come from a two-entry
 * table decoded at class initialization through decodeChars and then decodeString.
 */
package alrarix.util;

import java.net.URL;

public class ResourceLocation {
    private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static String classFullNameToResourcePath(final String className) {
        // A name such as "a.b.Foo" becomes "a/b/Foo" followed by the suffix; trimming happens
        // after the dot replacement and before the suffix is added.
        return className.replace('.', '/').trim() + strings[0];
    }

    public static String getResourceURL(final Class<?> aClass) {
        final ClassLoader classLoader = aClass.getClassLoader();
        // Classes loaded by the bootstrap loader report a null class loader, so they get the
        // fallback string without any lookup.
        return (classLoader != null) ? getResourceURL(classLoader, aClass.getName(), true) : strings[1];
    }

    public static String getResourceURL(final ClassLoader classLoader, final String name, final boolean isClass) {
        URL u = null;
        String resName = null;
        // Class names are converted to paths; any other name is only trimmed and used as given.
        if (isClass) {
            resName = classFullNameToResourcePath(name);
        } else if (!name.startsWith("")) {
            resName = name.trim();
        } else {
            resName = name.trim();
        }

        // A resource the loader cannot find gives null rather than an exception.
        if ((u = classLoader.getResource(resName)) == null) {
            return null;
        }
        // getFile returns the URL's path plus any query, still percent-encoded, not a decoded
        // file-system path.
        return u.getFile();
    }

    public static String getClassLoaderInfo(final Class<?> aClass) {
        // Unlike getResourceURL(Class), this calls toString on the class loader directly, so a
        // class with a null loader throws NullPointerException here; a failed lookup is
        // concatenated as the text "null".
        return "" + aClass.getClassLoader().toString() + "" + getResourceURL(aClass);
    }

    public static void main(final String[] args) {
    }

    /**
     * Only single-character input is altered here, and that character is XORed again by
     * decodeString.
     */
    private static char[] decodeChars(final String encodedChars) {
        final char[] chars = encodedChars.toCharArray();
        final int length = chars.length;
        if (length == 1) {
            chars[0] ^= '^';
        }
        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        int i = 0;
        int length = chars.length;
        final char[] charArray4;
        final char[] charArray3;
        final char[] charArray2 = charArray4 = (charArray3 = chars);
        for (int length2 = charArray3.length; (length = length2) > i; i++) {
            final char[] array = charArray4;
            final int n = i;
            final char c = array[n];
            char c2 = '\0';
            switch (i % 5) {
                case 0: {
                    c2 = 'F';
                    break;
                }
                case 1: {
                    c2 = 'I';
                    break;
                }
                case 2: {
                    c2 = 'i';
                    break;
                }
                case 3: {
                    c2 = 'R';
                    break;
                }
                default: {
                    c2 = '^';
                    break;
                }
            }
            array[n] = (char) (c ^ c2);
        }
        return new String(charArray2).intern();
    }
}
