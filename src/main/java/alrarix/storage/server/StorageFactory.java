/*
 * Exposes static entry points over one shared StorageManager, so all callers in the JVM reach the
 * same server table. init or set hands the master host and port to the manager, which connects
 * lazily on the next lookup using the last values set; the remaining methods delegate to it.
 */
package alrarix.storage.server;

import alrarix.storage.SSInfo;
import alrarix.storage.StorageObject;

import java.rmi.RemoteException;
import java.util.Enumeration;

public class StorageFactory
{
    private static StorageManager s_SM = new StorageManager();
    private static String s_szHostName = "";
    private static int    s_nPort      = 0;

    private static final String[] strings = {
	    xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
    };

    /**
     * Reads a host-and-port system property, takes the text before the separator as the host name
     * and parses the text after it as the port, so a non-numeric port throws
     * NumberFormatException.
     */
    public static void init()
    {
        //storage 정보
        String szHost = System.getProperty(strings[2], strings[0]);
        int nPosPort = szHost.indexOf("");
        String szHostName = szHost.substring(0, nPosPort);
        int nPort = Integer.parseInt(szHost.substring(nPosPort + 1, szHost.length()));

		System.out.println(strings[1] + szHostName + "" + nPort + "");

        set(szHostName, nPort);
    }

    /**
     * Also clears the manager's initialized flag, so the next lookup reconnects with these values.
     */
    public static void set(String szHostName, int nPort)
    {
        s_szHostName = szHostName;
        s_nPort      = nPort;
        s_SM.set(szHostName, nPort);
    }

    /**
     * Reports the last values passed to set, not values read back from the manager.
     */
    public static String getHostName()
    {return s_szHostName;}

    public static int getPort()
    {return s_nPort;}

    public static void close(int nServerID)
    {
        s_SM.close(nServerID);
    }

    public static void closeAll()
    {
        s_SM.closeAll();
    }

    public static void setDefaultServer(int nServerID)
    {
        s_SM.setDefaultServer(nServerID);
    }

    public static RIStorage getDefaultServer()
        throws RemoteException
    {
        return s_SM.getDefaultServer();
    }

    /**
     * Unlike the StorageObject overload, an unknown ID falls back to the default server instead of
     * throwing.
     */
    public static RIStorage getServer(int nServerID)
        throws RemoteException
    {
        RIStorage pStorage = s_SM.getServer(nServerID);
        if (pStorage != null) return pStorage;

        return s_SM.getDefaultServer();
    }

    /**
     * Throws RemoteException when no handle is registered for the object's server ID.
     */
    public static RIStorage getServer(StorageObject pSObj)
        throws RemoteException
    {
        return s_SM.getServer(pSObj);
    }

	/**
	 * Get Counts of all Storage Server.
	 * @return counts of all Storage Server.
	 * @throws RemoteException
	 */
	public static int getStorageCount() throws RemoteException {return s_SM.getStorageCount();}
	public static Enumeration getServers() throws RemoteException	{return s_SM.getServers();}
	public static SSInfo[] getSSInformations() throws RemoteException {return s_SM.getSSInformations();}
	public static String getStorageProxyClassName() {return s_SM.getStorageProxyClassName();}

	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 5);
		}
		return chars;
	}

	private static String xorToString(char[] chars) {
		for(int i = 0, size = chars.length; i < size; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 83 : (i % 5 == 1 ? 45 : (i % 5 == 2 ? 29 : (i % 5 == 3 ? 5 : 5)))));
		}
		return new String(chars).intern();
	}
}
