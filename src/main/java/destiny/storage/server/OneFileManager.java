/*
 * File manager that wraps writes in a checksumming stream that registers the file on close, and
 * can wrap reads in a caching stream. A read fails with FILE_NOT_FOUND when the object is flagged
 * missing and default images are turned off; the default-image header defaults to true.
 */
package destiny.storage.server;

import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.storage.server.FileManager;

import destiny.storage.OneStroageObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;

public class OneFileManager extends FileManager {

	@Override
	public OutputStream getOutputStream(StorageObject so) throws IOException, StorageException, GeneralSecurityException {
		return new CheckedStorageOutputStream(super.getOutputStream(so), so);
	}

	@Override
	public InputStream getInputStream(StorageObject so) throws IOException, StorageException, GeneralSecurityException {
		// Boolean.getBoolean reads a JVM system property, not the config service. When the
		// property is absent, the value is false.
		boolean useFileCache = Boolean.getBoolean("storage.useFileCache");
		
		InputStream in = useFileCache ? new CachedStrorageInputStream(super.getInputStream(so), so) : super.getInputStream(so);

		// 파일이 존재하지 않고 디폴트 이미지를 사용하지 않을 경우 예외를 발생시킨다
		boolean isFileNotFound = Boolean.valueOf(so.getFileHeaderItem(StorageObject.TAG_FILE_NOT_FOUND, "false"));
		boolean useDefaultImage = Boolean.valueOf(so.getFileHeaderItem(OneStroageObject.TAG_USE_DEFAULT_IMAGE, "true"));

		if (isFileNotFound && !useDefaultImage) {
			// The stream that was already opened is closed before throwing, so it is not left
			// open.
			in.close();
			throw new StorageException(new MessageFormat(StorageMsgID.getMsg(StorageMsgID.FILE_NOT_FOUND)).format(new Object[] { "thumbnail.png" }),
					StorageMsgID.FILE_NOT_FOUND);
		}

		return in;
	}
}
