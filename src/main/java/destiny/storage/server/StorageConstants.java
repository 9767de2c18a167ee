/*
 * Holds one shared size constant: a 64 KiB buffer of 65,536 bytes.
 */
package destiny.storage.server;

public class StorageConstants {
	public static final int BUFFER_SIZE = 64 * 1024;
}
