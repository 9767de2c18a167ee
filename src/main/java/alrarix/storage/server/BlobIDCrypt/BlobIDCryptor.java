/*
 * Renames every file and directory under a root path by encrypting or decrypting each name with a
 * key taken from a serialized BlobIDCryptKey file, and keeps a list file of converted relative
 * paths so that a rerun can skip what it already handled. The constructor runs init, which reads
 * the list file into memory and then loads or generates the key. loadBIDCryptKey digests the key
 * object's encrypted IP, sequence and site bytes into a 24-byte key, which encBID and decBID pass
 * to DataCrypt. renameCryptFileNameRecursive walks the tree, and renameFile and writeFile record
 * progress through one shared FileWriter. saveEncryptInfo and clear must run last, to flush the
 * remaining list entries and close the streams.
 */
package alrarix.storage.server.BlobIDCrypt;

import alrarix.common.license.LicenseManager;
import alrarix.common.license.ProductLicense;
import alrarix.common.util.DataCrypt;
import alrarix.common.util.IOUtils;
import alrarix.common.util.LicenseException;
import alrarix.common.util.StringUtil;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;

public class BlobIDCryptor extends Cryptor {

	/**
	 * Built once at class load and read only by index; it must stay declared above HOST_NAME,
	 * because static initializers run in textual order and HOST_NAME reads messages[9].
	 */
	private static final String[] messages = new String[] {
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars(""))
	};

	// logger name
	public final static String s_LoggerName = System.getProperty(decodeChars(prepareChars("")),
			decodeChars(prepareChars("")));

	// logger instance
	protected static Logger logger = LoggerFactory.getLogger(s_LoggerName);

	// BlobIDCryptKey 파일 경로를 지정하는 시스템 프로퍼티 키
	private final static String BLOBID_CRYPTKEY_CLASS_KEY = decodeChars(prepareChars(""));

	// 홈 경로 (없으면 디폴트 값을 사용)
	private static String HOME_PATH = System.getProperty(decodeChars(prepareChars("")),
			decodeChars(prepareChars("")));
	private static String HOST_NAME = System.getProperty(decodeChars(prepareChars("")),
			messages[9]);
	/**
	 * Computed once at class load from HOME_PATH, so changing the home property afterwards does
	 * not move the default key path.
	 */
	private static String DEFAULT_BLOBID_CRYPTKEY_PATH = HOME_PATH + decodeChars(prepareChars(""));

	private final static String CRYPTOR_FILE = decodeChars(prepareChars(""));
	private static String DEFAULT_ENCRYPT_FILE_PATH = System.getProperty(decodeChars(prepareChars("")),
			HOME_PATH + decodeChars(prepareChars("")));
	
	private static String DEFAULT_DIRECTORY_ROOT_PATH = System.getProperty(decodeChars(prepareChars("")),
			HOME_PATH + decodeChars(prepareChars("")));

	private static String DESTINY_PASSWD = decodeChars(prepareChars(""));
	/**
	 * Per-instance root for rollbackFileNameRecursive; changeValidParameterDirName replaces it
	 * with the normalized path it returns.
	 */
	private String szBlobRootPath = DEFAULT_DIRECTORY_ROOT_PATH;
	
	/**
	 * Static, so every instance shares the key set by the most recent loadBIDCryptKey; encBID and
	 * decBID need a key loaded first.
	 */
	private static byte m_cbCryptKey[] = null;
	/**
	 * These counters are static and shared by all instances; only resetCount zeroes the file and
	 * directory counts, and nothing resets the total list count.
	 */
	private static int  m_nConvertedFileCount = 0;
	private static int  m_nConvertedDirCount = 0;
	private static int  m_nConvertedTotalListCount = 0;

	/**
	 * Relative paths read from the list file, one per line; it stays null when the file is absent
	 * or empty, and isCryptorFile treats null as an empty list.
	 */
	private Vector m_vCryptList = null;

	private BufferedReader bReader = null;
	/**
	 * Created lazily by writeFile or saveEncryptInfo; a FileWriter without append truncates the
	 * list file, so entries still in m_vCryptList must be written back or they are lost.
	 */
	private FileWriter fWriter = null;
	
	/**
	 * Static retry counter used by renameFile; only a successful rename sets it back to zero.
	 */
	private static int nFailCount = 0;

	/**
	 * 
	 * 생성자.
	 */
	public BlobIDCryptor() {
		try {
			// Exceptions from init are only printed, so the object can exist without a loaded key.
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cryptor의 init구현부
	 */
	@Override
	public void init() throws Exception {

		String szBlobID = System.getProperty(BLOBID_CRYPTKEY_CLASS_KEY, DEFAULT_BLOBID_CRYPTKEY_PATH);
		// The list file path is resolved the same way in saveEncryptInfo and writeFile, so all
		// three touch the same file.
		String szCryptFile = System.getProperty(CRYPTOR_FILE, DEFAULT_ENCRYPT_FILE_PATH);
		File encFile = new File(szCryptFile);

		if (encFile.exists()) {
			m_vCryptList = new Vector(100);
			bReader = new BufferedReader(new FileReader(encFile));
			
			String szBuff = null;
			while ((szBuff = bReader.readLine()) != null) {
				m_vCryptList.add(szBuff);
			}
			try {
				if(bReader != null ) bReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// An existing but empty list file leaves the list null rather than an empty Vector.
			if (m_vCryptList.size() < 1) {
				m_vCryptList = null;
			}
		}
		
		// Runs after the list is read; if the key file is missing, this call generates one before
		// loading it.
		loadBIDCryptKey(szBlobID);
		return;
	}

	/**
	 * Cryptor의 getName 구현부.
	 */
	@Override
	public String getName(){
		return messages[13];
	}

	public int getConvertedFileCount() {
		return m_nConvertedFileCount;
	}

	public int getConvertedDirCount() {
		return m_nConvertedDirCount;
	}
	
	public void resetCount() {
		m_nConvertedFileCount = 0;
		m_nConvertedDirCount = 0;
	}
	
	/**
	 * BlobIDCryptKey 클래스를 저장한다.(디폴트 규칙에 따라)
	 * 
	 * @param bidCryptKeyPath
	 */
	public void generateBIDCryptKey(String bidCryptKeyPath) throws Exception {
		// Overload chain: each shorter form supplies a default and ends in the four-argument
		// version.
		generateBIDCryptKey(messages[9], bidCryptKeyPath);
	}

	/**
	 * BlobIDCryptKey 클래스를 저장한다.(디폴트 규칙에 따라)
	 * 
	 * @param siteName
	 * @param bidCryptKeyPath
	 */
	public void generateBIDCryptKey(String siteName, String bidCryptKeyPath) throws Exception {
		generateBIDCryptKey(siteName, messages[0], bidCryptKeyPath);
	}

	/**
	 * BlobIDCryptKey 클래스를 저장한다.(디폴트 규칙에 따라)
	 * 
	 * @param siteName
	 * @param seqNum
	 * @param bidCryptKeyPath
	 */
	public void generateBIDCryptKey(String siteName, String seqNum, String bidCryptKeyPath) throws Exception {
		generateBIDCryptKey(siteName, "", seqNum, bidCryptKeyPath);
	}
	
	/**
	 * BlobIDCryptKey 클래스를 저장한다.(디폴트 규칙에 따라)
	 * 
	 * @param siteName
	 * @param ip
	 * @param seqNum
	 * @param bidCryptKeyPath
	 */
	public void generateBIDCryptKey(String siteName, String ip, String seqNum, String bidCryptKeyPath) throws Exception {

		ObjectOutputStream oos = null;

		BlobIDCryptKey newBIDCryptKey = new BlobIDCryptKey();
		String[] products = newBIDCryptKey.getProductNames();

		String S = siteName;
		String I = ip;
		String Q = seqNum;

		// A null or empty site name falls back to HOST_NAME.
		if (S == null || S.length() <= 0) {
			S = HOST_NAME;
		}
		int nSN = 0;
		String seq = null;
		
		// Without an IP, the IP of the first product name with a loaded license is used, with
		// messages[7] as the fallback; when no license is loaded at all, a LicenseException stops
		// key generation.
		if (ip == null || "".equals(I)) {
			I = messages[7];
			if (LicenseManager.size() > 0) {
				ProductLicense pl = null;
				for (int i = 0; i < products.length; i++) {
					pl = LicenseManager.getProductLicense(products[i]);
					if (pl != null) {
						I = pl.getIP();
						break;
					}
				}
			} else {
				throw new LicenseException (messages[8]); 
			}
		}

		// Null, empty or the messages[0] value means the sequence is derived: read the existing
		// key file, decrypt its sequence and add one, e.g. a stored "4" becomes "5"; with no key
		// file the sequence is the empty string.
		if (seqNum == null || "".equals(seqNum) || messages[0].equals(seqNum)) {

			InputStream is = null;
			File bidCryptKeyInfo = new File(bidCryptKeyPath);

			if (bidCryptKeyInfo.exists()) {
				is = new FileInputStream(bidCryptKeyInfo);
			}else{
				is = null;
			}

			if (is == null) {
				seq = "";
			} else {
				ObjectInputStream ois = new ObjectInputStream(is);
				BlobIDCryptKey originalBIDCryptKey = (BlobIDCryptKey)ois.readObject();
				
				seq = null;
				byte[] cbTemp = DataCrypt.decrypt(originalBIDCryptKey.getSeqNum(), DESTINY_PASSWD.getBytes());
				seq = new String(cbTemp);
				// A stored sequence that is not a decimal integer makes parseInt throw, and key
				// generation stops before the file is rewritten.
				nSN = Integer.parseInt(seq, 10);
				
				nSN++;
				seq = String.valueOf(nSN);
			}
			if (is != null) is.close();
		} else {
			seq = Q;
		}
		
		// Opening the output stream truncates the key file, so it must come after the old sequence
		// has been read above.
		oos = new ObjectOutputStream(new FileOutputStream(bidCryptKeyPath));

		// 암호화 과정
		byte[] cbIP = DataCrypt.encrypt(I.getBytes(), DESTINY_PASSWD.getBytes());
		// IP, sequence and site are all encrypted with the same fixed password, which
		// generateBIDCryptKey also uses to decrypt the stored sequence.
		byte[] cbSeq = DataCrypt.encrypt(seq.getBytes(), DESTINY_PASSWD.getBytes());
		byte[] cbSite = DataCrypt.encrypt(S.getBytes(), DESTINY_PASSWD.getBytes());

		// setting한다.
		newBIDCryptKey.setIP(cbIP);
		newBIDCryptKey.setSeqNum(cbSeq);
		newBIDCryptKey.setSiteName(cbSite);

		oos.writeObject(newBIDCryptKey);
		oos.flush();
		oos.close();
	}

	/**
	 * BID를 암호화하기 위해 암호화 키를 설정하는 함수
	 */
	@Override
	public boolean loadBIDCryptKey(String szBIDPath) throws Exception {
		// Defaults to not forcing regeneration, with an empty site name that generateBIDCryptKey
		// replaces with HOST_NAME.
		return loadBIDCryptKey (szBIDPath, false);
	}
	
	/**
	 * BID를 암호화하기 위해 암호화 키를 설정하는 함수
	 */
	public boolean loadBIDCryptKey(String szBIDPath, boolean bForce) throws Exception {
		return loadBIDCryptKey ("", szBIDPath, bForce);
	}

	/**
	 * BID를 암호화하기 위해 암호화 키를 설정하는 함수
	 */
	public boolean loadBIDCryptKey(String siteName, String szBIDPath, boolean bForce) throws Exception {
		// Forcing passes messages[0] as the sequence, which makes generateBIDCryptKey increment
		// the stored sequence and so change the derived key.
		if (bForce) generateBIDCryptKey(siteName, "", messages[0], szBIDPath);

		// Key  InputStream
		InputStream inputKey = null;

		try {
			inputKey = IOUtils.getInputStream(szBIDPath);
		} catch (FileNotFoundException e) {
			// A missing key file is generated with an empty sequence, which takes the
			// derived-sequence path in generateBIDCryptKey, and is then opened again.
			generateBIDCryptKey(siteName, "", "", szBIDPath);
			inputKey = IOUtils.getInputStream(szBIDPath);
		}
		ObjectInputStream oisKey = new ObjectInputStream(inputKey);

		BlobIDCryptKey newBlobIDCryptKey = (BlobIDCryptKey)oisKey.readObject();
		oisKey.close();

		byte bI[] = newBlobIDCryptKey.getIP();
		byte bQ[] = newBlobIDCryptKey.getSeqNum();
		byte bS[] = newBlobIDCryptKey.getSiteName();
		// The three arrays are joined in the order IP, sequence, site; changing this order or any
		// field changes the digest and therefore the key used for every stored name.
		byte b[] = new byte[bI.length + bQ.length + bS.length];
		
		int i = 0;
		for ( i = 0; i < bI.length; i++ ) {
			b[i] = bI[i];
		}
		
		for ( i = 0; i < bQ.length; i++ ) {
			b[i + bI.length] = bQ[i];
		}
		
		for ( i = 0; i < bS.length; i++ ) {
			b[i + bI.length + bQ.length] = bS[i];
		}
		
		MessageDigest md = MessageDigest.getInstance(messages[17]);

		// 20바이트 다이제스트 뒤에 공백 4바이트를 붙여 24바이트 키를 만든다.
		m_cbCryptKey = new byte[24];
		System.arraycopy(md.digest(b),0,m_cbCryptKey,0,20);
		// '\040' is the space character, so bytes 20 to 23 of the key are always spaces.
		m_cbCryptKey[20] = (byte)'\040';
		m_cbCryptKey[21] = (byte)'\040';
		m_cbCryptKey[22] = (byte)'\040';
		m_cbCryptKey[23] = (byte)'\040';
		return true;
	}


	/**
	 * 입력받은 string을 주어진 키를 사용해서 암호화해 bid로 반환.
	 */
	public String encBID(String plain) throws Exception {
		byte bRet[] = null;
		// getBytes here and new String in decBID both use the platform default charset, so names
		// only round-trip when both directions run with the same default.
		bRet = DataCrypt.encrypt(plain.getBytes(), m_cbCryptKey);
		// decBID reverses this with HexStrTobyteArr before decrypting.
		String bid = byteArrToHexStr(bRet);
		return bid;
	}

	/**
	 * 입력받은 bid를 주어진 키를 사용해서 암호화를 풀어 string으로 반환.
	 */
	public String decBID(String bid) throws Exception {
		byte bTemp[] = null;
		bTemp = HexStrTobyteArr(bid);
		byte[] bRet = DataCrypt.decrypt(bTemp, m_cbCryptKey);
		String plain = new String(bRet);
		return plain;
	}

	/**
	 * The Cryptor value methods map directly onto the BID methods, so directory and file names use
	 * the same key.
	 */
	@Override
	public String encValue(String value) throws Exception{
		return encBID(value);
	}

	@Override
	public String decValue(String value) throws Exception{
		return decBID(value);
	}

	/**
	 * 암호화 키를 로딩하는 함수
	 */
	@Override
	public boolean loadCryptKey(String path) throws Exception {
		return loadBIDCryptKey(path);
	}

	/**
	 * cipher를 얻는 함수
	 */
	public javax.crypto.Cipher getCipher(int cipherType) throws Exception{
		javax.crypto.Cipher bRet = null;
		return bRet;
	}
	
	@Override
	public String getEncryptDir(String dir) throws Exception {
		String result = "";
		// A leading separator is kept, each segment is converted and followed by a separator, and
		// empty segments are dropped by StringTokenizer; "/a/b" becomes "/" + enc("a") + "/" +
		// enc("b") + "/".
		if (dir.startsWith(File.separator)) result = File.separator;
		
		StringTokenizer st = new StringTokenizer(dir, File.separator);
		while(st.hasMoreTokens()) {
			result += encValue(st.nextToken());
			result += File.separator;
		}
		return result;
	}

	@Override
	public String getDecryptDir(String dir)throws Exception {
		String result = "";
		if (dir.startsWith(File.separator)) result = File.separator;
		
		StringTokenizer st = new StringTokenizer(dir, File.separator);
		while(st.hasMoreTokens()) {
			result += decValue(st.nextToken());
			result += File.separator;
		}
		return result;
	}

	/**
	 * 입력받은 directory 경로를 정리하여 루트 경로로 설정하고 반환한다.
	 * 
	 * @param strDir
	 * @return 정리된 경로
	 */
	public String changeValidParameterDirName(String strDir) {
		String directory = strDir;
		StringTokenizer st = null;
		StringBuffer valDir = new StringBuffer("");
		
		if (File.separator.indexOf("") > -1) {  
			if (directory.indexOf("") > -1) {
				directory = StringUtil.replace(directory, "", "");
			}
			st = new StringTokenizer(directory, File.separator);
			while(st.hasMoreTokens()) valDir.append(st.nextToken()).append(File.separator);

		}else if( File.separator.indexOf("") > -1)  {
			if (directory.indexOf("") > -1) {
				directory = StringUtil.replace(directory, "", "");
			}
			st = new StringTokenizer(directory, File.separator);
			while(st.hasMoreTokens()) valDir.append(st.nextToken()).append(File.separator);				
		}
		
		// Re-adds a leading separator when the input had one, then drops the trailing separator
		// that the token loop appended, e.g. "data/blob/" becomes "data/blob".
		String result = (directory.startsWith(File.separator) ? File.separator : "") + valDir.toString();
		if (result.lastIndexOf(File.separator) == result.length()-1) result = result.substring(0,result.length() - 1);
		
		szBlobRootPath = result;
		return result;
	}
	
	/**
	 * 루트 경로 아래의 이름 변환을 반대 방향으로 수행한다.
	 * 
	 * @param bForce
	 * @throws Exception 
	 */
	public void rollbackFileNameRecursive(boolean bForce) throws Exception {
		// The direction passed on is !bForce, so bForce true decrypts the names under
		// szBlobRootPath and bForce false encrypts them.
		if (renameCryptFileNameRecursive(szBlobRootPath, "", !bForce)) {
			System.out.println(messages[6]);
		}
	}
	
	public boolean renameEncryptFileNameRecursive(String path) {
		long dwBeginTime = System.currentTimeMillis();
		boolean bRet = false;
		
		try {
			// After the walk the remaining list entries are written back and the streams closed;
			// only IOException is caught here.
			bRet = renameCryptFileNameRecursive(path, "", true);
			saveEncryptInfo();
			clear();
		} catch (IOException e) {
			e.printStackTrace();
		}

		long dwEndTime = System.currentTimeMillis();
		// Prints the elapsed time in milliseconds.
		System.out.println(messages[14] + (dwEndTime - dwBeginTime));
		return bRet;
	}
	
	public boolean renameDecryptFileNameRecursive(String path) {
		boolean bRet = false;
		
		try {
			bRet = renameCryptFileNameRecursive(path, "", false);
			saveEncryptInfo();
			clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}

	/**
	 * 입력받은 directory 하위에 있는 모든 directory/file 이름을 BID로 암복호화하여 변경.
	 * 
	 * @param baseDir
	 * @param baseRelativePath
	 * @param bEncrypt true면 암호화, false면 복호화
	 */
	public boolean renameCryptFileNameRecursive(String baseDir, String baseRelativePath, boolean bEncrypt) {
		// Returns false for a missing directory, and callers stop processing their own siblings on
		// any false result.
		File file = new File(baseDir);

		// 해당 Directory가 없으면,
		if (!file.exists()) return false;
		
		String[] list = file.list();

		// 파일 처리를 수행한다.
		int len = list.length;
		try {
			for (int i = 0; i < len; i++) {
				String fileName  = list[i];
				String currDir = baseDir + File.separator;
				String currPath = currDir + fileName;
				// The relative path grows one segment per level with a leading separator, e.g. ""
				// then "/a" then "/a/b" on a Unix separator; this string is the key stored in the
				// list file.
				String currRelativePath = baseRelativePath + File.separator + fileName;

				File currFile = new File(currPath);

				if (currFile.isDirectory()) {
					// When encrypting, the children's relative path is built from the encrypted
					// directory name, so the list records paths as they will exist after the
					// rename.
					boolean b = isCryptorFile(currRelativePath, bEncrypt);
					if(!b) {
						fileName = getCryptorFile(fileName, bEncrypt);
						if (bEncrypt) currRelativePath = baseRelativePath + File.separator + fileName;
					}
					synchronized (currFile) {
						// Children are handled before their directory is renamed, because renaming
						// the parent first would leave currPath pointing at a path that no longer
						// exists.
						if (!renameCryptFileNameRecursive(currPath, currRelativePath, bEncrypt)) return false;
					}
					if(!b) {
						// The directory is renamed only if its relative path, recomputed after the
						// children, still fails the isCryptorFile check.
						if(!isCryptorFile(currRelativePath, bEncrypt)) renameFile(currFile, currDir + fileName, currRelativePath, true, bEncrypt);
					}
				}else{
					String convertedFileName = fileName;

					int lastPos = fileName.lastIndexOf("");
					if (lastPos != -1) {
						convertedFileName = fileName.substring(0, lastPos);
					}

					// Files are checked against the list by bare file name, while directories use
					// the relative path.
					if(!isCryptorFile(fileName, bEncrypt)) {
						convertedFileName = getCryptorFile(convertedFileName, bEncrypt) + fileName.substring(lastPos);
						// When encrypting, the new name is what gets recorded; when decrypting,
						// the original encrypted name is passed so renameFile removes that entry
						// from the list.
						if (bEncrypt) fileName = convertedFileName;
						renameFile(currFile, currDir + convertedFileName, fileName, false, bEncrypt);
					}
				}
			}
		}catch (Exception e) {
			// Any failure saves the list so far before returning false, so the list file keeps the
			// renames already done.
			saveEncryptInfo();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getCryptorFile(String fileName, boolean bEncrypt) throws Exception {
		String convertedFileName = null;
		if(bEncrypt) {
			convertedFileName = encValue(fileName);
		} else {
			convertedFileName = decValue(fileName);
		}
		return convertedFileName;
	}
	
	/**
	 * Encrypt mode: a listed name counts as already done; it is removed from memory and written
	 * straight to the list file, which survives the truncation. Decrypt mode: a name missing from
	 * the list, or any name when the list is null, counts as not encrypted and is skipped.
	 */
	public boolean isCryptorFile(String fileName, boolean bEncrypt) {
		if(StringUtil.isNull(fileName)) return false;
		
		if((bEncrypt && m_vCryptList != null && m_vCryptList.contains(fileName))) {
			System.out.println(messages[15] + fileName);
			m_vCryptList.remove(fileName);

			writeFile(fileName);
			return true;
		} else if((!bEncrypt && (m_vCryptList == null || !m_vCryptList.contains(fileName)))) {
			System.out.println(messages[16] + fileName);
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param currFile 변경할 파일
	 * @param convertedFileFullPath 변경될 전체 경로
	 * @param currRelativePath 목록에 기록할 이름
	 * @param bIsDir
	 * @param bEncrypt
	 * @throws Exception 
	 */
	public synchronized void renameFile(File currFile, String convertedFileFullPath, String currRelativePath, boolean bIsDir, boolean bEncrypt) throws Exception {
		// 새로 만든 File을 인자로 rename을 수행한다. 실패하면 최대 10번까지 재시도한다.
		
		boolean renamed = currFile.renameTo(new File(convertedFileFullPath));

		// Retries by calling itself; because the counter is static and only reset on success, once
		// ten failures pile up later failed renames are reported but not retried.
		if (!renamed) {
			System.out.println(messages[1] + nFailCount + messages[2] + convertedFileFullPath);
			if (nFailCount < 10) {
				nFailCount++;
				renameFile(currFile, convertedFileFullPath, currRelativePath, bIsDir, bEncrypt); 
			}
			return;
		} else if (renamed) {
			nFailCount = 0;
			
			// Encrypting appends the name to the list file; decrypting removes it from memory so
			// saveEncryptInfo does not write it back.
			if (bEncrypt) writeFile(currRelativePath);
			if (!bEncrypt && m_vCryptList != null) m_vCryptList.remove(currRelativePath);

			if(bIsDir) {
				m_nConvertedDirCount++;
				System.out.println(messages[3] + m_nConvertedDirCount);
			}else{
				m_nConvertedFileCount++;
				System.out.println(messages[4] + m_nConvertedFileCount);
			}
		}
	}
	
	/**
	 * Writes every entry still in memory, i.e. those the walk never reached, then closes the
	 * writer; nothing happens when the list is null.
	 */
	public synchronized void saveEncryptInfo() {
		try {
			
			if (m_vCryptList != null) {
				String szCryptFile = System.getProperty(CRYPTOR_FILE, DEFAULT_ENCRYPT_FILE_PATH);
				File encFile = new File(szCryptFile);
				
				// When nothing was written yet, this truncates the list file, so an empty
				// in-memory list leaves an empty file.
				if(fWriter == null) fWriter = new FileWriter(encFile);
				if (m_vCryptList.size() > 0) {
					
						for (Iterator iter = m_vCryptList.iterator(); iter.hasNext();) {
							String cryptorFile = (String)iter.next();
							writeFile(cryptorFile);
					    }
					
					fWriter.flush();
				}
				fWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One entry per line; the total counter counts every line written, including those written
	 * back by saveEncryptInfo.
	 */
	public void writeFile(String cryptorFile) {
		
		try {
			if (fWriter == null) fWriter = new FileWriter(System.getProperty(CRYPTOR_FILE, DEFAULT_ENCRYPT_FILE_PATH));
			if (fWriter != null) {
				fWriter.write(cryptorFile);
				fWriter.write("\n");
				m_nConvertedTotalListCount++;
			}			
		} catch (IOException e) {
			e.printStackTrace();
			try {
				System.out.println(messages[5]);
				fWriter.flush();
		        fWriter.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Prints the directory, file and total counts, then closes the list reader and writer.
	 */
	public void clear() throws IOException {
		System.out.println(messages[11] + m_nConvertedDirCount);
		System.out.println(messages[12] + m_nConvertedFileCount);
		System.out.println(messages[10] + m_nConvertedTotalListCount);
		if(bReader != null) bReader.close();
		if(fWriter != null) fWriter.close();
	}
	
	public static void main(String[] args) {
		BlobIDCryptor bidCryptor = null;
		try {

			if(args == null || args.length < 2){
				System.out.println(messages[21]);
				System.exit(0);
			}

			if(args[0].equalsIgnoreCase(messages[23])) {
				// The key path property is set before the constructor, because init reads it to
				// load the key.
				System.setProperty(BLOBID_CRYPTKEY_CLASS_KEY, args[1]);
			} else if (args[0].equalsIgnoreCase(messages[20]) || args[0].equalsIgnoreCase(messages[25])) {
				System.setProperty(BLOBID_CRYPTKEY_CLASS_KEY, args[3]);
			}
			
			bidCryptor = new BlobIDCryptor();

			if (args[0].equalsIgnoreCase(messages[23])) {

				/*
				 * args[1] : bidCryptkeyPath
				 * args[2] : SITENAME
				 * args[3] : IP
				 * args[4] : SEQNUMBER
				 */
				if(args.length < 5) {
					System.out.println(messages[19]);
					return;
				} 

				bidCryptor.generateBIDCryptKey(args[2], args[3], args[4], args[1]);

			}else if (args[0].equalsIgnoreCase(messages[20])) {

				/*
				 * args[1] : path
				 * args[2] : 옵션
				 * args[3] : bidCryptkeyPath
				 */
				if(args.length < 4) {
					System.out.println(messages[19]);
					return;
				} 

				boolean loadResult = false;
				
				// The key is loaded, and the tree renamed, only when the option argument equals
				// messages[22]; otherwise the run ends without renaming.
				if (args[2].equalsIgnoreCase(messages[22])) {
					loadResult = bidCryptor.loadBIDCryptKey(args[3]);
				}
				
				if (loadResult) {
					// 받은 path를 변환한다.
					String strDir = bidCryptor.changeValidParameterDirName(args[1]);
					bidCryptor.resetCount();
					bidCryptor.renameEncryptFileNameRecursive(strDir);
					System.out.println(messages[18]);
				}

			}else if (args[0].equalsIgnoreCase(messages[25])) {

				/*
				 * args[1] : path
				 * args[2] : 옵션
				 * args[3] : bidCryptkeyPath
				 */
				if(args.length < 4) {
					System.out.println(messages[19]);
					return;
				} 

				boolean loadResult = false;
				
				if (args[2].equalsIgnoreCase(messages[22])) {
					loadResult = bidCryptor.loadBIDCryptKey(args[3]);
				}
				
				if (loadResult) {
					// 받은 path를 변환한다.
					String strDir = bidCryptor.changeValidParameterDirName(args[1]);
					bidCryptor.resetCount();
					bidCryptor.renameDecryptFileNameRecursive(strDir);
					System.out.println(messages[24]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 문자열 복원 1단계: 한 글자짜리 문자열은 첫 글자를 미리 변환한다.
	private static char[] prepareChars(String s) {
		// A one-character string has its character XORed with 0x67 before decodeChars applies its
		// own key; longer strings pass through unchanged.
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x67;
		}
		return cs;
	}

	// 문자열 복원 2단계: 위치에 따라 5개의 값으로 XOR 한다.
	private static String decodeChars(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			// The key repeats every five positions, e.g. index 6 uses 35; XOR with the same key a
			// second time restores the original character.
			switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 103;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		// Interning lets equal decoded strings share one pooled instance.
		return new String(cs).intern();
	}
}
