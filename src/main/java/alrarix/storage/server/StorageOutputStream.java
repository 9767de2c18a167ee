/*
 * Holds the whole stream in a temp file so the virus check sees the complete content before
 * anything reaches target. The write methods feed the temp file and keep bytesWritten in step with
 * it; close uses that count for the copy, and finalize cleans up the file and streams if close
 * never ran or its delete failed.
 */
package alrarix.storage.server;

import alrarix.common.util.IOUtils;
import alrarix.storage.StorageObject;
import alrarix.storage.server.vaccine.VaccineFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This stream writes itself to a temporary file.
 * When the stream is closed, the temporary file is vaccinated and
 * then the data is copied to the actual target.
 * Finally, the temporary file is deleted.
 */
public class StorageOutputStream
        extends OutputStream
{
    private OutputStream target;
    private OutputStream tempStream;
    private File tempFile;

    /**
     * Sum of all lengths written: write(int) followed by write(b, 0, 10) gives 11, and close
     * passes this total to the copy.
     */
    private long bytesWritten = 0L;
    private boolean deleted = false;
    private StorageObject storageObject;

    private static final String[] strings = {
		xorToString(xorChars("")),
	    xorToString(xorChars("")),
    };

    public StorageOutputStream(OutputStream target, String tempDir, StorageObject storageObject)
            throws IOException
    {
        this.target = target;
        this.storageObject = storageObject;
        File destDir = new File(tempDir);
        // createTempFile throws IOException if tempDir does not exist or cannot be written.
        tempFile = File.createTempFile(strings[0], strings[1], destDir);

        tempStream = new FileOutputStream(tempFile);
    }

    public void write(int b)
            throws IOException
    {
        tempStream.write(b);
        ++bytesWritten;
    }

    public void write(byte[] b)
            throws IOException
    {
        tempStream.write(b);
        bytesWritten += b.length;
    }

    public void write(byte[] b, int off, int len)
            throws IOException
    {
        tempStream.write(b, off, len);
        bytesWritten += len;
    }

    public void flush()
            throws IOException
    {
        tempStream.flush();
    }

    public void close()
            throws IOException
    {
        try
        {
            // Closed first so all buffered bytes are on disk before the check reads the file.
            tempStream.close();

            // 바이러스 체크를 수행한다.
            VaccineFactory.getVaccineEngine().checkVirus(tempFile.getAbsolutePath());

			// If checkVirus throws, this copy never runs, but the outer finally still closes
			// target and deletes the temp file.
			FileInputStream fis = null;
			try {
				// 결과를 목적지로 복사한다.
				fis = new FileInputStream(tempFile);
				IOUtils.streamCopier(fis, target, 65536, bytesWritten, false);
			}
			finally {
				if (fis != null) fis.close();
			}
        }
        finally
        {
            // Runs whether the check or the copy failed; deleted records whether removal
            // succeeded, for finalize.
            target.close();
            deleted = tempFile.delete();
        }
    }

    protected void finalize()
        throws Throwable
    {
        if ((deleted == false) && (tempFile != null))
            tempFile.delete();

        if (target != null) target.close();
        if (tempStream != null) tempStream.close();

        if (storageObject != null) storageObject = null;
        super.finalize();
    }

    private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 29);
		}
		return chars;
	}

	private static String xorToString(char[] chars) {
		for(int i = 0, size = chars.length; i < size; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 31 : (i % 5 == 1 ? 4 : (i % 5 == 2 ? 119 : (i % 5 == 3 ? 118 : 29)))));
		}
		return new String(chars).intern();
	}
}
