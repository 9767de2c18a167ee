/*
 * Sends a stored object to an HTTP response, either as the whole stored file or as a TIFF rebuilt
 * from selected pages. doFileDownload picks the storage server from the object ID and sets the
 * content type and headers. It then streams the file through RIStorage.get, or hands a TIFF page
 * request to putTiff. readPageInfo computes the exact byte length that putTiff writes, and
 * FileSizerServlet calls it to report the same size. The request and response fields are set by
 * the constructors or initialize, but the download methods use the response passed to them.
 */
package alrarix.storage.servlet;

import alrarix.common.util.MimeType;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.util.image.tiff.TIFF;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class FileDownload
{
	/**
	 * The logger name is built by the same charsToString/stringToChars pair as the strings table.
	 */
	public static Logger logger = LoggerFactory.getLogger(charsToString(stringToChars("")));


	protected HttpServletRequest m_Request;
	protected HttpServletResponse m_Response;
	/**
	 * Header names, header value prefixes and an error message prefix for doFileDownload, built
	 * once when the class loads.
	 */
	private static final String[] strings;

	static
	{
		String[] ss = new String[8];

		ss[0] = charsToString(stringToChars(""));
		ss[1] = charsToString(stringToChars(""));
		ss[2] = charsToString(stringToChars(""));
		ss[3] = charsToString(stringToChars(""));
		ss[4] = charsToString(stringToChars(""));
		ss[5] = charsToString(stringToChars(""));
		ss[6] = charsToString(stringToChars(""));
		ss[7] = charsToString(stringToChars(""));
		strings = ss;
	}

	public FileDownload()
	{
		// Leaves both fields null until initialize is called.
		this(null, null);
	}

	public FileDownload(PageContext pageContext)
	{
		this((HttpServletRequest) pageContext.getRequest(), (HttpServletResponse) pageContext.getResponse());
	}

	public FileDownload(HttpServletRequest request, HttpServletResponse response)
	{
		m_Request = request;
		m_Response = response;
	}

	/**
	 * Rebinds the same instance to the request and response of another page.
	 */
	public void initialize(PageContext pageContext)
	{
		m_Request = (HttpServletRequest) pageContext.getRequest();

		m_Response = (HttpServletResponse) pageContext.getResponse();
	}

	public void doFileDownload(HttpServletResponse response, StorageObject storageObject, String contentName, String contentDisposition, boolean forWeb)
			throws IOException, StorageException, GeneralSecurityException
	{
		storageObject.getType();
		long fileLength = storageObject.getFileLength();
		// The server ID comes from the object ID; an ID with no registered server falls back to
		// the default server.
		int serverId = StorageObject.getStorageServerID(storageObject.getID());
		RIStorage riStorage = StorageFactory.getServer(serverId);

		if (riStorage == null)
		{
			riStorage = StorageFactory.getDefaultServer();
		}
		String contentType = MimeType.getContentTypeFor(contentName);

		// A null or empty MIME lookup falls back to a fixed content type.
		if ((contentType == null) || (contentType.length() <= 0))
		{
			contentType = strings[1];
		}
		response.setContentType(contentType);
		// forWeb only chooses which prefix goes before contentName in the same header.
		if (!forWeb)
		{
			response.setHeader(strings[0], strings[2] + contentName);
		}
		else
		{
			response.setHeader(strings[0], strings[4] + contentName);
		}
		// The header size is stored on the object first, because isTiffFormat and putTiff read it
		// back as the offset where file data starts.
		int headerSize = riStorage.getHeaderSize(storageObject);
		storageObject.setFileHeaderSize(headerSize);
		// A length of zero or less on the object means it is unknown, so the server is asked for
		// the file size.
		if (fileLength <= 0L)
			fileLength = riStorage.getFileSize(storageObject);
		// If a page was requested but the data after the header is not TIFF, the page is cleared
		// and a marker header is added, so the whole file is sent instead.
		if ((storageObject.isTiffPage()) && (!TIFF.isTiffFormat(new File(riStorage.getFilePath(storageObject)), storageObject.getFileHeaderSize())))
		{
			storageObject.setPage(null);
			response.addHeader(strings[7], "");
		}
		// Re-checked after the possible setPage(null), so the fallback above ends up in the
		// whole-file branch.
		if (!storageObject.isTiffPage())
		{
			response.addHeader(strings[5], Long.toString(fileLength));
			LogContext.put(strings[3], fileLength);
			try
			{
				OutputStream writer = response.getOutputStream();
				riStorage.get(writer, false, storageObject).isComplete(true);
			}
			catch (Exception exception)
			{
				// Any failure while streaming is rethrown as a StorageException with a message
				// prefix and the original as its cause.
				throw (StorageException) new StorageException(strings[6] + exception.getMessage()).initCause(exception);
			}
		}
		else
			putTiff(storageObject, new File(riStorage.getFilePath(storageObject)), response);
	}

	/**
	 * Sums the bytes putTiff writes: the stream header size, four more bytes, then for each entry
	 * of getPages either the structure size (entry 0) or, for a valid 1-based page, its offset
	 * image data size plus 8. Invalid page numbers add nothing, just as putTiff skips them. For
	 * example, pages {2, 0} give header + 4 + (data of IFD 1 + 8) + structure size.
	 */
	public static int readPageInfo(TIFF tiff, StorageObject storageObject, RandomAccessFile randomAccessFile) throws IOException
	{
		int[] pages = storageObject.getPages();
		int dataSize = tiff.getStreamHeaderSize();
		dataSize += 4;
		for (int i = 0; i < pages.length; i++)
		{
			if (pages[i] == 0)
			{
				dataSize += tiff.getStreamStructureSize();
			}
			else if (tiff.isValidPageNumber(pages[i]))
			{
				tiff.getIFD(pages[i] - 1).readOffsetData(randomAccessFile);
				dataSize += tiff.getIFD(pages[i] - 1).getOffsetImageDataSize();
				dataSize += 8;
			}
		}
		return dataSize;
	}

	public void putTiff(StorageObject storageObject, File file, HttpServletResponse response)
			throws StorageException, IOException
	{
		OutputStream outputStream = response.getOutputStream();
		RandomAccessFile fileref = null;
		try
		{
			// The file is opened at this point, after the response output stream has been
			// obtained.
			fileref = new RandomAccessFile(file, "");
			TIFF tiff = new TIFF(storageObject.getFileHeaderSize());
			tiff.readStructure(fileref);
			int length = readPageInfo(tiff, storageObject, fileref);
			int[] pages = storageObject.getPages();
			// The length from readPageInfo becomes Content-Length, so the writes below must
			// produce exactly that many bytes.
			response.setContentLength(length);
			synchronized (outputStream)
			{
				tiff.writeHeader(outputStream);
				tiff.writePageCount(outputStream);
				// This loop must match readPageInfo branch for branch; if one changes without the
				// other, the declared length no longer matches the body.
				for (int i = 0; i < pages.length; i++)
				{
					if (pages[i] == 0)
					{
						tiff.writeStructure(outputStream);
					}
					else if (tiff.isValidPageNumber(pages[i]))
					{
						// Image data is read from the file one page at a time, just before it is
						// written.
						tiff.getIFD(pages[i] - 1).readImageData(fileref);
						tiff.getIFD(pages[i] - 1).writeOffsetData(outputStream);
						tiff.getIFD(pages[i] - 1).writeImageData(outputStream);
						tiff.writeEndOfPage(pages[i], outputStream);
					}
				}
				outputStream.flush();
			}
		}		
		catch (IOException ioException) 
		{
			ioException.printStackTrace();
			// IOExceptions are printed and rethrown wrapped in a StorageException.
			throw new StorageException(ioException);
		}
		finally
		{
			// Each close has its own try, so a failed file close still lets the response stream be
			// closed.
			try
			{
				if (fileref != null)
				{
					fileref.close();
				}
			}
			catch (IOException ioException) 
			{
				ioException.printStackTrace();
			}
			try
			{
				if (outputStream != null){
					outputStream.close();
				}	
			}
			catch (IOException ioException) 
			{
				ioException.printStackTrace();
			}
		}
	}

	/**
	 * Only a one-character string is changed: its char is XORed with a fixed constant. Longer
	 * strings pass through unchanged.
	 */
	private static char[] stringToChars(String str)
	{
		char[] charsout = str.toCharArray();
		if (charsout.length == 1) charsout[0] = (char)(charsout[0] ^ 0x67);
		return charsout;
	}

	/**
	 * XORs each char in place with one of five constants chosen by its index modulo 5, then
	 * returns the interned string.
	 */
	private static String charsToString(char[] arrayin)
	{
		for (int i = 0; i < arrayin.length; i++)
			arrayin[i] = (char)(arrayin[i] ^ (i%5==0?0xd:i%5==1?0x6f:i%5==2?0x4e:i%5==3?0x3f:0x67));
		return new String(arrayin).intern();
	}
}
