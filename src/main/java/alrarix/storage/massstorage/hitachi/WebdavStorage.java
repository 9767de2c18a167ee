/*
 * Implements MassStorage over one WebDAV resource per instance. Data files are addressed under
 * basePath, while root-level text and metadata files are addressed under rootPath. connect must
 * run before any operation, because each operation calls checkConnected, which throws
 * MassStorageException while resource is null; disconnect closes the resource and clears it. The
 * instance initializer fills all five connection fields with defaults, and the five-argument
 * constructor then overwrites them. The static main and runList open their own resource from a
 * default instance and never use connect.
 */
package alrarix.storage.massstorage.hitachi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;

import alrarix.storage.massstorage.MassStorage;

public class WebdavStorage implements MassStorage {
	private String url;
	private String basePath;
	private String rootPath;
	private String userName;
	private String password;

	public WebdavStorage() {
	}

	/**
	 * The instance initializer runs before this body, so these assignments replace the defaults,
	 * and null arguments replace them as well.
	 */
	public WebdavStorage(String url, String basePath, String rootPath, String userId, String password) {
		this.url = url;
		this.basePath = basePath;
		this.rootPath = rootPath;
		this.userName = userId;
		this.password = password;		
	}
	
	public String getBaseUrl() { return url; }
	
	/**
	 * Set by connect. disconnect clears resource but leaves httpUrl as it is.
	 */
	private HttpURL httpUrl = null;
	private WebdavResource resource = null;
	
	/*
	 * Checks to see if the device/storage is connected.
	 */
	public void checkConnected() throws MassStorageException {
		// Uses the same message as getResource, so a caller sees the same text from either check.
		if (resource == null) throw new MassStorageException(messages[14]);
	}
	
	/*
	 * Connects to the device/storage.
	 * 
	 * @see alrarix.storage.massstorage.MassStorage#connect()
	 */	
	public void connect() {
		// Each of the three stages catches its own errors, prints them and goes on, so connect
		// never throws, and success shows only through isConnected. If the first HttpURL cannot be
		// built, httpUrl stays null and the NullPointerException from setUserinfo is caught and
		// printed.
		try {
			httpUrl = new HttpURL(url);			
		} catch (URIException ue) {
			System.out.println(ue.toString());
		}
		try {		
			httpUrl.setUserinfo(userName, password);
		} catch (URIException ue) {
			System.out.println(ue.toString());
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		// Create the resource using the httpURL.
		try {
			// Try to create the resource. At this point the httpURL has the user info.
			resource = new WebdavResource(httpUrl);
		
		} catch (HttpException he) {
			System.out.println(he.toString());
		} catch (IOException ie) {
			System.out.println(ie.toString());
		}
		
	}
	
	/*
	 * Disconnects from the device/storage.
	 * 
	 * @see alrarix.storage.massstorage.MassStorage#disconnect()
	 */
	public void disconnect() {
		// A close failure is ignored and resource is cleared regardless, so later operations fail
		// in checkConnected.
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
			}
		}		
		resource = null;
	}
	
	/*
	 * Get the device/storage.
	 */
	public WebdavResource getResource() throws MassStorageException {
		// Guards against use before connect in the same way as checkConnected, then hands back the
		// live resource.
		if (resource == null) throw new MassStorageException(messages[14]);
		return resource;
	}
	
	/*
	 * Makes a directory.
	 * 
	 * @return true if the directory was created
	 */	
	public boolean makeDirectory(String directory) throws MassStorageException, HttpException, IOException {
		// Issues MKCOL for basePath followed by directory and returns the library's boolean
		// result.
		checkConnected();
		
		String fullPath = resolvePath(directory);

		return getResource().mkcolMethod(fullPath);
	}

	/**
	 * Sends a depth-0 PROPFIND, so only the target's own properties are requested, and returns
	 * true if any response comes back. A 404 becomes false; any other HTTP error is rethrown.
	 */
	public boolean exists2(String path) throws MassStorageException, HttpException, IOException {
		checkConnected();
		
		try {
			return getResource().propfindMethod(resolvePath(path), DepthSupport.DEPTH_0).hasMoreElements();
		} catch (HttpException e) {
			if (e.getReasonCode() != HttpStatus.SC_NOT_FOUND) throw e;
			return false;
		}
	}
	
	/**
	 * The empty middle literal adds nothing, so no separator is inserted: basePath "/b/" with
	 * relPath "x" gives "/b/x".
	 */
	private String resolvePath(String relPath) {
		return basePath+""+relPath;
	}
	
	/**
	 * Builds under rootPath, not basePath: rootPath "/r/" with relPath "x" gives "/r/x" followed
	 * by messages[12].
	 */
	private String resolveMetaPath(String relPath) {
		return rootPath+""+relPath+""+messages[12];
	}
	
	/**
	 * Like resolveMetaPath but with messages[0] as the suffix, so text and metadata files for the
	 * same relPath get different names.
	 */
	private String resolveRootPath(String relPath) {
		return rootPath+""+relPath+messages[0];
	}	
	
	/**
	 * Concatenates basePath, relPath and relChildPath with nothing in between: "/b/", "d/" and "f"
	 * give "/b/d/f".
	 */
	private String resolveChildPath(String relPath, String relChildPath) {
		return resolvePath(relPath)+""+relChildPath;
	}
	
	public boolean upload(String relPath, String relChildPath, File fileToUpload, String metaPath) throws MassStorageException, HttpException, IOException {
		checkConnected();
		
		String fullChildPath = resolveChildPath(relPath, relChildPath);
		
		boolean uploaded = false;
		
		try {
			// PUTs the local file's contents to the resolved child path.
			uploaded = getResource().putMethod(fullChildPath, fileToUpload);
		} catch (HttpException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		// Metadata is written only after a successful file PUT. The metadata PUT's own result is
		// ignored, so the return value reflects the data file alone.
		if (uploaded) {
			if (metaPath != null) {
				// metaPath is sent as the body text, not opened as a file. The target combines
				// relPath and relChildPath, so the metadata name mirrors the data file but sits
				// under rootPath.
				getResource().putMethod(resolveMetaPath(relPath+""+relChildPath), metaPath);
			}
		}

		return uploaded;
	}
	
	/*
	 * Downloads a file.
	 * 
	 * @return true if the file was downloaded
	 */	
	public boolean download(String relPath, String relChildPath, File fileToDownload) throws MassStorageException, HttpException, IOException {
		// Issues a GET for the resolved child path and writes the response body into the given
		// local file.
		checkConnected();
		
		boolean downloaded = false;
		
		try {
			String fullChildPath = resolveChildPath(relPath, relChildPath);
			downloaded = getResource().getMethod(fullChildPath, fileToDownload);
		} catch (HttpException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

		return downloaded;
	}

	
	/* Deletes from remote file system.
	 */
	public boolean delete(String partialPathToDelete) throws MassStorageException, HttpException, IOException {
		// Issues DELETE on basePath followed by the given path.
		boolean deleted = false;
		checkConnected();
		
		deleted = getResource().deleteMethod(resolvePath(partialPathToDelete));
		
		return(deleted);
	}	
	
	public boolean writeString(String relPath, String text) throws MassStorageException, HttpException, IOException {
		checkConnected();

		// Sends text as the body of a PUT to the path from resolveRootPath.
		return (getResource().putMethod(resolveRootPath(relPath), text));

	}
	
	public boolean writeMeta(String relPath, String text) throws MassStorageException, HttpException, IOException {
		checkConnected();

		// Unlike upload, this takes a single relPath, so the caller must already include any child
		// name.
		return (getResource().putMethod(resolveMetaPath(relPath), text));

	}	
	
	/*
	 * Shows the contents of a base directory.
	 */	
	public String[] list2() throws MassStorageException, HttpException, IOException {
		checkConnected();
		
		// Lists the children of the resource opened by connect, which is the path in url, not
		// basePath.
		return getResource().list();
	}	

	public boolean isConnected() throws IOException {
		return resource != null;
	}
	
	/**
	 * Reads the default url and credentials from a fresh instance, then opens a resource, uploads
	 * a local file named in the messages table to a remote path from the same table and closes the
	 * resource. An HttpException is printed rather than rethrown.
	 */
	public static void main(String[] args) throws Exception {
		WebdavResource resource = null;
		WebdavStorage defaults = new WebdavStorage();
		
		try {
			System.out.println(messages[6]);
			HttpURL httpUrl = new HttpURL(defaults.url);
			System.out.println(messages[1]);
			httpUrl.setUserinfo(defaults.userName, defaults.password);
			System.out.println(messages[5]);
			System.out.println(messages[3]);				
			resource = new WebdavResource(httpUrl);
			System.out.println(messages[8]);

			System.out.println(messages[11] + WebdavResource.getDefaultDepth());
			
			File file = new File(messages[7]);

			// Path to file, file object to upload
			boolean uploaded = resource.putMethod(messages[4], file);
			
			System.out.println(messages[2]);
			
			resource.close();
			
			System.out.println(messages[9]);

		} catch (HttpException he) {
			System.out.println(messages[10]+he.toString());
		}		
	}
	
	/**
	 * Follows the same steps as main but opens the resource at a path from the messages table and
	 * requests a basic listing instead of uploading.
	 */
	public static void runList(String[] args) throws Exception {
		WebdavResource resource = null;
		WebdavStorage defaults = new WebdavStorage();
		
		try {
			System.out.println(messages[6]);
			HttpURL httpUrl = new HttpURL(defaults.url);
			System.out.println(messages[1]);
			httpUrl.setUserinfo(defaults.userName, defaults.password);
			System.out.println(messages[5]);
			System.out.println(messages[3]);				
			resource = new WebdavResource(httpUrl, messages[13]);
			System.out.println(messages[8]);

			System.out.println(messages[11] + WebdavResource.getDefaultDepth());
			
			java.util.Vector filenames = resource.listBasic();
			
			resource.close();
			
			System.out.println(messages[9]);
			
		} catch (HttpException he) {
			System.out.println(messages[10]+he.toString());
		}		
	}
	
	
	
	//
	// Unimplemented methods
	//
	public String getInfo() { return null; }
	
	/**
	 * Always returns null here; getResource is the accessor for the live connection.
	 */
	public Object getHandle() { return null; }

	public String getMarker() { return null; }
	
	public Object find(String marker) { return null; }	
	
	public void setLocation(String loc) { ; }

	@Override
	public void setAttribute(String key, Object value) { ; }

	@Override
	public Object getContext() {
		return null;
	}

	@Override
	public boolean putFile(String path, File file) throws MassStorageException, HttpException, IOException {
		return false;
	}
	
	@Override
	public boolean putStream(String path, InputStream stream) throws MassStorageException, HttpException,
			IOException {
		return false;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int getLimit() {
		return 0;
	}
	
	// Property fields.
	private static final String[] messages = {
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars(""))
	};
	
	// Default connection settings.
	{
		// An instance initializer, not a static one, so it runs on every construction before the
		// constructor body and gives each instance its own copy of the defaults.
		url = decode(decodeChars(""));
		basePath = decode(decodeChars(""));
		rootPath = decode(decodeChars(""));
		userName = decode(decodeChars(""));
		password = decode(decodeChars(""));
	}
	

	/* Prepares an encoded string for the decode method. */
	private static char[] decodeChars(String s1) {
		// Only an array of exactly one character gets the extra XOR with 51; others are returned
		// unchanged.
		char[] array1 = s1.toCharArray();
		int len = array1.length;
		int key = 51;
		if (len == 1) array1[0] ^= key;
		return array1;
	}
	
	/* Method to decode the input character array. */
	private static String decode(char[] array1) {
		// XORs each character in place with one of five keys chosen by its index modulo 5, then
		// interns the resulting string.
		int np;
		int o8;
		int ckey;
		o8 = array1.length;
		for (np = 0; o8 > np; np++) {
			switch (np % 5) {
			case 0:
					ckey = 0x37;
					break;
			case 1:
					ckey = 0x65;
					break;
			case 2:
					ckey = 0x23;
					break;
			case 3:
					ckey = 0x41;
					break;
			default:
					ckey = 0x33;
			}
			array1[np] ^= ckey;
		}
		return new String(array1).intern();
	}
	
}
