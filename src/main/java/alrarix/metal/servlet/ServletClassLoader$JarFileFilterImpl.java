/*
 * Narrows a directory listing to plain files whose absolute path ends with a fixed suffix.
 * ServletClassLoader passes it to File.listFiles when it collects library archives for its search
 * path.
 */
package alrarix.metal.servlet;

import java.io.File;
import java.io.FileFilter;

class ServletClassLoader$JarFileFilterImpl implements FileFilter {

    public boolean accept(File file) {
        // Directories are rejected even when their name ends with the suffix.
        if (file.isDirectory()) {
            return false;
        } else {
            return file.getAbsolutePath().endsWith(jarExtension);
        }
    }

    /**
     * Decoded once, at class initialisation, and shared by every call to accept.
     */
    private static final String jarExtension =
            decodeString(toCharBuffer(""));

    /**
     * A one-character literal is first XORed with a fixed value, then decodeString XORs it again
     * by position.
     */
    private static char[] toCharBuffer(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 118;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char chars[]) {
        // Rewrites the array in place, XORing each char with one of five fixed key chars picked by
        // index % 5 (index 7 uses slot 2), and returns the interned result.
        int length = chars.length;
        char buffer[] = chars;
        for (int i = 0; (length = length) > i; i++) {
            char c;
            switch (i % 5) {
                case 0: // '\0'
                    c = 'p';
                    break;

                case 1: // '\001'
                    c = '\037';
                    break;

                case 2: // '\002'
                    c = 'V';
                    break;

                case 3: // '\003'
                    c = 'w';
                    break;

                case 4: // '\004'
                default:
                    c = 'v';
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ c);
        }

        return (new String(buffer)).intern();
    }

}
