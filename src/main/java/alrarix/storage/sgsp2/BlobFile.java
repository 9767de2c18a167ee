/*
 * Maps numeric blob ids to files under a base directory that is read once from a system property,
 * and creates empty blob files there. The parent directory name is a leading run of the id's
 * decimal digits, with its length set by the IdGenerator mode. createTimestamped draws a new id,
 * createForId uses a given one, and getForId only rebuilds the path without touching the disk.
 * Only protocol 1 is accepted and any other value raises SGException. Each BlobFile carries its
 * id, which is guarded by the instance lock together with copyTo.
 */
package alrarix.storage.sgsp2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BlobFile extends File {

	public static final long NO_ID = -1L;
	private static final int BUFFER_SIZE = 65536;
	private static String baseDir;

	static {
		baseDir = System.getProperty(decipher(toChars("")), decipher(toChars("")));
	}

	public static BlobFile createTimestamped(int pProtocol) throws SGException {
		long id = IdGenerator.nextId();
		String dateString = new String();

		BufferedOutputStream wr = null;
		BlobFile blobFile = null;

		// The prefix is 9 digits for MODE_THREE, 16 for MODE_FIVE and 14 for MODE_TWO, so under
		// MODE_THREE id 123456789012345 goes in directory 123456789. An id with fewer digits than
		// the prefix throws StringIndexOutOfBoundsException.
		if(IdGenerator.getMode() == IdGenerator.MODE_THREE) {
			dateString = String.valueOf(id).substring(0, 9);
		} else if(IdGenerator.getMode() == IdGenerator.MODE_FIVE) {
			dateString = String.valueOf(id).substring(0, 16);
		} else if(IdGenerator.getMode() == IdGenerator.MODE_TWO) {
			dateString = String.valueOf(id).substring(0, 14);
		}

		switch (pProtocol) {
			case 1:
				blobFile = new BlobFile(baseDir + File.separator + dateString + File.separator + id + strings[1]);
				blobFile.setId(id);
				File pathFile = blobFile.getParentFile();
				// mkdir creates only the last level, so baseDir itself must already exist, and a
				// failed mkdir becomes SGException.
				if(!pathFile.exists()) {
					if(!pathFile.mkdir()) throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_CREATE_DIRECTORY));
				}
				try {
					// Opening and closing a FileOutputStream leaves an empty file at the path and
					// truncates any existing one.
					wr = new BufferedOutputStream(new FileOutputStream(blobFile.getPath()));
					wr.flush();
					wr.close();
					wr = null;
				} catch (IOException e) {
					wr = null;
					SGLogWriter.println(e, strings[0]);
					throw new SGException(e.getLocalizedMessage());
				}
				break;
			default:
				throw new SGException(SGMsgID.getMsg(SGMsgID.UNSUPPORTED_STORAGE_TYPE));
		}
		return blobFile;
	}

	public static BlobFile createForId(long id, int pProtocol) throws SGException {
		String dateString = new String();
		BufferedOutputStream wr = null;
		BlobFile blobFile = null;

		switch (pProtocol) {
			case 1:
				// The prefix here is always the first 8 digits, which is the length getForId uses
				// under MODE_ONE.
				dateString = String.valueOf(id).substring(0, 8);
				String path = baseDir + File.separator + dateString;
				File pathFile = new File(path);
				if(!pathFile.exists()) {
					if(!pathFile.mkdir()) throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_CREATE_DIRECTORY));
				}
				blobFile = new BlobFile(path + File.separator + id + strings[1]);
				blobFile.setId(id);
				try {
					wr = new BufferedOutputStream(new FileOutputStream(blobFile.getPath()));
					wr.flush();
					wr.close();
					wr = null;
				} catch (IOException e) {
					wr = null;
					SGLogWriter.println(e, strings[0]);
					throw new SGException(e.getLocalizedMessage());
				}
				break;
			default:
				throw new SGException(SGMsgID.getMsg(SGMsgID.UNSUPPORTED_STORAGE_TYPE));
		}
		return blobFile;
	}

	public static BlobFile getForId(long id, int pProtocol) throws SGException {
		int iMode = IdGenerator.getMode();
		String dateString = String.valueOf(id);
		BlobFile blobFile = null;
		String path = new String();

		// In any mode not listed below, dateString keeps the whole id, so the directory name
		// equals the id.
		if(iMode == IdGenerator.MODE_THREE) {
			dateString = dateString.substring(0, 9);
		} else if(iMode == IdGenerator.MODE_TWO) {
			dateString = dateString.substring(0, 14);
		} else if(iMode == IdGenerator.MODE_FIVE) {
			dateString = dateString.substring(0, 16);
		} else if(iMode == IdGenerator.MODE_ONE) {
			dateString = dateString.substring(0, 8);
		}
		switch (pProtocol) {
			case 1:
				path = baseDir + File.separator + dateString + File.separator + id + strings[1];
				blobFile = new BlobFile(path);
				blobFile.setId(id);
				break;
			default:
				throw new SGException(SGMsgID.getMsg(SGMsgID.UNSUPPORTED_STORAGE_TYPE));
		}
		return blobFile;
	}

	/**
	 * No id is parsed from name: the file is tagged NO_ID and sits in a fixed subdirectory of
	 * baseDir.
	 */
	public static BlobFile getByName(String name) {
		BlobFile blobFile = new BlobFile(baseDir + File.separator + strings[2] + File.separator + name);
		blobFile.setId(NO_ID);
		return blobFile;
	}

	/**
	 * Stays 0 until setId runs; every factory method here sets it.
	 */
	private long id = 0;

	public BlobFile(String path) {
		super(path);
	}

	public synchronized long getId() {
		return id;
	}

	public synchronized void setId(long id) {
		this.id = id;
	}

	public synchronized boolean copyTo(BlobFile to) {
		boolean r = true;
		int readed = 0;
		// The length is read once, so the loop copies the bytes present when the copy started;
		// 150000 bytes go in chunks of 65536, 65536 and 18928.
		long toCopy = this.length();
		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedOutputStream os = null;
		BufferedInputStream is = null;
		try {
			// The target is opened first, so it is created or emptied even if this file then
			// cannot be opened.
			os = new BufferedOutputStream(new FileOutputStream(to));
			is = new BufferedInputStream(new FileInputStream(this));
			while (toCopy > 0) {
				int toRead = (int) (toCopy > BUFFER_SIZE ? BUFFER_SIZE : toCopy);
				toRead = is.read(buffer, 0, toRead);
				os.write(buffer, 0, toRead);
				os.flush();
				toCopy -= toRead;
			}
			os.flush();
			is.close();
			os.close();
		}
		catch(IOException ex) {
			ex.printStackTrace();
			r = false;
		}
		// These closes release the streams when an IOException skipped the closes inside the try;
		// closing an already closed stream has no effect.
		if (os != null) try {
			os.close();
			os = null;
		} catch (Exception ignored) {}
		if (is != null) try {
			is.close();
			is = null;
		} catch (Exception ignored) {}
		return r;
	}

    private static final String[] strings = {
            decipher(toChars("")),
            decipher(toChars("")),
            decipher(toChars(""))
    };
    // 난독화된 문자열을 복원한다
    private static String decipher(char[] value) {
        int __len = value.length;
        for (int i = 0 ; __len > i; i++) {
            switch(i % 5) {
                case 0: value[i] ^= (char) 0x69; break;
                case 1: value[i] ^= (char) 0x2a; break;
                case 2: value[i] ^= (char) 0x65; break;
                case 3: value[i] ^= (char) 0x17; break;
                default: value[i] ^= (char) 0x53; break;
            }
        }
        return new String(value).intern();
    }

    private static char[] toChars(String value) {
        char[] __chars = value.toCharArray();
        if (__chars.length == 1) __chars[0] = (char) ( (int) __chars[0] ^ 0x53 );
        return __chars;
    }
}
