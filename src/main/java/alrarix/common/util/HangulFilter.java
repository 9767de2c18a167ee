/*
 * Runs an external filter command that turns a source file into a target file, and reports whether
 * it succeeded. The command line and the time limit are system properties read once at class load.
 * filter splits the command on whitespace, replaces two marker tokens with the source and target
 * paths, and starts the process. It then drains the process's standard output while a
 * ProcessKiller thread holds the time limit. A run succeeds only if the process started, the
 * watchdog did not destroy it, and the target file exists afterwards.
 */
package alrarix.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * 한글필터를 구동한다.
 */
public class HangulFilter {
    public static String m_szFilterCommand;

    /**
     * Limit passed to ProcessKiller; Integer.getInteger gives 30000 when the property is unset or
     * is not a valid integer.
     */
    public static int m_nFilteringWaitingTime;

    static {
        m_szFilterCommand = System
                .getProperty(decodeString(stringToChars("")),
                decodeString(stringToChars("")));
        m_nFilteringWaitingTime = Integer.getInteger(
                decodeString(stringToChars("")), 30000).intValue();
    }

    private Process filterProcess = null;

    public static boolean filter(File source, File target) {
        // Nulls are rejected only in this overload; the String overload does no such check.
        if (source == null || target == null)
            throw new IllegalArgumentException(messages[5]);
        return filter(source.getAbsolutePath(), target.getAbsolutePath());
    }

    public static boolean filter(String source, String target) {
        String command = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] buffer = new byte[4096];
        int readSize = -1;
        ProcessKiller watchDog = null;

        try {
            command = m_szFilterCommand;
            // The split happens before substitution, so a source or target path that contains
            // spaces still stays a single argument in cmdarray.
            StringTokenizer st = new StringTokenizer(command);
            String[] cmdarray = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String token = st.nextToken();
                token = StringUtil.replace(token, messages[1], source);
                cmdarray[i] = StringUtil.replace(token, messages[2], target);
            }
            // This substituted copy of the full command is only printed; the process is started
            // from cmdarray.
            command = StringUtil.replace(command, messages[1], source);
            command = StringUtil.replace(command, messages[2], target);
            System.out.println(command);
            Process process = Runtime.getRuntime().exec(cmdarray);
            is = process.getInputStream();
            baos = new ByteArrayOutputStream();
            watchDog = new ProcessKiller(process, m_nFilteringWaitingTime);
            watchDog.start();
            // The loop reads until the process's output stream ends; draining that stream keeps
            // the child from blocking on a full output pipe.
            while ((readSize = is.read(buffer)) != -1) {
                baos.write(buffer, 0, readSize);
            }
            System.out.print(baos.toString());
            watchDog.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the filter process could not be started
        if (watchDog == null)
            return false;

        // A process the watchdog destroyed counts as a failure, even if it left a target file
        // behind.
        if (watchDog.isDestroyed()) {
            System.out.println(messages[0]);
            return false;
        }

        // Only the file's existence is checked; the process exit status is not read.
        File targetFile = new File(target);
        if (!targetFile.exists())
            return false;
        return true;
    }

    public static void main(String[] args) {
        // Expects exactly source then target; with any other count it prints usage and exits with
        // status 0.
        if (args.length != 2) {
            System.out.println(messages[4]);
            System.exit(0);
        }
        if (!filter(args[0], args[1])) {
            System.out.println(messages[3]);
        }
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length != 1)
            return chars;
        // A one-character input is XORed with 115; any other length is returned unchanged.
        chars[0] = (char) (115 ^ chars[0]);
        return chars;
    }

    /**
     * XORs each char in place with one of five constants, chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, max = chars.length; i < max; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 49 : i % 5 == 1 ? 123
                    : i % 5 == 2 ? 95 : i % 5 == 3 ? 65 : 115));
        }
        return new String(chars).intern();
    }

    /**
     * Decoded at class load. Indices 1 and 2 are the markers that filter replaces with the paths,
     * and index 5 is the message for null arguments.
     */
    private static final String[] messages = {
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")) };
}
