/*
 * Helpers that parse a URL query string into a table of values and read a URL's response body as
 * text. At class load a ResourceBundle is loaded under a decoded name and a cache table is
 * created; the request method string is decoded next. If the bundle is missing, getBundle throws
 * MissingResourceException and the class fails to initialise. parseQueryString splits its input
 * into pairs, decodes each side with parseName, and collects repeated keys into growing String
 * arrays. openURLConnection issues the request and joins all response lines.
 */
package alrarix.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class HttpUtils {
    private static final String bundleName;

    private static ResourceBundle bundle;

    static Hashtable cache;

    static {
        bundleName = decodeString(stringToChars(""));
        bundle = ResourceBundle.getBundle(bundleName);
        cache = new Hashtable();
    }

    /**
     * Although declared after the static block, it is still set during class load, before any
     * method can use it.
     */
    private static final String requestMethod = decodeString(stringToChars(""));

    /**
     * Keys and values split at the first '=', so "x=a=b" gives key "x" and value "a=b". A null
     * input, or any token without '=', makes the whole call throw IllegalArgumentException.
     */
    public static Hashtable parseQueryString(String s) {
        String valArray[] = null;
        if (s == null) {
            throw new IllegalArgumentException();
        }
        Hashtable ht = new Hashtable();
        // Every parseName call reuses this one buffer; each call clears it first and returns a new
        // String, so earlier results are not changed.
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(s, "");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int pos = pair.indexOf('=');
            if (pos == -1) {
                throw new IllegalArgumentException();
            }
            String key = parseName(pair.substring(0, pos), sb);
            String val = parseName(pair.substring(pos + 1, pair.length()), sb);
            // A repeated key keeps all its values in arrival order. For a=1 then a=2, the array is
            // copied from {"1"} into a new {"1","2"}.
            if (ht.containsKey(key)) {
                String oldVals[] = (String[]) ht.get(key);
                valArray = new String[oldVals.length + 1];
                for (int i = 0; i < oldVals.length; i++) {
                    valArray[i] = oldVals[i];
                }
                valArray[oldVals.length] = val;
            } else {
                valArray = new String[1];
                valArray[0] = val;
            }
            ht.put(key, valArray);
        }
        return ht;
    }

    /**
     * Turns '+' into a space and %XX into the char with that hex value, so "a%41+b" becomes "aA
     * b". Each escape yields exactly one char, so a multi-byte UTF-8 sequence comes out as several
     * separate chars.
     */
    public static String parseName(String s, StringBuffer sb) {
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    break;

                case '%':
                    // i < length-2 guarantees that both hex digits exist. A short or unparsable
                    // escape appends the fixed replacement without advancing i, so the characters
                    // after '%' are then copied literally.
                    if (i < s.length() - 2) {
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i + 1,
                                    i + 3), 16));
                            i += 2;
                        } catch (NumberFormatException e) {
                            sb.append("");
                        }
                    } else {
                        sb.append("");
                    }
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Any IOException is printed, and whatever text was read before it is returned. readLine drops
     * line terminators, so lines are joined with nothing between them, and the reader decodes with
     * the platform default charset.
     */
    public static String openURLConnection(String location, String bundleName) {
        HttpURLConnection http = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String retStr = "";
        try {
            URL url = new URL(location);

            URLConnection connection = url.openConnection();
            // A URL that is not HTTP makes this cast throw ClassCastException, which the
            // IOException handler does not catch.
            http = (HttpURLConnection) connection;
            http.setRequestMethod(requestMethod);
            http.setDoInput(true);
            http.setDoOutput(true);
            http.connect();
            is = http.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            for (String str = ""; (str = br.readLine()) != null;) {
                retStr = retStr + str;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length != 1)
            return chars;
        // A one-character input is XORed with 60; any other length is returned unchanged.
        chars[0] = (char) (60 ^ chars[0]);
        return chars;
    }

    /**
     * XORs each char in place with one of five constants, chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, max = chars.length; i < max; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 57
                    : i % 5 == 1 ? 70 : i % 5 == 2 ? 20 : i % 5 == 3 ? 80 : 60));
        }
        return new String(chars).intern();
    }
}
