/*
 * Builds and holds the table of storage server handles, keyed by server ID, that StorageFactory
 * delegates to. Each lookup first calls checkInit, which on the first call, or after set,
 * reflectively creates the master handle, makes it the default, asks it for all server descriptors
 * and adds a StorageProxy for each other server. close and closeAll skip that step. Initialization
 * failure surfaces as an unchecked RuntimeException and is retried on the next lookup.
 */
package alrarix.storage.server;

import alrarix.storage.SSInfo;
import alrarix.storage.StorageObject;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 모든 Storage Server의 관리를 담당한다.
 */
class StorageManager
{
	private static Logger logger = LoggerFactory.getLogger(xorToString(xorChars("")));

    private String m_szMasterStorageHost = strings[3];
    private int    m_nMasterStoragePort  = 6500;
    private boolean    m_bInitialize      = false;
    /**
     * Key into the proxy table; initialize overwrites it with the master's ID.
     */
    private Integer    m_DefaultStorageID = new Integer(0);
    private Hashtable  m_htStorageProxy   = new Hashtable();
    private SSInfo[]   m_SSInfo;
    private String     m_szStorageProxyClassName;

    private static final String[] strings = {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
    };

    /**
     * Unsynchronized fast check; initialize repeats the test under its lock, so two threads racing
     * here build the table only once.
     */
    private void checkInit()
            throws RemoteException
    {
        if (m_bInitialize == false)
        {
            initialize();
            logger.info(strings[2]);
            logger.info(toString());
        }
    }

    public StorageManager()
    {
		super();
    }

    public StorageManager(String szMasterStorageHost, int nMasterStoragePort)
    {
		super();
        set(szMasterStorageHost, nMasterStoragePort);
    }
    
    
    /**
     * Only clears the initialized flag; handles already in the table stay, and the next initialize
     * adds or replaces entries by ID.
     */
    public void set(String szMasterStorageHost, int nMasterStoragePort)
    {
        m_szMasterStorageHost = szMasterStorageHost;
        m_nMasterStoragePort  = nMasterStoragePort;
        m_bInitialize         = false;
    }

    private synchronized void initialize()
            throws RemoteException
    {
        if (m_bInitialize) return;

        // The named class must have a public (String, int) constructor and implement RIStorage, or
        // the reflective construction below fails.
        m_szStorageProxyClassName = System.getProperty(strings[4]);
        if (m_szStorageProxyClassName == null)
        {m_szStorageProxyClassName  = strings[4];}

        Class[]    constructorParams  = new Class[] {java.lang.String.class, Integer.TYPE};
        Object[]   constructorInitargs= new Object[] {m_szMasterStorageHost, new Integer(m_nMasterStoragePort)};

        RIStorage pStorage = null;
        try
        {
            Class c = Class.forName(m_szStorageProxyClassName);
            pStorage = (RIStorage)c.getConstructor(constructorParams).newInstance(constructorInitargs);

            Integer id = new Integer(pStorage.getServerID());
            m_htStorageProxy.put(id, pStorage);
            // Makes the master the default, replacing any ID given earlier: setDefaultServer(3)
            // followed by the first getDefaultServer returns the master, not server 3.
            setDefaultServer(id);

            this.m_SSInfo = pStorage.getSSInformations();
            if (this.m_SSInfo != null)
            {
                // The master's own descriptor is skipped because its handle is already in the
                // table; every other descriptor gets a StorageProxy built from its host name and
                // port.
                for (int i = 0; i < this.m_SSInfo.length; i++)
                {
                    //처음 StorageServer는 Loading하고 있다.
                    if (this.m_SSInfo[i].getID() == id.intValue()) continue;
                    
                    m_htStorageProxy.put(new Integer(m_SSInfo[i].getID()), new StorageProxy(m_SSInfo[i].getHostName(), m_SSInfo[i].getHostPort()));
                }
            }
        } catch(Exception e)
        {
            // Any failure, including a missing class or a remote error, becomes a
            // RuntimeException; m_bInitialize stays false so the next lookup tries again.
            String szMsg = strings[5] + m_szStorageProxyClassName + strings[6];
            e.printStackTrace();
            logger.error(szMsg, e);
            throw new RuntimeException(szMsg + e.getMessage());
        }

        m_bInitialize = true;
    }

    public void close(int nServerID)
    {
		// Works on the table as it is without initializing, so before the first lookup it finds
		// nothing.
		StorageProxy proxy = (StorageProxy)this.m_htStorageProxy.get(new Integer(nServerID));
        if(proxy != null)
        {
			proxy.release();
        }
    }

    public void closeAll()
    {
        // Releases every handle but leaves them in the table, so later lookups still return them.
        Enumeration e = m_htStorageProxy.elements();
        while (e.hasMoreElements())
		{
			StorageProxy proxy = (StorageProxy)e.nextElement();
			proxy.release();
		}
    }

    public void setDefaultServer(int nServerID)
    {m_DefaultStorageID = new Integer(nServerID);}

    public RIStorage getDefaultServer()
	    throws RemoteException
    {
        checkInit();
        RIStorage defaultServer = null;

        if (m_DefaultStorageID != null)
            defaultServer = (RIStorage)m_htStorageProxy.get(m_DefaultStorageID);

        return defaultServer;
    }

    public RIStorage getServer(int nServerID)
	    throws RemoteException
    {
        checkInit();
        return (RIStorage)m_htStorageProxy.get(new Integer(nServerID));
    }

    public RIStorage getServer(StorageObject pSObj)
            throws RemoteException
	{
		checkInit();
		RIStorage s = (RIStorage)m_htStorageProxy.get(new Integer(pSObj.getStorageServerID()));

		// A missing entry is an error here; the message carries both the server ID and the object
		// ID.
		if(s == null)
			throw new RemoteException(strings[1] + pSObj.getStorageServerID() + strings[0] + pSObj.getID() + "");
		return s;
	}

    /**
     * Get Counts of all Storage Server.
     * @return counts of all Storage Server.
     * @throws RemoteException
     */
    public int getStorageCount()
            throws RemoteException
    {
        // Counts every handle in the table, the master included.
        checkInit();
        return this.m_htStorageProxy.size();
    }

    public Enumeration getServers()
    throws RemoteException {
    	checkInit();
    	return this.m_htStorageProxy.elements();
    }

    public SSInfo[] getSSInformations()
            throws RemoteException
    {
        checkInit();
        return this.m_SSInfo;
    }

    public String getStorageProxyClassName(){return m_szStorageProxyClassName;}

    @Override
    public String toString()
    {
        return strings[9] + m_szMasterStorageHost + strings[8] + m_nMasterStoragePort + strings[7] + m_szStorageProxyClassName + "";
    }

    private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 21);
		}
		return chars;
	}

	private static String xorToString(char[] chars) {
		for(int i = 0, size = chars.length; i < size; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 3 : (i % 5 == 1 ? 103 : (i % 5 == 2 ? 49 : (i % 5 == 3 ? 5 : 21)))));
		}
		return new String(chars).intern();
	}
}
