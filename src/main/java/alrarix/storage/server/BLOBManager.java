/*
 * Keeps a list of storage areas ("BLOB entries") read from a properties file, chooses a writable
 * one for each new file, and maps a file's numeric ID to a date directory, a sequence subdirectory
 * and a file name inside that area. A new ID packs the current seconds, a one-digit server ID, a
 * four-digit directory sequence and a three-digit file sequence, and `_baseDir` unpacks the same
 * ID back into the directory path. The mutable state shared by these methods is
 * `m_nCurrentBLOBID`, `m_nDirSeq` and `m_nNumSeq`. `initialize` must run first: it loads the
 * entries and then restores the sequences from the directories already on disk.
 * `createBLOBPropertiesFile` writes an entry list back in the same key layout that `loadBLOBEntry`
 * reads.
 */
package alrarix.storage.server;

import alrarix.common.util.IOUtils;
import alrarix.common.util.Utils;
import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BlobIDCrypt.BlobIDCryptorFactory;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Manages the BLOB storage entries and the locations of stored files.
 */
public class BLOBManager implements IBLOBManager {

    // String constants, decoded when the class is loaded
    private static final String[] encodedStrings = {decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")),
            decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")), decodeString(toCharsForDecode(""))};

    /**
     * Logger name comes from a system property, with a built-in default when the property is
     * unset.
     */
    public static final String s_LoggerName = System.getProperty(decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")));

    public static String EXTENDED_BLOB_USE = decodeString(toCharsForDecode(""));

    public static String EXTENDED_BLOB_MODULE_NAME = decodeString(toCharsForDecode(""));

    public static String EXTENDED_BLOB_BASE_PATH = decodeString(toCharsForDecode(""));

    public static String EXTENDED_BLOB_TARGET_PATH = decodeString(toCharsForDecode(""));

    protected static Logger logger = LoggerFactory.getLogger(s_LoggerName);

    /**
     * Date pattern with two levels separated by `File.separator`; both `_baseDir` and
     * `getFileBaseDir` format dates with it, so both produce the same directory for the same
     * moment.
     */
    protected static String s_szDateDirPattern = decodeString(toCharsForDecode("")) + File.separator + decodeString(toCharsForDecode("")) + File.separator;

    /**
     * The singleton is built during class initialization, after the fields above it and before the
     * format strings below; the constructor only stores and registers the instance, so it reads
     * none of the later statics.
     */
    protected static IBLOBManager m_blobManager = new BLOBManager();

    /**
     * Bounds for `m_nMaxFileNumber`, enforced in `initialize`; the file sequence must stay below
     * 1000 so it fits in the three low digits of an ID.
     */
    private static final int MAX_FILE_NUMBER = 1000; // from 0 to 999
    private static final int MIN_FILE_NUMBER = 10;
    /**
     * Default marginal disk space for an entry whose properties give none.
     */
    private static final int FREE_DISK_SPACE = 100;
    private static final String BLOB_LIST_DELIMITER = " ";

    // format : {0} : blob-path , {1} : blob-temp-path
    private static String m_szPropertiesBlobPathFormat =
            decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
                    + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode(""))) +
                    System.getProperty(decodeString(toCharsForDecode("")));

    // format : {0} : blob entry ids
    private static String m_szPropertiesBlobListFormat =
            decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
                    + System.getProperty(decodeString(toCharsForDecode("")));

    // format : {0} : id , {1} : path , {2} : pdf-path , {3} : marginal-disk-space , {4} : disk-type ,
    // {5} : read-only
    private static String m_szPropertiesBlobEntryFormat = decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + decodeString(toCharsForDecode("")) + System.getProperty(decodeString(toCharsForDecode("")))
            + System.getProperty(decodeString(toCharsForDecode("")));

    /**
     * Extension for thumbnail files, read from a system property with a built-in default;
     * `convertFileType` returns it for `TYPE_THUMBNAIL`.
     */
    private static String m_szThumbnailFileType = System.getProperty(decodeString(toCharsForDecode("")), decodeString(toCharsForDecode("")));

    // Data Members
    private String m_szBLOBSystemPath;
    private String m_szBLOBTempPath = "";
    
    /**
     * Files per directory before `getFileBaseDir` moves to the next directory sequence; taken from
     * a system property, with out-of-range values reset in `initialize`.
     */
    private int m_nMaxFileNumber =
            Integer.getInteger(encodedStrings[50], MAX_FILE_NUMBER).intValue();
    
    /**
     * Value the file sequence restarts from after every reset; it must be declared before
     * `m_nNumSeq`, whose initializer reads it.
     */
    private int m_nInitFileNumber = Integer.getInteger(encodedStrings[51],
            0).intValue(); // setting via system property
    /**
     * When set, `printBLOBStatus` also logs free and marginal disk space.
     */
    private boolean m_bDiskCheck = Boolean.getBoolean(encodedStrings[49]);
    /**
     * Index into `m_alBlob` of the entry new files go to; `findFreeBLOB` advances it round-robin.
     */
    private int m_nCurrentBLOBID = 0; //start position for rotating
    private int m_nBlobCount = 0; // number of BLOB entry
    /**
     * Entries in configuration order; each entry's position matches the index it was built with in
     * `loadBLOBEntry`.
     */
    private ArrayList m_alBlob = new ArrayList();

    // class information
    private int m_nNumSeq = m_nInitFileNumber; // for 2 or 3 digit
    /**
     * Directory sequence, 0 to 9999, stored in the four digits above the file sequence in an ID.
     */
    private int m_nDirSeq = 0;  // for 4 digit
    /**
     * Server digit, restricted to 0 to 9 by `setServerID` and stored at the 10,000,000 place of an
     * ID.
     */
    private int m_nServerID = 0; // for 1 digit [0, 1, 2, 3, 4, 5, 6, 7, 8, 9]

    /**
     * Initialize 
     */
    @Override
	public void initialize() {
        // Maximum count checking
        if (m_nMaxFileNumber > MAX_FILE_NUMBER
                || m_nMaxFileNumber < MIN_FILE_NUMBER) {
            // Values above 1000 or below 10, for example a property of 5, fall back to 1000.
            m_nMaxFileNumber = MAX_FILE_NUMBER;
        }
        // Logs the effective maximum after clamping.
        logger.info(encodedStrings[23] + m_nMaxFileNumber);

        // Load BLOB entry
        createBLOBEntry();
        // Get information advanced oid
        try {
            // Needs the entries loaded just above, because it scans each entry for today's
            // directory; a StorageException is printed and startup continues with the sequences at
            // their initial values.
            initSequenceInfo();
        } catch (StorageException e) {
            e.printStackTrace();
        }
        logger.info(encodedStrings[22]);
        // With no entries configured, this `get` throws IndexOutOfBoundsException.
        printBLOBStatus((BLOBEntry) m_alBlob.get(m_nCurrentBLOBID));
    }

    /**
     * Returns a instance of IBLOBManager
     * 
     * @return IBLOBManager Singleton instance
     */
    public static IBLOBManager getInstance() {
        // Returns the instance created when the class was loaded.
        return m_blobManager;
    }

    /**
     * Returns system path
     * 
     * @return String returns system path
     */
    @Override
    public String getSystemPath() {
        return m_szBLOBSystemPath;
    }

    /**
     * @return String returns temp path
     */
    @Override
    public String getTempPath() {
        return m_szBLOBTempPath;
    }

    /**
     * Generates a file ID
     * 
     * @return long return a file Id which includes time info.
     */
    @Override
    public long generateFileID() {
        // Packs seconds × 10^9 + server × 10^7 + dirSeq × 1000 + numSeq, then post-increments
        // `m_nNumSeq`. Example: seconds S, server 3, dirSeq 12, numSeq 345 gives S×10^9 +
        // 30,012,345, and numSeq becomes 346. Callers must keep numSeq below 1000 and dirSeq below
        // 10000 so the fields don't overlap; `getFileBaseDir` calls this under its lock.
        return System.currentTimeMillis() / 1000L * 1000000000L + /* 10
                                                                   * digit */
                m_nDirSeq * 1000 + /* 4 digit */ m_nNumSeq++ + /* 3
                                                                 * digit */
                (10000000 * m_nServerID); /* 1 digit */
    }

    /**
     * Returns a BLOB directory File. In case of finding file failure, iteration of all BLOB
     * list.
     * 
     * @param oStorage
     * @return File returns File class which associated with a oStorage
     * @throws StorageException
     */
    @Override
    public File retrieveBaseDir(StorageObject oStorage)
            throws StorageException {
        // Relative directory derived from the object's ID; the same relative path is tried under
        // each entry.
        final String szBaseDir = _baseDir(oStorage);
        String szBLOBBaseDir = null;
        int nCurrentBLOBID = m_nCurrentBLOBID;
        // Walks the entries backwards from the current one, visiting each once. Example with 3
        // entries and current 1: `nBLOBCount` starts at 4, and the indices tried are 1, then 3 % 3
        // = 0, then 2 % 2 = 2.
        int nBLOBCount = nCurrentBLOBID;
        nBLOBCount += m_nBlobCount;
        File oResultDir = null;
        StringBuffer oErrorMSG = new StringBuffer();

        // With zero entries the loop is skipped and the not-found handling below runs at once.
        for (int i = 0; i < m_nBlobCount; i++) {
            szBLOBBaseDir = ((BLOBEntry) m_alBlob.get(nCurrentBLOBID))
                    .getBLOBPath(oStorage); // base directory

            if (logger.isDebugEnabled()) {
                oErrorMSG.append(szBLOBBaseDir + "");
            }

            // The directory counts as found only if the file itself exists in it; a directory that
            // exists without the file is skipped.
            File file = new File(szBLOBBaseDir + szBaseDir);
            File subFile = new File(file, getFileName(oStorage));
            if (subFile.exists()) {
                return file;
            } else {
                oErrorMSG.append(encodedStrings[56]
                        + subFile.getAbsolutePath() + "\n");
            }
            // Moves to the previous index, wrapping through the modulo.
            nBLOBCount--;
            nCurrentBLOBID = nBLOBCount % m_nBlobCount;
        }

        oErrorMSG.append("" + szBaseDir);
        // Thumbnails and PDFs do not fail: they are marked with the not-found header, which makes
        // `getFileName` return a fixed name, and they resolve to the system path. Every other type
        // throws FILE_NOT_FOUND listing each path tried.
        if (oStorage.getType() == StorageObject.TYPE_THUMBNAIL
                || oStorage.getType() == StorageObject.TYPE_PDF) {
            oStorage.addFileHeaderItem(StorageObject.TAG_FILE_NOT_FOUND,
                    encodedStrings[24]);
            oResultDir = new File(getSystemPath());
        } else {
            throw new StorageException(new MessageFormat(StorageMsgID
                    .getMsg(StorageMsgID.BASE_DIRECTORY_NOT_FOUND)).format(new Object[] {
                                    oErrorMSG.toString()}), StorageMsgID.FILE_NOT_FOUND);
        }
        return oResultDir;
    }

    /**
     * Gets BLOB base directory of a BLOB entry which associated with a oStorage
     * 
     * @param oStorage
     * @return File
     * @throws StorageException
     */
    @Override
    public synchronized File getFileBaseDir(StorageObject oStorage) throws StorageException {
        // Chooses the target entry for a file and returns its directory; a document without an ID
        // is given a new one here first. Synchronized so that picking an entry, resetting
        // sequences and generating the ID happen as one step.
        long lFileID  = oStorage.getID();
        byte ucFileType = oStorage.getType();
        String szLogicalPath = null;

        // Find free BLOB
        BLOBEntry oBLOBEntry = findFreeBLOB(oStorage.getFileLength());
        // `findFreeBLOB` throws DISK_FULL when no entry has room, so there is always an entry
        // here.
        szLogicalPath = oBLOBEntry.getBLOBPath(oStorage);
        oStorage.setBLOBEntry(oBLOBEntry);

        // FileID가 없고 타입이 raw 파일인 경우 FileID를 생성
        if (lFileID == StorageObject.INITIAL_VALUE && ucFileType == StorageObject.TYPE_DOCUMENT) {
            // Today's directory name, passed through the cryptor; if encryption fails the error is
            // logged and the plain name is kept.
            String szCurrentDir = new SimpleDateFormat(s_szDateDirPattern)
                    .format(new Date()); // current directory
            try {
                szCurrentDir = BlobIDCryptorFactory.getBlobIDCryptor().getEncryptDir(szCurrentDir);
            } catch (Exception ee) {
                logger.error(ee.getMessage());
            }
            // Check directory is exist
            File oCheckDir = new File(szLogicalPath + szCurrentDir);
            // A missing directory for today means a new day on this entry, so the file sequence
            // restarts.
            if (oCheckDir.exists() == false) {
                m_nNumSeq = m_nInitFileNumber; // reset serial no
                // The directory sequence restarts only if no entry at all has today's directory;
                // if another entry already has one, numbering continues so IDs from different
                // entries don't repeat.
                if (countSameDir(szCurrentDir) == 0) { 
                	// if new directory created
                    m_nDirSeq = 0; // reset directory no
                }
                // `mkdirs` creates the date levels of the pattern in one call.
                oCheckDir.mkdirs();
            }

            // check current directory count
            if (m_nDirSeq >= 10000) {
                // Fails before an ID is made, because a directory sequence of 10000 no longer fits
                // in four digits.
                throw new StorageException(
                        StorageMsgID.getMsg(StorageMsgID.DIRECTORY_SEQUENCE_OVERFLOW));
            }

            // set oid
            oStorage.setID(generateFileID());

            // Rollover after the ID is taken: with max 1000 and init 0, the ID using numSeq 999
            // leaves numSeq at 1000, so dirSeq goes up by one and numSeq restarts at 0.
            if (m_nMaxFileNumber <= m_nNumSeq) {
                // reset filenumber
                m_nDirSeq++;
                m_nNumSeq = m_nInitFileNumber;
            }
        }

        // just in case
        File oBaseDir = new File(szLogicalPath + _baseDir(oStorage));
        // Creates the date and sequence directory for the ID, whether it is new or was already
        // set.
        if (oBaseDir.exists() == false) {
            oBaseDir.mkdirs();
        }
        return oBaseDir;
    }

    /**
     * Retrieves current BLOBEntry
     * 
     * @return BLOBEntry
     */
    @Override
    public BLOBEntry getCurrentBLOBEntry() {
        // Index is kept in range by the modulo in `findFreeBLOB` and by `initSequenceInfo`.
        return (BLOBEntry) m_alBlob.get(m_nCurrentBLOBID);
    }

    /**
     * Retrieves BLOBEntry with id number
     * 
     * @param id
     * @return BLOBEntry
     */
    @Override
    public BLOBEntry getBLOBEntry(int id) {
        // `id` is a list position; an out-of-range value throws IndexOutOfBoundsException.
        return (BLOBEntry) m_alBlob.get(id);
    }

    /**
     * This method returns total number of BLOBEntry
     * 
     * @return int total number of BLOBEntry count
     */
    @Override
    public int getBLOBEntryCount() {
        // Set by `createBLOBEntry`; it stays 0 until `initialize` has run.
        return m_nBlobCount;
    }

    public ArrayList getBLOBEntryFromFile() {
        // Reads the configuration again without creating directories and without touching the live
        // entry list; returns null if the file or the entry list cannot be read.
        return loadBLOBEntry(false);
    }

    @Override
    public void setBLOBEntryToFile(ArrayList blobEntryList)
            throws StorageException {
        // Overwrites the configuration file; the entries in use are not reloaded.
        createBLOBPropertiesFile(blobEntryList);
    }

    /**
     * Sets sevrer Id
     * 
     * @param nServerID
     */
    @Override
    public void setServerID(int nServerID) {
        // Only one decimal digit fits in the server field of an ID; for example 10 throws
        // IllegalArgumentException.
        if (nServerID < 10 && nServerID >= 0) {
            m_nServerID = nServerID;
        } else {
            throw new IllegalArgumentException(encodedStrings[26] + nServerID);
        }
    }

    /**
     * Retrives server Id
     * 
     * @return int server Id
     */
    @Override
    public int getServerID() {
        return m_nServerID;
    }

    /**
     * Get the name of BLOBManager
     * 
     * @see alrarix.storage.server.IBLOBManager#getBLOBName()
     */
    @Override
    public String getBLOBName() {
        // Fixed name from the string table.
        return encodedStrings[55];
    }

    /**
     * Get the file name of a storage object.
     * 
     * @param oStorage
     * @return pszFileName
     */
    public String getFileName(StorageObject oStorage) {
        // A missing postfix header becomes an empty postfix.
        String szPostFix = oStorage.getFileHeaderItem(StorageObject.TAG_POSTFIX);
        if (szPostFix == null) {
            szPostFix = ""; // no post fix
        }

        String szFileID = "";
        String szFileNotFoundTag = oStorage
                .getFileHeaderItem(StorageObject.TAG_FILE_NOT_FOUND);
        // Objects marked not-found by `retrieveBaseDir` get a fixed file name instead of their ID.
        if (szFileNotFoundTag != null
                && szFileNotFoundTag.equals(encodedStrings[24])) {
            szFileID = encodedStrings[25];
        } else {
            try {
                // If encryption throws, the error is logged at debug level only and the name is
                // built without an ID part.
                szFileID = BlobIDCryptorFactory.getBlobIDCryptor().encValue(String.valueOf(oStorage.getID()));
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
        }
        // Name is ID (or the fixed name), then postfix, then the extension for the object's type.
        return szFileID + szPostFix + "" + convertFileType(oStorage.getType());
    }

    /**
     * Get the file type which depending on the type of input parameter.
     * 
     * @param ucType
     * @return String
     */
    protected static String convertFileType(byte ucType) {
        // Documents and all other types not listed get the default extension; PDFs and thumbnails
        // get their own.
        String szFileType = encodedStrings[53];
        switch (ucType) {
        case StorageObject.TYPE_PDF:
            szFileType = encodedStrings[52];
            break;
        case StorageObject.TYPE_THUMBNAIL:
            szFileType = m_szThumbnailFileType;
            break;
        default:
            break;
        }
        return szFileType;
    }

    /**
     * Get the maximum value from string array.
     * 
     * @param oStrArr
     * @return String
     */
    protected String getMaxString(String[] oStrArr) {
        // Returns the lexicographically largest string; on equal strings the later one wins
        // because of `>=`. An empty array throws ArrayIndexOutOfBoundsException, so callers only
        // pass non-empty arrays.
        int nRet = 0;
        for (int i = 0; i < oStrArr.length; i++) {
            // String order, not numeric order: "9" ranks above "10", so directory names compare
            // correctly only when they are padded to the same width.
            if (oStrArr[i].compareTo(oStrArr[nRet]) >= 0) {
                nRet = i;
            }
        }
        return oStrArr[nRet];
    }

    /**
     * Converts the directory sequence to a directory name, prefixing values below 10.
     * 
     * @param nDirSeq
     * @return String
     */
    protected String convertDirSeq(int nDirSeq) {
        // Values under 10 get a prefix from the string table; larger values are returned as their
        // digits.
        String szDirSeq = String.valueOf(nDirSeq);
        if (nDirSeq < 10) {
            return encodedStrings[54] + szDirSeq;
        } else if (nDirSeq < 100) {
            return "" + szDirSeq;
        } else {
            return szDirSeq;
        }
    }

    /**
     * Find the next file ids. If all BLOBs are read only, an error is logged.
     * @throws StorageException
     */
    private void initSequenceInfo() throws StorageException {
        // Restores `m_nDirSeq` and `m_nCurrentBLOBID` from the directories already on disk so that
        // IDs made after a restart continue the existing numbering.
        BLOBEntry oBlob = null;

        boolean bAllReadOnly = true;
        for (int i = 0; i < m_nBlobCount; i++) {
            oBlob = (BLOBEntry) m_alBlob.get(i);
            if (oBlob.isBLOBWritable()) {
                bAllReadOnly = false;
                break;
            }
        }
        // If all entries are read-only, DISK_FULL is only logged; startup continues, and writes
        // later fail in `findFreeBLOB`.
        if (bAllReadOnly) {
        	SLogWriter.println(StorageMsgID.DISK_FULL);
        }

        // Builds today's directory the same way `getFileBaseDir` does, so the scan looks at the
        // directory new files would use.
        String szCurrentDir = new SimpleDateFormat(s_szDateDirPattern)
                .format(new Date());
        try {
            szCurrentDir = BlobIDCryptorFactory.getBlobIDCryptor().getEncryptDir(szCurrentDir);
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        HashMap oHashMap = new HashMap();

        for (int i = 0; i < m_nBlobCount; i++) {
            oBlob = (BLOBEntry) m_alBlob.get(i);
            File oCurDir = new File(oBlob.getBLOBPath() + szCurrentDir);
            if (oCurDir.exists()) {
                // Each child name is decrypted back to its sequence number; if decryption throws
                // partway, the error is logged and the remaining names stay as read.
                String[] szDirs = oCurDir.list();
                try {
                    for (int j = 0; j < szDirs.length; j++) {
                        szDirs[j] = BlobIDCryptorFactory.getBlobIDCryptor().decValue(szDirs[j]);
                    }
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
                // Entries without today's directory contents are skipped.
                if (szDirs == null || szDirs.length == 0) {
                    continue;
                }
                // Only writable entries are candidates, so the current entry is never set to a
                // read-only one here.
                if (oBlob.isBLOBWritable()) {
                    oHashMap.put(getMaxString(szDirs), oBlob);
                }
            }
        }

        // When no entry has today's directory, the sequences keep the values they were given when
        // the object was built.
        if (oHashMap.size() > 0) {
            String szMaxDirNum = getMaxString((String[]) Utils
                    .toArray(oHashMap.keySet().toArray()));
            // Decrypted directory names must be decimal numbers; otherwise NumberFormatException
            // escapes `initialize`, which catches only StorageException.
            m_nDirSeq = Integer.parseInt(szMaxDirNum);
            oBlob = (BLOBEntry) oHashMap.get(szMaxDirNum);
            // The entry holding the highest directory for today becomes the current entry.
            m_nCurrentBLOBID = oBlob.getIDNumber();

            String szSubDir = "";
            try {
                szSubDir = BlobIDCryptorFactory.getBlobIDCryptor().encValue(
                        convertDirSeq(m_nDirSeq));
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
            File oMaxDir = new File(oBlob.getBLOBPath() + szCurrentDir
                    + szSubDir);
            // The file sequence restarts in the highest existing directory rather than being
            // recovered from the files in it.
            m_nNumSeq = m_nInitFileNumber;
        }
    }

    /**
     * Get the number of BLOBEntry's subdirectories which're the case of equal to input szDir.
     *     
     * @param szDir
     * @return int
     */
    protected int countSameDir(String szDir) {
        BLOBEntry oBlob = null;
        int nSameDirs = 0;

        // Counts the entries whose `existsDir` reports the given directory; `getFileBaseDir` tests
        // the result for zero.
        for (int i = 0; i < m_nBlobCount; i++) {
            oBlob = (BLOBEntry) m_alBlob.get(i);
            if (oBlob.existsDir(szDir)) {
                nSameDirs++;
            }
        }
        return nSameDirs;
    }

    /**
     * Loads the BLOB paths and the BLOB entries from the configuration file.
     */
    protected void createBLOBEntry() {
        // The configuration file name comes from a system property; any load failure is printed
        // and rethrown unchecked, which stops `initialize`.
        String szFileName = System.getProperty(encodedStrings[16]);
        Properties propSlatProperty = null;
        try {
            propSlatProperty = IOUtils.loadProperties(szFileName, false, encodedStrings[2], true);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }

        m_szBLOBSystemPath = propSlatProperty.getProperty(encodedStrings[45]);
        m_szBLOBTempPath = propSlatProperty.getProperty(encodedStrings[43],
                encodedStrings[37]);

        // error checking for m_szBLOBSystemPath
        File oBlobDir = new File(m_szBLOBSystemPath);
        // The system path must already exist; it is never created here.
        if (oBlobDir.exists() == false) {
            String szMessage = encodedStrings[44] + m_szBLOBSystemPath + encodedStrings[42] + new Date();
            System.err.println(szMessage);
            throw new RuntimeException(szMessage);
        }

        // error checking for m_szBLOBTempPath
        File oBlobTempDir = new File(m_szBLOBTempPath);
        // A missing temp path is only reported; `mkdir` creates one level, so it fails when the
        // parent is missing too, and that is only printed.
        if (oBlobTempDir.exists() == false) {
            System.err.println(encodedStrings[41]);
            System.err.println(encodedStrings[39] + m_szBLOBTempPath + encodedStrings[38] + new Date());
            if (oBlobTempDir.mkdir() == false) {
                System.err.println(encodedStrings[40]);
            }
        }
        // Loads the entries with directory creation on; the count is cached for the modulo
        // arithmetic in the other methods.
        m_alBlob = loadBLOBEntry(true);
        m_nBlobCount = m_alBlob.size(); //count of BLOB entry
    }

    /**
     * Load BLOB entries. If createDirs is true, then create all directories.
     * 
     * @param createDirs
     * @return ArrayList
     */
    protected ArrayList loadBLOBEntry(boolean createDirs) {
        // Reads the same configuration file as `createBLOBEntry`. With `createDirs` true, failures
        // throw RuntimeException; with it false, they return null, as `getBLOBEntryFromFile`
        // expects.
        String szFileName = System.getProperty(encodedStrings[16]);
        Properties oBlobConf = null;
        try {
        	// get blob information
            oBlobConf = IOUtils.loadProperties(szFileName, false, encodedStrings[2], true);
        } catch (Exception e1) {
            e1.printStackTrace();
            if (createDirs) {
                throw new RuntimeException(e1);
            } else {
                return null;
            }
        }

        // The entry list is a single property holding names separated by spaces.
        String szBLOBs = oBlobConf.getProperty(encodedStrings[15], null);
        if (szBLOBs == null) {
            if (createDirs) {
                System.err.println(encodedStrings[4] + new Date());
                throw new RuntimeException(encodedStrings[4] + new Date());
            } else {
                return null;
            }
        }

        // Listing BLOB entry name
        StringTokenizer stBLOBs = new StringTokenizer(szBLOBs, BLOB_LIST_DELIMITER,
                false);
        // `StringTokenizer` skips repeated spaces, so the number of entries equals the number of
        // non-empty names.
        int nBLOBEntries = stBLOBs.countTokens();

        // Make entries array
        ArrayList arBLOBEntries = null;
        BLOBEntry oBlobEntry = null;

        String szCurrentDir = null;
        String szCurrentPDFDir = null;
        String szCurrentThumbDir = null;
        String szThumbPathName = null;

        arBLOBEntries = new ArrayList(nBLOBEntries);
        for (int i = 0; i < nBLOBEntries; i++) {
            String szBLOBEntryName = stBLOBs.nextToken();
            // Each entry's settings are read from keys made of its name plus a suffix. Its index
            // in the list is also its ID number; the marginal space defaults to 100, a non-numeric
            // value throws NumberFormatException, and a missing read-only flag reads as false.
            oBlobEntry = new BLOBEntry(szBLOBEntryName, i,
                    oBlobConf.getProperty(szBLOBEntryName + encodedStrings[1], null), // path
                    oBlobConf.getProperty(szBLOBEntryName + encodedStrings[19], null), // pdf路径
                    Integer.parseInt(oBlobConf.getProperty(szBLOBEntryName
                            + encodedStrings[11], String.valueOf(FREE_DISK_SPACE))), // 磁盘剩余空间
                    oBlobConf.getProperty(szBLOBEntryName + encodedStrings[20], encodedStrings[3]),
                    Boolean.valueOf(
                            oBlobConf.getProperty(szBLOBEntryName + encodedStrings[12])).booleanValue(),
                    oBlobConf.getProperty(szBLOBEntryName + encodedStrings[21], null));
            printBLOBStatus(oBlobEntry);
            arBLOBEntries.add(i, oBlobEntry);
            // Directories are created only at startup; `getBLOBEntryFromFile` passes false so that
            // a re-read changes nothing on disk.
            if (createDirs) {
                // Check default storage path
                szCurrentDir = oBlobEntry.getBLOBPath();
                if (szCurrentDir == null) {
                    System.err.println(szBLOBEntryName + encodedStrings[18]);
                }
                File oCurDir = new File(szCurrentDir);
                // The main path is created with `mkdirs`, and the outcome is printed instead of
                // thrown.
                if (oCurDir.exists() == false) {
                    System.out.print(encodedStrings[0] + szCurrentDir + encodedStrings[9]);
                    System.out.println(encodedStrings[6] + (oCurDir.mkdirs() ? encodedStrings[8] : encodedStrings[5]));
                }

                // PDF directory
                szCurrentPDFDir = oBlobEntry.getPDFBLOBPath();
                // A configured PDF path is created with a single-level `mkdir`; without one, a
                // path is derived from the BLOB path and stored back on the entry.
                if (szCurrentPDFDir != null) {
                    // we have the setting path information
                    File oCurPDFDir = new File(szCurrentPDFDir);
                    if (oCurPDFDir.exists() == false) {
                        System.out.print(encodedStrings[7] + szCurrentPDFDir + encodedStrings[9]);
                        System.out.println(encodedStrings[17] + (oCurPDFDir.mkdir() ?
                                encodedStrings[8] : encodedStrings[5]));
                    }
                } else {
                    // we have not the setting information
                    szCurrentPDFDir = oBlobEntry.getBLOBPath();
                    if (szCurrentPDFDir.endsWith("")) {
                        szCurrentPDFDir = szCurrentPDFDir.substring(0,
                                szCurrentPDFDir.length() - 1);
                    } else if (szCurrentPDFDir.endsWith("")) {
                        szCurrentPDFDir = szCurrentPDFDir.substring(0,
                                szCurrentPDFDir.length() - 2);
                    }
                    oBlobEntry.setPDFBLOBPath(szCurrentPDFDir + encodedStrings[10] + File.separator);
                }
                // Thumbnail directory
                szCurrentThumbDir = oBlobEntry.getThumbnailPath();
                // Thumbnail paths follow the same rule as PDF paths: created if configured,
                // otherwise derived from the BLOB path and stored on the entry.
                if (szCurrentThumbDir != null) {
                    // we have the setting path information
                    File oCurThumbDir = new File(szCurrentThumbDir);
                    if (oCurThumbDir.exists() == false) {
                        System.out.print(encodedStrings[13] + szCurrentThumbDir
                                + encodedStrings[9]);
                        System.out.println(encodedStrings[17] + (oCurThumbDir.mkdir()
                                ? encodedStrings[8] : encodedStrings[5]));
                    }
                } else {
                    // we have not the setting information
                    szThumbPathName = oBlobEntry.getBLOBPath();
                    if (szThumbPathName.endsWith("")) {
                        szThumbPathName = szThumbPathName.substring(0,
                                szThumbPathName.length() - 1);
                    } else if (szThumbPathName.endsWith("")) {
                        szThumbPathName = szThumbPathName.substring(0,
                                szThumbPathName.length() - 2);
                    }
                    oBlobEntry.setThumbnailPath(szThumbPathName + encodedStrings[14] + File.separator);
                }
            }
        }
        return arBLOBEntries;
    }

    /**
     * 将BLOB Entry 记录到配置文件中
     * @param blobEntryList >
     * @throws StorageException >
     */
    protected synchronized void createBLOBPropertiesFile(ArrayList blobEntryList)
            throws StorageException {
        // make new slat property file
        String szApplicationBlobConfigFile = System.getProperty(encodedStrings[16]);
        // Rejects a missing or empty configuration file name before anything is written.
        String szNewAppVer1BlobConfigFilePath = System
                .getProperty(encodedStrings[47], null);

        // check new property class file name for blob conf
        if (szApplicationBlobConfigFile == null
                || szApplicationBlobConfigFile.length() <= 0) {
            throw new StorageException(encodedStrings[46]);
        }

        try {
            // `FileWriter` truncates the existing file, so the entries passed in replace the whole
            // configuration.
            BufferedWriter oNewPropertiesFileWriter = new BufferedWriter(
                    new FileWriter(szApplicationBlobConfigFile));

            // common properties
            oNewPropertiesFileWriter.write(MessageFormat.format(
                    m_szPropertiesBlobPathFormat, new Object[] {
                                            m_szBLOBSystemPath, m_szBLOBTempPath}));

            // The list order written here becomes the index order, and so the ID numbers, on the
            // next load.
            int nEntry = blobEntryList.size();

            // write a line for blob list
            StringBuffer oBlobNames = new StringBuffer();
            // Joins the IDs with single spaces and no trailing delimiter, matching how
            // `loadBLOBEntry` tokenizes them.
            for (int i = 0; i < nEntry; i++) {
                oBlobNames.append(((BLOBEntry) blobEntryList.get(i)).getID())
                        .append(i < nEntry - 1
                                        ? BLOB_LIST_DELIMITER : "");
            }

            oNewPropertiesFileWriter.write(MessageFormat.format(
                    m_szPropertiesBlobListFormat, new Object[] {oBlobNames.toString()}));

            for (int i = 0; i < nEntry; i++) {
                BLOBEntry oBlob = (BLOBEntry) blobEntryList.get(i);
                // indexed properties
                String szBLOBName = oBlob.getID();
                // An entry without an ID is written under a generated name ending in its index,
                // and the same name is used in the list above only if `getID` returns it too.
                if (szBLOBName == null) {
                    szBLOBName = encodedStrings[48] + String.valueOf(i);
                }

                String szPATH = oBlob.getBLOBPath();
                if (szPATH == null) {
                    szPATH = "";
                }

                String szPDFPath = oBlob.getPDFBLOBPath();
                if (szPDFPath == null) {
                    szPDFPath = "";
                }

                String szMarginalDiskSpace = String.valueOf(oBlob.getMarginalDiskSpace());

                String szDiskType = oBlob.getDiskType();
                if (szDiskType == null) {
                    szDiskType = "";
                }
                // Null paths and disk type are written as empty strings so that the text never
                // contains "null".
                String szReadOnly = String.valueOf(oBlob.IsReadOnly());

                oNewPropertiesFileWriter.write(MessageFormat.format(
                        m_szPropertiesBlobEntryFormat,
                        new Object[] {szBLOBName, szPATH, szPDFPath, szMarginalDiskSpace,
                                    szDiskType, szReadOnly}));
                // the thumbnail path, under the key that the load reads
                if (oBlob.getThumbnailPath() != null) {
                    // Written only when set, as a plain key=value line followed by `newLine`.
                    oNewPropertiesFileWriter.write(szBLOBName + encodedStrings[21] + "=" + oBlob.getThumbnailPath());
                    oNewPropertiesFileWriter.newLine();
                }
            }
            // Any IOException is turned into a StorageException, with the same message used for a
            // missing file name.
            oNewPropertiesFileWriter.flush();
            oNewPropertiesFileWriter.close();

        } catch (IOException e) {
            throw new StorageException(encodedStrings[46]);
        }
    }

    /**
     * Find free BLOB Storage where a new oid can be generated.
     * 
     * @return  BLOBEntry 
     * @throws StorageException 
     */
    protected BLOBEntry findFreeBLOB() throws StorageException {
        // Zero size asks only whether an entry is writable at all.
        return findFreeBLOB(0);
    }

    /**
     * Find free BLOB Storage where a new oid can be generated.
     * 
     * @param filesize
     * @return BLOBEntry >
     * @throws StorageException 
     */
    protected BLOBEntry findFreeBLOB(long filesize) throws StorageException {
        // Tries each entry once, forward from the current one, and returns the first that can take
        // `filesize` bytes.
        BLOBEntry oBLOB;

        // Save directory information
        int nCurrentDir = m_nDirSeq;
        // The sequences are saved so they can be restored if every entry turns out to be full.
        int nCurrentFile = m_nNumSeq;

        for (int i = 0; i < m_nBlobCount; i++) {

            oBLOB = (BLOBEntry) m_alBlob.get(m_nCurrentBLOBID);
            // A hit leaves `m_nCurrentBLOBID` on this entry, so later files go here first.
            if (oBLOB.isBLOBWritable(filesize)) {
                return oBLOB;
            }

            // Compared with the saved value, the directory sequence rises only on the first skip,
            // so the next entry starts in a new directory however many entries are passed.
            if (m_nDirSeq == nCurrentDir) {
                m_nDirSeq++;
            }

            // Reset the sequence for next BLOB disk
            m_nNumSeq = m_nInitFileNumber;
            // Example with 3 entries and current 2: entries 2, 0 and 1 are tried, and after three
            // misses the index is back at 2.
            int nPrev = m_nCurrentBLOBID % m_nBlobCount;
            m_nCurrentBLOBID = ++m_nCurrentBLOBID % m_nBlobCount;
            // With a single entry there is no switch to report.
            if (m_nBlobCount != 1) { // There are 2 or more disks in mapping
                BLOBEntry prevEntry = (BLOBEntry) m_alBlob.get(nPrev);
                BLOBEntry currEntry = (BLOBEntry) m_alBlob.get(m_nCurrentBLOBID);
                String szMsg = encodedStrings[27]
                        + prevEntry.getID() + encodedStrings[29] + currEntry.getID()
                        + encodedStrings[28] + new Date();
                logger.info(szMsg);

                printBLOBStatus(prevEntry);
                printBLOBStatus(currEntry);
            }
        } // end of for

        // All disks are full now;
        m_nDirSeq = nCurrentDir;
        // After a full miss the sequences and the current index are as they were before the call,
        // and the caller gets DISK_FULL.
        m_nNumSeq = nCurrentFile;
        throw new StorageException(
                StorageMsgID.getMsg(StorageMsgID.DISK_FULL),
                StorageMsgID.DISK_FULL);
    }

    /**
     * base directory by oid存储的BLOB下的子孙路径,由两级目录组成（日期,目录序号）
     * @param oStorage >
     * @return String
     */
    protected String _baseDir(StorageObject oStorage) {
        // Reverses the layout from `generateFileID` to rebuild the date and sequence directory.
        long lID = oStorage.getID();
        // ID / 10^6 is seconds × 1000 plus under 100 ms from the server digit and the top
        // directory digit, so it falls in the same second the ID was made.
        long lDate = lID / 1000000L; // creation time in milliseconds
        // Dropping the server digit and the file sequence leaves the directory sequence:
        // 30,012,345 % 10^7 = 12,345, then / 1000 = 12.
        long lDirSeq = lID % 10000000L / 1000L; // directory sequence

        String szCurrentDir = new SimpleDateFormat(s_szDateDirPattern)
                .format(new java.util.Date(lDate));
        // The sequence is turned into a directory name the same way `initSequenceInfo` does, so
        // the names match.
        String szSubDir = convertDirSeq((int) lDirSeq);

        String szCurrentDirEnc = "";
        String szSubDirEnc = "";
        try {
            szCurrentDirEnc = BlobIDCryptorFactory.getBlobIDCryptor()
                    .getEncryptDir(szCurrentDir);
            szSubDirEnc = BlobIDCryptorFactory.getBlobIDCryptor().encValue(szSubDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption throws, one or both parts stay empty and the path shrinks to what was
        // encrypted before the failure.
        return szCurrentDirEnc + szSubDirEnc + java.io.File.separator;
    }

    /**
     * Logs an entry's ID and path, its disk space when `m_bDiskCheck` is set, and the current
     * directory and file sequences.
     */
    private void printBLOBStatus(BLOBEntry blob) {
        StringBuffer loggingText = new StringBuffer(encodedStrings[34]);
        loggingText.append(blob.getID());
        loggingText.append(encodedStrings[31]
                + blob.getBLOBPath());

        if (m_bDiskCheck) {
            loggingText.append(encodedStrings[36]).append(
                    blob.getFreeSpace()).append(encodedStrings[32]).append(encodedStrings[33]).
                    append(
                    blob.getMarginalDiskSpace()).append(encodedStrings[32]);
        }

        // The sequences logged are the manager's current values, the same whichever entry is
        // passed in.
        loggingText.append(encodedStrings[30]).append(m_nDirSeq).append(encodedStrings[35])
                .append(m_nNumSeq);
        logger.info(loggingText.toString());
    }

    protected BLOBManager() {
        // Each construction replaces the static instance and passes it to
        // `BLOBManagerFactory.setBLOBManager`.
        m_blobManager = this;
        BLOBManagerFactory.setBLOBManager(this);
    }

    private static char[] toCharsForDecode(String pEncodedStr)
    {
        char[] oEncodedStr = pEncodedStr.toCharArray();

        // Only a one-character input gets this extra XOR with 11; other lengths are returned as
        // they are.
        if ( oEncodedStr.length == 1 )
        { 
        	oEncodedStr[0] = (char)(oEncodedStr[0] ^ 11);
        }

        return oEncodedStr;
    }

    private static String decodeString(char[] pEncodedStr)
    {
    	int i;
        char[] oDecodedStr;
        for(i=0, oDecodedStr=pEncodedStr; oDecodedStr.length>i; i++){
            // XORs each char in place with one of five key values chosen by its index modulo 5;
            // the input array is altered, which is harmless here because `toCharArray` returns a
            // fresh copy.
            oDecodedStr[i] = (char)(oDecodedStr[i] ^ (i%5==0?(0x37):(i%5==1?(0x61):(i%5==2?(0x02):(i%5==3?(0x22):(0x0b))))));
        }
        // Interned, so equal results share one String instance.
        return new String(oDecodedStr).intern();
    }

}
