/*
 * Answers a GET with the total byte size of a list of stored objects, written as a plain decimal
 * number. The list comes from the path info or the KEY parameter; each entry holds a path, a type
 * and an optional start page. Local objects are measured with their header length, their file
 * length or, for TIFF pages, FileDownload.readPageInfo, so the size matches what a download would
 * send. Entries held by other servers are grouped by server ID, and one request per server goes to
 * that server's copy of this servlet; each reply is added to the total.
 */
package alrarix.storage.servlet;

import alrarix.common.util.HttpUtils;
import alrarix.common.util.StringUtil;
import alrarix.common.util.Utils;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.storage.StorageObject;
import alrarix.storage.server.FileManager;
import alrarix.storage.server.SSInfoList;
import alrarix.util.image.tiff.TIFF;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileSizerServlet extends HttpServlet
{
	/**
	 * The logger name is read from a system property, with a default; both the property name and
	 * the default come from the helper pair.
	 */
	public static final String s_LoggerName = System.getProperty(charsToString(stringToChars("")), charsToString(stringToChars("")));
	static Logger logger = LoggerFactory.getLogger(s_LoggerName);


	/**
	 * Name of the query parameter read when the request has no path info.
	 */
	public static final String KEY = charsToString(stringToChars(""));

	public static final String DELIM = "";
	public static final String DELIM1 = "";

	/**
	 * Debug prefixes, the error-ID header name, the reply content type, and the protocol and path
	 * prefix of remote requests.
	 */
	private static final String[] strings;

	static
	{
		String[] ss = new String[6];

		ss[0] = charsToString(stringToChars(""));
		ss[1] = charsToString(stringToChars(""));
		ss[2] = charsToString(stringToChars(""));
		ss[3] = charsToString(stringToChars(""));
		ss[4] = charsToString(stringToChars(""));
		ss[5] = charsToString(stringToChars(""));
		strings = ss;
	}

	public FileSizerServlet()
	{
		super();
	}

	public void init()	throws ServletException
	{

	}

	/**
	 * Sizes local entries first and collects remote entries into per-server lists, then queries
	 * each remote server. On a number-parse or storage failure it sends a 500 with an error-ID
	 * header where one is known.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Vector vtFileList = new Vector();
		Hashtable<Integer, StringBuffer> htRemoteFileList = new Hashtable<Integer, StringBuffer>();
		int iRemoteServerID = 0;
		long lByteSize = 0;
		logger.debug(strings[3] + request.getPathInfo());
		logger.debug(strings[5] + request.getQueryString());

		String datastream = null;
		String pathInfo = request.getPathInfo();
		// Path info takes precedence, and only its first token is used as the list.
		if (pathInfo == null)
			datastream = request.getParameter(KEY);
		else
			datastream = new StringTokenizer(pathInfo, DELIM, false).nextToken();

		StringTokenizer fileStrings = new StringTokenizer(datastream, DELIM, false);

		String filePath = null;
		String fileName = null;
		long fileId = 0;
		int fileType = 0;
		int errID = 0;
		java.util.Properties fileHeader = null;
		StorageObject storageobject = null;
		StringTokenizer fileInfos = null;
		int remoteServerID = 0;
		StringBuffer remoteObjectList = null;
		String startPage = null;

		try
		{
			while (fileStrings.hasMoreElements())
			{
				String fileString = fileStrings.nextToken();
				fileInfos = new StringTokenizer(fileString, DELIM1, false);
				filePath = fileInfos.nextToken();
				if (filePath != null)
					filePath = decode(StringUtil.replace(filePath, StorageObject.URL_FILE_SEPARATOR, File.separator));
				fileName = StorageURL.getPrimaryProperty(filePath);
				// The primary property must be a numeric object ID; anything else throws
				// NumberFormatException, which is reported as FILE_NOT_FOUND.
				fileId = Long.parseLong(fileName);
				// The type is parsed as a byte, so a value outside -128..127 also ends in the
				// NumberFormatException branch.
				fileType = Byte.parseByte(fileInfos.nextToken());
				if (fileInfos.hasMoreElements())
					startPage = fileInfos.nextToken();
				else
					startPage = null;
				remoteServerID = StorageObject.getStorageServerID(fileId);
				//check if there is local file
				if (remoteServerID <= 0 || remoteServerID == FileManager.getInstance().getServerID())
				{
					long fileByteSize = 0;
					storageobject = new StorageObject(fileId, (byte)fileType);
					fileHeader = StorageURL.getAdditionalProperties(filePath);
					storageobject.addFileHeader(fileHeader);
					storageobject.setPage(startPage);
					int headersize = FileManager.getInstance().getHeaderSize(storageobject);
					storageobject.setFileHeaderSize(headersize);
					// The length from the header is used only when a header exists, headers are
					// enabled and no page was requested; otherwise the size stays 0 and is taken
					// from the file below.
					if ((headersize > 0) && (StorageObject.withFileHeader()) && (!storageobject.isTiffPage()))
					{
						fileHeader = FileManager.getInstance().getHeader(storageobject);
						storageobject.addFileHeader(fileHeader);
						fileByteSize = storageobject.getFileLength();
					}
					if (fileByteSize <= 0)
					{
						if (!storageobject.isTiffPage())
						{
							fileByteSize = FileManager.getInstance().getFile(storageobject).length();
						}
						else
						{
							storageobject.setPage(startPage);
							File mediafile = FileManager.getInstance().getFile(storageobject);
							// Opened read-only and closed in the finally, even if parsing the TIFF
							// fails.
							RandomAccessFile fileref = new RandomAccessFile(mediafile, "r");
							try
							{
								TIFF tiff = new TIFF(storageobject.getFileHeaderSize());
								tiff.readStructure(fileref);
								// The same calculation that sets Content-Length in
								// FileDownload.putTiff, so the reported size matches the download.
								fileByteSize = FileDownload.readPageInfo(
									tiff, storageobject, fileref);
							}
							finally
							{
								fileref.close();
							}
						}
					}
					lByteSize += fileByteSize;
				}
				else
				{
					// Each remote server gets one buffer of entries in the form id, type and
					// optional page, each field followed by DELIM1. For example, two objects on
					// server 3 end up in one buffer and cost one request.
					remoteObjectList = htRemoteFileList.get(new Integer(remoteServerID));
					if (remoteObjectList == null)
					{
						if (startPage == null)
							remoteObjectList = new StringBuffer(
									Long.toString(fileId) +
								DELIM1 + Byte.toString((byte)fileType)
									+ DELIM1);
						else
							remoteObjectList = new StringBuffer(
									Long.toString(fileId) +
								DELIM1 + Byte.toString((byte)fileType)
									+ DELIM1 + startPage
									+ DELIM1);
						htRemoteFileList.put(new Integer(remoteServerID), remoteObjectList);
					}
					else
					{
						if (startPage == null)
							remoteObjectList.append(
									Long.toString(fileId) +
								DELIM1 + Byte.toString((byte)fileType)
									+ DELIM1);
						else
							remoteObjectList.append(
									Long.toString(fileId) +
								DELIM1 + Byte.toString((byte)fileType)
									+ DELIM1 + startPage
									+ DELIM1);
					}
				}
			}
			// Remote servers are asked only after every local entry has been sized; a failure on
			// any of them is thrown as a StorageException.
			Enumeration serverIds = htRemoteFileList.keys();
			while (serverIds.hasMoreElements())
			{
				iRemoteServerID = ((Integer) serverIds.nextElement()).intValue();
				String fileList = htRemoteFileList.get(new Integer(iRemoteServerID)).toString();
				lByteSize += requestFileSizerServlet(
					SSInfoList.getInstance().get(iRemoteServerID),
					fileList);
			}
		}
		catch (NumberFormatException e)
		{
			errID = StorageMsgID.FILE_NOT_FOUND;
			response.setHeader(strings[2], Integer.toString(errID));
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utils.toString(e));
		}
		catch (StorageException e)
		{
			errID = e.getERROR_ID();
			if (errID != 0)
				response.setHeader(strings[2], Integer.toString(errID));
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utils.toString(e));
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utils.toString(e));
		}
		PrintWriter writer = response.getWriter();
		response.setContentType(strings[4]);
		// The total is printed as decimal text, the format that requestFileSizerServlet reads back
		// with readLine and parseLong.
		writer.print(lByteSize);
	}

	/**
	 * Builds the URL from a fixed protocol, the server's host and servlet port, and a fixed path
	 * prefix followed by the entry list. The first line of the reply is parsed as the byte count.
	 * Any failure, including a bad number, is wrapped in a StorageException.
	 */
	private long requestFileSizerServlet(SSInfo serverInfo, String fileList) throws StorageException
	{
		String hostname = serverInfo.getHostName();
		long byteSize = 0;
		try
		{
			URL url = new URL(strings[1], hostname, serverInfo.getServletPort(), strings[0] + fileList);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
			String strval = in.readLine();
			byteSize = Long.parseLong(strval);
			in.close();
		}
		catch (Exception e)
		{
			throw new StorageException(e);
		}
		return byteSize;
	}

	public static String decode(String str)
	{
		// Decoding is left to HttpUtils.parseName with a new, empty buffer.
		str = HttpUtils.parseName(str, new StringBuffer());
		return str;
	}

	public void destroy()
	{
	}

	/**
	 * Only a one-character string is changed: its char is XORed with a fixed constant.
	 */
	private static char[] stringToChars(String str)
	{
		char[] charsout = str.toCharArray();
		if (charsout.length == 1) charsout[0] = (char)(charsout[0] ^ 0x1b);
		return charsout;
	}

	/**
	 * XORs each char in place with one of five constants chosen by its index modulo 5, then
	 * returns the interned string.
	 */
	private static String charsToString(char[] arrayin)
	{
		for (int i = 0; i < arrayin.length; i++)
			arrayin[i] = (char)(arrayin[i] ^ (i%5==0?0x24:i%5==1?0x78:i%5==2?0x13:i%5==3?0x38:0x1b));
		return new String(arrayin).intern();
	}

}
