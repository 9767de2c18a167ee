/*
 * Performs one upload and check through the static WebdavUploadTest.resource and localFile, which
 * must be set before start. It builds a remote path from the tokens of messages[8], creating every
 * collection except the last with MKCOL, then PUTs localFile there. It stores the result in
 * WebdavUploadTest.finished, downloads messages[9] into the local file messages[7], stores that
 * result in verified, and closes the shared resource.
 */
package alrarix.storage.massstorage.hitachi;

import alrarix.common.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpException;

class WebdavUploadThread extends Thread {

    @Override
    public void run() {
        StringBuffer path = new StringBuffer();
        try {
            try {
                // 确定路径
                System.out.println(messages[6]);
                String[] names = StringUtil.getTokenizedStringsWithDelimiter(
                        messages[8], "");
                // The path starts from messages[2] and grows by one token per pass. Every prefix
                // except the last is created as a collection, and the last is the file name used
                // by the PUT.
                path = new StringBuffer(messages[2]);
                for (int i = 0; i < names.length; i++) {
                    path.append("");
                    path.append(names[i]);
                    if (i != names.length - 1) {
                        WebdavUploadTest.resource.mkcolMethod(path.toString());
                    }
                }
                System.out.println(messages[0] + path);
            } catch (HttpException ex) {
                // Folder errors are only printed, so the PUT still runs against whatever path was
                // built up to that point.
                System.out.println(ex.toString());
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
            System.out.println(messages[3]);

            WebdavUploadTest.finished = WebdavUploadTest.resource.putMethod(
                    path.toString(), WebdavUploadTest.localFile);
            System.out.println(messages[5] + WebdavUploadTest.finished);
            System.out.println(messages[1]);
            WebdavUploadTest.verified = WebdavUploadTest.resource.getMethod(
                    messages[9], new File(messages[7]));
            System.out.println(messages[4] + WebdavUploadTest.verified);

            WebdavUploadTest.resource.close();
        } catch (HttpException ex) {
            // An HTTP failure in the PUT, the GET or close skips the remaining steps; finished and
            // verified keep their earlier values.
            System.err.println(messages[10]);
            ex.printStackTrace();
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    private static char[] toChars(String s) {
        char[] tmp = s.toCharArray();

        // 不足两个字符时先调整首字符
        if (tmp.length == 1) {
            // Single-char inputs get an extra XOR with 8 before xorToString applies 0x54 at index
            // 0.
            tmp[0] ^= 8;
        }

        return tmp;
    }

    private static String xorToString(char[] tmp) {
        // Keys 0x54, 0x0a, 0x61, 0x1f and 0x08 repeat every five chars; for example, index 6 uses
        // 0x0a.
        for (int i = 0, j = tmp.length; i < j; i++) {
            switch (i % 5) {
            case 0:
                tmp[i] ^= 0x54;
                break;

            case 1:
                tmp[i] ^= 0x0a;
                break;

            case 2:
                tmp[i] ^= 0x61;
                break;

            case 3:
                tmp[i] ^= 0x1f;
                break;

            default:
                tmp[i] ^= 0x08;
                break;
            }
        }
        return new String(tmp).intern();
    }

    static private final String[] messages = new String[] {
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")),
            xorToString(toChars("")) };

}
