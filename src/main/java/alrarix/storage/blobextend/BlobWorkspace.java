/*
 * Prepares the files for one extend call. Each storage object is copied, or unpacked when its name
 * matches, into a directory under the BLOB temp path, and its path relative to that directory is
 * kept as a FileEntry. buildParams joins those paths into the parameter map, and scheduleCleanup
 * hands the workspace to a CleanupThread that deletes the work directory. workDir is shared state
 * that every extractObject call overwrites, so it ends up naming the directory of the last object
 * extracted.
 */
package alrarix.storage.blobextend;

import alrarix.common.util.IOUtils;
import alrarix.common.util.StringUtil;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BLOBManager;
import alrarix.storage.server.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class BlobWorkspace
{
	/**
	 * Created only when prepare receives a non-empty array; otherwise it stays null.
	 */
	private Vector entries ;

	private String	tempPath ;
	private File	workDir ;

	private static final String[] strings;

	static
    {
        strings = (new String[] {
            decrypt (toChars ("")), decrypt (toChars ("")), decrypt (toChars ("")), decrypt (toChars (""))
        });
    }

	public BlobWorkspace (StorageObject[] sos)
    {
        // tempPath has to be set before prepare runs, because extractObject builds every directory
        // under it.
        tempPath = BLOBManager.getInstance () .getTempPath () ;

		workDir	= null ;

		prepare (sos) ;
	}

	public void prepare (StorageObject[] sos)
	{
		String				path ;

		if	(sos == null || sos.length < 1)
			return ;

		entries	= new Vector () ;

		// An object is added only when StringUtil.isNotNull accepts the path that extractObject
		// returned, so entries can hold fewer items than sos.
		for (int i = 0, len = sos.length ; i < len ; i++)
			if	(StringUtil.isNotNull (path = extractObject (sos[i])))
				addEntry (sos[i].getFileName (), path) ;
	}

	public void	addEntry (String name, String path)
	{
		addEntry (new FileEntry (name, path)) ;
	}

	public void addEntry (FileEntry fileEntry)
	{
		entries.add (fileEntry) ;
	}

	public void	addEntries (FileEntry[] fileEntries)
	{
		if (fileEntries == null || fileEntries.length < 1)
			return ;

		for (int i = 0 ; i < fileEntries.length ; i++)
			addEntry (fileEntries[i]) ;
	}

	public FileEntry	getEntry (int idx)
	{
		return (FileEntry)entries.get (idx) ;
	}

	// Ant Build가 필요로 하는 파라미터들을 매핑해서 돌려줌
	public HashMap	buildParams (HashMap mParameter)
		throws	Exception
	{
		// Paths are joined with single spaces, so entries docs/a.pdf and img/b give "docs/a.pdf
		// img/b". The map passed in is modified and returned, not copied.
		int				len ;
		StringBuffer	sbFiles ;
		boolean				first ;

		// With no entries the map comes back unchanged and workDir is never read.
		if	(entries.size () < 1)		// 작업 대상이 없으면
			return mParameter ;

		len		= entries.size () ;
		sbFiles	= new StringBuffer () ;
		first		= true ;

		for	(int i = 0 ; i < len ; i++)
		{
			if	(first == false)
				sbFiles.append (" ") ;

			sbFiles.append (getEntry (i) .getPath ()) ;
			first = false ;
		}

		mParameter.put (strings[0], sbFiles.toString ()) ;
		mParameter.put (strings[1], workDir.getAbsolutePath ()) ;

		return mParameter ;
	}

	public String	extractObject (StorageObject so)
	{
		File		file ;
		String		fileName ;
		String		extractPath	= "" ;
		String		filePath	;
		String		moduleName ;
		String		extractFullPath ;

		try
		{
			fileName		= so.getFileName () ;
			extractPath		= so.getFileHeaderItem (BLOBManager.EXTENDED_BLOB_TARGET_PATH) ;
			file			= null ;

			moduleName	= so.getFileHeaderItem (BLOBManager.EXTENDED_BLOB_MODULE_NAME) ;
			// Each call replaces workDir with tempPath plus moduleName, and checkInside rejects a
			// module name that resolves outside tempPath.
			workDir		= new File (tempPath + File.separator + moduleName) ;		
			checkInside (new File (tempPath + File.separator), workDir) ;
			if	(workDir.exists () == false)
				workDir.mkdirs () ;

			// extractPath stays relative to workDir and becomes the returned entry path; for
			// example, target path docs and file a.pdf give docs, File.separator, a.pdf.
			extractFullPath	= workDir.getAbsolutePath () + File.separator + extractPath ;
			file			= new File (extractFullPath) ;
			// These checks stop the header's target path from resolving outside workDir and stop
			// the file name from resolving outside the extraction directory. A failure throws
			// IOException, which this method prints before returning an empty path.
			checkInside (workDir, file) ;
			checkInside (file, new File (extractFullPath + File.separator + fileName)) ;
			if	(file.exists () == false)
				file.mkdirs () ;

			// A StorageException from this lookup or from the header reads ends the method without
			// printing anything.
			filePath = FileManager.getInstance () .getFile (so) .getAbsolutePath () ;

			// The match has to start after the first character, because index 0 fails the > 0
			// test. On a match the file is unpacked into the extraction directory and the returned
			// path ends in strings[2] instead of the file name; in both cases the file itself is
			// also copied there.
			if	(fileName.toLowerCase () .indexOf (strings[3]) > 0)
			{
				IOUtils.unZip (filePath, extractFullPath) ;
				extractPath += File.separator + strings[2] ;
			}
			else
				extractPath += File.separator + fileName ;

			IOUtils.fileCopier (filePath, extractFullPath + File.separator + fileName) ;
		}
		catch	(StorageException se)
		{
			return "" ;
		}
		catch (IOException ie)
		{
			ie.printStackTrace () ;
			return "" ;
		}

        return StringUtil.replace (extractPath, "", "") ;
	}

	public void scheduleCleanup ()
		throws	Exception
	{
		new CleanupThread (this) .start () ;
	}

	/**
	 * Static accessor that CleanupThread uses to find the directory to delete.
	 */
	static File	getWorkDir (BlobWorkspace blobWorkspace)
	{
		return blobWorkspace.workDir ;
	}

	// 대상 경로가 기준 디렉터리 안에 있는지 확인
	private static void	checkInside (File base, File target)
		throws	IOException
	{
		// Canonical paths resolve ".." segments before the prefix comparison.
		String	basePath	= base.getCanonicalPath () ;
		String	targetPath	= target.getCanonicalPath () ;

		if	(basePath.endsWith (File.separator) == false)
			basePath += File.separator ;

		// Appending a separator to the target lets the base itself pass but rejects siblings that
		// share a prefix: with base /tmp/w/, target /tmp/w passes as /tmp/w/, while /tmp/wx fails
		// as /tmp/wx/.
		if	((targetPath + File.separator) .startsWith (basePath) == false)
			throw new IOException (target.getPath ()) ;
	}

	/**
	 * A one-character input is XORed with '\001' before decrypt processes it.
	 */
	private static char[] toChars(String str)
    {
        char chars[] = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= '\001';
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, and the resulting string
     * is interned.
     */
    private static String decrypt(char chars[])
    {
        int len = chars.length;
        for(int j = 0; (len = len) > j; j++)
        {
            int idx = j;
            char c = chars[idx];
            switch(j % 5)
            {
            case 0: // '\0'
            default:
                c ^= 'l';
                break;

            case 1: // '\001'
                c ^= 'g';
                break;

            case 2: // '\002'
                c ^= '(';
                break;

            case 3: // '\003'
                c ^= 'L';
                break;

            case 4: // '\004'
                c ^= '\001';
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
}
