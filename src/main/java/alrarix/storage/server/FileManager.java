/*
 * Stores and retrieves StorageObject contents as files on local disk. Each object is resolved to a
 * File, either through the IBLOBManager or, for system-type objects, inside the system directory.
 * Readers and writers are layered streams over that file: an optional plain header, then GZIP,
 * then a cipher from KeyCipherFactory. The constructor must run first, because it loads the key
 * file, starts the optional vaccine engine and initialises the BLOB manager that every path lookup
 * uses. Sizing, copying, moving, status conversion, secure deletion and comparison all reuse the
 * same resolve and open paths. existFileHeader(StorageObject) goes through the static instance, so
 * setInstance must have been called.
 */
package alrarix.storage.server;

import alrarix.common.util.IOUtils;
import alrarix.common.util.StringUtil;
import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.storage.server.skey.KeyCipherFactory;
import alrarix.storage.server.vaccine.IVaccine;
import alrarix.storage.server.vaccine.VaccineFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class FileManager
{
	/**
	 * Stays null until the constructor assigns and initialises it; every non-system path lookup
	 * goes through it.
	 */
	private IBLOBManager blobManager = null;
	/**
	 * Boolean.getBoolean is true only when the named system property equals "true", ignoring case;
	 * when set, the constructor starts a vaccine engine and non-raw output streams are wrapped in
	 * StorageOutputStream.
	 */
	private boolean vaccineEnabled = Boolean.getBoolean(encodedStrings[24]);
	/**
	 * An empty value, which is the default, makes the constructor skip loading a cipher password.
	 */
	private String keyFilePath =
		System.getProperty(encodedStrings[17], "");
	/**
	 * Unset gives null, and both null and empty skip the per-postfix companion files in removeFile
	 * and copy.
	 */
	private String postfixes =
		System.getProperty(encodedStrings[19]);
	/**
	 * The command run by SecureDeleteFile; when its own property is unset, the default joins
	 * another system property with a fixed suffix.
	 */
	private String secureDeleteCommand = 
	    System.getProperty(encodedStrings[21],
			       System.getProperty(encodedStrings[16]) + encodedStrings[22]);
	/**
	 * getInstance returns null until this is called, and existFileHeader(StorageObject) depends on
	 * it.
	 */
	public static void setInstance(FileManager inst) {instance = inst;}
	private static FileManager instance;
	static public FileManager getInstance()
	{
		return instance;
	}

	/**
	 * Setup order matters: the password is loaded before any cipher stream can be built, and the
	 * BLOB manager is initialised last. A key-file failure prints diagnostics and rethrows as
	 * RuntimeException, so no instance is created without its password.
	 */
	public FileManager()
	{
	    if(!keyFilePath.equals(""))
	    {
		try
		{
		    KeyCipherFactory.loadPassword(keyFilePath);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		    System.err.println(encodedStrings[23]);
		    System.err.println(encodedStrings[20]);
		    throw new RuntimeException(e);			
		}
		System.out.println(encodedStrings[25]);
	    }

	    if(vaccineEnabled == true)
	    {
		IVaccine vaccineEngine = VaccineFactory.getVaccineEngine();
		vaccineEngine.init();
		System.out.println(""+vaccineEngine.getName()+encodedStrings[18]);
	    }
	    
	    blobManager = BLOBManagerFactory.getBLOBManager();
	    blobManager.initialize();
	}
	/**
	 * Builds the old and new status names joined by a separator; changeFileStatus puts this text
	 * in the backup file name.
	 */
	private static String describeStatusPair(int oldSt, int newSt)
	{
	    StringBuffer strbuf = new StringBuffer();
	    strbuf.append(StorageObject.getStatus(oldSt));
	    strbuf.append(encodedStrings[11]);
	    strbuf.append(StorageObject.getStatus(newSt));
	    return strbuf.toString();
	}
	/**
	 * Always throws, using the FILE_NOT_FOUND template filled with the BLOB manager's file name
	 * for the object.
	 */
	private void throwObjectNotFound(StorageObject obj)
	    throws StorageException
    {
		throw new StorageException((new MessageFormat(StorageMsgID.getMsg(
                StorageMsgID.FILE_NOT_FOUND))).format(new Object[]
            { blobManager.getFileName(obj) }), StorageMsgID.FILE_NOT_FOUND);
	}

	/**
	 * Always throws; same template as throwObjectNotFound, but shows the absolute path the caller
	 * checked.
	 */
	private void throwPathNotFound(String fullPath)
	    throws StorageException
	{
		throw new StorageException((new MessageFormat(StorageMsgID.getMsg(
                StorageMsgID.FILE_NOT_FOUND))).format(new Object[]
            { fullPath }), StorageMsgID.FILE_NOT_FOUND);
	}

    /**
     * System-type objects go through getSystemFile, which throws when the file is missing or falls
     * outside the system path. Every other type is joined from retrieveBaseDir and the BLOB file
     * name without any existence check.
     */
    private File resolveFile(StorageObject obj)
	throws StorageException {
		File rv;
		if (obj.getType() == StorageObject.TYPE_SYSTEM)
		{
		    rv = getSystemFile(obj.getFileName());
		}
		else
		{
		    File baseDir = blobManager.retrieveBaseDir(obj);
		    rv = new File(baseDir, blobManager.getFileName(obj));
		}
		return rv;
	}
	/**
	 * Index 0 holds the byte length and index 1 the last-modified time in milliseconds; File
	 * reports 0 for both when the file is missing.
	 */
	private long[] getFileStats(File file)
	throws StorageException	{
		long[] rs = new long[2];	
		rs[0] = file.length();
		rs[1] = file.lastModified();
		return rs;
	}
	/**
	 * Gives the bytes exactly as stored, header included, with no decompression or decryption.
	 */
	public InputStream getRawInputStream(StorageObject obj)
	    throws StorageException, IOException
    {
		return new FileInputStream(resolveFile(obj));
	}

	/**
	 * Truncates or creates the file chosen by createFile; writes no header, compression or
	 * encryption.
	 */
	public OutputStream getRawOutputStream(StorageObject obj)
        throws StorageException, IOException
	{
		return new FileOutputStream(createFile(obj));
	}
    /**
     * Layers are applied from the file outward. The header is skipped first, and raw mode stops
     * there. Then GZIP is undone, then the cipher, which mirrors openOutputStream writing the
     * cipher inside GZIP. existFileHeader opens its own stream, so this one still starts at byte
     * 0.
     */
    protected InputStream openInputStream(StorageObject obj,
            boolean raw) throws IOException, StorageException,
            GeneralSecurityException
    {

        InputStream stream = null;
        try
        {
            stream = new FileInputStream(resolveFile(obj));
            if (this.existFileHeader(obj))
                stream = obj.loadFileHeader(stream, false);
            stream = new BufferedInputStream(stream);
            if (raw)
            {
                return stream;
            }
            // A pushback of two bytes lets isGZIPFile peek at the GZIP magic bytes and return
            // them, so the decompressor still sees the whole stream.
            stream = new PushbackInputStream(stream, 2);
	    // isIgnoreFileStatus turns off both decompression and decryption, so the caller gets the
	    // bytes after the header.
	    if(!obj.isIgnoreFileStatus() && 
	       IOUtils.isGZIPFile( (PushbackInputStream) stream))
	    {
		stream = new GZIPInputStream(stream);
	    }
            if(!obj.isIgnoreFileStatus() && obj.isEncryptedFile())
            {
                stream = KeyCipherFactory.openDecryptingStream(stream, Cipher.DECRYPT_MODE);
            }
        }
        catch (FileNotFoundException e)
        {
            // Turns a missing file into a StorageException with FILE_NOT_FOUND; this call always
            // throws, so the return below is reached only on success.
            throwObjectNotFound(obj);
        }
        return stream;
    }
    /**
     * Creates or appends to the file chosen by createFile. A plain header goes first unless
     * IsFileNoHeader is set. Non-raw streams for objects that are not normal files get GZIP and
     * then encryption layered on top, so written data is encrypted before it is compressed.
     */
    protected OutputStream openOutputStream(StorageObject obj, 
            boolean raw) throws IOException, StorageException,
            GeneralSecurityException
    {
        boolean isAppendMode = false;
        // check the header for the append mode item
        try {
            // Append mode is on only when the header's TAG_MODE_APPEND value parses as "true"; a
            // missing tag or any failure leaves the file truncated on open.
            String tmp = obj
                    .getFileHeaderItem(StorageObject.TAG_MODE_APPEND);
            if (tmp != null)
                isAppendMode = Boolean.valueOf(tmp).booleanValue();
        } catch (Exception  e) {
        	e.printStackTrace();
        	// ignore : isAppendMode = false;
        }

        // The header is written after opening, so in append mode each write adds another header at
        // the current end of the file.
        OutputStream os = new FileOutputStream(createFile(obj), isAppendMode);
        if (!obj.IsFileNoHeader())
            os = obj.writeFileHeader(os);
        try {
		if(!raw &&
                   !obj.isNormalFile())
		{
            if (obj.isGZippedFile())
                    	os = new GZIPOutputStream(os);
		if(obj.isEncryptedFile())
		{
			os = KeyCipherFactory.openEncryptingStream(os, Cipher.ENCRYPT_MODE);
		}
		}
	    } catch (Exception e) {
		// Closes what was opened so far before rethrowing RuntimeException, StorageException and
		// GeneralSecurityException unchanged.
		try {
		    os.close();
		} catch(IOException ioe ) {
		    //ignore
		}
		if (e instanceof RuntimeException) {
		    throw (RuntimeException)e;
		} else if (e instanceof StorageException) {
		    throw (StorageException)e;
		} else if (e instanceof GeneralSecurityException) {
		    throw (GeneralSecurityException)e;
		}
	}

	// add StorageOutputStream if vaccine is enabled
	return (vaccineEnabled == true  && raw == false) ? 
		new StorageOutputStream( os, blobManager.getTempPath(), obj) : os;
	}
	
	// 현재 blob 서버 ID를 설정한다.

	public void setServerID(int serverID) 
	{
		blobManager.setServerID(serverID);
	}
	public int getServerID()
	{
		return blobManager.getServerID();
	}
	public File getFile(StorageObject obj) throws StorageException {
		return getFile(obj, true);
	}
	/**
	 * With mustBeExists false the path is returned even when nothing is on disk, which createFile
	 * uses for not-yet-written objects.
	 */
	public File getFile(StorageObject obj, boolean mustBeExists) 
	    throws StorageException
    {
		File file = resolveFile(obj);
		if (mustBeExists && !file.exists())
        {
			throwPathNotFound(file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * Any exception while resolving, such as a missing or out-of-bounds system file, is reported
	 * as false instead of thrown.
	 */
	public boolean existFile(StorageObject obj) 
    {
        File file;
        try
        {
        file = resolveFile(obj);
		}
		catch(Exception e)
		{
			return false;
		}
		return (file != null) ? file.exists() : false;
	}
	
	/**
	 * getHeader loads the header into obj so the stored length can be read. A positive stored
	 * length is trusted as is; zero or a negative value falls back to measuring the file.
	 * getHeader throws when the file cannot be read.
	 */
	public long getFileSize(StorageObject obj) throws StorageException
    {
		this.getHeader(obj);
		long stored = obj.getFileLength();
		if (stored > 0L)
		    return stored;
		
		File file = getFile(obj);
		return computeFileSize(obj, file);
    }
    
    /**
     * Returns the decoded content length, so compressed or encrypted files must be read to the
     * end. Other files use disk length minus header size; for example, a 1000-byte file with a
     * 120-byte header gives 880.
     */
    protected long computeFileSize(StorageObject obj, File file)
	throws StorageException
    {
        long totalBytesRead = 0L;
        InputStream is = null;
        try
        {
            is =
                this.openInputStream(
                    obj,
                    false);
            
            // If the file is GZIP file, only reading the file may return the correct length
            if((!obj.isIgnoreFileStatus() 
                    && obj.isEncryptedFile()) 
                    || is instanceof GZIPInputStream)
            {
                int DEFAULT_BUF_SIZE = 4096;
                byte tempBuff[] = new byte[DEFAULT_BUF_SIZE];
                int bytesRead = 0;
                while ((bytesRead = is.read(tempBuff)) > 0)
                    totalBytesRead += bytesRead;
            }
            else
                totalBytesRead = file.length() - this.getHeaderSize(obj);
            is.close();
        }
        catch (IOException e)
        {
            throw new StorageException((Exception)e.getCause());
        }
        catch (GeneralSecurityException e)
        {
            throw new StorageException((Exception)e.getCause());
        }
        return totalBytesRead;
    }
    
    /**
     * Returns the raw on-disk length, header and compression included, so it can differ from
     * getFileSize.
     */
    public long getFileSizeFast(StorageObject obj) throws StorageException
    {
        File file = getFile(obj);
        return file.length();
    }
    
	public File getSystemFile(String fileName) throws StorageException
    {
        return getSystemFile(fileName, false);
    }
	/**
	 * The path is plain concatenation, so the system path needs a trailing separator to act as a
	 * directory. nonex true accepts paths not yet on disk. A path outside the system directory is
	 * reported the same way as a missing file.
	 */
	public File getSystemFile(String fileName, boolean nonex) throws StorageException
    {
        String systemPath = blobManager.getSystemPath();
        String pathName = systemPath + fileName;
        File rv = new File(pathName);
        boolean inside;
        try
        {
            inside = isInsideSystemPath(systemPath, rv);
        }
        catch (IOException e)
        {
            throw new StorageException(e);
        }
        if (inside && (nonex || rv.exists()))
            return rv;
        throw new StorageException((new MessageFormat(
            StorageMsgID.getMsg(StorageMsgID.SYSTEM_FILE_NOT_FOUND)))
            .format(new Object[]
            { fileName }), StorageMsgID.SYSTEM_FILE_NOT_FOUND);
    }
	/**
	 * Canonical paths resolve ".." and symbolic links, so a name like "../x" that lands outside
	 * the base is rejected. A system path without a trailing separator is treated as a name
	 * prefix, so its parent becomes the base: "/data/sys" with "a.txt" gives "/data/sysa.txt",
	 * checked against "/data". The separator added to the prefix keeps "/data2/x" from matching
	 * base "/data".
	 */
	private static boolean isInsideSystemPath(String systemPath, File f) throws IOException
    {
        String sp = (systemPath == null) ? "" : systemPath;
        File base = new File(sp.length() == 0 ? "." : sp).getAbsoluteFile();
        if (sp.length() > 0 && !sp.endsWith("/") && !sp.endsWith(File.separator)
                && base.getParentFile() != null)
            base = base.getParentFile();
        String b = base.getCanonicalPath();
        String p = f.getAbsoluteFile().getCanonicalPath();
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        return p.equals(b) || p.startsWith(prefix);
    }
	public InputStream getInputStream(StorageObject obj)
        throws IOException, StorageException, GeneralSecurityException
	{
	    return openInputStream(obj, false);
	}
	/**
	 * Picks the path to write. System objects may name a file not yet on disk. The initial ID is
	 * allowed only for documents.
	 */
	public File createFile(StorageObject obj) throws StorageException {
		long fid = obj.getID();
		byte type = obj.getType();
		if (type == StorageObject.TYPE_SYSTEM) {
			return getSystemFile(obj.getFileName(), true);
		}
		if (fid == StorageObject.INITIAL_VALUE && type != StorageObject.TYPE_DOCUMENT) {
			throw new StorageException(StorageMsgID.getMsg(StorageMsgID.INVALID_STORAGEOBJECT_ID_AND_TYPE_PAIR));
		}
		File result = null;
		// An ID above 100000000 first reuses the existing file. If that file is missing, documents
		// fail and other types take the unchecked path.
		if (fid != StorageObject.INITIAL_VALUE && fid > 100000000L)
        {
			try
            {
                result = getFile(obj);
            }
            catch (StorageException e)
            {
                if (type == StorageObject.TYPE_DOCUMENT)
				    throw e;
                result = getFile(obj, false);
            }

            // The resolved path is kept unless the header's TAG_FILE_NOT_FOUND item matches the
            // marker in encodedStrings[12].
            String ss =
                obj.getFileHeaderItem(StorageObject.TAG_FILE_NOT_FOUND);
            if (ss == null || !ss.equals(encodedStrings[12]))
                return result;
		}
        // New IDs, and objects carrying that marker, are tagged and placed under getFileBaseDir
        // rather than retrieveBaseDir.
        obj.addFileHeaderItem(StorageObject.TAG_FILE_NOT_FOUND,
                encodedStrings[13]);
		File baseDir = blobManager.getFileBaseDir(obj);
		result = new File(baseDir, blobManager.getFileName(obj));
		return result;
	}
	
	public OutputStream getOutputStream(StorageObject obj)
        throws IOException, StorageException, GeneralSecurityException
	{
        return openOutputStream(obj, false);
	}

	/**
	 * A missing file throws instead of returning false; false means File.delete itself failed.
	 */
	public boolean removeFile(StorageObject obj) throws StorageException {
		File file = resolveFile(obj);
		if (!file.exists()) {
			throwPathNotFound(file.getAbsolutePath());
		}
		return file.delete();
	}
	
	/**
	 * The four stream helpers only wrap a caller's stream through KeyCipherFactory with the given
	 * buffer size; this one uses openDesInputStream and touches no files.
	 */
	public static CipherInputStream getAESInputStream(InputStream is, int bufferSize)
		throws GeneralSecurityException, StorageException {
		return KeyCipherFactory.openDesInputStream(is, bufferSize);            
	}
	/**
	 * Delegates to KeyCipherFactory.openPbeInputStream.
	 */
	public static CipherInputStream getDESInputStream(InputStream is, int bufferSize)
		throws GeneralSecurityException, StorageException {
		return KeyCipherFactory.openPbeInputStream(is, bufferSize);            
	}
	/**
	 * Delegates to KeyCipherFactory.openDesOutputStream.
	 */
	public static CipherOutputStream getAESOutputStream(OutputStream os, int bufferSize)
		throws GeneralSecurityException, StorageException {
		return KeyCipherFactory.openDesOutputStream(os, bufferSize);            
	}
	/**
	 * Delegates to KeyCipherFactory.openPbeOutputStream.
	 */
	public static CipherOutputStream getDESOutputStream(OutputStream os, int bufferSize)
		throws GeneralSecurityException, StorageException {
		return KeyCipherFactory.openPbeOutputStream(os, bufferSize);            
	}
	public static Cipher getAESEncryptCipher() throws GeneralSecurityException
	{
		return KeyCipherFactory.getEncryptCipher();
	}
	public static Cipher getAESDecryptCipher() throws GeneralSecurityException
	{
		return KeyCipherFactory.getDecryptCipher();
	}
	
	// 실제 파일의 내용을 삭제하는 기능 구현 - 최대한 삭제되도록 한다. 
	public boolean SecureDeleteFile(StorageObject obj) throws StorageException {
		// A missing target throws through throwPathNotFound, so the false return after it is never
		// reached.
		File file = resolveFile(obj);
		File sdf = new File(secureDeleteCommand);
		String cmd;
		if (!file.exists()) {
			throwPathNotFound(file.getAbsolutePath());
			return false;
		}
		// When the configured tool is absent, a message is printed and false returned; the file
		// stays on disk.
		if(!sdf.exists())
		{
			System.out.println(encodedStrings[26]);
			return false;
		}
		cmd = secureDeleteCommand+" "+file.getAbsolutePath();
		try
		{
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			int exitCode = p.exitValue();
			// Only exit codes -1 and 2 count as failure; any other code, 1 included, counts as
			// success. Exceptions, including an interrupted wait, also give false.
			if(exitCode == -1 || exitCode == 2) 
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	// allFile이 true이면 데이터, 색인, postfix 파일도 함께 삭제한다.
	public boolean removeFile(StorageObject obj, boolean allFile) throws StorageException {
		// The main file is removed first and throws if missing. For documents, the PDF and
		// thumbnail files with the same ID are then removed, followed by each postfix variant of
		// the thumbnail. The result is true only if every attempted delete succeeded.
		boolean rv = false;
		rv = removeFile(obj);
		if(obj.getType() == StorageObject.TYPE_DOCUMENT && allFile == true)
		{
			StorageObject dataSO = new StorageObject(obj.getID(), StorageObject.TYPE_PDF);
			// 데이터 파일 삭제
			if(existFile(dataSO) == true)
			{
				File df = resolveFile(dataSO);
				rv = rv && df.delete();
			}
			
			// 색인(index) 파일 삭제
			StorageObject indexSO = new StorageObject(obj.getID(), StorageObject.TYPE_THUMBNAIL);
			if(existFile(indexSO) == true)
			{
				File idf = resolveFile(indexSO);
				rv = rv && idf.delete();
			}
			if(postfixes != null && postfixes.length() > 0)
			{
				String ptfs[] = StringUtil.getTokenizedStringsWithDelimiter(postfixes,"");
				for(int i=0; i<ptfs.length; i++)
				{
					// Each postfix token is added to the thumbnail object's header as TAG_POSTFIX
					// before its path is checked and deleted.
					indexSO.addFileHeaderItem(StorageObject.TAG_POSTFIX, ptfs[i]);
					if(existFile(indexSO) == true)
					{
						File idf = resolveFile(indexSO);
						rv = rv && idf.delete();
					}
				}
			}
		}
				
		return rv;
	}

	public StorageObject copy(StorageObject so) throws StorageException {
		return copy(so, false);
	}
	/**
	 * Copies stored bytes raw, header and encoding unchanged, into a new StorageObject of the same
	 * type, and returns it. With allfiles set on a document, the PDF, thumbnail and postfix
	 * thumbnail files that exist are copied under the new ID as well.
	 */
	public StorageObject copy(StorageObject so, boolean allfiles) throws StorageException {
		StorageObject rso = new StorageObject(so.getType());
        try
        {
            
            IOUtils.streamCopier(getRawInputStream(so),
                    getRawOutputStream(rso), 65536, true);
            if( so.getType() == StorageObject.TYPE_DOCUMENT && 
			allfiles == true)
            {
                StorageObject srcso = new StorageObject(so.getID(),
                        StorageObject.TYPE_PDF);
                StorageObject dstso = new StorageObject(rso.getID(),
                        StorageObject.TYPE_PDF);
                if (existFile(srcso) == true)
	    		{
	        		IOUtils.streamCopier(getRawInputStream(srcso),
                        getRawOutputStream(dstso), 65536, true);
				}
                srcso = new StorageObject(so.getID(), StorageObject.TYPE_THUMBNAIL);
								dstso = new StorageObject(rso.getID(), StorageObject.TYPE_THUMBNAIL);
                if (existFile(srcso) == true)
				{
	        	IOUtils.streamCopier(getRawInputStream(srcso),
                        getRawOutputStream(dstso), 65536, true);
				}

				if(this.postfixes != null && this.postfixes.length() > 0)
				{
					String ptfs[] = StringUtil.getTokenizedStringsWithDelimiter(postfixes,"");
					for(int i=0; i<ptfs.length; i++)
					{
						srcso.addFileHeaderItem(StorageObject.TAG_POSTFIX, ptfs[i]);
						if(existFile(srcso) == true)
						{
	        				dstso.addFileHeaderItem(StorageObject.TAG_POSTFIX, ptfs[i]);
	        				IOUtils.streamCopier(getRawInputStream(srcso),
                        	getRawOutputStream(dstso), 65536, true);
						}
					}
				}
            }
        }
        catch (IOException e)
        {
            throw new StorageException(e);
        }
		return rso;
	}
	/**
	 * Unlike the object copy, this writes the decoded content, with header, compression and cipher
	 * removed, to a plain file. Missing parent directories are created first. A failure closing
	 * the file also becomes a StorageException.
	 */
	public boolean copy(StorageObject so, String fn) throws StorageException
	{
		FileOutputStream os = null;
        try
        {
            File file = new File(fn);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            os = new FileOutputStream(file);
            IOUtils.streamCopier(getInputStream(so), os, 65536, true);
            return true;
        }
        catch (IOException e)
        {
            throw new StorageException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new StorageException(e);
        }
        finally
        {
            try
            {
                if (os != null)
                    os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new StorageException(e);
            }
        }
	}
	/**
	 * Stores a local file as a new object built from so. Unless so has no header, a default header
	 * describing the file is added. A header already in the source file is stripped. Writing goes
	 * through openOutputStream, so compression, encryption and the vaccine wrapper apply.
	 */
	public StorageObject putLocalStorage(StorageObject so, String fn, boolean move) 
	throws StorageException
	{
		StorageObject rso = new StorageObject(so);
		FileInputStream is = null;
		
		File file = new File(fn);
		boolean success = false;
        try
        {
            if (!so.IsFileNoHeader())
			{
                rso.addDefaultFileHeader(file);
			}
			StorageObject obj = new StorageObject();
			if(existFileHeader(new File(fn)) == true)
			{
				// The header is read into a throwaway object only to skip past it; the cast needs
				// loadFileHeader with true to hand back a FileInputStream.
				InputStream dis = obj.loadFileHeader(new FileInputStream(file), true);
				is = (FileInputStream) dis;
			}
			else
			{
				is = new FileInputStream(file);
			}
            IOUtils.streamCopier(is, openOutputStream(rso, false), 65536,
                    true);
			success = true;
		}
        catch (IOException e)
        {
             throw new StorageException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new StorageException(e);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                    // With move set, the source is deleted only after a complete copy and a
                    // successful close.
                    if (success && move)
                        file.delete();
                }
            }
            catch (IOException e)
            {
                throw new StorageException(e);
            }
        }
		return rso;
	}
	/**
	 * The source must exist and the target path comes from getFileBaseDir; renameTo has no copy
	 * fallback, so moves across file systems can return false.
	 */
	public boolean move(StorageObject fso, StorageObject tso) 
	throws StorageException {
		File ff = getFile(fso);
		File tp = blobManager.getFileBaseDir(tso);
		File tf = new File(tp, blobManager.getFileName(tso));
		return ff.renameTo(tf);
	}
	/**
	 * Renames the source's existing base directory to the directory the target would be given.
	 */
	public boolean renameDirectory(StorageObject fso, StorageObject tso)
	throws StorageException	{
		File fp = blobManager.retrieveBaseDir(fso);
		File tp = blobManager.getFileBaseDir(tso);
		return renameDirectory(fp, tp);
	}
	public long[] getFileInfo(StorageObject obj) throws StorageException {
		return getFileStats(getFile(obj));
	}
	
	public String getFilePath(StorageObject obj) throws StorageException	{
		return getFile(obj).getAbsolutePath();
	}
	public long[] getFileInfo(String filename) throws StorageException {
		return getFileStats(getSystemFile(filename));
	}
	// Status 정보를 변경하는 기능을 구현한다.
	public boolean changeFileStatus(StorageObject obj, int fileStatus)
	throws StorageException {
		// Asking for the current status returns true at once without touching the file.
		if(obj.getFileStatus() == fileStatus)
		{
			return true;
		}
		InputStream fis = null;
		OutputStream os = null;
		boolean success = false;
		File file = resolveFile(obj);
		try
        {
            int status = obj.getFileStatus();
            // The file is decoded according to its current status, and then re-encoded into a temp
            // file in the same directory so the later renames stay on one file system.
            fis = new FileInputStream(file);

            PushbackInputStream pis = new PushbackInputStream(fis, 2);
            InputStream stream = pis;
	        if (IOUtils.isGZIPFile(pis))
			    stream = new GZIPInputStream(stream);
    		if (StorageObject.isEncryptedFile(status))
			    stream = KeyCipherFactory.openDecryptingStream(stream, Cipher.DECRYPT_MODE);
            File parent = file.getParentFile();
            File tmpFile =
                File.createTempFile(encodedStrings[6],
                                    encodedStrings[7],
                                    parent);
            os = new FileOutputStream(tmpFile);
            if (StorageObject.isGZippedFile(fileStatus))
				os = new GZIPOutputStream(os);
			if (StorageObject.isEncryptedFile(fileStatus))
				os = KeyCipherFactory.openEncryptingStream(os, Cipher.ENCRYPT_MODE);
			IOUtils.streamCopier(stream, os, 65536, true);
		// Swaps files in two renames: the original becomes a backup whose name holds a timestamp
		// and the status pair, then the temp file takes the original name. If the second rename
		// fails, the backup is put back and the temp file removed. Backups over 20000000 bytes are
		// deleted after a successful swap.
		File destf = file.getAbsoluteFile();
		SimpleDateFormat fmt = new SimpleDateFormat(encodedStrings[4]);
		File oldf = new File(file.getAbsolutePath()+
				""+
				fmt.format(new Date())+
				""+
				describeStatusPair(status, fileStatus)+
				encodedStrings[5]);
		if(file.renameTo(oldf))
		{
			if(tmpFile.renameTo(destf))
			{
				success = true;
				if(oldf.length() > 20000000L)
				{
					oldf.delete();
				}
			}
			else
			{
				oldf.renameTo(destf);
				tmpFile.delete();
			}
		}
		else
		{
			tmpFile.delete();
			oldf.delete();
		}
        }
        catch (IOException e)
        {
            throw new StorageException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new StorageException(e);
        }
		return success;
	}
    /**
     * Loads the header from the raw stream and copies its values into obj's fields, which
     * getFileSize relies on. Any failure gives a StorageException with a fixed message.
     */
    public Properties getHeader(StorageObject obj)
            throws StorageException
    {
        InputStream in = null;
        try
        {
            in = getRawInputStream(obj);
			obj.loadFileHeader(in, false);
            obj.setStorageObjectFromFileHeader();
            in.close();
        }
        catch (Exception e)
        {
			throw new StorageException(encodedStrings[8]);
        }
        return obj.getFileHeader();

    }
	/**
	 * Counts bytes up to and including the end-of-header marker, checking at most HEADER_MAXSIZE
	 * bytes. After the marker, one more byte is always counted, plus a second if it is a newline.
	 * So a marker ending at byte 100 followed by "\r\n" gives 102, and 0 is returned when no
	 * marker is found.
	 */
	public int getHeaderSize(StorageObject obj) throws StorageException { 
		if(!existFileHeader(obj)) {
			return 0; // 발견에 실패하면 0을 전송한다.
		}
		
		InputStream in = null;
		boolean findit = false;
		int count = 0;
		try{
			in = getRawInputStream(obj);
			// The marker bytes come from encodedStrings[15] in the charset named by
			// encodedStrings[3], while existFileHeader searches for encodedStrings[2].
			byte[] EOH = encodedStrings[15].getBytes(encodedStrings[3]);
			int pos = 0;
			int numRead;
			while( ((numRead = in.read()) != -1) && count++ < StorageObject.HEADER_MAXSIZE){
				if( ((byte) numRead) != EOH[pos] ) {
					pos = 0;
					continue;
				}
				if(pos++ == EOH.length - 1) {
					findit = true;
					break;
				}
			}
			// skip the line break that follows the end of the header
			in.read();
			count++;
			if((numRead = in.read()) != -1 && numRead == '\n')
				count++;
			in.close();
			return findit ? count : 0;
		}catch(Exception e){
			// Error return. only when the header exist
			if(e instanceof StorageException)		{
				throw (StorageException) e;
			}else{
				throw (StorageException) new StorageException(encodedStrings[14]).initCause(e);
			}
		}
	}
	
	// header가 존재하는 파일인지 검사를 하도록 한다.
	public boolean existFileHeader(StorageObject obj)
	{
		InputStream in = null;
		try
        {
			in = getInstance().getRawInputStream(obj);
			// it is very important to close the stream in below
			return existFileHeader(in);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			return Boolean.getBoolean(encodedStrings[0]);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same check as the object variant, but on a file path; putLocalStorage uses it for files
	 * outside the store.
	 */
	public boolean existFileHeader(File f)
	{
		InputStream in = null;
		try
        {
			in = new FileInputStream(f);
			return existFileHeader(in);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			return Boolean.getBoolean(encodedStrings[0]);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}
	
	// Header 가 존재하면 true 그렇지 않으면 return false
	public boolean existFileHeader(InputStream in)
	{
		boolean findit = false;
		try
		{
				int numRead = 0;
				byte[] EOH = encodedStrings[2].getBytes(encodedStrings[3]);
				int count = 0;
				int limit = encodedStrings[2].length() + 10;
				for(int pos=0; (numRead = in.read()) != -1 && pos++ < limit; )
				{
					if( ((byte) numRead) == EOH[count] )
					{
						if(count++ == EOH.length - 1)
						{
							findit = true;
							break;
						}
					}
					else
					{
						count = 0;
					}
				}
				return findit;
		}
		catch (Exception e)
        {
			e.printStackTrace();
			System.err.println(encodedStrings[1]);
			return Boolean.getBoolean(encodedStrings[0]);
		}
	}
	
	/**
	 * Reloads the header from disk on every call; a missing key gives null.
	 */
	protected String getHeaderValue(StorageObject obj, String key) throws StorageException
	{
		return (String)getHeader(obj).get(key);
	}
    /**
     * An existing, empty target directory is deleted first so renameTo can take its name; a
     * non-empty one makes the call return false.
     */
    public boolean renameDirectory(File f1, File f2)
    {
	System.out.println(encodedStrings[9] + 
			   f1.getAbsolutePath() + 
			   encodedStrings[10] + 
            f2.getAbsolutePath()
            + "");
        if (f2.exists())
        {
            if (f2 == null || f2.list().length != 0)
                return false;
            f2.delete();
        }
        return f1.renameTo(f2);
    }
	public boolean compareFile(StorageObject leftFile, StorageObject rightFile)
	    throws StorageException, IOException
    {
        return compareFile(leftFile, rightFile, true);
    }
    /**
     * Wraps the IDs in StorageObjects and keeps the server-ID check on.
     */
    public boolean compareFile(long leftFileID, long rightFileID)
	    throws StorageException, IOException
    {
        return compareFile(new StorageObject(leftFileID),
                new StorageObject(rightFileID));
    }
    
    /**
     * Returns false quickly when the server IDs derived from the file IDs differ, or when the
     * decoded sizes from getFileSize differ. Only then are the raw files compared in 64 KiB
     * chunks. Both readers are closed in the finally block whatever happens.
     */
    public boolean compareFile(StorageObject leftFile, StorageObject rightFile,
	    boolean doServerIDCheck) throws StorageException, IOException
    {
        boolean answer;
        InputStream lis;
        InputStream ris;
        byte leftGroup[];
        byte rightGroup[];
        long serverIDClientFileID;
        long serverIDServerFileID;
        serverIDClientFileID = -1L;
        serverIDServerFileID = -2L;
        lis = null;
        ris = null;
        
        try {
	        if (doServerIDCheck) {
	        	serverIDClientFileID = StorageObject.getStorageServerID(leftFile.getID());
	        	serverIDServerFileID = StorageObject.getStorageServerID(rightFile.getID()); 
	        	if (serverIDClientFileID != serverIDServerFileID) {
	        		return false;
	        	}
	        }
	        long leftFileSize = this.getFileSize(leftFile);
	        long rightFileSize = this.getFileSize(rightFile);
	        if (leftFileSize != rightFileSize)
	        {
	            return false;
	        }
	        lis = this.openBufferedInput(leftFile);
	        ris = this.openBufferedInput(rightFile);
	        leftGroup = new byte[65536];
	        rightGroup = new byte[65536];
	        do
	        {
	            int left = lis.read(leftGroup);
	            int right = ris.read(rightGroup);
	            if (left != right)
	            {
	                answer = false;
	                break;
	            }
	            if (!Arrays.equals(leftGroup, rightGroup))
	            {
	                answer = false;
	                break;
	            }
	            // Both reads returned -1 together, so every chunk matched and the files are equal.
	            if (left == -1)
	            {
	                answer = true;
	                break;
	            }
	        } while (true);
        }
        finally
        {
            if (lis != null)
                try
                {
                    lis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            if (ris != null)
                try
                {
                    ris.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return answer;
    }
    /**
     * getFile requires the file to exist; the stream gives raw bytes, header included, with
     * nothing decoded.
     */
    protected InputStream openBufferedInput(StorageObject obj)
            throws StorageException, FileNotFoundException
    {
        File file = getFile(obj);
        return new BufferedInputStream(new FileInputStream(file));
    }
    /**
     * A one-character string has its only char XORed with 0x22; longer strings pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
    		char char_array[] = s.toCharArray();
    	 	if(char_array.length == 1) char_array[0] ^= 0x22;
    		return char_array;
    }
    /**
     * XORs the array in place with a key chosen by position modulo 5, then returns the interned
     * string.
     */
    private static String xorDecode(char[] s) {
    		int c, first;
    		for (c=0, first=s.length; c < first; c++) {
    				switch (c % 5)
    				{
    					case 0: s[c] ^= 0x1c; break;
    					case 1: s[c] ^= 0x6; break;
    					case 2: s[c] ^= 0x5a; break;
    					case 3: s[c] ^= 0x42; break;
    					default: s[c] ^= 0x22; break;
    				}
    		}
    		return new String(s).intern();
    }
    /**
     * Code elsewhere reads these by index, so the order of entries must not change. Static
     * initialisation finishes before any instance exists, so the instance field initialisers above
     * can read this table even though it is declared later.
     */
    private static final String [] encodedStrings = {
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    };
    }
