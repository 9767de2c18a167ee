/*
 * Builds a URLClassLoader for one web application from its document base: a classes directory and
 * every archive in a library directory become its search URLs. Both directories are located by
 * appending path suffixes from MConstants to the document base. loadServlet resolves a class
 * through this loader and returns it only when it extends GenericServlet. Messages and the URL
 * prefix come from a table decoded once at class initialisation. main is a small driver that loads
 * three named classes and prints which loader defined each.
 */
package alrarix.metal.servlet;

import alrarix.metal.MConstants;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;

public class ServletClassLoader extends URLClassLoader {

    public ServletClassLoader(String docBase, ClassLoader parent) {
        // getFileURLs is static because it must run before the superclass constructor has
        // finished.
        super(getFileURLs(docBase), parent);
    }

    /**
     * The classes directory is added before any archive, and URLClassLoader searches its URLs in
     * that order after the parent, so a class there shadows a class of the same name in an
     * archive. A directory that is missing contributes nothing; with neither present the array is
     * empty and every lookup goes to the parent.
     */
    private static URL[] getFileURLs(String docBase) {
        String classesPath = docBase + MConstants.SERVLET_CLASS_PATH;
        String libPath = docBase + MConstants.SERVLET_LIB_PATH;
        ArrayList arraylist = new ArrayList();
        File classesDir = new File(classesPath);
        File libDir = new File(libPath);
        try {
            if (classesDir.exists() && classesDir.isDirectory()) {
                // The URL is formed by putting the prefix in messages[0] in front of the raw path
                // string.
                URL url = new URL(messages[0] + classesPath);
                arraylist.add(url);
            }
            if (libDir.exists() && libDir.isDirectory()) {
                // Archive order follows listFiles, and File does not guarantee that order, so it
                // fixes which archive wins when two hold the same class.
                File jarFiles[] = libDir.listFiles(s_JarFileFilter);
                int i = 0;
                do {
                    if (i >= jarFiles.length) {
                        break;
                    }
                    URL jarUrl = new URL(messages[0] + jarFiles[i].getAbsolutePath());
                    arraylist.add(jarUrl);
                    i++;
                } while (true);
            }
        } catch (MalformedURLException malformedurlexception) {
            malformedurlexception.printStackTrace();
        }
        return (URL[]) arraylist.toArray(new URL[arraylist.size()]);
    }

    public Class loadServlet(String className)
            throws ClassNotFoundException, ServletException {
        // Passing initialize=true runs static initialisers before the type check, so a class that
        // is then rejected has still been initialised.
        Class servletClass = Class.forName(className, true, this);
        // The check is against GenericServlet, not Servlet, so a Servlet implementation that does
        // not extend GenericServlet is rejected.
        if (GenericServlet.class.isAssignableFrom(servletClass)) {
            return servletClass;
        } else {
            throw new ServletException(messages[7] + servletClass.getName()
                    + messages[8]);
        }
    }

    /**
     * Uses the thread's context loader as the parent, so each printed loader shows whether a class
     * came from the application's URLs or by delegation.
     */
    public static void main(String args[]) {
        try {
            String docBase = messages[2];
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            ServletClassLoader scl = new ServletClassLoader(docBase, loader);
            Class loadedClass = scl.loadClass(messages[4], true);
            System.out.println(messages[1] + loadedClass.getName()
                    + messages[6]
                    + loadedClass.getClassLoader().getClass().getName());
            loadedClass = scl.loadClass(messages[5], true);
            System.out.println(messages[1] + loadedClass.getName()
                    + messages[6]
                    + loadedClass.getClassLoader().getClass().getName());
            loadedClass = scl.loadClass(messages[3], true);
            System.out.println(messages[1] + loadedClass.getName()
                    + messages[6]
                    + loadedClass.getClassLoader().getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static initialisers run in text order, so this filter and the messages table both exist
     * before any constructor can call getFileURLs.
     */
    private static ServletClassLoader$JarFileFilterImpl s_JarFileFilter = new ServletClassLoader$JarFileFilterImpl();
    private static final String messages[];

    static {
        // All nine entries are decoded once, and the final field is assigned only after the table
        // is full.
        String temp[] = new String[9];
        temp[0] = decodeString(toCharBuffer(""));
        temp[1] = decodeString(toCharBuffer(""));
        temp[2] = decodeString(toCharBuffer(""));
        temp[3] = decodeString(toCharBuffer(""));
        temp[4] = decodeString(toCharBuffer(""));
        temp[5] = decodeString(toCharBuffer(""));
        temp[6] = decodeString(toCharBuffer(""));
        temp[7] = decodeString(toCharBuffer(""));
        temp[8] = decodeString(toCharBuffer(""));
        messages = temp;
    }

    private static char[] toCharBuffer(String s) {
        char chars[] = s.toCharArray();
        // A one-character literal gets an extra XOR with a fixed value before the positional pass.
        if (chars.length == 1) {
            chars[0] ^= 41;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char chars[]) {
        // XORs each char in place with one of five key chars selected by index % 5, then interns
        // the string.
        int length = chars.length;
        char buffer[] = chars;
        for (int i = 0; (length = length) > i; i++) {
            char c;
            switch (i % 5) {
                case 0: // '\0'
                    c = 'Y';
                    break;

                case 1: // '\001'
                    c = 'm';
                    break;

                case 2: // '\002'
                    c = '&';
                    break;

                case 3: // '\003'
                    c = 'c';
                    break;

                case 4: // '\004'
                default:
                    c = ')';
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ c);
        }

        return (new String(buffer)).intern();
    }

}
