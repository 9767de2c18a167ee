/*
 * A MassStorage test harness whose state lives in static fields shared by every instance. main
 * loads properties through IOUtils, opens a WebdavResource with the static url and credentials,
 * stores the local file to send in a static field, and starts a WebdavUploadThread. It then polls
 * the volatile finished and verified flags until both are true or more than ten seconds pass, and
 * prints the total elapsed time. runUpload performs a synchronous PUT on the calling thread. The
 * connection methods mirror the list test, and several interface methods return null, false or
 * zero.
 */
package alrarix.storage.massstorage.hitachi;

import alrarix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavFile;
import org.apache.webdav.lib.WebdavResource;

import alrarix.storage.massstorage.MassStorage;

public class WebdavUploadTest implements MassStorage {
	static String url;
	static String user;
	static String password;
	static HttpClient client;
	static WebdavResource resource;
	static HttpURL httpUrl;
	static WebdavFile file;
	/**
	 * Held statically rather than in a local variable, so it can be reached outside main.
	 */
	static File localFile;
	/**
	 * volatile, so a write made by another thread is visible to main's polling loop without
	 * locking.
	 */
	static volatile boolean finished = false;
	static volatile boolean verified = false;

	/**
	 * Timing for main's wait loop: elapsed is refreshed on every pass from startTime. checkpoint
	 * is declared here but is not set by the code in this class.
	 */
	static long startTime;
	static long checkpoint;
	static long elapsed;
	
	/**
	 * Prints a success message only after the resource is built. An HttpException is printed and
	 * swallowed, leaving resource at its earlier value.
	 */
	public void connect() throws IOException {
		try {
			httpUrl = new HttpURL(url);			
	
			httpUrl.setUserinfo(user, password);
			
			String domain = httpUrl.getEscapedAuthority();
			
			resource = new WebdavResource(httpUrl);
			
			System.out.println(messages[18]);
		
		} catch (HttpException he) {
			System.out.println(messages[19]+he.toString());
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
	 * Close errors are ignored and the shared resource is cleared, so isConnected reports false
	 * afterwards.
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
	 * Also prints the escaped authority of the URL before opening the resource. close runs only if
	 * the PUT returns without throwing.
	 */
	public static void runUpload(String[] args) throws Exception {
		try {
			System.out.println(messages[5]);
			httpUrl = new HttpURL(url);
				
			System.out.println(messages[1]);
			httpUrl.setUserinfo(user, password);
			System.out.println(messages[0]);
			
			String domain = httpUrl.getEscapedAuthority();
			System.out.println(domain);
	
			System.out.println(messages[4]);
	
			resource = new WebdavResource(httpUrl);
			System.out.println(messages[8]);
	
			System.out.println(messages[7]+WebdavResource.getDefaultDepth());		
	
			File localFile = new File(messages[6]);
					
			// putMethod(String,File)
			resource.putMethod(messages[2], localFile);
	
			// Release connection.
			resource.close();
	
			System.out.println(messages[9]);
			
		} catch (HttpException he) {
			System.out.println(messages[3]+he.toString());
		}	
	}
	
	public static void main(String[] args) throws Exception {
		
		// populate strings.
		IOUtils.loadProperties(messages[16], true);
		
		try {
			System.out.println(messages[15] + url);
			httpUrl = new HttpURL(url);
			
			// Prints the user name followed by a fixed run of asterisks in place of the password.
			System.out.println(messages[12] + user + "" + "****");
			httpUrl.setUserinfo(user, password);
	
			resource = new WebdavResource(httpUrl);
			
			localFile = new File(messages[10]);						
			WebdavUploadThread upload = new WebdavUploadThread();
			upload.start();			
					
			// Wait up to ten seconds for the upload thread to finish.
			startTime = System.currentTimeMillis(); 
			// Spins without sleeping and checks both flags on every pass. After more than 10000 ms
			// it prints a timeout message and returns, skipping the timing report.
			while(true) {
				elapsed = System.currentTimeMillis() - startTime;
				if (finished && verified) {
					break;
				}
				if (elapsed > 10000) {
					System.out.println(messages[17]);
					return;
				}
			}		
			
			// The loop body is empty, so it does no work.
			for (int i=0; i<1000; i++) {
				;
			}
			// The reported time runs from startTime and so includes the whole wait.
			System.out.println(messages[11] + (System.currentTimeMillis() - startTime)+ messages[14]);
			
		} catch (HttpException he) {
			System.err.println(messages[13]);
			he.printStackTrace();
			System.out.println(messages[3]+he.toString());
		}
	}
	
	public Object getHandle() { return resource; }
	
	//
	// Unimplemented methods
	//

	public Object getContext() { return null; }
	
	public int getCount() { return 0; }
	
	public int getLimit() { return 0; }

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
	static {
		// Runs once when the class loads, before main, so main connects with these values unless
		// something replaces them first.
		url = decode(decodeChars(""));
		user = decode(decodeChars(""));
		password = decode(decodeChars(""));
	}
	
	/* Prepares an encoded string for the decode method. */
	private static char[] decodeChars(String s1) {
		// Only an array of exactly one character gets the extra XOR with 120; others are returned
		// unchanged.
		char[] array1 = s1.toCharArray();
		int len = array1.length;
		int key = 120;
		if (len == 1) array1[0] ^= key;
		return array1;
	}
	
	/* Method to decode the input character array. */
	private static String decode(char[] array1) {
		// XORs each character in place with one of five keys picked by its index modulo 5, then
		// interns the result.
		int np;
		int o8;
		int ckey;
		o8 = array1.length;
		for (np = 0; o8 > np; np++) {
			switch (np % 5) {
			case 0:
					ckey = 0x42;
					break;
			case 1:
					ckey = 0x09;
					break;
			case 2:
					ckey = 0x78;
					break;
			case 3:
					ckey = 0x5F;
					break;
			default:
					ckey = 0x78;
			}
			array1[np] ^= ckey;
		}
		return new String(array1).intern();
	}
	
}
