/*
 * Implements MassStorage over WebDAV. connect builds an HttpURL with the user's credentials and
 * opens a WebdavResource, which is kept in resource. Most operations first check resource through
 * ensureConnected and requireResource, then call a WebDAV method on a path that resolvePath builds
 * from basePath and "/" plus the key. Uploads split a path into folder and name, create every
 * folder level with MKCOL, and then PUT. countItems and countRemaining point resource at a
 * directory made from the current date and count its entries.
 */
package alrarix.storage.massstorage.hitachi;

import alrarix.common.util.StringUtil;
import alrarix.storage.massstorage.MassStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;

public class WebdavMassStorage implements MassStorage {
	
    /**
     * Defaults come from literals passed through toChars and xorToString during construction; the
     * three-argument constructor replaces serverUrl, userName and password, but never basePath.
     */
    private String serverUrl = xorToString(
            toChars(""));
    private String basePath = xorToString(
            toChars(
                    ""));
    private String userName = xorToString(
            toChars(""));
    private String password = xorToString(
            toChars(
                    ""));
	
    /**
     * 当前时间目录的日期格式
     */
    protected static String datePattern = xorToString(
            toChars("")) +
            File.separator +
            xorToString(
                    toChars("")) +
            File.separator;
    
    /**
     * Kept after connect so that countItems and countRemaining can re-point resource with
     * setHttpURL.
     */
    private HttpURL httpUrl = null;
    /**
     * A null value means not connected; ensureConnected, requireResource and isConnected all test
     * this field alone.
     */
    private WebdavResource resource = null;

    public WebdavMassStorage(String url, String usr, String pswd) {
		super();
		serverUrl = url;
		userName = usr;
		password = pswd;
	}
    /**
     * Keeps the field defaults; main, testPut and testList use this constructor.
     */
    public WebdavMassStorage() {
    	
    }
	/**
	 * url: 终点服务器路径
	 */
    public String getServerUrl() {
		return serverUrl;
	}

    /**
     * Throws MassStorageException with messages[1] when connect has not produced a resource, or
     * after disconnect.
     */
    public void ensureConnected() throws MassStorageException {
        if (resource == null)
            throw new MassStorageException(messages[1]);
    }

    /**
     * 连接
     */
    public void connect() {
        // Each step catches and prints its own exceptions, so connect throws no checked exception.
        // If the URL cannot be parsed, httpUrl keeps its previous value (null on a first call),
        // and the NullPointerException from setUserinfo is caught below.
        try {
            httpUrl = new HttpURL(serverUrl);
        } catch (URIException ex) {
            System.out.println(ex.toString());
        }
		// 用户认证
        try {
            httpUrl.setUserinfo(userName, password);
        } catch (URIException ex) {
            System.out.println(ex.toString());
        } catch(NullPointerException ex) {
        	ex.printStackTrace();
        }
        // If this fails, resource stays as it was, and a null resource makes later operations
        // throw MassStorageException.
        try {
            resource = new WebdavResource(httpUrl);
        } catch (HttpException ex) {
            System.out.println(ex.toString());
        } catch(IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Errors from close are ignored, and resource is cleared in every case, so isConnected
        // returns false afterwards.
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ex) {
            }
        }
        resource = null;
    }

    /**
     * 返回连接的resource，未连接时返回null
     */
    public Object getResource() {
        // Turns the not-connected exception into a printed stack trace and a null result for
        // callers that cannot handle the checked exception.
        try {
            return requireResource();
        } catch(MassStorageException ex) {
        	ex.printStackTrace();
        	return null;
        }
    }

    /**
     * 确认resource非空
     * @throws MassStorageException 未连接时
     */
    public WebdavResource requireResource()
            throws MassStorageException {
        if (resource == null)
            throw new MassStorageException(messages[1]);
        return resource;
    }

    public boolean createFolder(String folder)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        // Sends MKCOL to basePath + "/" + folder; with base B and folder "a/b", the target is
        // "B/a/b".
        return requireResource().mkcolMethod(resolvePath(folder));
    }
/**
 * 判断
 */
    public boolean exists3(String folder)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        try {
            // Runs PROPFIND at depth 0 on the folder path with a trailing slash, and returns true
            // if any response element comes back. A 404 gives false; any other HTTP error is
            // rethrown.
            return requireResource().propfindMethod(resolvePath(folder) + "/", DepthSupport.DEPTH_0).hasMoreElements();
        } catch (HttpException ex) {
            if (ex.getReasonCode() != HttpStatus.SC_NOT_FOUND)
                throw ex;
            return false;
        }
    }
    /**
     * Every remote key is relative to basePath, joined with a single "/".
     */
    private String resolvePath(String key) {
        return getBasePath() + "/" + key;
    }

    /**
     * Example: folder "x" and fileName "f" become basePath + "/x/f".
     */
    private String joinPath(String folder, String fileName) {
        return resolvePath(folder) + "/" + fileName;
    }

    /**
     * 上传文件夹+文件至远程主机
     */
    public boolean putFile(String path, File file)
            throws MassStorageException, HttpException, IOException {
        // 拆分出文件夹和文件名
        int lastSlash = path.lastIndexOf("/");
        System.out.println(messages[11] + path);
        System.out.println(messages[12] + path.substring(0, lastSlash));
        System.out.println(messages[13] + path.substring(lastSlash + 1));
        // Splits at the last slash, so "x/y/f.txt" gives folder "x/y" and name "f.txt". A path
        // with no slash makes lastSlash -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return putFileAt(path.substring(0, lastSlash),
                path.substring(lastSlash + 1), file);
    }

    /**
     * 创建多层文件夹 
     *
     * @return 总是false
     */
    private boolean createFolders(String path)
            throws HttpException, MassStorageException, IOException {
        // Calls createFolder once for each growing prefix, so "a/b/c" yields "a", "a/b" and
        // "a/b/c". Parents therefore exist before a PUT, and the boolean each MKCOL returns is
        // ignored.
        String[] names = StringUtil.getTokenizedStringsWithDelimiter(path, "/");
        StringBuffer tmpPathToCheck = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            tmpPathToCheck.append(names[i]);
				createFolder(tmpPathToCheck.toString());
            tmpPathToCheck.append("/");
        }
        return false;
    }

    public boolean putFileAt(String folder, String fileName, File file)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        // Creates the folder chain before the PUT so that the target collection exists. The catch
        // blocks pass both exception types on unchanged.
        createFolders(folder);
        try {
            return requireResource()
                    .putMethod(joinPath(folder, fileName), file);
        } catch (HttpException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        }
    }

    public boolean putStreamAt(String folder, String fileName,
                               InputStream stream)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        // Same order as putFileAt, but the PUT body is read from the stream.
        createFolders(folder);
        try {
            return requireResource()
                    .putMethod(joinPath(folder, fileName), stream);
        } catch (HttpException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        }
    }

    public boolean putStream(String path, InputStream stream)
            throws MassStorageException, HttpException, IOException {
        int lastSlash = path.lastIndexOf("/");
        System.out.println(messages[21] + path.substring(0, lastSlash));
        System.out.println(messages[20] + path.substring(lastSlash + 1));
        // Splits like putFile, logging folder and name first; the same rule applies to a path
        // without a slash.
        return putStreamAt(path.substring(0, lastSlash),
                path.substring(lastSlash + 1), stream);
    }

    public boolean getFile(String folder, String fileName, File file)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        try {
            // Sends a GET for basePath/folder/fileName and writes the body into the given local
            // file.
            return requireResource()
                    .getMethod(joinPath(folder, fileName), file);
        } catch (HttpException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        }
    }

    public boolean deleteEntry(String pathName)
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        // Sends DELETE to basePath + "/" + pathName.
        return requireResource().deleteMethod(resolvePath(pathName));
    }

    public String[] listEntries()
            throws MassStorageException, HttpException, IOException {
        ensureConnected();
        // Lists the collection the resource currently points at: the connect URL until countItems
        // or countRemaining re-point it with setHttpURL.
        return requireResource().list();
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Options and label are not stored; the getters return null and the setters do nothing.
     */
    public Object getOptions() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public Object getOption(String name) {
        return null;
    }

    public boolean isConnected()
            throws IOException {
        // Only checks the field; no request is sent to the server.
        return resource != null;
    }

    public void setLabel(String label) {
    }

    public void setOption(String name, Object value) {
    }

    /**
     * Runs a standalone upload with the default configuration and its own HttpURL and
     * WebdavResource, leaving any instance resource untouched. It PUTs the local file named by
     * messages[17] to messages[15] and closes the resource. Only HttpException is caught; other
     * errors propagate.
     */
    public static void testPut(String[] args) throws Exception {
        WebdavMassStorage defaults = new WebdavMassStorage();
        try {
            System.out.println(messages[9]);
            HttpURL httpUrl = new HttpURL(defaults.serverUrl);
            System.out.println(messages[4]);
            // 用户认证
            httpUrl.setUserinfo(defaults.userName, defaults.password);
            System.out.println(messages[6]);
            System.out.println(messages[5]);
            WebdavResource resource = new WebdavResource(httpUrl);
            System.out.println(messages[8]);
            System.out.println(messages[7] + WebdavResource.getDefaultDepth());
            File localFile = new File(messages[17]);
            resource.putMethod(messages[15], localFile);
            System.out.println(messages[16]);
            resource.close();
            System.out.println(messages[3]);
        } catch (HttpException ex) {
            System.out.println(messages[2] + ex.toString());
        }
    }

    /**
     * Same setup as testPut, except that the resource is opened with messages[10] as the path
     * argument; it calls listBasic and then closes.
     */
    public static void testList(String[] args) throws Exception {
        WebdavMassStorage defaults = new WebdavMassStorage();
        try {
            System.out.println(messages[9]);
            String ur = defaults.serverUrl;
            HttpURL httpUrl = new HttpURL(ur);
            System.out.println(messages[4]);
			// 用户认证
			httpUrl.setUserinfo(defaults.userName, defaults.password);
            System.out.println(messages[6]);
            System.out.println(messages[5]);
            WebdavResource resource = new WebdavResource(httpUrl, messages[10]);
            System.out.println(messages[8]);
            System.out.println(messages[7] + WebdavResource.getDefaultDepth());
            java.util.Vector file = resource.listBasic();
            resource.close();
            System.out.println(messages[3]);
        } catch (HttpException ex) {
            System.out.println(messages[2] + ex.toString());
        }
    }
/**
 * 返回当前时间目录下的条目数
 */
    public int countItems() {
        // The result starts at 0, so any caught error returns 0 after printing its stack trace.
        int nItems = 0;
        try {
            System.out.println(messages[0] + timestamp());
            ensureConnected();
			// Creates the date folders under basePath before re-pointing, so that the listed
			// collection exists; afterwards resource stays pointed at the date directory.
			createFolders(timestamp());
            resource.setHttpURL(httpUrl, getBasePath() + timestamp() );
            nItems = resource.list().length;
        } catch (HttpException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MassStorageException ex) {
            ex.printStackTrace();
        }
        return nItems;
    }
    /**
     * 返回当前时间目录下的条目数，扣除目录自身等条目
     */
    public int countRemaining() {
        // Returns -1 when not connected and, after any other caught error, falls through with
        // nItems still 0.
        int nItems = 0;
        try {
            try {
                ensureConnected();
                createFolders(timestamp());
            } catch (MassStorageException ex) {
                ex.printStackTrace();
                System.out.println(messages[18]);
                return -1;
            }
            System.out.println(messages[19] + getBasePath() + timestamp() );
            resource.setHttpURL(httpUrl, getBasePath() + timestamp());
            nItems = resource.list().length;
        } catch (HttpException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // Subtracts two entries when more than one is listed, otherwise one. For example, 5
        // entries give 3, 1 entry gives 0, and 0 gives -1.
        if(nItems - 1 > 0)
        	return nItems - 2;
        else
        	return nItems - 1;
    }
/**
 * 按当前时间格式化日期目录
 */
    public String timestamp() {
        long now = System.currentTimeMillis();
        // A new formatter is made on every call, using the current time, so each call reflects the
        // moment it runs.
        SimpleDateFormat format = new SimpleDateFormat(datePattern);
        return format.format(new Date(now));
    }

    public static void main(String[] args) {
        // Uses the default configuration, connects, and prints the entry count of the current date
        // directory.
        WebdavMassStorage mss = new WebdavMassStorage();
        // 连接服务器
        mss.connect();
        // 统计
        int nItems = mss.countItems();
        System.out.println(messages[14] + nItems);
    }

    /**
     * A single-char input is first XORed with 0x70. Because xorToString then applies 0x6d at index
     * 0, that char ends up XORed with both keys. Longer inputs pass through unchanged.
     */
    private static char[] toChars(String s) { 
		char[] tmp = s.toCharArray();
		
		// 不足两个字符时先调整首字符
		if(tmp.length == 1) {
			tmp[0] ^= 0x70;
		}

		return tmp;
    } 

    /**
     * Log and argument strings, decoded once at class initialization; the code elsewhere refers to
     * them by index.
     */
    private static final String[] messages = new String[]{
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    "")),
            xorToString(toChars(
                    ""))};

    
    private static String xorToString(char[] tmp) {
        // Cycles through the keys 0x6d, 0x1c, 0x1e, 0x30 and 0x70 by i % 5. XOR is its own
        // inverse, so applying the same routine again restores the input. The array is changed in
        // place.
        for (int i = 0, j = tmp.length; i < j; i++) {
            switch (i % 5) {
                case 0:
                    tmp[i] ^= 0x6d;
                    break;

                case 1:
                    tmp[i] ^= 0x1c;
                    break;

                case 2:
                    tmp[i] ^= 0x1e;
                    break;

                case 3:
                    tmp[i] ^= 0x30;
                    break;

                default:
                    tmp[i] ^= 0x70;
                    break;
            }
        }
        return new String(tmp).intern();
    }
 
}
