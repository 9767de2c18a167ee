/*
 * Implements the RIStorage interface over HTTP by turning each call into a request to a remote
 * servlet at a fixed host and port. Most calls stamp this proxy's session ID onto the
 * StorageObject and ask it for a URL naming a servlet method. The request is then either handed,
 * unexecuted, to a data-transfer object, or run through HttpCallMethod with the result cast to the
 * expected type. Uploads first send a HEAD request to a routing URL so that a 501 reply can send
 * them to another host and port named in the response headers. All instances share one static
 * pooled connection manager, and their messages and header names come from a static table built at
 * class load. Several interface operations are not served over HTTP and throw RemoteException
 * instead.
 */
package alrarix.storage.httpclient;

import alrarix.blues.IDataTransfer;
import alrarix.storage.BLOBEntryInfo;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;
import alrarix.storage.blobextend.BlobExtender;
import alrarix.storage.server.RIStorage;
import alrarix.storage.servlet.StorageServletConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;

public class HttpStorageProxy implements RIStorage{
    /**
     * Shared by every instance, so all proxies draw connections from one pool; each request must
     * call releaseConnection to return its connection to the pool.
     */
    protected static MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    /**
     * Built per instance around the shared manager in the constructor; it is passed to every
     * transfer and call object this proxy creates.
     */
    protected HttpClient m_httpClient;

    private String m_szHostName = "";
    private int m_nPort = 0;
    private String m_szProtocol = "";
    private String m_szSessionID = "";

    /**
     * Built during static initialisation by running each literal through prepareChars and then
     * decodeString. Index 0 is the message for operations not served over HTTP, 1 is passed to
     * every getCustomURL call, 3 is the message of wrapped UnexpectedExceptions, 4 and 5 name the
     * port and host response headers read after a 501, and 6 and 7 are printed in the routing
     * messages.
     */
    static private final String[] encodedStrings = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
        };

    /**
     * The session ID is not set here; callers use setSessionID before any request that needs one,
     * because each request copies the current value into its StorageObject.
     */
    public HttpStorageProxy(String hostName, int port) {
        m_szHostName = hostName;
        m_nPort = port;
        m_httpClient = new HttpClient(connectionManager);
    }

    /**
     * ServiceID is not declared in this class, so it resolves to the constant from the RIStorage
     * interface.
     */
    public long getServiceID()
    {
        return ServiceID;
    }

    public String getSessionID()
    {
        return m_szSessionID;
    }

    /**
     * Changing the ID affects only requests built after the call, since the value is copied into
     * each StorageObject as its URL is built.
     */
    public void setSessionID(String i_szSessionID)
    {
        m_szSessionID = i_szSessionID;
    }

    /**
     * Puts a file to BLOBServlet
     */
    public IDataTransfer put(File localFile, Object storageObj) throws RemoteException{
        // A storageObj that is not a StorageObject throws ClassCastException here, before the try,
        // so it is not wrapped in UnexpectedException.
        StorageObject o = (StorageObject)storageObj;
        o.setSessionID(m_szSessionID);
        String szChangedHostName = m_szHostName;
        int nChangedPort = m_nPort;
        try {
            // Routing probe: a HEAD request to the route servlet for this object ID finds out
            // which host should receive the upload, so the body is not sent to the wrong server.
            HeadMethod method = new HeadMethod(StorageObject.getRouteServletURL(m_szHostName, m_nPort, m_szSessionID, o.getID()));
            try {
                m_httpClient.executeMethod(method);
                // 501 means the object is served by another host
                if (method.getStatusCode() == 501) {
                    // The host header alone decides whether to redirect. If it is present but the
                    // port header is missing, getResponseHeader returns null and the
                    // NullPointerException is wrapped by the catch below, as is a
                    // NumberFormatException from a non-numeric port.
                    if (method.getResponseHeader(encodedStrings[5]) != null){
                        szChangedHostName = method.getResponseHeader(encodedStrings[5]).getValue();
                        nChangedPort = Integer.parseInt(method.getResponseHeader(encodedStrings[4]).getValue());
                        System.out.println(szChangedHostName + encodedStrings[6] + nChangedPort);
                    }
                    else {
                        System.out.println(encodedStrings[7]);
                    }
                }
            }
            finally {
                // The probe's connection goes back to the pool before the upload request is built,
                // so the upload can draw its own connection from the same pool.
                method.releaseConnection();
            }

            // Uses the redirected host and port when the probe returned 501 with a host header,
            // and otherwise this proxy's own host and port. No upload is sent here; the POST is
            // only prepared for the transfer object.
            MultipartPostMethod putMethod = new MultipartPostMethod(o.getCustomURL(szChangedHostName, nChangedPort, StorageObject.BLOB_SERVLET_PUT_METHOD, true, encodedStrings[1], o.getFileName(), o.getFileHeader()));
            return new HttpPutDataTransfer(m_httpClient, localFile, putMethod);
        }
        catch (Exception e) {
            // Any failure, including from the HEAD request or from URL building, reaches the
            // caller as an UnexpectedException with the original as its cause.
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    /**
     * Same routing probe as the file upload, but a 501 without a host header is silently ignored
     * rather than logged, and the stream, its length and the checksum flag go to the transfer
     * object.
     */
    public IDataTransfer put(InputStream inputStream, long streamLength, boolean needChecksum, Object storageObj) throws RemoteException{
        StorageObject o = (StorageObject)storageObj;
        o.setSessionID(m_szSessionID);
        String szChangedHostName = m_szHostName;
        int nChangedPort = m_nPort;
        HeadMethod method = new HeadMethod(StorageObject.getRouteServletURL(m_szHostName, m_nPort, m_szSessionID, o.getID()));
        try {
            m_httpClient.executeMethod(method);
            if (method.getStatusCode() == 501 && method.getResponseHeader(encodedStrings[5]) != null) {
                szChangedHostName = method.getResponseHeader(encodedStrings[5]).getValue();
                nChangedPort = Integer.parseInt(method.getResponseHeader(encodedStrings[4]).getValue());
                System.out.println(szChangedHostName + encodedStrings[6] + nChangedPort);
            }

            MultipartPostMethod putMethod = new MultipartPostMethod(o.getCustomURL(szChangedHostName, nChangedPort, StorageObject.BLOB_SERVLET_PUT_METHOD, true, encodedStrings[1], o.getFileName(), o.getFileHeader()));
            return new HttpPutDataTransfer(m_httpClient, inputStream, streamLength, needChecksum, putMethod);
        }
        catch (Exception e) {
            throw new UnexpectedException(encodedStrings[3], e);
        }
        finally {
            // Runs on both success and failure, after the transfer object has been built, so the
            // probe connection is always returned to the pool.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Gets a file from BLOBServlet
     */
    public IDataTransfer get(File file, Object storageObj) throws RemoteException{
        try {
            StorageObject o = (StorageObject)storageObj;
            o.setSessionID(m_szSessionID);
            // Downloads always go to this proxy's own host and port; no routing probe is made for
            // reads.
            GetMethod method = new GetMethod(o.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_METHOD, true, encodedStrings[1], o.getFileName(), o.getFileHeader()));
            return new HttpGetDataTransfer(m_httpClient, file, method);
        }
        catch (Exception e) {
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    /**
     * The caller supplies the full request URI, so no session ID is attached and no StorageObject
     * is involved.
     */
    public IDataTransfer get(String szMethodName, File localFile) throws RemoteException{
        try {
            GetMethod method = new GetMethod(szMethodName);
            return new HttpGetDataTransfer(m_httpClient, localFile, method);
        }
        catch (Exception e) {
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    public IDataTransfer get(OutputStream outStream, boolean needChecksum, Object storageObj) throws RemoteException{
        try {
            StorageObject o = (StorageObject)storageObj;
            o.setSessionID(m_szSessionID);
            GetMethod method = new GetMethod(o.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_METHOD, true, encodedStrings[1], o.getFileName(), o.getFileHeader()));
            return new HttpGetDataTransfer(m_httpClient, outStream, needChecksum, method);
        }
        catch (Exception e) {
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    /**
     * Runs locally through the BlobExtender singleton, with no HTTP request; any exception is
     * rewrapped as UnexpectedException.
     */
    public boolean putBLOBExtend(StorageObject[] extendList) throws RemoteException {
        try {
            return BlobExtender.getInstance().extend(extendList);
        }
        catch (Exception e) {
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    /**
     * Always returns a new zero-length array, never null.
     */
    public SSInfo[] getSSInformations() throws RemoteException{
        return new SSInfo[0];
    }

    /**
     * Makes a copy of the object.
     */
    public StorageObject copy(StorageObject object) throws RemoteException, StorageException {
        return copy(object, false);
    }

    /**
     * With i_bPdfCopy true, a header item is added to the object's own file header before the URL
     * is built, so the flag stays in that object's header after the call.
     */
    public StorageObject copy(StorageObject object, boolean i_bPdfCopy) throws RemoteException, StorageException {
        object.setSessionID(m_szSessionID);
        if (i_bPdfCopy) {
            object.addFileHeaderItem(StorageServletConstants.METHOD_PARAM_PDF_COPY, encodedStrings[2]);
        }
        String copyURL = object.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_COPY_METHOD, true, encodedStrings[1], object.getFileName(), object.getFileHeader());
        HttpMethod httpMethod = new GetMethod(copyURL);
        try {
            // HttpCallMethod runs the request and returns an object that is cast to StorageObject;
            // the finally block releases the connection whether the call returns or throws.
            return (StorageObject)new HttpCallMethod(object, StorageObject.BLOB_SERVLET_COPY_METHOD, m_httpClient, httpMethod).execute();
        }
        finally {
            httpMethod.releaseConnection();
        }
    }

    /**
     *
     * @param obj StorageObject
     * @param nNewStatus int
     * @return boolean
     * @throws RemoteException
     * @throws StorageException
     */
    public boolean changeFileStatus(StorageObject obj, int nNewStatus) throws RemoteException, StorageException{

        obj.setSessionID(m_szSessionID);
        Properties header = new Properties();
        // A fresh Properties is used in place of the object's file header, so the URL carries only
        // the new status; for example, nNewStatus 3 is sent as the string "3".
        header.put(StorageServletConstants.METHOD_PARAM_NEW_FILE_STATUS, String.valueOf(nNewStatus));
        String changeStatusURL = obj.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD, true, encodedStrings[1], obj.getFileName(), header);
        GetMethod httpMethod = new GetMethod(changeStatusURL);
        return ((Boolean) new HttpCallMethod(obj, StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD, m_httpClient, httpMethod).execute()).booleanValue();
    }

    /**
     *
     * @param localFile File
     * @param i_szFileName Object
     * @return IDataTransfer
     * @throws RemoteException
     */
    public IDataTransfer getSystemFile(File localFile, Object i_szFileName) throws RemoteException {
        try {
            // System files are addressed by name alone, so a new StorageObject of TYPE_SYSTEM is
            // built instead of taking one from the caller.
            StorageObject o = new StorageObject(StorageObject.TYPE_SYSTEM);
            // A name that is not a String throws ClassCastException here; it is printed and
            // rethrown wrapped, like any other failure in this method.
            o.setFileName((String)i_szFileName);
            o.setSessionID(m_szSessionID);
            GetMethod method = new GetMethod(o.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD, true, encodedStrings[1], o.getFileName(), o.getFileHeader()));
            return new HttpGetDataTransfer(m_httpClient, localFile, method);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new UnexpectedException(encodedStrings[3], e);
        }
    }

    /**
     * The result comes back as an Integer and is unboxed, so the call fails with a cast exception
     * if the servlet returns another type.
     */
    public int getHeaderSize(StorageObject oFile) throws RemoteException, StorageException {
        oFile.setSessionID(m_szSessionID);
        String headerURL = oFile.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_HEADER_SIZE_METHOD, true, encodedStrings[1], oFile.getFileName(), oFile.getFileHeader());
        GetMethod httpMethod = new GetMethod(headerURL);
        return ((Integer)new HttpCallMethod(oFile, StorageObject.BLOB_SERVLET_GET_HEADER_SIZE_METHOD, m_httpClient, httpMethod).execute()).intValue();
    }

    /**
     * Asks the servlet for the file size through its file-size method; the result must be a Long.
     */
    public long getFileSize(StorageObject oFile) throws RemoteException, StorageException {
        oFile.setSessionID(m_szSessionID);
        String sizeURL = oFile.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_FILE_SIZE_METHOD, true, encodedStrings[1], oFile.getFileName(), oFile.getFileHeader());
        GetMethod httpMethod = new GetMethod(sizeURL);
        return ((Long)new HttpCallMethod(oFile, StorageObject.BLOB_SERVLET_GET_FILE_SIZE_METHOD, m_httpClient, httpMethod).execute()).longValue();

    }

    /**
     * Same shape as getFileSize but names the servlet's fast file-size method; the result must
     * also be a Long.
     */
    public long getFileSizeFast(StorageObject oFile) throws RemoteException, StorageException {
        oFile.setSessionID(m_szSessionID);
        String sizeURL = oFile.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD, true, encodedStrings[1], oFile.getFileName(), oFile.getFileHeader());
        GetMethod httpMethod = new GetMethod(sizeURL);
        return ((Long)new HttpCallMethod(oFile, StorageObject.BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD, m_httpClient, httpMethod).execute()).longValue();
    }

    public String getFilePath(StorageObject oFile) throws RemoteException, StorageException{
        oFile.setSessionID(m_szSessionID);
        String pathURL = oFile.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_GET_FILE_PATH_METHOD, true, encodedStrings[1], oFile.getFileName(), oFile.getFileHeader());
        GetMethod httpMethod = new GetMethod(pathURL);
        return (String)new HttpCallMethod(oFile, StorageObject.BLOB_SERVLET_GET_FILE_PATH_METHOD, m_httpClient, httpMethod).execute();
    }

    /**
     * Copying to a path is not available over HTTP and always throws RemoteException with the
     * message at index 0.
     */
    public boolean copy(StorageObject src, String desPath) throws RemoteException, StorageException{
           throw new RemoteException(encodedStrings[0]);
   }

    /**
     * Removes a file from BLOBServlet
     */
    public boolean remove(StorageObject object) throws RemoteException, StorageException{
        object.setSessionID(m_szSessionID);
        String removeURL = object.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_REMOVE_METHOD, true, encodedStrings[1], object.getFileName(), object.getFileHeader());
        GetMethod httpMethod = new GetMethod(removeURL);
        return ((Boolean) new HttpCallMethod(object, StorageObject.BLOB_SERVLET_REMOVE_METHOD, m_httpClient, httpMethod).execute()).booleanValue();
    }

    /**
     * Builds exactly the same remove URL and call as remove(StorageObject) and returns its Boolean
     * result.
     */
    public boolean SecureDelete(StorageObject object) throws RemoteException, StorageException{
        object.setSessionID(m_szSessionID);
        String removeURL = object.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_REMOVE_METHOD, true, encodedStrings[1], object.getFileName(), object.getFileHeader());
        GetMethod httpMethod = new GetMethod(removeURL);
        return ((Boolean) new HttpCallMethod(object, StorageObject.BLOB_SERVLET_REMOVE_METHOD, m_httpClient, httpMethod).execute()).booleanValue();   
    }
    /**
     *
     * @param obj StorageObject
     * @param bPdfRemove boolean
     * @return boolean
     * @throws RemoteException
     * @throws StorageException
     */
    public boolean remove(StorageObject obj, boolean bPdfRemove) throws RemoteException, StorageException{
        // With bPdfRemove false this delegates to the plain remove; otherwise it names the
        // PDF-remove servlet method.
        if(!bPdfRemove)
            return remove(obj);

        obj.setSessionID(m_szSessionID);
        String removeURL = obj.getCustomURL(m_szHostName, m_nPort, StorageObject.BLOB_SERVLET_REMOVE_PDF_METHOD, true, encodedStrings[1], obj.getFileName(), obj.getFileHeader());
        GetMethod httpMethod = new GetMethod(removeURL);
        return ((Boolean) new HttpCallMethod(obj, StorageObject.BLOB_SERVLET_REMOVE_PDF_METHOD, m_httpClient, httpMethod).execute()).booleanValue();
    }

    /**
     * This and the following stubs, up to test3, reject the call by throwing RemoteException with
     * the message at index 0.
     */
    public long[] getFileInfo(StorageObject oper) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }

    public long[] getFileInfo(String szPath) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }

    /**
     * Always reports server ID 0.
     */
    public int getServerID() throws RemoteException {
       return 0;
   }

    public StorageObject putLocalStorage(StorageObject o, String filename, boolean removeSource) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }

   public void move(StorageObject src, StorageObject dest) throws RemoteException, StorageException {
           throw new RemoteException(encodedStrings[0]);
   }


   public boolean renameDirectory(StorageObject oper, StorageObject destination) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }


   public ArrayList getBlobEntry(boolean bExternal, boolean bWrite) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }


   public BLOBEntryInfo getBlobEntry(String szPath, boolean bExternal, boolean bWrite) throws RemoteException, StorageException {
        throw new RemoteException(encodedStrings[0]);
   }


   public boolean setBlobEntry(ArrayList blobEntryInfos, boolean bSync) throws RemoteException, StorageException {
           throw new RemoteException(encodedStrings[0]);
 }

   public String checkBlobPathAvailable(String szBlobPath) throws RemoteException, StorageException {
       throw new RemoteException(encodedStrings[0]);
   }


    public Properties getHeader(StorageObject object) throws RemoteException, StorageException {
        throw new RemoteException(encodedStrings[0]);
    }


    public InputStream getInputStream(StorageObject object) throws IOException, StorageException, GeneralSecurityException {
        throw new RemoteException(encodedStrings[0]);
    }


    public String test1(int a, boolean b, double c) throws RemoteException {
        throw new RemoteException(encodedStrings[0]);
    }

    public int test2(String s) throws RemoteException {
        throw new RemoteException(encodedStrings[0]);
    }

    public void test3() throws RemoteException {
        throw new RemoteException(encodedStrings[0]);
    }

/**
 * Only a one-character input is changed, by XOR with 'y'; any other length passes through
 * unchanged before decodeString runs.
 */
private static char[] prepareChars(String s){
		char[] chars = s.toCharArray();
		if (chars.length == 1) chars[0] ^= 'y';
		return chars;  
}

/**
 * Decodes in place: each character is XORed with one of five key characters chosen by its index
 * modulo 5, so indexes 0, 5, 10 share the first key and indexes 4, 9 use the default 'y'. The
 * input array is overwritten.
 */
private static String decodeString(char[] chars){
		int i=0, n=chars.length;
		while (i < n) {
 			char v = chars[i];
 			char k;
		switch (i++ % 5){
 			case 0:
      				k = '"';
      				break;
    			case 1:
      				k = '}';
      				break;
    			case 2:
      				k = 'I';
      				break;
    			case 3:
      				k = 'q';
      				break;
    			default:
      				k = 'y';
  		}
    		// i has already been incremented by the switch, so i-1 is the index just read.
    		chars[i-1] = (char) (v ^ k);
	}
		// Interning returns the canonical String instance for this text, so equal decoded strings
		// share one object.
		return new String(chars).intern();
}

}
