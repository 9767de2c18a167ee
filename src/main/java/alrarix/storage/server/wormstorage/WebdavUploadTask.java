/*
 * Uploads a local file or an input stream to a WebDAV server when run is called. Either
 * constructor passes the resource and remote path to AbstractDataTransfer. The stream constructor
 * also switches streamMode on. run waits for its source, then rebuilds the remote path from a
 * fixed prefix and the path's segments. It creates each parent collection with MKCOL, PUTs the
 * stream or the file, and closes the resource. Failures are stored in error, and complete is set
 * at the end of run whether or not the upload succeeded.
 */
package alrarix.storage.server.wormstorage;

import alrarix.blues.orb.TransferInterruptedException;
import alrarix.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

public class WebdavUploadTask extends AbstractDataTransfer {
    /**
     * Source in stream mode; run reads it through putMethod but does not close it.
     */
    InputStream stream;
    StringBuffer remotePath;
    File localFile;
    /**
     * True only when built from a stream; picks which source run waits for and which putMethod
     * overload it calls.
     */
    boolean streamMode = false;
    private static final String[] messages = {
            unmaskToString(
                    toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(
                    toMaskedChars("")), unmaskToString(toMaskedChars(""))};

    /**
     * File mode: streamMode stays false. The file must be non-null, since getAbsolutePath is
     * called for the log line.
     */
    public WebdavUploadTask(File file, String path, WebdavResource resource) throws IOException {
        super(resource, path);
        System.out.println(messages[12] + file.getAbsolutePath() + messages[13] + path + messages[11]);
        this.localFile = file;

    }

    /**
     * Stream mode: run will PUT this stream instead of a file.
     */
    public WebdavUploadTask(InputStream inStream, String path, WebdavResource resource) throws IOException {

        super(resource, path);
        streamMode = true;
        System.out.println(messages[0]);
        this.stream = inStream;
    }

    public void run() {
        int i = 0;
        System.out.println(
                messages[10]);
        // Polls every 10 ms until the source for the current mode is set; an interrupt is
        // swallowed and polling continues.
        if (streamMode) {
            while (stream == null) {
                System.out.println(messages[7]);
                try {
                    Thread.sleep(
                            10);
                }
                catch (InterruptedException e) {
                }
            }
        }
        else {
            while (localFile == null) {
                System.out.println(messages[4]);
                try {
                    Thread.sleep(
                            10);
                }
                catch (InterruptedException e) {
                }
            }
        }
        try {
            i = 0;
            System.out.println(messages[5] + path);
            // Every segment but the last gets an MKCOL, so the parent collections exist before the
            // PUT. For a path yielding a, b and c.dat, this sends MKCOL to prefix/a and
            // prefix/a/b, then PUTs to prefix/a/b/c.dat.
            String[] directoryPaths = StringUtil.getTokenizedStringsWithDelimiter(path, "/");
            remotePath = new StringBuffer(messages[8]);
            while (i < directoryPaths.length) {
                remotePath.append(
                        "/");
                remotePath.append(
                        directoryPaths[i]);
                if (i != directoryPaths.length - 1) {
                    resource.mkcolMethod(remotePath.toString());
                }
                i++;
            }
            System.out.println(
                    messages[1] + remotePath);
        }
        catch (HttpException e) {
            // Collection errors are only printed, not stored in error; the PUT below still runs
            // with the remotePath built so far.
            System.out.println(e.toString());
        }
        catch (IOException e) {
            System.out.println(e.toString());
        }
        try {
            if (streamMode) {
                System.out.println(messages[3]);
                try {
                    // A false result from putMethod becomes an HttpException carrying the server's
                    // status message. A thrown exception is stored in error and the resource is
                    // closed early.
                    boolean success = resource.putMethod(remotePath.toString(), stream);
                    System.out.println(messages[2] + success);
                    if (!success)
                        error = new HttpException(resource.getStatusMessage());
                }
                catch (Exception e) {
                    System.out.println(e.toString());
                    error = e;
                    resource.close();
                }
            }
            else {
                System.out.println(
                        messages[3]);
                try {
                    // Same handling as the stream branch, but the request body is read from
                    // localFile.
                    boolean success = resource.putMethod(remotePath.toString(), localFile);
                    System.out.println(messages[2] + success);
                    if (!success)
                        error = new HttpException(resource.getStatusMessage());
                }
                catch (Exception e) {
                    System.out.println(
                            messages[9]);
                    System.out.println(e.toString());
                    error = e;
                    resource.close();
                }
            }

            // The finally block closes the resource again, so close runs even when the PUT threw.
            resource.close();

        }
        catch (TransferInterruptedException e) {
            System.out.println(e.toString());
        }

        catch (Exception e) {
            System.out.println(e.toString());
            error = e;
        }
        finally {
            if (resource != null) {
                try {
                    resource.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set last, after the resource is closed, so a caller that sees complete can then read
        // error to learn whether the upload failed.
        complete = true;
        System.out.println(messages[6]);
    }

    /**
     * A one-character input is XORed with a fixed constant before the pad is applied; other
     * lengths pass through.
     */
    private static char[] toMaskedChars(String text) {
        char[] tmp = text.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char) (0x0062 ^ tmp[0]);
        }
        return tmp;
    }

    /**
     * XORs each character in place with a five-entry pad cycled by index (index 6 uses pad[1]) and
     * interns the result.
     */
    private static String unmaskToString(char[] text) {
        char[] tmp = text;
        int sz = tmp.length;
        char[] pad = new char[]{0x0061, 0x0029, 0x0033, 0x0056, 0x0062};
        for (int i = 0; i < sz; i++) {
            tmp[i] = (char) (tmp[i] ^ pad[i % pad.length]);
        }
        String rslt = new String(tmp);
        return rslt.intern();
    }


}
