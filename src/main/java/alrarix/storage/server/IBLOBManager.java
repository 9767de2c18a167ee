package alrarix.storage.server;

import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;

import java.io.File;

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

}
