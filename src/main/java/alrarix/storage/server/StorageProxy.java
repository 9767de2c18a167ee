/*
 * Client-side stub for the RIStorage interface that forwards each interface method to a remote
 * storage service by handing a reflected Method and a boxed argument array to the inherited
 * invoke. The Method handles are resolved once, in the static block, from names produced by
 * decodeString and the parameter types listed there, and are shared by every instance. The pool
 * passed to the constructor is given to ServiceObject for this instance. Each forwarding method
 * casts or unboxes the reply and rethrows runtime and declared checked exceptions unchanged. It
 * wraps any other failure in UnexpectedException. The session ID is only stored and returned by
 * its accessors.
 */
package alrarix.storage.server;

import alrarix.blues.IDataTransfer;
import alrarix.blues.orb.BluesProtocol;
import alrarix.blues.orb.ServiceObject;
import alrarix.blues.orb.tcp.ConnectionPool;
import alrarix.storage.BLOBEntryInfo;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;

public class StorageProxy extends ServiceObject implements RIStorage
{
	/**
	 * Reflected RIStorage methods, one per remote operation. Overloads get numbered suffixes
	 * because getMethod needs the exact parameter types to tell them apart; for example
	 * method_copy2 takes (StorageObject, boolean) while method_copy1 takes only StorageObject. All
	 * of them stay null until the static block assigns them.
	 */
	private static Method	method_getSSInformations;
	private static Method	method_copy1;
	private static Method	method_copy2;
	private static Method	method_copy3;
	private static Method	method_remove1;
	private static Method	method_SecureDelete;
	private static Method	method_remove2;
	private static Method	method_getFileInfo1;
	private static Method	method_getFileInfo2;
	private static Method	method_getServerID;
	private static Method	method_putBLOBExtend;
	private static Method	method_getFilePath;
	private static Method	method_changeFileStatus;
	private static Method	method_putLocalStorage;
	private static Method	method_move;
	private static Method	method_renameDirectory;
	private static Method	method_getBlobEntry1;
	private static Method	method_getBlobEntry2;
	private static Method	method_setBlobEntry;
	private static Method	method_checkBlobPathAvailable;
	private static Method	method_getHeaderSize;
	private static Method	method_getHeader;
	private static Method	method_getFileSize;
	private static Method	method_getFileSizeFast;
	private static Method	method_getInputStream;
	private static Method	method_test1;
	private static Method	method_test2;
	private static Method	method_test3;

	/**
	 * Runs once when the class loads. Each name comes from decodeChars followed by decodeString,
	 * and getMethod matches it together with the listed class objects. A primitive parameter must
	 * therefore be given as boolean.class or int.class, not Boolean.class or Integer.class.
	 */
	static
	{
		try
		{
			method_getSSInformations = RIStorage.class.getMethod(decodeString(decodeChars("")));
			method_copy1 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_copy2 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, boolean.class);
			method_copy3 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, String.class);
			method_remove1 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_SecureDelete = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_remove2 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, boolean.class);
			method_getFileInfo1 = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_getFileInfo2 = RIStorage.class.getMethod(decodeString(decodeChars("")), String.class);
			method_getServerID = RIStorage.class.getMethod(decodeString(decodeChars("")));
			method_putBLOBExtend = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject[].class);
			method_getFilePath = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_changeFileStatus = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, int.class);
			method_putLocalStorage = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class,
					String.class, boolean.class);
			method_move = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, StorageObject.class);
			method_renameDirectory = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class, StorageObject.class);
			method_getBlobEntry1 = RIStorage.class.getMethod(decodeString(decodeChars("")), boolean.class, boolean.class);
			method_getBlobEntry2 = RIStorage.class.getMethod(decodeString(decodeChars("")), String.class, boolean.class, boolean.class);
			method_setBlobEntry = RIStorage.class.getMethod(decodeString(decodeChars("")), ArrayList.class, boolean.class);
			method_checkBlobPathAvailable = RIStorage.class.getMethod(decodeString(decodeChars("")), String.class);
			method_getHeaderSize = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_getHeader = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_getFileSize = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_getFileSizeFast = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_getInputStream = RIStorage.class.getMethod(decodeString(decodeChars("")), StorageObject.class);
			method_test1 = RIStorage.class.getMethod(decodeString(decodeChars("")), int.class, boolean.class, double.class);
			method_test2 = RIStorage.class.getMethod(decodeString(decodeChars("")), String.class);
			method_test3 = RIStorage.class.getMethod(decodeString(decodeChars("")));
		}
		catch (NoSuchMethodException e)
		{
			// A failed lookup is printed rather than rethrown, so the class still loads. The field
			// being assigned and every field assigned after it in the block keep their null value.
			e.printStackTrace();
		}
	}

	/**
	 * Set and read only through the two accessors below; none of the forwarding methods in this
	 * class pass it to invoke.
	 */
	private String	m_szSessionID;

	public StorageProxy(String host, int port)
	{
		// The pool for this host and port is handed to ServiceObject; this class keeps no other
		// reference to it.
		super(new ConnectionPool(host, port));
	}

	public long getServiceID()
	{
		return ServiceID;
	}

	public String getSessionID()
	{
		return m_szSessionID;
	}

	public void setSessionID(String s)
	{
		m_szSessionID = s;
	}

	public SSInfo[] getSSInformations() throws RemoteException
	{
		try
		{

			// The method takes no arguments, so an empty array is sent. The reply is cast to
			// SSInfo[]; a reply of any other type raises ClassCastException, which the first catch
			// rethrows unchanged.
			return (alrarix.storage.SSInfo[]) invoke(method_getSSInformations, new Object[]
			{});
		}
		catch (RuntimeException e)
		{
			// RuntimeException is caught first so that runtime failures, cast errors included,
			// pass through as they are instead of being wrapped by the final catch.
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any remaining checked exception is wrapped here. UnexpectedException extends
			// RemoteException, so it fits the throws clause, and in every method of this class
			// names[0] is its message.
			throw new UnexpectedException(names[0], e);
		}
	}

	public StorageObject copy(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return (alrarix.storage.StorageObject) invoke(method_copy1, new Object[]
			{ so });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			// This catch sits before the Exception catch so that this declared type is rethrown as
			// is. Placed after it, the catch would be unreachable and Java would reject it.
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public StorageObject copy(StorageObject so, boolean allFiles) throws RemoteException, StorageException
	{
		try
		{

			// The boolean is boxed into a Boolean because invoke takes an Object array, matching
			// the boolean.class slot registered for method_copy2.
			return (alrarix.storage.StorageObject) invoke(method_copy2, new Object[]
			{ so, new Boolean(allFiles) });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean copy(StorageObject so, String fileName) throws RemoteException, StorageException
	{
		try
		{

			// The reply must be a Boolean. Calling booleanValue on a null reply throws
			// NullPointerException, which the RuntimeException catch passes on unchanged.
			return ((Boolean) invoke(method_copy3, new Object[]
			{ so, fileName })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean remove(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return ((Boolean) invoke(method_remove1, new Object[]
			{ so })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean SecureDelete(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return ((Boolean) invoke(method_SecureDelete, new Object[]
			{ so })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean remove(StorageObject so, boolean removeThum) throws RemoteException, StorageException
	{
		try
		{

			// This uses a separate Method handle from remove1 because the parameter lists differ;
			// the flag travels boxed as the second argument.
			return ((Boolean) invoke(method_remove2, new Object[]
			{ so, new Boolean(removeThum) })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public long[] getFileInfo(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			// The long[] reply is returned as received. Its length and the meaning of each slot
			// are set by the remote side.
			return (long[]) invoke(method_getFileInfo1, new Object[]
			{ so });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public long[] getFileInfo(String filename) throws RemoteException, StorageException
	{
		try
		{

			return (long[]) invoke(method_getFileInfo2, new Object[]
			{ filename });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public int getServerID() throws RemoteException
	{
		try
		{

			// The Integer reply is unboxed to int, so a null reply fails with NullPointerException
			// before any value is returned.
			return ((Integer) invoke(method_getServerID, new Object[]
			{})).intValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean putBLOBExtend(StorageObject[] entries) throws RemoteException
	{
		try
		{

			// The whole StorageObject array is placed as one element of the argument array, so the
			// remote side receives it as a single parameter matching StorageObject[].class.
			return ((Boolean) invoke(method_putBLOBExtend, new Object[]
			{ entries })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public String getFilePath(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return (java.lang.String) invoke(method_getFilePath, new Object[]
			{ so });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean changeFileStatus(StorageObject so, int status) throws RemoteException, StorageException
	{
		try
		{

			// status is boxed with new Integer to match the int.class parameter registered for
			// method_changeFileStatus.
			return ((Boolean) invoke(method_changeFileStatus, new Object[]
			{ so, new Integer(status) })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public StorageObject putLocalStorage(StorageObject so, String filename, boolean removeSource)
			throws RemoteException, StorageException
	{
		try
		{

			// The arguments must keep the registered order of StorageObject, String and boolean,
			// because invoke receives them by position.
			return (alrarix.storage.StorageObject) invoke(method_putLocalStorage, new Object[]
			{ so, filename, new Boolean(removeSource) });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public void move(StorageObject src, StorageObject target) throws RemoteException, StorageException
	{
		try
		{

			// Any reply is discarded because move returns void; the caller learns of failure only
			// through the exceptions below.
			invoke(method_move, new Object[]
			{ src, target });
			return;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean renameDirectory(StorageObject src, StorageObject target) throws RemoteException, StorageException
	{
		try
		{

			return ((Boolean) invoke(method_renameDirectory, new Object[]
			{ src, target })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public ArrayList getBlobEntry(boolean refresh, boolean fullInfo) throws RemoteException, StorageException
	{
		try
		{

			// The raw ArrayList reply is returned without any check of its element types.
			return (java.util.ArrayList) invoke(method_getBlobEntry1, new Object[]
			{ new Boolean(refresh), new Boolean(fullInfo) });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public BLOBEntryInfo getBlobEntry(String blobId, boolean refresh, boolean fullInfo) throws RemoteException,
			StorageException
	{
		try
		{

			return (alrarix.storage.BLOBEntryInfo) invoke(method_getBlobEntry2, new Object[]
			{ blobId, new Boolean(refresh), new Boolean(fullInfo) });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public boolean setBlobEntry(ArrayList list, boolean isOldType) throws RemoteException, StorageException
	{
		try
		{

			// list is sent as one argument. Its parameter was registered as ArrayList.class, so
			// getMethod required that exact type, not List.
			return ((Boolean) invoke(method_setBlobEntry, new Object[]
			{ list, new Boolean(isOldType) })).booleanValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public String checkBlobPathAvailable(String szPathName) throws RemoteException, StorageException
	{
		try
		{

			// The reply is cast to String; a null reply passes through as null.
			return (java.lang.String) invoke(method_checkBlobPathAvailable, new Object[]
			{ szPathName });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public int getHeaderSize(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			// intValue on a null reply throws NullPointerException, which is rethrown unchanged.
			return ((Integer) invoke(method_getHeaderSize, new Object[]
			{ so })).intValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public Properties getHeader(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return (java.util.Properties) invoke(method_getHeader, new Object[]
			{ so });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public long getFileSize(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			// The reply must be a Long. An Integer reply would fail the cast with
			// ClassCastException rather than be widened.
			return ((Long) invoke(method_getFileSize, new Object[]
			{ so })).longValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public long getFileSizeFast(StorageObject so) throws RemoteException, StorageException
	{
		try
		{

			return ((Long) invoke(method_getFileSizeFast, new Object[]
			{ so })).longValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	/**
	 * This method declares IOException instead of RemoteException. RemoteException and its
	 * subclass UnexpectedException both extend IOException, so remote failures still fit this
	 * throws clause.
	 */
	public InputStream getInputStream(StorageObject so) throws IOException, StorageException, GeneralSecurityException
	{
		try
		{

			return (java.io.InputStream) invoke(method_getInputStream, new Object[]
			{ so });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (java.io.IOException e)
		{
			// This catch also covers RemoteException, since it is a subclass of IOException.
			throw e;
		}
		catch (StorageException e)
		{
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public IDataTransfer getSystemFile(File file, Object reference) throws RemoteException
	{
		try
		{
			// The file is fetched through transferFile with GET_STREAM_CODE rather than through
			// invoke, so no Method handle is involved.
			return transferFile(file, reference, BluesProtocol.GET_STREAM_CODE);
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// There is no RuntimeException catch in this method, so this catch also wraps runtime
			// failures, unlike every other method of the class.
			throw new UnexpectedException(names[0], e);
		}
	}

	public String test1(int arg1, boolean arg2, double arg3) throws RemoteException
	{
		try
		{

			// The three primitives are boxed in the registered parameter order of int, boolean and
			// double.
			return (java.lang.String) invoke(method_test1, new Object[]
			{ new Integer(arg1), new Boolean(arg2), new Double(arg3) });
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public int test2(String hello) throws RemoteException
	{
		try
		{

			return ((Integer) invoke(method_test2, new Object[]
			{ names[1] })).intValue();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	public void test3() throws RemoteException
	{
		try
		{

			// The reply is discarded because test3 returns void.
			invoke(method_test3, new Object[]
			{});
			return;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new UnexpectedException(names[0], e);
		}
	}

	/**
	 * Both entries are decoded once during class initialization, before any forwarding method can
	 * run. names[0] is the message of each UnexpectedException, and names[1] is the argument that
	 * test2 sends.
	 */
	private static final String names[] = new String[] {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
	};

	// Decodes the obfuscated string constants with a rotating XOR key.
	private static char[] decodeChars(String str) {
		// toCharArray returns a new array, so the input String is untouched. Only a one-character
		// input is altered here, by XOR with 0x53; because decodeString then XORs index 0 with
		// 0x37, that character ends up changed by 0x53 ^ 0x37 = 0x64.
		char[] ch = str.toCharArray();
		if(ch.length == 1)
			ch[0] ^= 0x53;
		return ch;
	}

	private static String decodeString(char[] ch) {
		// Works in place on the given array.
		for(int i = 0, n = ch.length; i<n; i++) {
			char c = ch[i];
			// Each position i is XORed with the key picked by i % 5 from 0x37, 0x08, 0x41, 0x41
			// and 0x53. For example, index 7 gives 7 % 5 = 2 and key 0x41. XOR is its own inverse,
			// so applying the same keys again restores the input.
			switch(i%5) {
				case 0:
					c ^= 0x37;
					break;
				case 1:
					c ^= 0x08;
					break;
				case 2:
					c ^= 0x41;
					break;
				case 3:
					c ^= 0x41;
					break;
				default:
					c ^= 0x53;
					break;
			}
			ch[i] = c;
		}
		// The result is interned, so equal results share one String instance.
		return (new String(ch)).intern();
	}
}
