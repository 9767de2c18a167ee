/*
 * Defines the operations a mass-storage connection offers: connect, disconnect, a connection
 * check, and storing a File or an InputStream under a path.
 */
package alrarix.storage.massstorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpException;

/**
 * 대용량 저장장치(mass storage) 연결. 구현: alrarix.storage.massstorage.hitachi.*
 */
public interface MassStorage {

	/** 저장장치 작업 실패 (연결 안 됨 등) */
	class MassStorageException extends Exception {
		public MassStorageException(String message) {
			super(message);
		}
	}

	void connect() throws IOException;

	void disconnect();

	boolean isConnected() throws IOException;

	boolean putFile(String path, File file) throws MassStorageException, HttpException, IOException;

	boolean putStream(String path, InputStream stream) throws MassStorageException, HttpException, IOException;

	/**
	 * The defaults are no-ops or return null or 0, so an implementation has to override only the
	 * connection and put methods.
	 */
	default void setAttribute(String key, Object value) { }

	default Object getContext() { return null; }

	default int getCount() { return 0; }

	default int getLimit() { return 0; }
}
