/*
 * Implements MassStorage over one WebDAV resource kept in static fields, so every instance and
 * both static entry points share a single connection and a single set of credentials. connect and
 * reconnect build an HttpURL from url, attach user and password, and open a WebdavResource;
 * disconnect closes it and sets it to null, and isConnected only tests it for null. The static
 * initializer fills url, user and password when the class loads, and setUser and setPassword
 * replace them for later connects. main opens a resource at a path from the messages table and
 * lists it, while runUpload PUTs a local file.
 */
package alrarix.storage.massstorage.hitachi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavFile;
import org.apache.webdav.lib.WebdavResource;

import alrarix.storage.massstorage.MassStorage;

public class WebdavListTest implements MassStorage {
	/**
	 * These fields are static, so a value set through one instance is seen by all instances and by
	 * main and runUpload.
	 */
	static String url;
	static String user;
	static String password;
	static HttpClient client;
	static WebdavResource resource;
	static HttpURL httpUrl;
	static WebdavFile file;

	
	/**
	 * An HttpException is printed rather than thrown, so resource keeps its earlier value; callers
	 * learn the outcome only through isConnected. Other IOExceptions still propagate.
	 */
	public void connect() throws IOException {
		try {
			httpUrl = new HttpURL(url);			
	
			httpUrl.setUserinfo(user, password);
			
			String domain = httpUrl.getEscapedAuthority();
			
			resource = new WebdavResource(httpUrl);
		} catch (HttpException he) {
			System.out.println(messages[0]+he.toString());
		}
	}
	
	/**
	 * Repeats the steps of connect and replaces the static resource without closing the one
	 * already held, so call disconnect first if the old connection should be released.
	 */
	public void reconnect() throws IOException {
		try {
			httpUrl = new HttpURL(url);			
	
			httpUrl.setUserinfo(user, password);
			
			String domain = httpUrl.getEscapedAuthority();
			
			resource = new WebdavResource(httpUrl);
		} catch (HttpException he) {
			System.out.println(messages[0]+he.toString());
		}
	}	

	public String getInfo() { return null; }
	
	public Object find(String marker) { return null; }
	
	public boolean isConnected() throws IOException {
		return resource!=null;
	}

	public void setLocation(String msg) { ; }

	public void setAttribute(String key, Object value) { ; }
	
	public void setUser(String usr) { user = usr; }
	
	public String getUser() { return user; }
	
	public String getPassword() { return (password); }
	
	public void setPassword(String pwd) { password = pwd; }
	
	/**
	 * A failure in close is swallowed and resource is cleared anyway, so isConnected returns false
	 * afterwards even when close failed.
	 */
	public void disconnect() {
		if (resource != null ) {
			try {
				resource.close();
			} catch (IOException e) {
			}
		}
		resource = null;
	}
	
	public String getMarker() { return null; }	

	/**
	 * Runs its steps in order and prints a progress message after each one. resource.close is
	 * reached only when the PUT returns without an exception, and an HttpException is printed
	 * instead of rethrown.
	 */
	public static void runUpload(String[] args) throws Exception {
		try {
			System.out.println(messages[10]);
			httpUrl = new HttpURL(url);
				
			System.out.println(messages[5]);
			httpUrl.setUserinfo(user, password);
			System.out.println(messages[7]);
	
			System.out.println(messages[3]);
	
			resource = new WebdavResource(httpUrl);
			System.out.println(messages[8]);
	
			System.out.println(messages[6]+WebdavResource.getDefaultDepth());		
	
			// Both the local file and the remote target path come from the messages table.
			File localFile = new File(messages[1]);
					
			// putMethod(String,File)
			resource.putMethod(messages[2], localFile);
	
			// Release connection.
			resource.close();
	
			System.out.println(messages[9]);
			
		} catch (HttpException he) {
			System.out.println(messages[4]+he.toString());
		}	
	}
	
	/**
	 * Uses the two-argument WebdavResource constructor, with a path from the messages table, and
	 * then requests a basic listing of that resource.
	 */
	public static void main(String[] args) throws Exception {
		
		try {
			httpUrl = new HttpURL(url);				
			httpUrl.setUserinfo(user, password);
			resource = new WebdavResource(httpUrl, messages[11]);
			System.out.println(messages[6]+WebdavResource.getDefaultDepth());
			java.util.Vector list = resource.listBasic();
			// Release connection.
			resource.close();
			
			System.out.println(messages[9]);
			
		} catch (HttpException he) {
			System.out.println(messages[4]+he.toString());
		}
	}
	
	/**
	 * Returns the shared resource, which is null before connect and after disconnect.
	 */
	public Object getHandle() { return resource; }
	
	//
	// Unimplemented methods
	//

	public Object getContext() { return null; }
	
	public int getCount() { return 0; }
	
	public int getLimit() { return 0; }

	/**
	 * Returns false without sending anything; putStream below does the same.
	 */
	public boolean putFile(String path, File file) throws MassStorageException, HttpException, IOException {
		return false;
	}
	public boolean putStream(String path, InputStream stream) throws MassStorageException, HttpException,
			IOException {
		return false;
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
	};

	// Default connection settings.
	static {
		// Runs once when the class loads, before main, so main and runUpload connect with these
		// values unless setUser or setPassword is called first.
		url = decode(decodeChars(""));
		user = decode(decodeChars(""));
		password = decode(decodeChars(""));
	}
	
	/* Prepares an encoded string for the decode method. */
	private static char[] decodeChars(String s1) {
		// Only an array of exactly one character gets the extra XOR with 98; longer or empty
		// arrays are returned unchanged.
		char[] array1 = s1.toCharArray();
		int len = array1.length;
		int key = 98;
		if (len == 1) array1[0] ^= key;
		return array1;
	}
	
	/* Method to decode the input character array. */
	private static String decode(char[] array1) {
		// XORs each character in place with one of five keys picked by its index modulo 5, so
		// indexes 0, 5 and 10 share the first key. The result is interned, so equal decoded
		// strings share one instance.
		int np;
		int o8;
		int ckey;
		o8 = array1.length;
		for (np = 0; o8 > np; np++) {
			switch (np % 5) {
			case 0:
					ckey = 0x3A;
					break;
			case 1:
					ckey = 0x1D;
					break;
			case 2:
					ckey = 0x32;
					break;
			case 3:
					ckey = 0x5E;
					break;
			default:
					ckey = 0x62;
			}
			array1[np] ^= ckey;
		}
		return new String(array1).intern();
	}
	

}
