/*
 * Remote storage service in which nearly every request method first records a text description of
 * its target in BluesContext under the shared key strings[0], then delegates to the FileManager
 * singleton. BLOB entry methods read and write the entry list through BLOBManager. The stream
 * methods wrap FileManager streams in StreamTransfer objects, whose constructors copy all data
 * before returning. All setup happens once in the static initialiser when the class loads,
 * whichever constructor is used: it installs FileManager, loads SSInfoList and sets the server ID.
 */
package alrarix.storage.server;

import alrarix.blues.BluesContext;
import alrarix.blues.GetDataStreamContext;
import alrarix.blues.IDataTransfer;
import alrarix.blues.PutDataStreamContext;
import alrarix.blues.orb.ServiceObjectBase;
import alrarix.storage.BLOBEntryInfo;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.blobextend.BlobExtender;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;

public class StorageService extends ServiceObjectBase implements RIStorage {
    /**
     * Roles by index, as the code uses them: 0 is the BluesContext key, 8 separates an object from
     * an extra flag, 1 to 4 are exception messages, 5 to 7 are test output and 9 is the service
     * name.
     */
    private static final String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
};

    /**
     * Declared before the static block, so the logger already exists when that block runs, because
     * static initialisers run in source order.
     */
    public static Logger logger = LoggerFactory.getLogger(decodeString(decodeChars("")), decodeString(decodeChars("")));
    /**
     * Per-instance value that only setSessionID and getSessionID touch in this class.
     */
    private String sessionId;

    public StorageService() {
    }

    /**
     * serviceName and port are not used; only the superclass constructor runs.
     */
    public StorageService(String serviceName, int port)
    {
        super();

    }

    static {
        // Runs once at class load, before any instance method can be called.
        logger.info(decodeString(decodeChars("")));

        // Installed first, because the server ID step below and every delegating method call
        // FileManager.getInstance().
        FileManager.setInstance(new FileManager());

        SSInfoList ssInfoList = SSInfoList.getInstance();
        ssInfoList.load();

        // Integer.getInteger reads a system property as an int, and a missing or non-numeric
        // property yields the default, so the ID is 0 unless that property is set.
        int id = Integer.getInteger(decodeString(decodeChars("")), 0).intValue();
        FileManager.getInstance().setServerID(id);
    }

    @Override
    public long getServiceID()
    {
        return ServiceID;
    }

    @Override
    public String getName()
    {
        return strings[9];
    }

    public String getSessionID()
    {
        return sessionId;
    }

    public void setSessionID(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public SSInfo[] getSSInformations()
            throws RemoteException
    {
        // Served from the SSInfoList singleton that the static initialiser loaded.
        return SSInfoList.getInstance().getSSInformations();
    }

    public boolean remove(StorageObject obj)
            throws RemoteException, StorageException
    {
        // The context entry is written before delegating, so it is present even if FileManager
        // throws, and a null obj fails here with NullPointerException before any file work.
        BluesContext.put(StorageService.strings[0], obj.toString());

        return FileManager.getInstance().removeFile(obj);
    }

    public boolean SecureDelete(StorageObject obj)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], obj.toString());

        return FileManager.getInstance().SecureDeleteFile(obj);
    }

    public boolean remove(StorageObject obj, boolean removeThum)
            throws RemoteException, StorageException
    {
        // The entry reads as the object text, the separator entry, then the flag, such as the
        // object text followed by the separator and true.
        BluesContext.put(StorageService.strings[0], obj.toString()+ StorageService.strings[8]+ removeThum + "");

        return FileManager.getInstance().removeFile(obj, removeThum);
    }

    public StorageObject copy(StorageObject srcObj)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], srcObj.toString());

        return FileManager.getInstance().copy(srcObj);
    }

    public StorageObject copy(StorageObject srcObj, boolean isCopyAll)
            throws RemoteException, StorageException
    {
        // Same layout as remove with a flag: object text, separator, then isCopyAll.
        BluesContext.put(StorageService.strings[0], srcObj.toString()+ StorageService.strings[8]+ isCopyAll + "");

        return FileManager.getInstance().copy(srcObj, isCopyAll);
    }

    public boolean copy(StorageObject sourceObj, String destPath)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], sourceObj.toString());

        return FileManager.getInstance().copy(sourceObj, destPath);
    }

    public long[] getFileInfo(StorageObject obj)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], obj.toString());

        return FileManager.getInstance().getFileInfo(obj);
    }

    public long[] getFileInfo(String path) throws RemoteException, StorageException
    {
        // Concatenating with empty strings turns a null path into the text null instead of
        // throwing.
        BluesContext.put(StorageService.strings[0], "" + path + "");

        return FileManager.getInstance().getFileInfo(path);
    }

    public int getServerID()
            throws RemoteException
    {
        // Returns the ID set by the static initialiser, which is 0 unless the system property was
        // given.
        return FileManager.getInstance().getServerID();
    }

    public String getFilePath(StorageObject srcObj)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], srcObj.toString());

        return FileManager.getInstance().getFilePath(srcObj);
    }

    public boolean changeFileStatus(StorageObject obj, int newStatus)
            throws RemoteException, StorageException
    {
        // The numeric status is turned into text by StorageObject.getStatus for the context entry
        // only; FileManager still receives the raw int.
        BluesContext.put(StorageService.strings[0], obj.toString() + StorageService.strings[8] + StorageObject.getStatus(newStatus) + "");

        return FileManager.getInstance().changeFileStatus(obj, newStatus);
    }

    @Override
    public void getInputStream(GetDataStreamContext context)
            throws Exception
    {
        // The request is either a bare file name or a StorageObject; any other type fails with
        // ClassCastException in the cast below.
        Object obj = context.getRequest();
        BluesContext.put(StorageService.strings[0], obj.toString());

        StorageObject storObj;
        if(obj instanceof String)
        {
            // A bare name is wrapped as a system-type object, the same way getSystemFile builds
            // its source.
            storObj = new StorageObject(StorageObject.TYPE_SYSTEM);
            storObj.setFileName((String)obj);
        } else
        {
            storObj = (StorageObject)obj;
        }

        // The size is read before the stream is opened, and the context is told the exact length
        // it should expect.
        long fileSize = FileManager.getInstance().getFileSize(storObj);
        storObj.setFileLength(fileSize);
        context.setStreamLength(fileSize);
        context.setInputStream(FileManager.getInstance().getInputStream(storObj));
        // Writes the same entry again after the stream has been opened.
        BluesContext.put(StorageService.strings[0], obj.toString());
    }

    @Override
    public void getOutputStream(PutDataStreamContext context)
            throws Exception
    {
        StorageObject storObj = (StorageObject)context.getRequest();
        // When the class requires file headers, an object with an empty header is rejected before
        // any output stream is opened.
        if(storObj.getFileHeader().size() == 0 && StorageObject.withFileHeader())
            throw new StorageException(StorageService.strings[1]);

        context.setOutputStream(FileManager.getInstance().getOutputStream(storObj));
        // The length is copied from the context after the stream is opened, so getOutputStream
        // sees the object with its earlier length.
        storObj.setFileLength(context.getStreamLength());
        BluesContext.put(StorageService.strings[0], storObj.toString());
        // The caller gets the object's ID, boxed as a Long.
        context.setReturn(new Long(storObj.getID()));
    }

    @Override
    public void recoverFailure(PutDataStreamContext context)
    {
        try
        {
            // Deletes whatever the failed upload stored for the request object.
            FileManager.getInstance().removeFile((StorageObject)context.getRequest());
        }
        catch(Throwable ex)
        {
            // Any Throwable is logged and swallowed, so recovery never throws back to the caller.
            SLogWriter.printStackTrace(ex);
        }
    }

    public StorageObject putLocalStorage(StorageObject source, String srcPath, boolean removeSrc)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], source.toString());

        return FileManager.getInstance().putLocalStorage(source, srcPath, removeSrc);
    }

    public void move(StorageObject source, StorageObject destination)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], source.toString());

        FileManager.getInstance().move(source, destination);
    }

    public boolean renameDirectory(StorageObject source, StorageObject destination)
            throws RemoteException, StorageException
    {
        BluesContext.put(StorageService.strings[0], source.toString());

        return FileManager.getInstance().renameDirectory(source, destination);
    }

    public ArrayList getBlobEntry(boolean refresh, boolean fullInfo)
            throws RemoteException, StorageException
    {
        // The list is read from file on every call, and refresh is not read.
        ArrayList queryList = ((BLOBManager) BLOBManager.getInstance()).getBLOBEntryFromFile();
        int size = queryList.size();
        ArrayList arraylist = new ArrayList(size);
        for(int i = 0; i < size; i++)
        {
            BLOBEntry ble = (BLOBEntry)queryList.get(i);
            BLOBEntryInfo bei = new BLOBEntryInfo(ble.getID(), ble.getBLOBPath(), ble.getPDFBLOBPath(), ble.getMarginalDiskSpace(), ble.getDiskType(), ble.IsReadOnly(), ble.getThumbnailPath());
            // Space and existence figures are filled only when fullInfo is set and the BLOB path
            // is an existing directory; otherwise they stay at the BLOBEntryInfo defaults.
            if(fullInfo && (new File(ble.getBLOBPath())).isDirectory())
            {
                bei.setUsedSpace(ble.getUsedSpace());
                bei.setFreeSpace(ble.getFreeSpace());
                // Counts as existing when used space is positive or the entry itself reports a
                // file, so 0 used and true reported gives true.
                bei.setFileExist(bei.getUsedSpace() > 0L || ble.isFileExist());
            }
            // Adding at index i is the same as appending here, because the list grows one entry
            // per pass.
            arraylist.add(i, bei);
        }

        return arraylist;
    }

    public BLOBEntryInfo getBlobEntry(String blobID, boolean refresh, boolean fullInfo)
            throws RemoteException, StorageException
    {
        ArrayList queryList = ((BLOBManager) BLOBManager.getInstance()).getBLOBEntryFromFile();
        int size = queryList.size();
        new ArrayList(size);
        for(int i = 0; i < size; i++)
        {
            BLOBEntry ble = (BLOBEntry)queryList.get(i);
            // Matches by equals on the entry ID and returns the first match; with no match the
            // method returns null.
            if(ble.getID().equals(blobID))
            {
                BLOBEntryInfo bei = new BLOBEntryInfo(ble.getID(), ble.getBLOBPath(), ble.getPDFBLOBPath(), ble.getMarginalDiskSpace(), ble.getDiskType(), ble.IsReadOnly(), ble.getThumbnailPath());
                if(fullInfo && (new File(ble.getBLOBPath())).isDirectory())
                {
                    bei.setUsedSpace(ble.getUsedSpace());
                    bei.setFreeSpace(ble.getFreeSpace());
                    bei.setFileExist(bei.getUsedSpace() > 0L || ble.isFileExist());
                }
                return bei;
            }
        }

        return null;
    }

    public boolean setBlobEntry(ArrayList blobList, boolean setID)
            throws RemoteException, StorageException
    {
        // A null or empty list returns false without writing, so this method cannot replace the
        // stored entries with an empty list.
        if(blobList == null || blobList.size() <= 0)
            return false;
        ArrayList arraylist = new ArrayList(blobList.size());
        for(int i = 0; i < blobList.size(); i++)
        {
            BLOBEntryInfo bei = (BLOBEntryInfo)blobList.get(i);
            // The list position i is passed as the second constructor argument, so entries are
            // renumbered in list order; setID is not read.
            arraylist.add(i, new BLOBEntry(bei.getBLOBID(), i, bei.getBLOBPath(), bei.getPDFBLOBPath(), bei.getMarginalDiskSpace(), bei.getDiskType(), bei.IsReadOnly(), bei.getThumbnailPath()));
        }

        ((BLOBManager) BLOBManager.getInstance()).setBLOBEntryToFile(arraylist);
        return true;
    }

    public String checkBlobPathAvailable(String blobPath)
            throws RemoteException, StorageException
    {
        try
        {
            File fileBlobPath = new File(blobPath);
            // A path that does not exist is created with all parents, and its canonical form is
            // returned with forward slashes; if mkdirs fails, the method returns null.
            if(!fileBlobPath.exists())
            {
                if(fileBlobPath.mkdirs())
                    return fileBlobPath.getCanonicalPath().replace('\\', '/');
            } else
            if(fileBlobPath.isDirectory())
            {
                ArrayList queryList = ((BLOBManager) BLOBManager.getInstance()).getBLOBEntryFromFile();
                // Canonical paths resolve relative parts and links, so two spellings of one
                // directory compare equal.
                String canPath = fileBlobPath.getCanonicalPath();
                for(int i = 0; i < queryList.size(); i++)
                {
                    String existingPath = (new File(((BLOBEntry)queryList.get(i)).getBLOBPath())).getCanonicalPath();
                    // reject paths that overlap an existing BLOB path
                    if(!(new File(canPath).toPath().startsWith(existingPath) | new File(existingPath).toPath().startsWith(canPath)))
                        continue;
                    return null;
                }

                // Reached only when no stored BLOB path contains, or is contained in, the
                // candidate.
                return canPath.replace('\\', '/');
            }
        }
        catch(IOException e) { }
        // Returned when the path is an existing non-directory, when mkdirs fails, on an overlap or
        // on an IOException from canonicalisation.
        return null;
    }

    public int getHeaderSize(StorageObject sobj)
            throws RemoteException, StorageException
    {
        // This and the delegations below write no BluesContext entry.
        return FileManager.getInstance().getHeaderSize(sobj);
    }

    public Properties getHeader(StorageObject sobj)
            throws StorageException
    {
        return FileManager.getInstance().getHeader(sobj);
    }

    public long getFileSize(StorageObject obj)
            throws StorageException
    {
        return FileManager.getInstance().getFileSize(obj);
    }

    public long getFileSizeFast(StorageObject obj)
            throws StorageException
    {
        return FileManager.getInstance().getFileSizeFast(obj);
    }

    public InputStream getInputStream(StorageObject obj)
            throws IOException, StorageException, GeneralSecurityException
    {
        return FileManager.getInstance().getInputStream(obj);
    }

    @Override
    public IDataTransfer put(File src, Object target)
            throws RemoteException
    {
        try
        {
            StorageObject obj = (StorageObject)target;
            // The destination stream is opened before the source file, so a missing source file
            // fails after FileManager has opened its output.
            OutputStream os = FileManager.getInstance().getOutputStream(obj);
            InputStream is = new FileInputStream(src);
            // The constructor runs the whole copy and closes both streams before returning; copy
            // errors are stored in the transfer for isComplete, so this catch sees only failures
            // to open streams.
            StreamTransfer transfer = new StreamTransfer(os, is, src.length(), true);
            // Set after the copy has finished, so getReturn yields the object ID.
            transfer.returnValue = new Long(obj.getID());
            return transfer;
        }
        catch(Exception e)
        {
            // Any failure, including a ClassCastException for a target that is not a
            // StorageObject, is wrapped in a RemoteException with the cause kept.
            throw new RemoteException(strings[4], e);
        }
    }

    @Override
    public IDataTransfer put(InputStream src, long inputStreamLn, boolean bClose, Object target)
            throws RemoteException
    {
        try
        {
            StorageObject obj = (StorageObject)target;
            OutputStream os = FileManager.getInstance().getOutputStream(obj);
            // bClose is not read: true is always passed, so the caller's src stream is closed once
            // the copy ends.
            StreamTransfer transfer = new StreamTransfer(os, src, inputStreamLn, true);
            transfer.returnValue = new Long(obj.getID());
            return transfer;
        }
        catch(Exception e)
        {
            throw new RemoteException(StorageService.strings[4], e);
        }
    }

    @Override
    public IDataTransfer get(File target, Object src)
            throws RemoteException
    {
        try
        {
            StorageObject srcObj = (StorageObject)src;
            long fileSize = FileManager.getInstance().getFileSize(srcObj);
            InputStream inputS = FileManager.getInstance().getInputStream(srcObj);
            // This constructor creates or truncates target and deletes it if the copy fails.
            return new StreamTransfer(target, inputS, fileSize);
        }
        catch(Exception e)
        {
            // RemoteException gets its cause through initCause, and the cast restores the type
            // that initCause returns as Throwable.
            throw (RemoteException)(new RemoteException(strings[2])).initCause(e);
        }
    }

    @Override
    public IDataTransfer get(OutputStream target, boolean bClose, Object src)
            throws RemoteException
    {
        try
        {
            StorageObject srcObj = (StorageObject)src;
            long fileSize = FileManager.getInstance().getFileSize(srcObj);
            InputStream is = FileManager.getInstance().getInputStream(srcObj);
            // bClose is not read here either, so target is always closed after the copy.
            return new StreamTransfer(target, is, fileSize, true);
        }
        catch(Exception e)
        {
            throw (RemoteException)(new RemoteException(StorageService.strings[2])).initCause(e);
        }
    }

    public boolean putBLOBExtend(StorageObject[] sourceEntry)
            throws RemoteException
    {
        try
        {
            return BlobExtender.getInstance().extend(sourceEntry);
        }
        catch(Exception e)
        {
            // UnexpectedException is a RemoteException, so the declared throws clause covers it.
            throw new UnexpectedException(strings[3], e);
        }
    }

    public IDataTransfer getSystemFile(File target, Object src)
            throws RemoteException
    {
        // src must be a String file name, or the cast throws ClassCastException.
        StorageObject srcObj = new StorageObject(StorageObject.TYPE_SYSTEM);
        srcObj.setFileName((String)src);
        return get(target, srcObj);
    }

    public String test1(int intValue, boolean boolValue, double doubleValue)
            throws RemoteException
    {
        System.out.println(StorageService.strings[5] + intValue + " " + boolValue + " " + doubleValue);
        return StorageService.strings[6];
    }

    public int test2(String text)
            throws RemoteException
    {
        // Returns 100 whatever text is given.
        return 100;
    }

    public void test3()
            throws RemoteException
    {
        System.out.println(strings[7]);
    }

    private static char[] decodeChars(String str)
    {
        char chars[] = str.toCharArray();
        // A one-character input gets an extra XOR with 74 before decodeString.
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 74);
        return chars;
    }

    private static String decodeString(char chars[])
    {
        char param[] = chars;
        int sz = param.length;
        for(int i = 0; i < sz; i++)
        {
            // The key cycles by i % 5: position 0 uses 65, 1 uses 124, 2 uses 79, 3 uses 109 and 4
            // uses 74, and the result is interned.
            param[i] = (char)(param[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 74 : 109 : 79 : 124 : 65));
        }

        return (new String(param)).intern();
    }


}
