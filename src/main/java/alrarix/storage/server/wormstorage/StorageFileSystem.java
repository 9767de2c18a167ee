/*
 * Maps storage objects onto files in a date-based directory tree and opens streams on them. An
 * object's long id carries its creation time. getObjectPath assigns a new id from the current
 * second plus IdSequence when the id is -1. Both getObjectPath and getStorageDir divide the id by
 * 1,000,000 to get milliseconds, format them with datePathPattern, pass the result through the
 * BlobIDCryptor to get the directory, and append buildFileKey's encrypted id plus type suffix.
 * Writes go through getFileForObject and can assign an id; reads go through getStorageDir and need
 * an id that is already set. The logger, date pattern, messages and storage mode are static and
 * shared by every instance.
 */
package alrarix.storage.server.wormstorage;

import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BlobIDCrypt.BlobIDCryptorFactory;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class StorageFileSystem {

    /**
     * Shared instance held for callers; it is not created here, so getInstance returns null until
     * setInstance has been called.
     */
    private static StorageFileSystem instance;
    public static final String loggerName;

    /**
     * Static initialisers run in textual order, so this runs before the log field below reads
     * loggerName. The name comes from a system property, with a fallback value when the property
     * is not set.
     */
    static
    {
        loggerName = System.getProperty(xorToString(toXorChars("")), xorToString(toXorChars("")));
    }

    protected static Logger log = LoggerFactory.getLogger(loggerName);

    /**
     * The storage mode.
     */
    private static int storageMode;

    
    /**
     * Two pieces joined by the platform separator and ending in one, used as a SimpleDateFormat
     * pattern so a formatted date becomes a directory path that the file key can be appended to
     * directly.
     */
    protected static String datePathPattern = xorToString(toXorChars("")) + File.separator + xorToString(toXorChars(""))  + File.separator;

    /**
     * Constructing the SimpleDateFormat checks datePathPattern at class load: an invalid pattern
     * throws IllegalArgumentException and class initialisation fails. The formatted result is
     * discarded.
     */
    static
    {
        log.info(xorToString(toXorChars("")));
        SimpleDateFormat format = new SimpleDateFormat(datePathPattern);
        format.format(new Date(System.currentTimeMillis()));
    }


    public static void setInstance(StorageFileSystem fileSystem)
    {

        instance = fileSystem;
    }

    public static StorageFileSystem getInstance()
    {
        return instance;
    }

    /**
     * Handles the disk storage
     */
    public StorageFileSystem() {

        log.info(messages[0]);
    }

    /**
     * Resolves the file of an existing object for reading: id / 1,000,000 gives the creation
     * milliseconds, which are formatted, encrypted into a directory, and followed by the file key.
     * Both crypt calls share one try block, so if getEncryptDir throws the key is never appended.
     * Any exception is only printed, and whatever encodePath holds is used. Unlike getObjectPath,
     * an id of -1 is not replaced here.
     */
    private File getStorageDir(StorageObject storageObject) throws StorageException {

        File path;
        long createTime = storageObject.getID()/1000000l;

        String fileDirectory = "";
        SimpleDateFormat sdf = new SimpleDateFormat(datePathPattern);
        fileDirectory = sdf.format(new Date(createTime));

        String encodePath = "";
        try {
            encodePath = BlobIDCryptorFactory.getBlobIDCryptor().getEncryptDir(fileDirectory);
            encodePath += buildFileKey(storageObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        path = new File(encodePath + File.separator);

       return path;

    }

     /**
      * Returns only the formatted date directory, unencrypted. An id of -1 marks an object with no
      * id yet, so the current time is used instead of id / 1,000,000.
      */
     public String getDatePath(StorageObject storageObject)
    {
        long id = storageObject.getID();
        long createTime = id/1000000l;
        if (id == -1){
            createTime = System.currentTimeMillis();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(datePathPattern);
        String fileDirectory = sdf.format(new Date(createTime));
        return fileDirectory;

    }
  
 /**
  * Returns {length, lastModified}; for a missing file java.io.File reports 0 for both.
  */
 private long[] getFileStats(File f) throws StorageException
    {

        long[] statsRet = new long[2];

        statsRet[0] = f.length();
        statsRet[1] = f.lastModified();
        return statsRet;
    }
 /**
     * Returns a FileInputStream on the file of the given object.
     * @param storageObject the storage object
     * @return FileInputStream of file.
     * @throws IOException thrown if there is an IO error
     * @throws StorageException storage errors
     */
    public InputStream openInputStream(StorageObject storageObject) throws StorageException, IOException
    {
        // Uses the read-side resolver, so the object must already carry its id; FileInputStream
        // throws FileNotFoundException when the file is absent.
        File file = getStorageDir(storageObject);
        
        return new FileInputStream(file);

    }

    /**
     * Returns a FileOutputStream to the file of the given object.
     *
     * @param storageObject the storage object
     * @return FileOutputStream of file.
     * @throws IOException      thrown if there is an IO error
     * @throws StorageException storage errors
     */
    public OutputStream openOutputStream(StorageObject storageObject)
            throws StorageException, IOException {
        // Goes through getObjectPath, which gives an object whose id is -1 a fresh id before the
        // path is built. FileOutputStream creates or truncates the file but does not create
        // missing parent directories.
        File file = getFileForObject(storageObject);
        return new FileOutputStream(file);
    }

    /**
     * Returns an InputStream on the file of the given object.
     *
     * @param storageObject  the storage object
     * @param useBuffer not used
     * @return the opened stream
     * @throws IOException              any IO errors
     * @throws StorageException         Any storage errors
     * @throws GeneralSecurityException any security errors.
     */
    protected InputStream createInputStream(StorageObject storageObject, boolean useBuffer) throws IOException,
            StorageException, GeneralSecurityException {

        
        // Same resolution as openInputStream; useBuffer has no effect.
        File file = getStorageDir(storageObject);
        return new FileInputStream(file);
       
       

    }

    /**
     * Returns an OutputStream to the file of the given object.
     *
     * @param storageObject  the storage object
     * @param useBuffer not used
     * @return the opened stream
     * @throws StorageException         Any storage errors
     * @throws GeneralSecurityException any security errors.
     */
    protected OutputStream createOutputStream(StorageObject storageObject, boolean useBuffer) throws IOException,
            StorageException, GeneralSecurityException {

        OutputStream fos;
        
        // Write-side resolution, which may set the object's id; useBuffer has no effect.
        File f = getFileForObject(storageObject);
        fos = new FileOutputStream(f);
        

      
        return fos;

    }


    /**
     * Writes a static field, so a mode set through any instance is seen by all of them.
     */
    public void setStorageMode(int storageMode)
    {
        StorageFileSystem.storageMode = storageMode;
    }

    public int getStorageMode()
    {
        return StorageFileSystem.storageMode;
    }

    public File getFile(StorageObject arg0) throws StorageException
    {
        return null;
    }

    public boolean exists(StorageObject arg0)
    {
        return false;
    }

    public long getSize(StorageObject arg0) throws StorageException
    {
        return 0L;
    }

    public long getLastModified(StorageObject arg0) throws StorageException
    {
        return 0L;
    }

    public File resolveFile(String arg0) throws StorageException
    {
        return resolveFile(arg0, false);
    }

    public File resolveFile(String arg0, boolean arg1) throws StorageException
    {
        return null;
    }

    public InputStream getInputStream(StorageObject arg0) throws IOException, StorageException, GeneralSecurityException
    {
        // Delegates with useBuffer false, a flag createInputStream ignores.
        return createInputStream(arg0, false);
    }

    public OutputStream getOutputStream(StorageObject arg0) throws IOException, StorageException, GeneralSecurityException
    {
        return createOutputStream(arg0, false);
    }

    public boolean isWritable(StorageObject arg0) throws StorageException
    {
        return true;
    }

    public boolean deleteObject(StorageObject arg0, boolean arg1) throws StorageException
    {
        return true;
    }

    public StorageObject getParentObject(StorageObject arg0) throws StorageException
    {
        return null;
    }

    public StorageObject getObjectCopy(StorageObject arg0, boolean arg1) throws StorageException
    {
        return null;
    }

    public boolean renameObject(StorageObject arg0, String arg1) throws StorageException
    {
        return false;
    }

    public StorageObject renameObject(StorageObject arg0, String arg1, boolean arg2) throws StorageException
    {
        return null;
    }

    public boolean copyObject(StorageObject arg0, StorageObject arg1) throws StorageException
    {
        return false;
    }

    public boolean moveObject(StorageObject arg0, StorageObject arg1) throws StorageException
    {
        return true;
    }

    public long[] getObjectStats(StorageObject arg0) throws StorageException
    {
        return null;
    }

    public String getFileName(StorageObject storageObject) throws StorageException
    {
        return storageObject.getFileName();
    }

    public long[] getStatsByPath(String arg0) throws StorageException
    {
        return null;
    }

    public boolean setStatus(StorageObject arg0, int arg1) throws StorageException
    {
        return false;
    }

    public Properties getProperties(StorageObject arg0) throws StorageException
    {
        return null;
    }

    public int getStatus(StorageObject arg0) throws StorageException
    {
        return 0;
    }

    public boolean isCached(StorageObject arg0)
    {
        return false;
    }

    public boolean canStoreFile(File arg0)
    {
        return false;
    }

    public boolean canStoreStream(InputStream arg0)
    {
        return false;
    }

    protected String getEncodedPath(StorageObject storageObject, String type) throws StorageException
    {
        return "";
    }

    public boolean moveFile(File arg0, File arg1)
    {
        return false;
    }
    /**
     * If the BlobIDCryptor throws, the message is logged at debug level and the plain decimal id
     * is kept. The key then falls back to, for example, 86400000000007 followed by the type
     * suffix.
     */
    public String buildFileKey(StorageObject storageObject){
        // The file key is the encrypted object id (the plain id when encryption fails) followed by a suffix for the object type
        String id=String.valueOf(storageObject.getID());
        String fileKey = "";
        try {
            id = BlobIDCryptorFactory.getBlobIDCryptor().encValue(String.valueOf(storageObject.getID()));
        } catch (Exception e) {
            log.debug(e.getMessage());
        }

        fileKey = id;
        fileKey+="";
        fileKey+= getTypeSuffix(storageObject.getType());
        return fileKey;
    }

    /**
     * Maps the type byte to a file-name suffix: 2 takes messages[1], 4 takes messages[3], and
     * every other value keeps the default messages[2]. messages[0] is read only by the
     * constructor's log line.
     */
    protected static String getTypeSuffix(byte type) {
        String s = messages[2];
        switch (type) {
            case 2:
                s = messages[1];
                break;
            case 4:
                s = messages[3];
                break;
            default:
                break;
         }
        return s;
    }

    /**
     * May assign an id as a side effect, through getObjectPath.
     */
    public File getFileForObject(StorageObject storageObject) {
        String path = getObjectPath(storageObject);
        File f = new File(path);
        return f;

    }

    /**
     * Builds the full path for writing, creating the id first when it is -1.
     */
    public String getObjectPath(StorageObject storageObject) {
        long timestamp;

        /**
        * Initialize a storageObject
        */
        if (storageObject.getID() == -1) {

            // New id = current second × 1,000,000,000 + next sequence number. At 86,400,123 ms,
            // the integer division gives 86,400 seconds, and × 1,000,000,000 gives
            // 86,400,000,000,000. With sequence 7 the id is 86,400,000,000,007.
            timestamp = System.currentTimeMillis() / 1000l * 1000000000l;
            long id = timestamp + IdSequence.nextId();
            storageObject.setID(id);
        }

        /**
          * Build the File directory path from the creation day encoded in the id
          * of the blob object.
          */
        String fileDirectory = "";
        // Reverses the packing: 86,400,000,000,007 / 1,000,000 = 86,400,000 ms, the start of the
        // creation second. This holds only while the sequence part stays below 1,000,000.
        timestamp = storageObject.getID() / 1000000l;
        SimpleDateFormat sdf = new SimpleDateFormat(datePathPattern);
        fileDirectory = sdf.format(new Date(timestamp));
        // The key is built before the directory is encrypted, so it is still appended if
        // getEncryptDir throws. In that case the error is logged and the plain date path serves as
        // the directory.
        String fileKey = buildFileKey(storageObject);
        try {
            fileDirectory = BlobIDCryptorFactory.getBlobIDCryptor().getEncryptDir(fileDirectory);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return fileDirectory + fileKey;
    }
 
   /**
    * Initialised after the static blocks above but during class initialisation, so it is ready
    * before any constructor or getTypeSuffix call reads it.
    */
   private static final String[] messages = {
            xorToString(
                    toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
            xorToString(
                    toXorChars(""))};

    /**
     * Converts the text to a char array. A one-character input first has that character XORed with
     * a fixed constant; any other length is returned unchanged.
     */
    private static char[] toXorChars(String text) {

        char[] tmp = text.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char) (0x0052 ^ tmp[0]);
        }

        return tmp;
    }

    /**
     * XORs each character in place with a five-entry pad, cycling by index (index 7 uses pad[2]).
     * The result is interned, so equal strings share one instance.
     */
    private static String xorToString(char[] text) {
        char[] tmp = text;

        int sz = tmp.length;
        char[] pad = new char[]{0x0044, 0x0065, 0x005f, 0x001b, 0x0052};

        for (int i = 0; i < sz; i++) {
            tmp[i] = (char) (tmp[i] ^ pad[i % pad.length]);
        }
        String rslt = new String(tmp);
        return rslt.intern();
    }
    }
