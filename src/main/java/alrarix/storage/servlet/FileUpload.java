/*
 * Parses a multipart HTTP request body, stores each file part through the storage layer and copies
 * plain form fields into request attributes. doFileUpload checks the length and content type,
 * derives the boundary, wraps the request stream in a MultipartServletInputStream and checks that
 * the first line is the boundary. It then calls doProcessMultipartFileUpload once per part until
 * one reports it was the last. Each part's disposition line decides whether processFile writes its
 * bytes to the stream FileManager gives for the shared StorageObject, or processParameter collects
 * its text. Written objects gather in m_arrFiles, which processBLOBExtendProcess hands to
 * BlobExtender after the loop.
 */
package alrarix.storage.servlet;

import alrarix.common.util.StringUtil;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.blobextend.BlobExtender;
import alrarix.storage.server.BLOBManager;
import alrarix.storage.server.FileManager;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 파일 업로드 처리를 한다
 *
 */
public class FileUpload{
	protected static Logger logger = LoggerFactory.getLogger(decodeString(toXorChars("")));

	/**
	 * Save mode codes numbered one after another from zero: SAVE_AUTO is 0, SAVE_VIRTUAL 1 and
	 * SAVE_PHYSICAL 2.
	 */
	public static final int SAVE_AUTO = 0;
	public static final int SAVE_VIRTUAL = SAVE_AUTO + 1;
	public static final int SAVE_PHYSICAL = SAVE_VIRTUAL + 1;
	/**
	 * Each StorageObject whose file part was fully written is added here in arrival order; nothing
	 * in this class clears the list, so an instance reused across requests keeps earlier entries.
	 */
	public ArrayList m_arrFiles = new ArrayList();
	protected javax.servlet.http.HttpServletRequest m_Request;
	protected javax.servlet.http.HttpServletResponse m_Response;

	/**
	 * @categroy constructor
	 */	
	public FileUpload() {
		// With a null request, doFileUpload throws IllegalArgumentException until initialize
		// supplies a page.
		this(null, null);
	}

	public FileUpload(javax.servlet.jsp.PageContext page) {
		// The casts assume the page wraps HTTP request and response objects; any other kind fails
		// with ClassCastException.
		this((javax.servlet.http.HttpServletRequest)page.getRequest(), (javax.servlet.http.HttpServletResponse)page.getResponse());
	}

	public FileUpload(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
		m_Request = request;
		m_Response = response;
	}

	public void initialize(javax.servlet.jsp.PageContext page) {
		// Replaces whatever request and response the constructor set, so one instance can be
		// pointed at a new page before another upload.
		m_Request = (javax.servlet.http.HttpServletRequest)page.getRequest();
		m_Response = (javax.servlet.http.HttpServletResponse)page.getResponse();
	}


	public void doFileUpload(StorageObject storageData) throws Exception {
		if (m_Request == null) {
			throw new IllegalArgumentException(encodedStrings[2]);
		}
		long lContentLength = 0;
		// The length comes from a request header parsed as a long, so bodies above the int range
		// are still counted correctly.
		String szContentLength = m_Request.getHeader(encodedStrings[8]);
		logger.info(encodedStrings[3] + szContentLength);
		try {
			// A missing or non-numeric header makes parseLong throw, and the int getContentLength
			// is used instead; it is -1 when unknown, which the check below rejects.
			lContentLength = Long.parseLong(szContentLength);
		} catch (Exception e) {
			int nCurlen = m_Request.getContentLength();
			lContentLength = nCurlen;
		}
		LogContext.put(encodedStrings[11], lContentLength);
		// Zero or negative lengths stop here, before any stream is opened.
		if (lContentLength <= 0) {
			throw new IOException(encodedStrings[9]);
		}
		String contentType = m_Request.getContentType();
		// The content type is lowercased before the prefix test, so the match ignores case; a null
		// type is rejected too.
		if ((contentType == null) || (!contentType.toLowerCase().startsWith(encodedStrings[7]))) {
			throw new IOException(encodedStrings[5]);
		}
		String boundary = getBoundary(contentType);
		if (boundary == null) {
			throw new IOException(contentType + encodedStrings[4]);
		}
		// The length bounds the wrapper, so its reads return end of data once that many bytes have
		// been consumed.
		MultipartServletInputStream sis = new MultipartServletInputStream(m_Request.getInputStream(), boundary, lContentLength);
		String line = sis.readLine();
		if (line == null) {
			throw new IOException(encodedStrings[10]);
		}
		// The derived boundary is trimmed before comparing, so trailing whitespace in the content
		// type does not make the first line fail.
		if (!line.startsWith(boundary.trim())) {
			throw new IOException(encodedStrings[1] + line + encodedStrings[0] + boundary + "");
		}
		boolean bIsLastPart = false;
		// Each pass consumes exactly one part; the |= keeps the flag set once any pass returns
		// true, and a stream that ends early also returns true, so the loop cannot spin at end of
		// data.
		do {
			bIsLastPart |= doProcessMultipartFileUpload(sis, boundary, storageData);
		} while (!bIsLastPart);
		// The loop only exits with bIsLastPart true, so the extension step depends on the file
		// header item equalling a fixed value.
		if (bIsLastPart && encodedStrings[6].equals(storageData.getFileHeaderItem(BLOBManager.EXTENDED_BLOB_USE))) {
			processBLOBExtendProcess(storageData);
		}
	}

	public ArrayList getFilesInfo() {
		return m_arrFiles;
	}

	protected boolean doProcessMultipartFileUpload(MultipartServletInputStream sis, String boundary, StorageObject storage) throws Exception {
		// Returning true on a null first line is what ends the loop in doFileUpload when the body
		// runs out after a boundary.
		String line = sis.readLine();
		if (line == null) {
			return true;
		}
		String[] arrDispostionInfo = getDispostionInfo(line);
		String dispositionGroup = arrDispostionInfo[0];
		String dispositionName = arrDispostionInfo[1];
		String dispositionFileName = arrDispostionInfo[2];
		// A prohibited extension throws before any header is added or any byte is written.
		if (isProhibitedFileType(dispositionFileName)) {
			throw new StorageException(dispositionFileName, StorageServletMsgID.PROHIBITED_FILE_UPLOADED);
		}
		
		// The object's name is set only while it is empty, so every later file part is written
		// under the first file part's name; a field part sets it to null, which leaves it empty
		// for the next part.
		if(storage.getFileName()==null || storage.getFileName().length()==0) {
			storage.setFileName(dispositionFileName);	
		}
		String contentType = null;
		// A part counts as a file whenever the disposition line carries a file name attribute,
		// whatever its value.
		boolean bIsFile = dispositionFileName != null;
		if (bIsFile) {
			line = sis.readLine();
			if (line == null) {
				return true;
			}
			contentType = getContentType(line);
		}
		line = sis.readLine();
		// One more header line is read and, when it starts with a fixed prefix, another, so the
		// body reader starts past the part headers.
		if (line != null) {
			if (line.startsWith(encodedStrings[25])) {
				line = sis.readLine();
			}
		}
		boolean bIsLastPart = false;
		if (bIsFile) {
			// The name passed is the object's stored name, not the name of this part.
			bIsLastPart = processFile(sis, boundary, storage.getFileName(), contentType, storage);
		} else {
			bIsLastPart = processParameter(sis, boundary, dispositionName);
		}
		return bIsLastPart | false;
	}

	protected boolean processFile(MultipartServletInputStream in, String boundary, String fileName, String contentType, StorageObject storgeData) throws Exception {
		// The header describes the whole StorageObject and is added once per file part before its
		// bytes are written.
		byte dataType = storgeData.getType();
		int nFileStatus = storgeData.getFileStatus();
		//헤더 정보를 만든다.
		Properties fileHeader = new Properties();
		fileHeader.put(StorageObject.TAG_FILE_TYPE, StorageObject.getType(dataType));
		fileHeader.put(StorageObject.TAG_FILE_STATUS, StorageObject.getStatus(nFileStatus));
		// The size comes from a request header when present; otherwise the whole request's content
		// length is used, which includes boundaries and every other part.
		if (m_Request.getHeader(encodedStrings[22]) != null) {
			fileHeader.put(StorageObject.TAG_FILE_SIZE, m_Request.getHeader(encodedStrings[22]));
		}
		if (fileHeader.get(StorageObject.TAG_FILE_SIZE) == null) {
			fileHeader.put(StorageObject.TAG_FILE_SIZE, String.valueOf(m_Request.getContentLength()));
		}
		storgeData.addFileHeader(fileHeader);
		
		//파일에 저장한다.
		OutputStream oos = FileManager.getInstance().getOutputStream(storgeData);
		// Both the buffer and the chunk array are 0x2000, that is 8192 bytes, so a line longer
		// than that arrives as several chunks.
		BufferedOutputStream os = new BufferedOutputStream(oos, 0x2000);
		byte[] arrByte = new byte[0x2000];
		int nReadCount = 0;
		boolean bIsLastPart = false;
		boolean bIsAppendEnterKey = false;
		// A result of -1 means the wrapper reached the expected length without a boundary; the
		// file is still closed and recorded, and false is returned so the next pass reads end of
		// data.
		while ((nReadCount = in.readLine(arrByte, 0, arrByte.length)) != -1) {
			// Byte 45 is '-'; only chunks longer than two bytes that begin with two dashes are
			// compared against the boundary, and the comparison is done on raw bytes that still
			// carry the line end.
			if ((nReadCount > 2) && (arrByte[0] == 45) && (arrByte[1] == 45)) { //"--"
				String line = new String(arrByte, 0, nReadCount);
				if (line.startsWith(boundary.trim())) {
					if (line.endsWith(encodedStrings[23])) {
						bIsLastPart = true;
					}
					break;
				}
			}
			// A CRLF held back from the previous chunk is written only now that another data chunk
			// follows, so the line break before the closing boundary, which belongs to the
			// delimiter, never reaches the file.
			if (bIsAppendEnterKey) {
				os.write(13);
				os.write(10);
				bIsAppendEnterKey = false;
			}
			// Example: chunks "AB\r\n" then the boundary line write "AB", set the flag, then break
			// on the boundary, so the stored file is exactly the two bytes "AB".
			if ((nReadCount >= 2) && (arrByte[(nReadCount - 2)] == 13) && (arrByte[(nReadCount - 1)] == 10)) {
				os.write(arrByte, 0, nReadCount - 2);
				bIsAppendEnterKey = true;
			} else {
				os.write(arrByte, 0, nReadCount);
			}
		}
		os.flush();
		// Closing flushes the buffer and releases the storage stream before the object is listed.
		os.close();
		m_arrFiles.add(storgeData);
		return bIsLastPart;
	}
	
	/**
	 * 파일 업로드를 후처리 하는 단계 
	 */
	public void processBLOBExtendProcess(StorageObject storgeData) throws Exception{
		// The argument is not consulted; every object collected so far is passed in one array, and
		// nothing happens when none were written.
		if(m_arrFiles.size() > 0){
			StorageObject[] arrStorageObject = new StorageObject[m_arrFiles.size()];
			BlobExtender.getInstance().extend((StorageObject[])m_arrFiles.toArray(arrStorageObject));
		}
	}

	protected boolean processParameter(MultipartServletInputStream in, String boundary, String name) throws Exception {
		// Each line is stored with a fixed separator appended; the loop stops at the boundary
		// line, which is consumed and, if it carries the fixed end marker, flags the last part.
		StringBuffer sbValue = new StringBuffer();
		boolean bIsLastPart = false;
		String line;
		while ((line = in.readLine()) != null) {
			// Unlike processFile, the boundary is compared here without trimming.
			if (!line.startsWith(boundary)) {
				sbValue.append(line + encodedStrings[12]);
			} else {
				if (line.endsWith(encodedStrings[13])) {
					bIsLastPart = true;
				}
				break;
			}
		}
		// Drops the last two characters appended after the final line; if the stream ends before
		// any line, the buffer is empty and setLength(-2) throws StringIndexOutOfBoundsException.
		sbValue.setLength(sbValue.length() - 2);
		// The value becomes a request attribute only when the field name is non-empty; otherwise
		// it is read and discarded.
		if ((name != null) && (name.length() > 0)) {
			m_Request.setAttribute(name, sbValue.toString());
		}
		return bIsLastPart;
	}

	/**
	 * Reads lines up to and including the boundary line or end of data, without reporting whether
	 * the boundary was the last; returns null when no line preceded it.
	 */
	protected String readParameter(MultipartServletInputStream in, String boundary) throws IOException {
		StringBuffer sbValue = new StringBuffer();
		String line;
		while (((line = in.readLine()) != null) && (!line.startsWith(boundary))) {
			sbValue.append(line + encodedStrings[12]);
		}
		if (sbValue.length() == 0) {
			return null;
		}
		sbValue.setLength(sbValue.length() - 2);
		return sbValue.toString();
	}

	protected String getBoundary(String contentType) {
		String boundaryStart = encodedStrings[24];
		// The marker is searched in the lowercased type, so it matches regardless of case, and the
		// boundary is cut from the same position in the original text.
		int pos = contentType.toLowerCase().indexOf(boundaryStart);
		if (pos == -1) {
			return null;
		}
		// Everything after the marker is kept, including any parameters that follow it, and a
		// fixed prefix is then added before it is returned.
		String boundary = contentType.substring(pos + boundaryStart.length());
		return encodedStrings[13] + boundary;
	}

	/**
	 * Returns three entries: the disposition group, the field name and the file name; the file
	 * name is null when its attribute is absent.
	 */
	protected String[] getDispostionInfo(String line) throws IOException {
		String temp = line.toLowerCase();
		int pos = temp.indexOf(encodedStrings[15]);
		int end = temp.indexOf("");
		if ((pos == -1) || (end == -1)) {
			throw new IOException(encodedStrings[17] + line);
		}
		// The group must equal a fixed value, ignoring case, or the part is rejected with an
		// IOException.
		String dispositionGroup = line.substring(pos + encodedStrings[15].length(), end);
		if (!dispositionGroup.equalsIgnoreCase(encodedStrings[18])) {
			throw new IOException(encodedStrings[16] + dispositionGroup);
		}
		pos = temp.indexOf(encodedStrings[19], end);
		end = temp.indexOf("", pos + encodedStrings[19].length());
		if ((pos == -1) || (end == -1)) {
			throw new IOException(encodedStrings[17] + line);
		}
		String dispositionName = line.substring(pos + encodedStrings[19].length(), end);
		String dispositionFileName = null;
		// The file name search starts two characters past the end of the name, and a missing
		// attribute is not an error.
		pos = temp.indexOf(encodedStrings[14], end + 2);
		end = temp.indexOf("", pos + encodedStrings[14].length());
		if ((pos == -1) || (end == -1)) {
			dispositionFileName = null;
		} else {
			dispositionFileName = getFileName(line.substring(pos + encodedStrings[14].length(), end));
		}
		String[] arrResult = new String[3];
		arrResult[0] = dispositionGroup;
		arrResult[1] = dispositionName;
		arrResult[2] = dispositionFileName;
		return arrResult;
	}

	protected String getFileName(String line) {
		// Keeps the text after the last occurrence of the first separator; the second separator is
		// tried only when the first is absent, and without either the value is returned whole.
		int pos = 0;
		pos = line.lastIndexOf("");
		if (pos != -1) {
			return line.substring(pos + 1, line.length());
		}
		pos = line.lastIndexOf("");
		if (pos != -1) {
			return line.substring(pos + 1, line.length());
		}
		return line;
	}

	protected String getContentType(String line) {
		String contentType = encodedStrings[21];
		// The marker is found case-insensitively and the rest of the line returned; a line without
		// it gives a fixed default type.
		int pos = line.toLowerCase().indexOf(contentType);
		if (pos != -1) {
			return line.substring(pos + contentType.length(), line.length());
		}
		return encodedStrings[20];
	}

	/**
	 * 금지된 파일 타입인지 여부 반환
	 * @param fileName
	 * @return boolean
	 */
	protected boolean isProhibitedFileType(String fileName){
		// With the flag off every name passes; otherwise the lowercased extension from StringUtil
		// is looked up in the configured list, and a name with no extension passes.
		if(!StorageServlet.s_prohibitedFileExtsFlag) return false;
		String fileType = StringUtil.getFileType(fileName);
		if(fileType !=null && fileType.length()>0){
			return ((StorageServlet.s_prohibitedFileExts.indexOf(fileType.toLowerCase()) >=0)? true: false);
		}
		return false;
	}
	
	//MIME TYPE TYPE 이름을 반환한다.
	private String getTypeMIME(String contentType) {
		// Returns the text before the first separator, or the whole string when it is absent.
		int pos = contentType.indexOf("");
		if (pos != -1) {	
			return contentType.substring(0, pos);
		}
		return contentType;
	}

	//MIME TYPE SUBTYPE 이름을 반환한다.
	private String getSubTypeMIME(String contentType) {
		// Returns the text after the first separator, or the whole string when it is absent.
		int pos = contentType.indexOf("");
		if (pos != -1) {
			pos++;
			return contentType.substring(pos,contentType.length());
		}
		return contentType;
	}


    /**
     * simple Encoder
     */
    private static char[] toXorChars(String s) {
        char[] a = s.toCharArray();
        // Only a single-character string is changed first, by XOR with 0x4D; longer strings pass
        // through as they are.
        if (a.length == 1) {
            a[0] ^= 0x4D;
        }
        return a;
    }
    
    /**
     * Simple Decoder
     * @param strings
     * @return
     */
    private static String decodeString(char[] strings){
        // Each character is XORed with one of five keys chosen by its index modulo 5, so the key
        // sequence repeats every five characters; the array passed in is changed in place.
        for (int i = 0, len = strings.length; i < len; i++){ 
            strings[i] = (char)(strings[i] ^ ((char)(i % 5 > 3 ? 77 :i % 5 > 2 ?116 : i % 5 > 1 ? 17 : i % 5 > 0 ? 114 : 127)));
        }
        return new String(strings).intern();
    }
    
    /**
     * Fixed texts used as header names, markers, separators and messages, all built once when the
     * class loads and looked up by position.
     */
    private final static String[]      encodedStrings = {
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    	decodeString(toXorChars("")),
    };
    
}
