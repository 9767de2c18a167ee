/*
 * Static string helpers, most of which accept null: blank tests, null-to-empty conversion, literal
 * replacement, file name and extension taken from a path with either kind of separator, and
 * splitting by a set of characters or by a whole delimiter.
 */
package alrarix.common.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 문자열 처리 유틸리티
 */
public class StringUtil {

    public static final String VL_TRUE = "true";

    public static boolean isNull(String str) {
        // Whitespace-only strings count as null here, while isNotEmpty accepts "  ".
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static String null2str(String str) {
        return str == null ? "" : str;
    }

    public static String replace(String str, String pattern, String replace) {
        // An empty pattern would make String.replace insert the replacement between every
        // character, so the input comes back unchanged.
        if (str == null || pattern == null || pattern.length() == 0) return str;
        return str.replace(pattern, replace);
    }

    /** 경로를 뺀 파일 이름 */
    public static String getFileName(String path) {
        return getFileName(path, true);
    }

    /** 경로를 뺀 파일 이름, withExtension이 false이면 확장자도 뺀다. */
    public static String getFileName(String path, boolean withExtension) {
        if (path == null) return null;
        // lastIndexOf gives -1 when there is no separator, so +1 keeps the whole string;
        // "a/b\c.txt" gives "c.txt".
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "x.tar.gz" without its extension is "x.tar", and a name with
        // no dot is returned whole.
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** 파일 확장자 ('.' 뒤), 없으면 "" */
    public static String getFileType(String fileName) {
        if (fileName == null) return null;
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** delimiter의 각 문자로 나눈 토큰들 */
    public static String[] getTokenizedStringsWithDelimiter(String str, String delimiter) {
        return tokenize(str, delimiter, false);
    }

    public static String[] getTokenizedTrimmedStringsWithDelimiter(String str, String delimiter) {
        return tokenize(str, delimiter, true);
    }

    private static String[] tokenize(String str, String delimiter, boolean trim) {
        if (str == null) return new String[0];
        // Empty tokens are dropped: "a,,b" split on "," gives two tokens.
        StringTokenizer st = new StringTokenizer(str, delimiter);
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = trim ? st.nextToken().trim() : st.nextToken();
        }
        return tokens;
    }

    /** delimiter 문자열 전체로 나눈 조각들 (빈 조각 포함) */
    public static String[] getStringArray(String str, String delimiter) {
        ArrayList list = new ArrayList();
        int start = 0, end;
        // An empty delimiter skips the loop and returns the whole string as one piece; a null str
        // throws here, unlike in tokenize.
        while ((end = str.indexOf(delimiter, start)) >= 0 && delimiter.length() > 0) {
            list.add(str.substring(start, end));
            start = end + delimiter.length();
        }
        // The piece after the last delimiter is always added, so "a," gives "a" and "".
        list.add(str.substring(start));
        return (String[]) list.toArray(new String[list.size()]);
    }
}
