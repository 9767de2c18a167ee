/*
 * Contract for the BLOB manager that BLOBManagerFactory hands out. It maps storage objects to base
 * directories and file names, issues file IDs, holds a server ID, and exposes BLOBEntry areas by
 * index, as a count and as the current entry. It also stores a replacement entry list.
 */
package alrarix.storage.server;

import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;

import java.io.File;
import java.util.ArrayList;

public interface IBLOBManager {

    File retrieveBaseDir(StorageObject obj) throws StorageException;

    String getSystemPath();

    String getTempPath();

    void setServerID(int id);

    int getServerID();

    File getFileBaseDir(StorageObject obj) throws StorageException;

    String getBLOBName();

    String getFileName(StorageObject aObject);

    void initialize();

    long generateFileID();

    BLOBEntry getCurrentBLOBEntry();

    BLOBEntry getBLOBEntry(int id);

    int getBLOBEntryCount();

    void setBLOBEntryToFile(ArrayList blobEntryList) throws StorageException;

}
