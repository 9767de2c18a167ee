/*
 * Downloads one remote WebDAV resource into a local file when run is called. The constructor
 * passes the resource and remote path to AbstractDataTransfer and keeps the target file. run waits
 * for its target, then rebuilds the remote path from a fixed prefix and the path's segments. It
 * issues MKCOL for each parent, performs a GET into the local file and closes the resource.
 * Failures are stored in error, and complete is set at the end of run whether or not the transfer
 * succeeded.
 */
package alrarix.storage.server.wormstorage;

import alrarix.blues.orb.TransferInterruptedException;
import alrarix.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * this class is used to download data via webdav from the WORM storage
 */
public class WebdavDownloadTask extends AbstractDataTransfer {


    protected InputStream source;
    private File localFile;
    private InputStream localStream;
    /**
     * Selects which target run waits for; while false, run waits for localFile and takes the GET
     * branch.
     */
    boolean streamMode = false;
    /**
     * Built by run; the full remote path handed to the GET.
     */
    StringBuffer remotePath;
    private static final String[] messages = {
            unmaskToString(
                    toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")),
            unmaskToString(
                    toMaskedChars(""))};


    /**
     * The file must be non-null, since getAbsolutePath is called on it for the log line.
     */
    public WebdavDownloadTask(final File file, final String path, final WebdavResource webdavResource) throws IOException {
        super(webdavResource, path);
        System.out.println(messages[11] + path + messages[12] + file.getAbsolutePath() + messages[10]);
        localStream = localStream;
        this.localFile = file;
    }

    public void run() {
        int i = 0;
        System.out.println(
                messages[3]);
        // Polls every 10 ms until the awaited target is set; an interrupt is swallowed and polling
        // continues.
        if (streamMode) {
            while (localStream == null) {
                System.out.println(messages[2]);
                try {
                    Thread.sleep(
                            10);
                }
                catch (InterruptedException e) {
                }
            }
        }
        else{
            while (localFile == null) {
                System.out.println(messages[1]);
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
            System.out.println(messages[7] + path);
            // Each segment is appended after '/', and every segment but the last gets an MKCOL, so
            // parent collections exist before the GET. For a path yielding a, b and c.dat, this
            // sends MKCOL to prefix/a and prefix/a/b, and remotePath ends as prefix/a/b/c.dat.
            String[] directoryPaths = StringUtil.getTokenizedStringsWithDelimiter(path, "/");
            remotePath = new StringBuffer(messages[0]);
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
                    messages[9] + remotePath);
        }
        catch (HttpException e) {
            // Collection errors are only printed, not stored in error; the GET below still runs
            // with the remotePath built so far.
            System.out.println(e.toString());
        }
        catch (IOException e) {
            System.out.println(e.toString());
        }
        try {
            if (!streamMode) {
                System.out.println(messages[5]);
                try {
                    // getMethod writes the response body into localFile. A false result becomes an
                    // HttpException carrying the server's status message.
                    boolean success = resource.getMethod(remotePath.toString(), localFile);
                    System.out.println(messages[4] + success);
                    if (!success)
                        error = new HttpException(resource.getStatusMessage());
                }
                catch (Exception e) {
                    System.out.println(
                            messages[6]);
                    System.out.println(e.toString());
                    error = e;
                    resource.close();
                }
            }
            // The finally block closes the resource again, so close runs whether or not the
            // transfer threw.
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
        // error for the outcome.
        complete = true;
        System.out.println(messages[8]);
    }

    /**
     * A one-character input is XORed with a fixed constant before the pad is applied; other
     * lengths pass through.
     */
    private static char[] toMaskedChars(String text) {
        char[] tmp = text.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char) (0x0044 ^ tmp[0]);
        }
        return tmp;
    }

    /**
     * XORs each character in place with a five-entry pad cycled by index and interns the result.
     */
    private static String unmaskToString(char[] text) {
        char[] tmp = text;
        int sz = tmp.length;
        char[] pad = new char[]{0x002D, 0x0047, 0x0037, 0x0036, 0x0044};
        for (int i = 0; i < sz; i++) {
            tmp[i] = (char) (tmp[i] ^ pad[i % pad.length]);
        }
        String rslt = new String(tmp);
        return rslt.intern();
    }
}
