/*
 * Remote storage service contract extending RIBluesObject. It covers copying, removing, moving and
 * renaming stored objects, file info, headers, sizes, input streams, and BLOB entry lists. Every
 * method except getInputStream, getSessionID and setSessionID declares RemoteException, so callers
 * must handle transport failures along with StorageException.
 */
package alrarix.storage.server;

import alrarix.blues.IDataTransfer;
import alrarix.blues.RIBluesObject;
import alrarix.storage.BLOBEntryInfo;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;

public interface RIStorage extends RIBluesObject {

    /**
     * An interface field is a compile-time constant inlined into callers, so a change needs them
     * recompiled.
     */
    public static final long ServiceID = 1L;

    public SSInfo[] getSSInformations()
        throws RemoteException;

    /**
     * The three copy overloads differ in result: the first two return a StorageObject, and the
     * file-name form returns a boolean.
     */
    public StorageObject copy(StorageObject source)
        throws RemoteException, StorageException;

    public StorageObject copy(StorageObject source, boolean allFiles)
        throws RemoteException, StorageException;

    public boolean copy(final StorageObject source, final String fileName)
        throws RemoteException, StorageException;

    public boolean remove(final StorageObject source)
        throws RemoteException, StorageException;

    public boolean SecureDelete(final StorageObject source)
        throws RemoteException, StorageException;

    /**
     * Same as remove(source) but with a removeThum flag.
     */
    public boolean remove(final StorageObject source, boolean removeThum)
        throws RemoteException, StorageException;

    public long[] getFileInfo(final StorageObject source)
        throws RemoteException, StorageException;

    public long[] getFileInfo(String filename)
        throws RemoteException, StorageException;

    public String getFilePath(final StorageObject source)
        throws RemoteException, StorageException;

    public boolean changeFileStatus(final StorageObject source, final int status)
        throws RemoteException, StorageException;

    public StorageObject putLocalStorage(final StorageObject source, String filename, boolean removeSource)
        throws RemoteException, StorageException;

    public void move(StorageObject source, StorageObject destination)
        throws RemoteException, StorageException;

    public boolean renameDirectory(StorageObject source, StorageObject destination)
        throws RemoteException, StorageException;

    /**
     * Returns a raw ArrayList of all entries, while the overload below returns one BLOBEntryInfo
     * for a given blobId.
     */
    public ArrayList getBlobEntry(boolean refresh, boolean fullInfo)
        throws RemoteException, StorageException;

    public BLOBEntryInfo getBlobEntry(String blobId, boolean refresh, boolean fullInfo)
        throws RemoteException, StorageException;

    public boolean setBlobEntry(ArrayList BLOBEntries, boolean isRoot)
        throws RemoteException, StorageException;

    public String checkBlobPathAvailable(String blobPath)
        throws RemoteException, StorageException;

    public int getHeaderSize(StorageObject source)
        throws RemoteException, StorageException;

    public Properties getHeader(StorageObject source)
        throws RemoteException, StorageException;

    public long getFileSize(StorageObject source)
        throws RemoteException, StorageException;

    public long getFileSizeFast(StorageObject source)
        throws RemoteException, StorageException;

    /**
     * Declares IOException instead of RemoteException; RemoteException is a subclass of it, so
     * remote failures still fit. GeneralSecurityException must also be handled.
     */
    public InputStream getInputStream(StorageObject source)
        throws IOException, StorageException, GeneralSecurityException;

    public IDataTransfer getSystemFile(File source, Object reference)
        throws RemoteException;

    /**
     * The session ID accessors declare no checked exceptions, so callers need no handling around
     * them.
     */
    public String getSessionID();

    public void setSessionID(String sessionID);

    public boolean putBLOBExtend(final StorageObject[] sources)
        throws RemoteException;

    public String test1(int a, boolean b, double c)
        throws RemoteException;

    public int test2(String obj)
        throws RemoteException;

    public void test3()
        throws RemoteException;
}
