/*
 * Describes one BLOB storage area: an ID and its number, base paths for documents, PDFs and
 * thumbnails, a minimum free-space margin in MB, a disk type and a read-only flag. Before storing,
 * a writer calls isBLOBWritable. When the disk-check system property is on, that call and
 * getFreeSpace share a cached free-space figure in MB and the time it was read. They re-read the
 * disk through FileSystem.getFreeSpace only when the cache is older than the interval or the
 * margin looks breached. Between refreshes, subtractFreeSpace lowers the cache, and recursive
 * helpers walk the document path to total its bytes or find any file.
 */
package alrarix.storage.server;

import alrarix.storage.StorageObject;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class BLOBEntry
    implements Serializable {
    protected static Logger logger = LoggerFactory.getLogger(xorDecode(xorChars("")), xorDecode(xorChars("")));
    private String m_szID;                            // BLOBID
    private int m_nIDNumber = 0;                      // ID의 번호부분
    private String m_szBLOBPath;                      // BLOB의 FilePath
    private String m_szPDFBLOBPath;                   // PDF BLOB Path
    private int m_nMarginalDiskSpace; // 남아야 되는 최소한의 여유 디스크 공간 단위 : Mega
    private String m_szDiskType;                      // 협정되지 않은 디스크 타입
    private boolean m_bReadOnly = false;              // BLOB의 읽기/쓰기 여부(읽기 = True)
    private String m_szThumbnailPath;                 // Thumbnail BLOB Path

    /**
     * Starts at 0 with a check time of 0, so the first getFreeSpace call with checking on reads
     * the disk, because the clock is far past any int interval.
     */
    private int m_nFreeSpace = 0; // Unit는 MB. BLOB의 남은 디스크 공간을 이 값으로 저장한다. 이 값은 주기적으로 새롭게 갱신된다.
    // disk를 조사하는 기준으로 사용되어진다.
    private boolean m_bDiskCheck = Boolean.getBoolean(strings[1]);
    /**
     * Interval in milliseconds, read as an integer system property with a default of 180000 (three
     * minutes). Instance fields are set after all static initialisers, so strings is already
     * filled here even though it is declared at the end of the class.
     */
    private int m_nDiskCheckInterval = Integer.getInteger(strings[0], 180000).intValue();
    // 혼자 돌아가는 디스크 체크 쓰레드가 없기 때문에 getter가 호출될 때
    // 주기를 검색해서 일정 시간이 넘을 경우 m_nFreeSpace를 체크/갱신한다.
    private long m_lDiskCheckTime = 0;

    //////////////////////////////////////////////////////////////////////
    //////////////////////////// 생성자 //////////////////////////////////

    public BLOBEntry(String BlobID, int BlobIDNumber, String m_szBLOBPath, String m_szPDFBLOBPath, int MarginalDiskSpace,
        String DiskType, boolean isReadOnly, String m_szThumbnailPath) {
        m_szID = BlobID;
        m_nIDNumber = BlobIDNumber;
        this.m_szBLOBPath = m_szBLOBPath;
        this.m_szPDFBLOBPath = m_szPDFBLOBPath;
        m_nMarginalDiskSpace = MarginalDiskSpace;
        m_szDiskType = DiskType;
        m_bReadOnly = isReadOnly;
        this.m_szThumbnailPath = m_szThumbnailPath;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////// 외부에 공개된 메서드들 /////////////////////////

    // getter methods
    public String getID() {
        return m_szID;
    }

    public int getIDNumber() {
        return m_nIDNumber;
    }

    public String getBLOBPath() {
        return m_szBLOBPath;
    }

    /**
     * PDF and thumbnail objects get their own base paths; documents and any other type fall back
     * to the main BLOB path.
     */
    public String getBLOBPath(StorageObject obj) {
        switch (obj.getType()) {
            case StorageObject.TYPE_PDF :
                return m_szPDFBLOBPath;
            case StorageObject.TYPE_THUMBNAIL :
                return m_szThumbnailPath;
            case StorageObject.TYPE_DOCUMENT :
            default :
                return m_szBLOBPath;
        }
    }

    public String getPDFBLOBPath() {
        return m_szPDFBLOBPath;
    }

    public void setPDFBLOBPath(String aName) {
        m_szPDFBLOBPath = aName;
    }

    public int getMarginalDiskSpace() {
        return m_nMarginalDiskSpace;
    }

    public String getDiskType() {
        return m_szDiskType;
    }

    public boolean IsReadOnly() {
        return m_bReadOnly;
    }

    public String getThumbnailPath() {
        return m_szThumbnailPath;
    }

    // setter methods
    public void setMarginalDiskSpace(int MarginalDiskSpace) {
        m_nMarginalDiskSpace = MarginalDiskSpace;
    }

    public void setDiskType(String DiskType) {
        m_szDiskType = DiskType;
    }

    public void setReadOnly(boolean flag) {
        m_bReadOnly = flag;
    }

    public void setThumbnailPath(String aPath) {
        m_szThumbnailPath = aPath;
    }

    // BLOB 관련 함수
    public boolean existsDir(String aObject) {
        // Joins the two strings with no separator, so either m_szBLOBPath must end with one or
        // aObject must begin with one.
        return (new File(m_szBLOBPath + aObject)).exists();
    }

    // check writable for 0 byte
    public boolean isBLOBWritable() {
        return isBLOBWritable(0);
    }

    // check writable for object size
    public boolean isBLOBWritable(long aLength) {
        // Read-only always wins. With disk checking off, every size is accepted.
        if (IsReadOnly()) {
            return false;
        } else if (m_bDiskCheck) {
            // Converts the size to whole MB by integer division, so 5,242,880 bytes gives 5 and
            // anything under 1 MB gives 0.
            int freenow = (int) (aLength / 1024 / 1024);
            // 갱신시간이 지났거나 기준 디스크 공간보다 작다면 갱신한다.
            if (m_nMarginalDiskSpace >= getFreeSpace() - freenow) {
                // The cache stores the real free space minus this object's size. If the disk
                // reports 150, the cache becomes 145 and 100 < 145 returns true.
                m_nFreeSpace = (int) FileSystem.getFreeSpace(m_szBLOBPath) - freenow;
                m_lDiskCheckTime = System.currentTimeMillis();
                return m_nMarginalDiskSpace < m_nFreeSpace;
            }
        }
        return true;
    }

    // 디스크 업데이트 시 아직 반영되지 않은 사용량만큼 m_nFreeSpace에서 뺀다.
    public void subtractFreeSpace(int aLength) {
        // aLength must be in MB like the cache. The next refresh overwrites the result.
        m_nFreeSpace -= aLength;
    }

    //get free space
    public int getFreeSpace() {
        if (m_bDiskCheck) {
            // Refreshes only when the cached reading is older than m_nDiskCheckInterval
            // milliseconds; otherwise it returns the possibly adjusted cache.
            if (System.currentTimeMillis() - m_lDiskCheckTime > m_nDiskCheckInterval) {
                m_nFreeSpace = (int) FileSystem.getFreeSpace(m_szBLOBPath);
                m_lDiskCheckTime = System.currentTimeMillis();
                logger.info(new Date(m_lDiskCheckTime) + strings[2] + m_nFreeSpace + strings[3]);
            }
            return m_nFreeSpace;
        } else {
            // Without disk checking, it reports unlimited space.
            return Integer.MAX_VALUE;
        }
    }

    public long getUsedSpace() {
        // Sums bytes over the whole tree on every call, then truncates to whole MB, so under 1 MB
        // reports 0.
        return calcUsedSpace(new File(m_szBLOBPath), 0) / (1024 * 1024);
    }

    public boolean isFileExist() {
        return isFileExist(new File(m_szBLOBPath));
    }

    //////////////////////////////////////////////////////////////////////
    //////////////////////// Private Methods /////////////////////////////

    // BLOB의 FS Usage를 계산
    private long calcUsedSpace(File aFile, long aSum) {
        // list() returns null when aFile is not a readable directory, so such a path adds nothing
        // beyond aSum. Each subdirectory starts a fresh sum of 0 that is added back here.
        String[] fileList = aFile.list();
        if (fileList == null)
            return aSum;

        for (int i = 0; i < fileList.length; i++) {
            File sFile = new File(aFile.getPath() + File.separator + fileList[i]);

            if (sFile.isDirectory()) {
                aSum += calcUsedSpace(sFile, 0);
            } else {
                aSum += sFile.length();
            }
        }

        return aSum;
    }

    /**
     * Depth-first search that stops at the first entry that is not a directory. A path that is not
     * a listable directory gives false, as does one holding only empty subdirectories.
     */
    private boolean isFileExist(File aFile) {
        String[] fileList = aFile.list();
        if (fileList == null)
            return false;

        for (int i = 0; i < fileList.length; i++) {
            File sFile = new File(aFile.getPath() + File.separator + fileList[i]);

            if (sFile.isDirectory()) {
                if (isFileExist(sFile)) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    // first decode step, a single-character string is XORed once more.
    private static char[] xorChars(String plain) {
        // Flips the character with 26 only when the input has exactly one character; longer inputs
        // pass to xorDecode unchanged.
        char[] ans = plain.toCharArray();
        if (ans.length == 1) {
            ans[0] ^= 26;
        }
        return ans;
    }

    // string decode method, XORs with a repeating five-value key.
    private static String xorDecode(char[] ans) {
        // XORs each char in place with the key entry at index i modulo the key length, then
        // interns the result so equal texts share one String instance.
        int alen = ans.length;
        char[] key = {
            121, 22, 37, 4, 26
        };
        for (int i = 0; i < alen; i++) {
            ans[i] ^= key[i % key.length];
        }
        return (new String(ans)).intern();
    }

    /**
     * Filled once at class initialisation. Index 0 names the interval property, index 1 names the
     * disk-check flag property, and indexes 2 and 3 wrap the free-space log line.
     */
    private final static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };
}
