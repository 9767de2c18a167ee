/*
 * Holds one stored BLOB's ID, type byte, status bit flags, length, name, TIFF page spec and
 * session values, and converts them to and from two external forms. The first form is a
 * storage-servlet request: getServletURL builds the base address, and getURLParams or getPathInfo
 * append this object's fields for a given method name, optionally encrypting the query through the
 * URL cryptor. The second form is a Properties header stored in front of file data:
 * writeFileHeader emits it with an end marker, and loadFileHeader finds it, parses it and leaves
 * the file channel at the first data byte. addFileHeader, addDefaultFileHeaderwithStatus and a
 * successful loadFileHeader all finish with setStorageObjectFromFileHeader, so header values
 * override fields set earlier. The static initializer fills all string constants and the private
 * string table.
 */
package alrarix.storage;

import alrarix.common.util.StringUtil;
import alrarix.storage.server.BlobIDCrypt.ICryptor;
import alrarix.storage.servlet.URLCryptorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * <ul>
 * Stores following BLOB attributes:
 * <li> ID
 * <li> Type
 * <li> Status
 * </ul>
 *
 */
public class StorageObject implements Serializable
{
//////////////////////////////// file header ///////////////////////////////////////
    public static final String HEADER_EOF_WITHOUT_CRLF;
    /**
     * Terminator written after the properties by writeFileHeader: the marker text plus a suffix
     * read from a system property in the static initializer. loadFileHeader matches only the
     * marker part and then skips the terminator bytes itself.
     */
    public static final String HEADER_EOF;

    /**
     * Used as the initial capacity of the write buffer and as the number of bytes loadFileHeader
     * scans. A stored header longer than this is never found on load, so headers must stay below
     * it.
     */
    public static final int HEADER_MAXSIZE = 10*1024;
    /**
     * Passed as the comment to Properties.store when writing, and searched for byte by byte when
     * loading, so it is what marks the start of a header.
     */
    public static final String HEADER_VERSION;
    public static final String HEADER_CHARACTER_ENC;

    public static String URL_FILE_SEPARATOR;
    /**
     * Overridable by a system property, with a built-in default; it starts every URL built by
     * getServletURL.
     */
    public static String URL_PROTOCOL;
    /**
     * Taken from a system property when set; otherwise the static initializer picks one of two
     * literals by comparing another system property.
     */
    public static String URL_CONTEXTPATH;

    /**
     * Any non-empty value under this key makes IsFileNoHeader return true.
     */
    public static String TAG_NO_HEADER;
	/**
	 * Header keys read back by setStorageObjectFromFileHeader to refill type, status, name, size
	 * and ID.
	 */
	public static String TAG_FILE_TYPE;
	public static String TAG_FILE_STATUS;
    public static String TAG_FILE_NAME;
    public static String TAG_FILE_SIZE;
    public static String TAG_FILE_UPLOADED_AT;
	public static String TAG_FILE_ID;
	public static String TAG_POSTFIX;
	public static String TAG_MODE_APPEND;
	public static String TAG_NO_WEBVIEW;

    /**
     * Legacy header keys; setStorageObjectFromFileHeader applies them after the current keys, so
     * when both are present the old value wins.
     */
    public static String TAG_OLD_FILE_TYPE;
	public static String TAG_OLD_FILE_STATUS;
    public static String TAG_OLD_FILE_NAME;
    public static String TAG_OLD_FILE_SIZE;
    public static String TAG_OLD_FILE_UPLOADED_AT;
    public static String TAG_FILE_NOT_FOUND;
////////////////////// /ClientStorageAPP methods //////////////////////////////////
    /**
	 * @return server id
	 */
	public static int getStorageServerID(long l_id) {
		// The server ID is the eighth digit from the right. For example, 123456789 % 100000000 =
		// 23456789, and 23456789 / 10000000 = 2, giving server 2. Any ID at or below 10000000,
		// including INITIAL_VALUE, yields -1, which getServletURL treats as "no server suffix".
		if (l_id<=10000000) return -1;
		return (int)((l_id%100000000)/10000000);
	}

   /**
    * serial version number
    */
   private static final long serialVersionUID = 60000L;

   /**
   * Types to indicate the configurations of Blob storage
   */
   public static final byte TYPE_DOCUMENT = 0x1;
   /**
    * Each type is a separate bit, but getType(byte) compares exact values only, so a combined
    * value such as 0x3 maps to the document type string.
    */
   public static final byte TYPE_PDF	   = 0x2;
   public static final byte TYPE_THUMBNAIL = 0x4;
   public static final byte TYPE_TIFF		   = 0x8;
   public static final byte TYPE_SYSTEM = 0x10;

	/**
	 * Text forms of the type bytes, used in URLs and in the header's type entry; getType(String)
	 * maps them back to bytes.
	 */
	public static final String OBJECT_TYPE_DOCUMENT;
	public static final String OBJECT_TYPE_PDF;
	public static final String OBJECT_TYPE_THUMBNAIL;
	public static final String OBJECT_TYPE_TIFF;
	public static final String OBJECT_TYPE_SYSTEM;
    
    // type collections
    public static final String TAG_FILE_TYPE_ICON;
    public static final String TAG_FILE_TYPE_PHOTO;
    public static final String TAG_FILE_TYPE_DOC;
	public static final String TAG_POSTFIX_LIST;
	// POSTFIX for action
	public static final String TAG_POSTFIX_VIEW;
	public static final String TAG_NOT_CHECKSESSION;

	/**
	 * Status values are bit flags combined with OR, and NORMAL means no bit is set. Only the GZIP
	 * and ENCRYPT bits survive the conversion through the status string (getStatus), so FTRINDEX
	 * and VIRUS_REPAIR are lost whenever status is rebuilt from a header.
	 */
	public static final int FILE_STATUS_NORMAL 	 = 0;
	public static final int FILE_STATUS_GZIP 	     = 2;
	public static final int FILE_STATUS_ENCRYPT = 4;
	public static final int FILE_STATUS_FTRINDEX = 8;
	public static final int FILE_STATUS_VIRUS_REPAIR = 16;

	/**
	 * Marks an ID that has not been assigned; getURLParams also forces any non-positive ID to this
	 * value for PUT requests.
	 */
	public static final long INITIAL_VALUE = -1;

    /**
     * Method names that getURLParams and getPathInfo compare against to decide which fields go
     * into a request; BLOB_SERVLET_ROUTE_METHOD is the same string as the route path segment used
     * by getRouteServletURL.
     */
    public static String BLOB_SERVLET_GET_METHOD;
    public static String BLOB_SERVLET_GET_METHOD1;
    public static String BLOB_SERVLET_PUT_METHOD;
    public static String BLOB_SERVLET_ROUTE_METHOD;
    public static String BLOB_SERVLET_COPY_METHOD;
    public static String BLOB_SERVLET_GET_SYSTEM_FILE_METHOD;
    public static String BLOB_SERVLET_CHANGE_STATUS_METHOD;
    public static String BLOB_SERVLET_GET_FILE_SIZE_METHOD;
    public static String BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD;
    public static String BLOB_SERVLET_GET_FILE_PATH_METHOD;
    public static String BLOB_SERVLET_GET_HEADER_SIZE_METHOD;
    public static String BLOB_SERVLET_REMOVE_METHOD;
    public static String BLOB_SERVLET_REMOVE_PDF_METHOD;			// for removing PDF files
    public static String BLOB_SERVLET_PROXY_METHOD;
    public static String BLOB_SERVLET_PING_METHOD;

	// URL parameter field name
    public static String URLPARAM_METHOD;
    /**
     * Parameter names written into query strings by getURLParams; URLPARAM_SESSIONID and
     * URLPARAM_FILEID are also used by getRouteServletURL.
     */
    public static String URLPARAM_BLOBTYPE;
    public static String URLPARAM_FILESTATUS;
    public static String URLPARAM_FILESIZE;
    public static String URLPARAM_FILEID;
    public static String URLPARAM_MODE;
    public static String URLPARAM_BROWSER;
    public static String URLPARAM_FILENAME;
    public static String URLPARAM_PAGE;				// page
    public static String URLPARAM_SESSIONID;				// session ID
    public static String URLPARAM_STORAGEID;				// storage ID
    public static String URLPARAM_CONTEXT_NAME;				// context name
    public static String URLPARAM_JSESSIONID;				// portal session ID

    // url parameter field value
    public static String URLPARAM_MODE_APPEND;
    public static String URLPARAM_NOWEBVIEW;

    // ID
    private long m_lID = INITIAL_VALUE;

    // Type
    protected  byte m_bType = TYPE_DOCUMENT;

    // File Status
    protected int m_nFileStatus = FILE_STATUS_NORMAL;

    // file length
    protected long m_lFileLength = 0;

    // fileName
    protected String m_szFileName = "";

    // file description
    protected String m_szDescription;

    // page(s) : for TIFF
    protected String m_szPage = "";

    // ignore FileStatus variable 
    protected boolean m_bIgnoreFileStatus = false;

    // fileHeader members
    protected Properties m_pFHeader = new Properties();
    /**
     * Only stored and returned through the header-size accessors; nothing in this class computes
     * it from the header it writes or loads.
     */
    protected int m_nHeaderSize = 0;
    
    // session ID
    protected String m_szSessionID = "";

    // context name
    protected String m_szContextName = "";

    // portal sessionID
    protected String m_szJSessionID = "";
             
	 /**
	  * Leaves every field at its declared default: ID -1, document type, normal status, zero
	  * length and empty strings.
	  */
	 public StorageObject()
	 {}
    
    /**
     * Delegates to the (ID, type) constructor first, then overrides status.
     */
    public StorageObject(long lID, byte bType, int nFileStatus) {
        this(lID, bType);
        this.m_nFileStatus = nFileStatus;
    }

    /**
     * The long third parameter distinguishes this overload from the int-status one, so a literal
     * int argument selects the status constructor instead.
     */
    public StorageObject(long lID, byte bType, long lFileLength) {
        this(lID, bType);
        this.m_lFileLength = lFileLength;
    }

    /**
     * Sets ID, type, status and length together; the other fields keep their defaults.
     */
    public StorageObject(long lID, byte bType, int nFileStatus, long lFileLength) {
        this(lID, bType);
        this.m_nFileStatus = nFileStatus;
        this.m_lFileLength = lFileLength;
    }

    /**
     * Type stays at the TYPE_DOCUMENT default.
     */
    public StorageObject(long lID, int nFileStatus) {
        this.m_lID = lID;
        this.m_nFileStatus = nFileStatus;
    }
    
    /**
     * Other constructors that take an ID and a type chain through this one.
     */
    public StorageObject(long lID, byte bType) {
        this.m_lID = lID;
        this.m_bType = bType;
    }

    /**
     * The ID stays at INITIAL_VALUE until setID or a header with a file-ID entry supplies one.
     */
    public StorageObject(byte bType, int nFileStatus) {
        this.m_bType = bType;
        this.m_nFileStatus = nFileStatus;
    }

    /**
     * Type and status keep their defaults.
     */
    public StorageObject(long lID) {
        this.m_lID = lID;
    }

    /**
     * Only the type is set; the ID remains INITIAL_VALUE.
     */
    public StorageObject(byte bType) {
        this.m_bType = bType;
    }

	/**
	 * Copies status, type and name, then merges the source's header entries into this object's own
	 * Properties and re-derives the fields from them. As a result, header entries override the
	 * copied values, and ID and length come only from the header's ID and size entries if present.
	 */
	public StorageObject(StorageObject storageObject) {
        this.m_nFileStatus = storageObject.m_nFileStatus;
        this.m_bType = storageObject.m_bType;
        this.m_szFileName = storageObject.m_szFileName;
	    addFileHeader(storageObject.getFileHeader());
	}

    /**
     * ID Getter
     * @return BLOB ID
     */
    public long getID() {
        return this.m_lID;
    }

    /**
     * Type Getter
     * @return BLOB type
     */
    public byte getType() {
        return this.m_bType;
    }

    /**
     * File status Getter
     * @return File status
     */
    public int getFileStatus() {
        return this.m_nFileStatus;
    }

    /**
     * File length Getter
     * @return File length
     */
    public long getFileLength() {
        return this.m_lFileLength;
    }

    // for TIFF
    public int[] getPages() {
    	// Builds the page list from m_szPage. Each token is either a single number or a pair of
    	// bounds that is expanded inclusively, so bounds 3 and 5 add 3, 4 and 5, and a minimum
    	// above the maximum adds nothing. A non-numeric token throws NumberFormatException from
    	// Integer.parseInt.
    	String[] pages = StringUtil.getTokenizedStringsWithDelimiter(m_szPage, "");
    	ArrayList pTemp = new ArrayList();
    	for(int i=0; i<pages.length; i++) {
    		if (pages[i].indexOf("")!=-1) {
    			String[] spages = StringUtil.getTokenizedStringsWithDelimiter(pages[i], "");
    			int spageMin = Integer.parseInt(spages[0]);
    			int spageMax = Integer.parseInt(spages[1]);
    			for(int j=spageMin; j<=spageMax; j++) {
    				pTemp.add(new Integer(j));
    			}
    		} else {
    			pTemp.add(new Integer(pages[i]));
    		}
    	}
    	
    	// Copies the boxed list into a primitive array in the same order; an empty page spec gives
    	// an empty array only if tokenizing returns no tokens.
    	int[] result = new int[pTemp.size()];
    	for (int i=0; i<pTemp.size(); i++) {
    		result[i] = ((Integer)pTemp.get(i)).intValue();
    	}
    	
    	return result;
    }

    /**
     * determine of normal(not gzipped and not encrypted) file
     * @return boolean result
     */
    public boolean isNormalFile() {
    	// Delegates to the static test so instance and static checks share one rule.
    	return isNormalFile(m_nFileStatus);
    }

    /**
     * determine of Encrypt status(C TAG)
     * @return boolean result
     */
    public boolean isEncryptedFile() {
    	return isEncryptedFile(m_nFileStatus);
    }

    /**
     * determine of GZip status(Z TAG)
     * @return boolean result
     */
    public boolean isGZippedFile() {
        return isGZippedFile(m_nFileStatus);
    }
    
    /**
     * determine of Full text Index status
     * @return boolean result
     */
    public boolean isFTRIndexedFile() {
        return isFTRIndexedFile(m_nFileStatus);
    }
    
    /**
     * determine of virus repaired file
     * @return boolean result
     */
    public boolean isVirusRepair() {
    	return isVirusRepair(m_nFileStatus);
    }
    
    /**
     * for TIFF internal page format
     * @return
     */
    public boolean isTiffPage() {
    	// A null or empty page spec means the request is for the whole file rather than TIFF
    	// pages.
    	return (m_szPage!=null)&&(m_szPage.length()>0);
    }
       
    /**
     * ID Setter
     * @param lID BLOB ID
     */
    public void setID(long lID) {
        this.m_lID=lID;
    }

    /**
     * Type Setter
     * @param bType BLOB type
     */
    public void setType(byte bType) {
        this.m_bType=bType;
    }
    
    /**
     * page Setter - for TIFF remote pagin
     * @param szPage
     */
    public void setPage(String szPage) {
        this.m_szPage = szPage;
    }
    
    /**
     * File status Setter
     * @param nFileStatus File status
     */
    public void setFileStatus(int nFileStatus) {
        this.m_nFileStatus=nFileStatus;
    }

    /**
     * File length Setter
     * @param lFileLength File length
     */
    public void setFileLength(long lFileLength) {
        this.m_lFileLength=lFileLength;
    }
    /**
     * ignore file status Setter
     * @param bIgnoreFileStatus ignore file status
     */
    public void setIgnoreFileStatus(boolean bIgnoreFileStatus) {
        this.m_bIgnoreFileStatus=bIgnoreFileStatus;
    }

    /**
     * fileName Setter
     * @param szFileName File Name
     */
    public void setFileName(String szFileName) {
        this.m_szFileName = szFileName;
    }

    /**
     * file description Setter
     * @param szDescription File Description
     */
    public void setDescription(String szDescription) {
        this.m_szDescription = szDescription;
    }

	// reference
    public boolean isIgnoreFileStatus() {
        return this.m_bIgnoreFileStatus;
    }
    public int getFileHeaderSize() {
        // Returns only what setFileHeaderSize stored; default 0.
        return this.m_nHeaderSize;
    }
    public void setFileHeaderSize(int m_nHeaderSize) {
        this.m_nHeaderSize = m_nHeaderSize;
    }
    
    /**
     * storage server ID derived from the BLOB ID
     * @return int
     */
    public int getStorageServerID() {
		// Uses the static rule on the current ID, so an unset ID (-1) gives -1.
		return getStorageServerID(m_lID);
    }
    
    /**
     * Appends one marker for each test that holds, in the order normal, gzip, encrypt. FTRINDEX
     * and VIRUS_REPAIR bits contribute nothing.
     */
    public static String getStatus(int nFileStatus) {
		StringBuffer szStatus = new StringBuffer();

		if (isNormalFile(nFileStatus)) {
			szStatus.append("");
		}

		if(isGZippedFile(nFileStatus)) {
			szStatus.append("");
		}
		
		if (isEncryptedFile(nFileStatus)) {
			szStatus.append("");
		}
		
		return szStatus.toString();
    }

	/**
	 * Inverse of getStatus(int) for the compressed and encrypted flags only: null gives NORMAL,
	 * and a string holding both 'Z' and 'C' gives 2 | 4 = 6.
	 */
	public static int getStatus(String szStatus) {
		int nStatus = FILE_STATUS_NORMAL;
		if(szStatus==null) return nStatus;

		// The presence of the character anywhere in the string is enough; its position and any
		// other characters are ignored.
		if (szStatus.indexOf('Z') != -1) {
			nStatus |= FILE_STATUS_GZIP;
		}
	
		if (szStatus.indexOf('C') != -1) {
			nStatus |= FILE_STATUS_ENCRYPT;
		}	
		
		return nStatus;
	}
	
	public static boolean isNormalFile(int nFileStatus) {
		// True whenever neither the GZIP nor the ENCRYPT bit is set. For example, status 8
		// (FTRINDEX only) counts as normal, but status 6 does not.
		return ((nFileStatus & (FILE_STATUS_ENCRYPT | FILE_STATUS_GZIP)) == 0)
			   || (nFileStatus == FILE_STATUS_NORMAL);
	}

	/**
	 * Tests only the ENCRYPT bit; other bits may be set at the same time, so status 6 is both
	 * encrypted and gzipped.
	 */
	public static boolean isEncryptedFile(int nFileStatus) {
    	return ((nFileStatus & FILE_STATUS_ENCRYPT) == FILE_STATUS_ENCRYPT)
      	&& (nFileStatus != FILE_STATUS_NORMAL);
	}

    /**
     * Tests only the GZIP bit, for example true for 2 and 6, false for 4.
     */
    public static boolean isGZippedFile(int nFileStatus) {
        return ((nFileStatus & FILE_STATUS_GZIP) == FILE_STATUS_GZIP)
           && (nFileStatus != FILE_STATUS_NORMAL);
    }

    /**
     * Pure bit test; FTRINDEX is independent of the normal, gzip and encrypt checks.
     */
    public static boolean isFTRIndexedFile(int nFileStatus) {
        return ((nFileStatus & FILE_STATUS_FTRINDEX) == FILE_STATUS_FTRINDEX);
    }

    /**
     * parameter will be used as bit-wize
     * @param nFileStatus
     * @return boolean
     */
    public static boolean isVirusRepair(int nFileStatus) {
    	// Pure bit test, for example true for 16 and 20, false for 4.
    	return ((nFileStatus & FILE_STATUS_VIRUS_REPAIR) == FILE_STATUS_VIRUS_REPAIR);
    }
    
    public static String getType(byte bType) {
		String szType = OBJECT_TYPE_DOCUMENT; // defaut is document
		// Unrecognised bytes, including TYPE_DOCUMENT itself and combined bits, fall through to
		// the document default set above.
		switch (bType) {
		  case TYPE_TIFF:szType = OBJECT_TYPE_TIFF;break;
		  case TYPE_PDF:szType = OBJECT_TYPE_PDF;break;
		  case TYPE_THUMBNAIL:szType = OBJECT_TYPE_THUMBNAIL;break;
		  case TYPE_SYSTEM:szType = OBJECT_TYPE_SYSTEM;break;
		}
		return szType;
    }

    /**
     * type string to type byte
     * @param szType
     * @return byte
     */
   public static byte getType(String szType) {
   		// Null or any unrecognised string maps to TYPE_DOCUMENT, so this never fails. Comparison
   		// uses equals, so it is case-sensitive.
   		int nType = TYPE_DOCUMENT;
		if (szType==null) return (byte)nType;
		if (szType.equals(OBJECT_TYPE_PDF)) {
			nType = TYPE_PDF;
		}
		else if (szType.equals(OBJECT_TYPE_THUMBNAIL)) {
			nType = TYPE_THUMBNAIL;
		}
		else if (szType.equals(OBJECT_TYPE_TIFF)) {
			nType = TYPE_TIFF;
		}
		else if (szType.equals(OBJECT_TYPE_SYSTEM)) {
			nType = TYPE_SYSTEM;
		}
		return (byte)nType;
   }
      
   /**
    * Short form used by the instance URL builders: default context path, a fixed path segment from
    * the string table, and no parameters.
    */
   protected static String getServletURL(String szServlet, int serverID) {
		return getServletURL(szServlet, serverID, URL_CONTEXTPATH, stringTable[15], null);
   }

    protected static String getServletURL(String szServlet, int serverID, String contextPath, String szPathInfo, String szParams) {
		// Parts are appended in a fixed order: protocol, host part, servlet name, optional server
		// ID, optional context path, separator, optional path info, optional parameters.
		StringBuffer url = new StringBuffer(URL_PROTOCOL+stringTable[6]);
		url.append(szServlet);
		// A server ID of 0 or less adds nothing, so -1 from getStorageServerID yields an address
		// without a server suffix.
		if (serverID>0) url.append("").append(serverID);
		// Null or empty context paths are skipped rather than adding an empty segment.
		if (contextPath!=null && contextPath.length() > 0)
				url.append(""+contextPath);
		url.append(stringTable[7]);
		// Path info and parameters are appended as given, with no encoding here; callers must
		// encode them first.
		if (szPathInfo!=null && szPathInfo.length() > 0) url.append(""+szPathInfo);
		if (szParams!=null && szParams.length() > 0) url.append(""+szParams);
		return url.toString();
    }

	// client storage method
	public static String getRouteServletURL(String szServlet, int serverID, String sessionID) {
		// -1 as the route file ID means no file-ID parameter is added.
		return getRouteServletURL(szServlet, serverID, sessionID, -1);
	}
	
	public static String getRouteServletURL(String szServlet, int serverID, String sessionID, long routeFileID) {
		// The session ID is concatenated as given, so a null session ID becomes the text "null".
		String params = StorageObject.URLPARAM_SESSIONID+""+sessionID;
		// Only positive file IDs are added.
		if (routeFileID>0) params += ""+StorageObject.URLPARAM_FILEID+""+String.valueOf(routeFileID);
		// Always uses the default context path and the route path segment; the server ID rule is
		// the same as in getServletURL.
		return getServletURL(szServlet, serverID, URL_CONTEXTPATH, stringTable[8], params);
	}
	
    /**
     * @param method
     * for URL parameter type
     */	    
    public String getURL(String szServletEntry, int serverID, String method, boolean bListMode, String szBrowserType, String szFileName)
	{
    	// get URL + parameter
		return getCustomURL(szServletEntry, serverID, method, bListMode, szBrowserType, szFileName, null);
	}

    /**
     * URL parameter handling
     */	    
	public String getCustomURL(String szServletEntry, int serverID, String method, boolean bListMode, String szBrowserType, String szFileName, Properties pParams)
	{
		// Base servlet address for this object's type of request plus the query string from
		// getURLParams; pParams may be null.
		return getServletURL(szServletEntry, serverID)+getURLParams(method, bListMode, szBrowserType, szFileName, pParams);
	}
	
	public String getURLPath(String szServletEntry, int serverID, String method, boolean bListMode, String szBrowserType, String szFileName)
	{
		// Same as getCustomURLPath with no extra properties.
		return getCustomURLPath(szServletEntry, serverID, method, bListMode, szBrowserType, szFileName, null);
	}
	
	public String getCustomURLPath(String szServletEntry, int serverID, String method, boolean bListMode, String szBrowserType, String szFileName, Properties pParams)
	{
		// Path-info variant: fields go into the path built by getPathInfo instead of a query
		// string, and no encryption is applied.
		return getServletURL(szServletEntry, serverID)+getPathInfo(method, bListMode, szBrowserType, szFileName, pParams);
	}
	
    /**
     * Builds the query string for one request method, adds session values, and encrypts the whole
     * string when URL encryption is enabled. szMethod must be non-null, and a method name outside
     * the listed groups throws IllegalArgumentException.
     */
    protected String getURLParams(String szMethod, boolean bListMode, String szBrowserType, String szFileName, Properties pParams) {
    	// A missing browser type is replaced by a default from the string table.
    	if( ((szBrowserType == null) || (szBrowserType.length() == 0)) ) szBrowserType = stringTable[4];
		// The cryptor is fetched unconditionally but only used if URL encryption is enabled.
		ICryptor cryptor = URLCryptorFactory.getURLCryptor();
	    // When encryption is on, the file name is left unencoded because the whole query is
	    // encrypted later. An encoding failure is printed and the raw name is kept.
	    StringBuffer queryString = new StringBuffer();
	
    	// to fix the file name, encode it
    	if (!URLCryptorFactory.getURLCryptUse() && szFileName!=null && szFileName.length() > 0)
    		try{szFileName=URLEncoder.encode(szFileName, stringTable[13]);} catch (Exception e) {e.printStackTrace();}

		// Read, copy, status-change, system-file, size, path, header-size and remove requests all
		// carry the full set of fields: type, status, size, ID, extra properties, mode, browser
		// and file name.
		if (szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_COPY_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_FILE_SIZE_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_HEADER_SIZE_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_FILE_PATH_METHOD)
		    || szMethod.equals(StorageObject.BLOB_SERVLET_REMOVE_METHOD)
			|| szMethod.equals(StorageObject.BLOB_SERVLET_REMOVE_PDF_METHOD)) {

			// Extra properties from getCustomProperties are placed directly after the ID value.
			queryString.append(StorageObject.URLPARAM_METHOD).append("")
				.append(szMethod).append("")
				.append(StorageObject.URLPARAM_BLOBTYPE).append("")
				.append(StorageObject.getType(m_bType)).append("")

				.append(StorageObject.URLPARAM_FILESTATUS).append("")
				.append(StorageObject.getStatus(m_nFileStatus)).append("")

				.append(StorageObject.URLPARAM_FILESIZE).append("")
				.append(m_lFileLength).append("")

				.append(StorageObject.URLPARAM_FILEID).append("")
				.append(m_lID).append(getCustomProperties(pParams)).append("")

				// append mode
				.append(StorageObject.URLPARAM_MODE).append("")
				.append(bListMode?stringTable[5]:stringTable[2]).append("")

				// browser type
				.append(StorageObject.URLPARAM_BROWSER).append("")
				.append(szBrowserType).append("")

				.append(StorageObject.URLPARAM_FILENAME).append("")
				.append(szFileName);

	    } else if (szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD1)) {
		    // This method omits status and size; otherwise the fields follow the same order as the
		    // full group.
		    queryString.append(StorageObject.URLPARAM_METHOD).append("")
			    .append(szMethod).append("")

			    .append(StorageObject.URLPARAM_BLOBTYPE).append("")
			    .append(StorageObject.getType(m_bType)).append("")

			    .append(StorageObject.URLPARAM_FILEID).append("")
			    .append(m_lID).append(getCustomProperties(pParams)).append("")

			    // append mode
			    .append(StorageObject.URLPARAM_MODE).append("")
			    .append(bListMode?stringTable[5]:stringTable[2]).append("")

			    // browser type
			    .append(StorageObject.URLPARAM_BROWSER).append("")
			    .append(szBrowserType).append("")

			    .append(StorageObject.URLPARAM_FILENAME).append("")
			    .append(szFileName);

	    } else if (szMethod.equals(BLOB_SERVLET_PUT_METHOD)) {
			// Upload requests send type, status, file name and ID, but no size, mode or browser.
			queryString.append(StorageObject.URLPARAM_METHOD).append("")
				.append(szMethod).append("")

				.append(StorageObject.URLPARAM_BLOBTYPE).append("")
				.append(StorageObject.getType(m_bType)).append("")
				
				.append(StorageObject.URLPARAM_FILESTATUS).append("")
				.append(StorageObject.getStatus(m_nFileStatus)).append("")				
				
				.append(StorageObject.URLPARAM_FILENAME).append("")
				.append(szFileName);

			// Side effect: a zero or negative ID on this object is rewritten to -1 before it is
			// sent.
			if (m_lID <=0) m_lID = -1;				
			// The ID and extra properties come after the file name here, unlike the other groups.
			queryString.append("")
							.append(StorageObject.URLPARAM_FILEID).append("")
							.append(m_lID).append(getCustomProperties(pParams));

		} else {
			// The exception text comes from the string table; any method name not matched above
			// ends here.
			throw new IllegalArgumentException(stringTable[1]);
		}

		// append sessionID
		if (m_szSessionID!=null && m_szSessionID.length() > 0)
			queryString.append("")
							.append(StorageObject.URLPARAM_SESSIONID).append("")
							.append(m_szSessionID);

		// Session, context-name and portal-session parameters are each added only when non-empty,
		// after the method-specific fields.
		if (StringUtil.isNotNull(m_szContextName))
			queryString.append("").append(URLPARAM_CONTEXT_NAME).append("").append(m_szContextName);
		if (StringUtil.isNotNull(m_szJSessionID))
			queryString.append("").append(URLPARAM_JSESSIONID).append("").append(m_szJSessionID);

		StringBuffer ret = new StringBuffer("");
       	// With encryption on, the result is a fixed prefix followed by the encrypted query. An
       	// exception from the cryptor is printed, not thrown.
       	if (URLCryptorFactory.getURLCryptUse()) {
			// The prefix is appended before encValue runs, so a failed encryption returns the
			// prefix alone.
			try{ret.append(stringTable[14]).append(cryptor.encValue(queryString.toString()));} catch (Exception e) {e.printStackTrace();}
		} else {
			ret.append(queryString);
		}
		return ret.toString();
	}

    /**
     * @param method
     * for URL parameter type
     */
    private String getPathInfo(String szMethod, boolean bListMode, String szBrowserType, String szFileName, Properties pParams) {
    	// Missing browser type gets the same default as getURLParams.
    	if( ((szBrowserType == null) || (szBrowserType.length() == 0)) ) szBrowserType = stringTable[4];
		StringBuffer queryString = new StringBuffer("");
		// Only these four methods carry the full field set in path form; the size, path,
		// header-size and remove methods that getURLParams accepts are rejected here unless they
		// match a later branch.
		if (szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD)
				|| szMethod.equals(StorageObject.BLOB_SERVLET_COPY_METHOD)
				|| szMethod.equals(StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD)
				|| szMethod.equals(StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD)) {
			// Fields are joined in a fixed order: method, type, status, size, ID, extra
			// properties, mode, browser and file name. The file name is not URL-encoded on this
			// path.
			queryString.append(szMethod).append("")
					.append(StorageObject.getType(m_bType)).append("")
					.append(StorageObject.getStatus(m_nFileStatus)).append("").append(m_lFileLength)
					.append("").append(m_lID)
					.append(getCustomProperties(pParams))
					.append("")
					.append(bListMode?stringTable[5]:stringTable[2])
					.append("")
					.append(szBrowserType)
					.append("")
					.append(szFileName);
			// append page
			if (m_szPage==null)	m_szPage = "";
			// append sessionID
			if (m_szSessionID==null) m_szSessionID = "";
			// Null page and session fields are replaced by empty strings on the object itself
			// before being appended, so later calls also see empty strings.
			queryString.append(""+m_szPage+""+m_szSessionID);
			return queryString.toString();
		} else if (szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD1)) {
			// Same layout as above but without status and size.
			queryString.append(szMethod).append("")
					.append(StorageObject.getType(m_bType)).append("")
					.append(m_lID).append(getCustomProperties(pParams)).append("")
					.append(bListMode?stringTable[5]:stringTable[2])
					.append("")
					.append(szBrowserType)
					.append("")
					.append(szFileName);
			// append page
			if (m_szPage==null)	m_szPage = "";
			// append sessionID
			if (m_szSessionID==null) m_szSessionID = "";
			// Page and session are appended last, as in the first branch.
			queryString.append(""+m_szPage+""+m_szSessionID);
			return queryString.toString();
		} else if (szMethod.equals(BLOB_SERVLET_PUT_METHOD)) {
			// Upload path form: method, type and status only, followed by the ID and the session.
			queryString.append(szMethod).append("").append(StorageObject.getType(m_bType))
					.append("").append(StorageObject.getStatus(m_nFileStatus));
			// Unlike getURLParams, a non-positive ID is sent unchanged here.
			queryString.append(stringTable[3]).append(m_lID);
			// No null guard precedes this line, so a null session ID is appended as the text
			// "null".
			queryString.append(""+m_szSessionID);
			return queryString.toString();
		} else {		
			// Any other method name is rejected with the same message as in getURLParams.
			throw new IllegalArgumentException(stringTable[1]);
		}
    }

    /**
     * log output for this object state
     */
    @Override
    public String toString() {
    	// Log form: ID, type text and status text, plus the length only when it is non-zero.
    	StringBuffer buffer = new StringBuffer(stringTable[10]);
    	buffer.append(m_lID).append(stringTable[9]).append(getType(m_bType)).append(stringTable[12]).append(getStatus(m_nFileStatus));
    	if (m_lFileLength != 0) {
    		buffer.append(stringTable[11]).append(m_lFileLength);
    	}
		buffer.append("");    	
    	return buffer.toString();
    }

	/**
	 * Opaque object attached by callers; this class only stores and returns it.
	 */
	private Object m_BLOBEntry = null;
    /**
     * @param blobEntry
     */
    public void setBLOBEntry(Object blobEntry) {
        // The reference is kept as given, with no copy or type check.
        this.m_BLOBEntry = blobEntry;        
    }

    /**
     * getBLOBEntry
     * @return Object
     */    
    public Object getBLOBEntry() {
       // Returns whatever setBLOBEntry stored, or null.
       return m_BLOBEntry;
    }

	public String getSessionID() {
		return m_szSessionID;
	}

    public String getContextName() {
        return m_szContextName;
    }

    public String getJSessionID() {
        return m_szJSessionID;
    }

    /**
     * @param szSessionID
     */
    public void setSessionID(String szSessionID) {
        m_szSessionID = szSessionID;
    }

    public void setContextName(String szContextName) {
        m_szContextName = szContextName;
    }

    public void setJSessionID(String szJSessionID) {
        m_szJSessionID = szJSessionID;
    }

	/**
	 * Merge that overwrites existing keys.
	 */
	public void addFileHeader(Properties pHeader) {
		addFileHeader(pHeader, true);
	}

	/**
	 * bOverwrite decides whether existing header fields are replaced
	 */
	public void addFileHeader(Properties pHeader, boolean bOverwrite) {
	    // A null header is ignored, and fields are not re-derived in that case.
	    if (pHeader==null) return;
	    for( Map.Entry h : pHeader.entrySet() ) {
            // Keys and values are cast to String, so a Properties object holding other types
            // throws ClassCastException partway through the merge. With bOverwrite false, only
            // keys not already present are added.
            if (bOverwrite||(!m_pFHeader.containsKey(h.getKey()))) m_pFHeader.setProperty((String)h.getKey(), (String)h.getValue());
		}
		// Re-derives type, status, size, name and ID from the merged header so the fields match
		// it.
		setStorageObjectFromFileHeader();
	}

	/**
	 * Unlike addFileHeader, this does not update the fields; call setStorageObjectFromFileHeader
	 * afterwards if they must reflect the new value.
	 */
	public void addFileHeaderItem(String key, String value) {
        m_pFHeader.setProperty(key, value);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getFileHeaderItem(String key) {
        return m_pFHeader.getProperty(key);
	}

	/**
	 * Returns szDefault when the key is absent.
	 */
	public String getFileHeaderItem(String key, String szDefault) {
        return m_pFHeader.getProperty(key, szDefault);
	}    
    
	/**
	 * Uses the object's current status.
	 */
	public void addDefaultFileHeader(File target) {
    	addDefaultFileHeaderwithStatus(target, m_nFileStatus);
	}

	/**
	 * Fills the header from the target file and this object, then re-derives the fields.
	 */
	public void addDefaultFileHeaderwithStatus(File target, int nFileStatus) {
		// An existing name entry is kept; otherwise the object's name, or the file's own name when
		// that is empty, is stored URL-encoded. Re-derivation then sets m_szFileName to the
		// encoded form.
		if (!existsFileHeaderItem(StorageObject.TAG_FILE_NAME)) {
			String szFileName = (m_szFileName!=null&&m_szFileName.length()>0)?m_szFileName:target.getName();
        		try {addFileHeaderItem(StorageObject.TAG_FILE_NAME, URLEncoder.encode(szFileName, stringTable[13]));} catch (Exception e) {e.printStackTrace();}
		}
	    // Type and status are always overwritten. Storing status as a string drops the FTRINDEX
	    // and VIRUS_REPAIR bits once the fields are re-derived.
	    addFileHeaderItem(StorageObject.TAG_FILE_TYPE, StorageObject.getType(m_bType));
	    addFileHeaderItem(StorageObject.TAG_FILE_STATUS, StorageObject.getStatus(nFileStatus));
	    // Size is the file length at this moment; File.length returns 0 for a file that does not
	    // exist.
	    addFileHeaderItem(StorageObject.TAG_FILE_SIZE, String.valueOf(target.length()));
		// Pulls the new entries back into the fields, which can replace the ID if the header
		// already held one.
		setStorageObjectFromFileHeader();		
	}

	public String getFileName() {
		return m_szFileName;
	}
	
	public Properties getFileHeader() {
	    return m_pFHeader;	    
	}

    /**
     * Writes nothing and returns the stream untouched unless the header system property is
     * enabled. The caller owns the stream: it is neither flushed nor closed here.
     */
    public OutputStream writeFileHeader(OutputStream output) throws StorageException {	    	    	    	    
		if(!withFileHeader()) return output;
		
	    try {
		    	// 조합용 byte array
		    	byte[] tag = HEADER_EOF.getBytes(HEADER_CHARACTER_ENC);
		
				// The buffer can grow past HEADER_MAXSIZE, but loadFileHeader only scans that many
				// bytes, so oversized headers cannot be read back.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(StorageObject.HEADER_MAXSIZE);
		
				// Properties.store writes HEADER_VERSION as a comment line and escapes entries in
				// ISO 8859-1, which Properties.load in loadFileHeader decodes again.
				m_pFHeader.store(baos, StorageObject.HEADER_VERSION);
				
				// The properties text is copied first and the terminator second, so data written
				// by the caller afterwards starts right after the terminator.
				ByteArrayInputStream bais1 = new ByteArrayInputStream(baos.toByteArray());
				ByteArrayInputStream bais2 = new ByteArrayInputStream(tag);
		
				int data;			
				while((data=bais1.read())!=-1) {
					output.write(data);
				}
				
				while((data=bais2.read())!=-1) {
					output.write(data);
				}
			
	    } catch (Exception e) {
	        // Any failure, including an unsupported encoding name, is wrapped in a
	        // StorageException.
	        throw new StorageException(e);
	    }
	    return output;
	}
	
	/**
	 * Boolean.getBoolean is true only when the named system property equals "true", ignoring case;
	 * unset or any other value disables headers.
	 */
	public static boolean withFileHeader() {
		return Boolean.getBoolean(stringTable[0]);
	}

    /**
     * Reads one chunk from the current channel position, looks for the version text and then the
     * end marker, and merges the parsed header. It then positions the channel at the first data
     * byte, or at 0 if no header was found. The stream should be at the start of the file, because
     * the new position is absolute.
     */
    public InputStream loadFileHeader(InputStream input, boolean bOverwrite) throws StorageException {    	    	    
    	// only FileInputStream is supported
	    if(!(input instanceof FileInputStream)){
			// Only a FileInputStream is accepted because the method repositions its FileChannel
			// after reading.
			throw new StorageException(stringTable[19]);
		}    
		try {
	
		    byte[] header = StorageObject.HEADER_VERSION.getBytes(StorageObject.HEADER_CHARACTER_ENC);
		    byte[] eof = StorageObject.HEADER_EOF_WITHOUT_CRLF.getBytes(StorageObject.HEADER_CHARACTER_ENC);

		    // At most HEADER_MAXSIZE bytes are read; a marker beyond them is treated as no header.
		    ByteBuffer buf = ByteBuffer.allocate(StorageObject.HEADER_MAXSIZE);
	    	FileChannel fc = ((FileInputStream)input).getChannel();

        	// eofMatchPos counts matched marker bytes. w_matched is set once the version text is
        	// seen. w_matched_eof is set once the full marker is seen. w_r records that the
        	// version line ended with a two-byte line break.
        	int eofMatchPos = 0; 
        	boolean w_matched = false;
        	boolean w_matched_eof = false;
        	boolean w_r = false;

	    	// A single read call may return fewer bytes than the buffer holds, and scanning stops
	    	// at bread; it is -1 at end of file, so the loop then does not run.
	    	int bread = fc.read(buf);
	    	int start = 0;
	    	byte b;
	    	int i;
	    	int headerLength = header.length;
	    	int leof = eof.length;
	    	
		    // The index i is advanced inside the loop so that after a break it points just past
		    // the last marker byte.
		    for(i=0; i<bread; ) {
		        b = buf.get(i++);

		        // Until the version is found, bytes are compared against the version text; a
		        // mismatch resets the match to its start.
		        if(!w_matched) {
			        // first pointer checking
			        if(b==header[start]) {
			            // After a full match, start equals the version length and continues
			            // counting bytes in the else branch.
			            if(++start==header.length) w_matched = true;
			        } else {
			            start = 0;
			        }
		        } else {
		            // line feed as the second byte after the header version
		            if((start++ == (headerLength+1)) && (b=='\n')) {
		                // Because start equals headerLength+1 on the second byte after the
		                // version, a '\n' there means lines end in "\r\n". The terminator check
		                // below then requires two bytes.
		                w_r = true;
		            }

		            // Marker bytes are matched only after the version; any mismatch restarts the
		            // marker match.
		            if(b==eof[eofMatchPos]){
		               if(++eofMatchPos==leof){
		                  w_matched_eof = true;
		                  break;
		               }

		            } else {
		                eofMatchPos=0;
		            }
		        }
		    }

			// If no marker was found, nothing is merged and the channel is rewound to 0 so the
			// whole file is treated as data.
			if(w_matched_eof) {
				// Skips the first terminator byte after the marker.
				i++;
				// With two-byte line breaks, the next byte must be '\n', and it is consumed; if it
				// is missing or different, a StorageException is thrown. The catch block below
				// turns this into its own StorageException.
				if(w_r && ((i>=bread) || (buf.get(i++)!='\n'))) {
				    throw new StorageException(stringTable[18]);				        
				}

				byte[] barray = buf.array();

				// Parses bytes from the start of the buffer through the terminator. The version
				// line starts with '#' as written by Properties.store, so Properties.load skips it
				// as a comment.
				ByteArrayInputStream bais = new ByteArrayInputStream(barray, 0, i);
				Properties p = new Properties();
				p.load(bais);
			    
			    for( Map.Entry h : p.entrySet() )
			    {
	                // Same merge rule as addFileHeader: with bOverwrite false, entries already on
	                // this object win over the file's entries.
	                if (bOverwrite||(!m_pFHeader.containsKey(h.getKey()))) m_pFHeader.setProperty((String)h.getKey(), (String)h.getValue());
				}
	    		
	    		// The fields take the values read from the file, so the ID, size and name stored
	    		// in the file replace those set before loading.
	    		setStorageObjectFromFileHeader();
                bais.close();                   
			}

			// Example: if the marker ends at byte 199 and the terminator is "\r\n", i becomes 202
			// and the next read starts at the data.
			fc.position(w_matched_eof ? i : 0);
       	} catch(Exception e) {
       	    e.printStackTrace();
	        // Every failure, including the terminator check above, surfaces as a StorageException
	        // with one fixed message; the cause is printed but not attached.
	        throw new StorageException(stringTable[17]);				        		
		}
        return input;
	}
	
   /**
    * @param key 
    */
	public boolean existsFileHeaderItem(String key) {
        // Key presence only; an empty value still counts as present.
        return m_pFHeader.containsKey(key);
	}

    // setting storage semantic object for file system model mapping
    public void setStorageObjectFromFileHeader() {
        // type
    	if(existsFileHeaderItem(StorageObject.TAG_FILE_TYPE)) {
            // Each field changes only when its key exists, so absent keys leave current values
            // untouched.
            m_bType=getType(getFileHeaderItem(StorageObject.TAG_FILE_TYPE));
	    }

        // status
    	if(existsFileHeaderItem(StorageObject.TAG_FILE_STATUS)) {
            // Rebuilt only from the gzip and encrypt markers, so FTRINDEX and VIRUS_REPAIR bits
            // are cleared.
            m_nFileStatus=getStatus(getFileHeaderItem(StorageObject.TAG_FILE_STATUS));
	    }

        // size
    	if(existsFileHeaderItem(StorageObject.TAG_FILE_SIZE)) {
            // A non-numeric size value throws NumberFormatException.
            m_lFileLength=Long.parseLong(getFileHeaderItem(StorageObject.TAG_FILE_SIZE));
	    }

        // filename
    	if(existsFileHeaderItem(StorageObject.TAG_FILE_NAME)) {
            m_szFileName=getFileHeaderItem(StorageObject.TAG_FILE_NAME);
	    }

        // ID
    	if(existsFileHeaderItem(StorageObject.TAG_FILE_ID)) {
            // Same parsing rule as size; the header's ID replaces any ID set through a constructor
            // or setID.
            m_lID=Long.parseLong(getFileHeaderItem(StorageObject.TAG_FILE_ID));
	    }

        // old type
    	if(existsFileHeaderItem(StorageObject.TAG_OLD_FILE_TYPE)) {
            // Applied after the current type entry, so a legacy type overrides it.
            m_bType=getType(getFileHeaderItem(StorageObject.TAG_OLD_FILE_TYPE));
	    }

        // old status
    	if(existsFileHeaderItem(StorageObject.TAG_OLD_FILE_STATUS)) {
            // Legacy status overrides the current status and loses the same bits.
            m_nFileStatus=getStatus(getFileHeaderItem(StorageObject.TAG_OLD_FILE_STATUS));
	    }

        // old size
    	if(existsFileHeaderItem(StorageObject.TAG_OLD_FILE_SIZE)) {
            // A non-numeric legacy size also throws NumberFormatException.
            m_lFileLength=Long.parseLong(getFileHeaderItem(StorageObject.TAG_OLD_FILE_SIZE));
	    }

        // old filename
    	if(existsFileHeaderItem(StorageObject.TAG_OLD_FILE_NAME)) {
            // Legacy name overrides the current name.
            m_szFileName=getFileHeaderItem(StorageObject.TAG_OLD_FILE_NAME);
	    }
    } 
    
    /**
     * Any non-empty value counts; the value itself is not inspected.
     */
    public boolean IsFileNoHeader() {
    	String value = this.getFileHeaderItem(StorageObject.TAG_NO_HEADER);
    	if(value!=null && value.length()>0) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Stores a fixed marker value from the string table. This call does not re-derive fields and
     * does not stop writeFileHeader from writing.
     */
    public void setFileNoHeader() {
    	this.addFileHeaderItem(StorageObject.TAG_NO_HEADER, stringTable[16]);
    }

    /**
     * Concatenates each entry as separator, key, separator, value. The order is Properties
     * iteration order, not insertion order. Null yields an empty string.
     */
    protected String getCustomProperties(Properties pProps) {
    	if (pProps==null) return "";
    	StringBuffer param = new StringBuffer();
		Iterator iPIter = pProps.entrySet().iterator();		
		Map.Entry entry;
		while(iPIter.hasNext()) {
			entry = (Map.Entry)iPIter.next();
			// Keys and values are appended with toString and are not URL-encoded.
			param.append("").append(entry.getKey()).append("").append(entry.getValue());
		}
		return param.toString();
    }

    /**
     * Private literals (separators, default values, messages, the charset name and a system
     * property name) indexed by position across this class, so indexes must not be reordered.
     */
    private static final String[] stringTable;

    static {
        // Each constant is its literal passed through prepareChars and then decodeString.
        String[] table = new String[20];
        TAG_FILE_TYPE_PHOTO = decodeString(prepareChars(""));
        TAG_POSTFIX_VIEW = decodeString(prepareChars(""));
        TAG_FILE_TYPE_DOC = decodeString(prepareChars(""));
        HEADER_VERSION = decodeString(prepareChars(""));
        HEADER_CHARACTER_ENC = decodeString(prepareChars(""));
        OBJECT_TYPE_TIFF = decodeString(prepareChars(""));
        TAG_NOT_CHECKSESSION = decodeString(prepareChars(""));
        TAG_POSTFIX_LIST = decodeString(prepareChars(""));
        HEADER_EOF_WITHOUT_CRLF = decodeString(prepareChars(""));
        OBJECT_TYPE_THUMBNAIL = decodeString(prepareChars(""));
        OBJECT_TYPE_DOCUMENT = decodeString(prepareChars(""));
        TAG_FILE_TYPE_ICON = decodeString(prepareChars(""));
        OBJECT_TYPE_SYSTEM = decodeString(prepareChars(""));
        OBJECT_TYPE_PDF = decodeString(prepareChars(""));
        // The table is filled into a local array first and published once complete.
        table[0] = decodeString(prepareChars(""));
        table[1] = decodeString(prepareChars(""));
        table[2] = decodeString(prepareChars(""));
        table[3] = decodeString(prepareChars(""));
        table[4] = decodeString(prepareChars(""));
        table[5] = decodeString(prepareChars(""));
        table[6] = decodeString(prepareChars(""));
        table[7] = decodeString(prepareChars(""));
        table[8] = decodeString(prepareChars(""));
        table[9] = decodeString(prepareChars(""));
        table[10] = decodeString(prepareChars(""));
        table[11] = decodeString(prepareChars(""));
        table[12] = decodeString(prepareChars(""));
        table[13] = decodeString(prepareChars(""));
        table[14] = decodeString(prepareChars(""));
        table[15] = decodeString(prepareChars(""));
        table[16] = decodeString(prepareChars(""));
        table[17] = decodeString(prepareChars(""));
        table[18] = decodeString(prepareChars(""));
        table[19] = decodeString(prepareChars(""));
        // Must run before BLOB_SERVLET_ROUTE_METHOD is assigned below, since that line reads
        // stringTable[8].
        stringTable = table;
        // The suffix comes from a system property; if that property is absent, the concatenation
        // appends the text "null".
        HEADER_EOF = HEADER_EOF_WITHOUT_CRLF + System.getProperty(decodeString(prepareChars("")));
        URL_FILE_SEPARATOR = decodeString(prepareChars(""));
        // The second argument is the default used when the system property is unset.
        URL_PROTOCOL = System.getProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
        // An explicit system property wins; otherwise one of two literals is chosen by testing
        // another property, with its own default, for equality with a literal.
        URL_CONTEXTPATH = System.getProperty(decodeString(prepareChars("")),
                System.getProperty(decodeString(prepareChars("")),
                decodeString(prepareChars(""))).equals(decodeString(prepareChars(""))) ? decodeString(prepareChars("")) : decodeString(prepareChars("")));
        TAG_NO_HEADER = decodeString(prepareChars(""));
        TAG_FILE_TYPE = decodeString(prepareChars(""));
        TAG_FILE_STATUS = decodeString(prepareChars(""));
        TAG_FILE_NAME = decodeString(prepareChars(""));
        TAG_FILE_SIZE = decodeString(prepareChars(""));
        TAG_FILE_UPLOADED_AT = decodeString(prepareChars(""));
        TAG_FILE_ID = decodeString(prepareChars(""));
        TAG_POSTFIX = decodeString(prepareChars(""));
        TAG_MODE_APPEND = decodeString(prepareChars(""));
        TAG_NO_WEBVIEW = decodeString(prepareChars(""));
        TAG_OLD_FILE_TYPE = decodeString(prepareChars(""));
        TAG_OLD_FILE_STATUS = decodeString(prepareChars(""));
        TAG_OLD_FILE_NAME = decodeString(prepareChars(""));
        TAG_OLD_FILE_SIZE = decodeString(prepareChars(""));
        TAG_OLD_FILE_UPLOADED_AT = decodeString(prepareChars(""));
        TAG_FILE_NOT_FOUND = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_METHOD1 = decodeString(prepareChars(""));
        BLOB_SERVLET_PUT_METHOD = decodeString(prepareChars(""));
        // Shares the string used as the route path segment in getRouteServletURL.
        BLOB_SERVLET_ROUTE_METHOD = stringTable[8];
        BLOB_SERVLET_COPY_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_SYSTEM_FILE_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_CHANGE_STATUS_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_FILE_SIZE_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_FILE_PATH_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_GET_HEADER_SIZE_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_REMOVE_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_REMOVE_PDF_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_PROXY_METHOD = decodeString(prepareChars(""));
        BLOB_SERVLET_PING_METHOD = decodeString(prepareChars(""));
        URLPARAM_METHOD = decodeString(prepareChars(""));
        URLPARAM_BLOBTYPE = decodeString(prepareChars(""));
        URLPARAM_FILESTATUS = decodeString(prepareChars(""));
        URLPARAM_FILESIZE = decodeString(prepareChars(""));
        URLPARAM_FILEID = decodeString(prepareChars(""));
        URLPARAM_MODE = decodeString(prepareChars(""));
        URLPARAM_BROWSER = decodeString(prepareChars(""));
        URLPARAM_FILENAME = decodeString(prepareChars(""));
        URLPARAM_PAGE = decodeString(prepareChars(""));
        URLPARAM_SESSIONID = decodeString(prepareChars(""));
        URLPARAM_STORAGEID = decodeString(prepareChars(""));
        URLPARAM_CONTEXT_NAME = decodeString(prepareChars(""));
        URLPARAM_JSESSIONID = decodeString(prepareChars(""));
        URLPARAM_MODE_APPEND = decodeString(prepareChars(""));
        URLPARAM_NOWEBVIEW = decodeString(prepareChars(""));
    }

    /**
     * toCharArray returns a new array, so decodeString can change it in place without touching the
     * literal. A one-character input is first XORed with '"'.
     */
    private static char[] prepareChars(String s) {
    	char c[] = s.toCharArray();
		if( c.length == 1 ) {
			// Only one-character inputs get this extra step; longer inputs are passed through
			// unchanged.
			c[0] ^= '"';
		}
		return c;
	    }

	    // XOR with a 5-byte repeating key
	    private static String decodeString(final char c[]) {
	    	// The key value is chosen by position modulo 5, so positions 0, 5, 10 share one key
	    	// value, as do positions 1, 6, 11, and so on.
	    	int l = c.length;
	    	final char t[] = c;
	    	char ch;
	    	int m;
	    	for (int i=0; i<(l=l); i++) {
	    		ch = t[i];
	    		switch(i%5) {
	    			case(0): m = 0x76; break;
	    			case(1): m = 0x18; break;
	    			case(2): m = 0x0e; break;
	    			case(3): m = 0x05; break;
	    			default: m = 0x22;
	    		}
    			// XOR is applied in place on the caller's array, and the result stays within the
    			// char range.
    			t[i] = (char)(ch^m);
	    	}
	    	// Interning makes equal decoded constants the same String instance; comparisons in
	    	// this class still use equals.
	    	return (new String(t)).intern();
	    }
}
