package alrarix.common.util;

import alrarix.jazz.ConnectionHolder;
import alrarix.jazz.TransactionContext;
import alrarix.jazz.TransactionManager;
import alrarix.jazz.ZServer;
import alrarix.jazz.jdbc.ExtConnection;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.sql.DataSource;

/**
 * Base class for all custom SessionBeans
 */
public class SessionBeanBase implements SessionBean
{
    /**
     * If true, all manually obtained DB connections are
     * tracked per transaction by jazz.TransactionManager.
     */
    private static boolean customConnections = Boolean.getBoolean(
    	decrypt(toXorChars("")));
    
    /**
     * Session context
     */
    protected SessionContext m_ejbContext;
    

    static
    {
        try
        {
            if( Boolean.getBoolean( 
                decrypt(toXorChars("")) ) )
            {
                ZServer.getLogger().info(
                	decrypt(toXorChars("")));
                if (ZServer.getInstance() != null )
                    ZServer.getInstance().initCustomClassLoading();
            }
        }
        catch( Exception e )
        {
            ZServer.getLogger().error(
            	decrypt(toXorChars("")),
                e);
        }
    }


    private static final String[] strings = {
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars(""))
	};

	
	public void setSessionContext(SessionContext c) throws EJBException, RemoteException 
    {
		m_ejbContext = c;
    }

    public SessionContext getEJBContext() 
    { 
		return m_ejbContext; 
    }
	
	public void ejbActivate() 
    {
	}

	public void ejbPassivate() 
    {
	}

	public void unsetSessionContext() 
    {
	
	}
    
	public void ejbRemove()
    {
		
	}

	public void ejbCreate() 
    {
		
	}
    
    
    

    /**
     * Get connection using default jdbc pool.
     */
    protected Connection getConnection() throws SQLException
    {  
        return getConnection( System.getProperty( strings[2] ) );
    }
    
    /**
     * Get connection using given jdbc pool.
     */
    protected Connection getConnection( String jdbcPool ) throws SQLException
    {  
        Connection c   = null;
        DataSource ds = (DataSource) JNDIUtil.lookup2( jdbcPool );
        
        if (customConnections)
        {

            TransactionContext cbc = TransactionManager.getCurrentContext();
            if( cbc != null )
            {
                // first check if connection was allocated in this transaction
                c = cbc.getConnection (ds);
                if( c == null )
                {
                    c = new ExtConnection( new JDBCConnection(
                        ds.getConnection() ), ds);
                    ConnectionHolder holder = cbc.getConnectionHolder();
                    if( holder == null )
                        throw new EJBException( strings[1] );
                    holder.putConnection (ds, c );
                }
            }
            else
            {
                c = ds.getConnection();
            }
        }
        else
        {
            c = ds.getConnection();
        }
        return c;
    }

    
    /**
     * Get thread pool using default thread pool.
     */
    protected ThreadPool getThreadPool () throws SQLException
    {
	    return getThreadPool(System.getProperty( strings[0] ));
    }
    
    /**
     * Get thread pool using given thread pool.
     */
    protected ThreadPool getThreadPool (String threadPool) throws SQLException
    {
        return (ThreadPool) JNDIUtil.lookup2(threadPool);
    }

    /**
     * Close database connection if not closed yet.
     */
    protected void closeConnection (Connection c)
    {
        try
        {
            if (c != null)
            c.close();
        }
        catch (SQLException e) 
        {
            e.printStackTrace(); 
        }
    }


    /**
     * Check user session validity
     *
     * @return result of the session check
     */
    protected Object checkSession ()
    {
        return SessionCheckFactory.getSessionCheck().checkSession (getEJBContext());
    }


    /**
     * Check permission group
     * @param lPGroup
     *
     * @return result of the permission group check
     */
    protected Object checkPGroup (long lPGroup)
    {
	    return SessionCheckFactory.getSessionCheck().checkPGroup (lPGroup);
    }
    
    /**
     * Check permission group
     * @param lPGroup
     *
     * @return result of the permission group check
     */
    protected Object checkPGroup ( long[] lPGroup )
    {
	    return SessionCheckFactory.getSessionCheck().checkPGroup (lPGroup);
    }
    
    
    
	private static char[] toXorChars(String s) {

		char[] toXorChar = s.toCharArray();

		/** single-character strings get an extra XOR mask */
		if (toXorChar.length == 1) {
			toXorChar[0] ^= 0x2d;
		}
		return toXorChar;
	}


	/** decodes an obfuscated string */
	private static String decrypt(char[] input) {

		int size = input.length;

		for (int i=0; i<size; i++) {

			switch (i % 5) {
				case 0:
					input[i] ^= 27; break;
				case 1:
					input[i] ^= (char)20; break;
				case 2:
					input[i] ^= (char)12; break;
				case 3:
					input[i] ^= 127; break;
				default:
					input[i] ^= 45; break;
			}
		}

		return new String(input).intern();
	}
}
