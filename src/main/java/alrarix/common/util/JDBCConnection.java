package alrarix.common.util;

import alrarix.jazz.TransactionTracker;
import alrarix.util.logging.LogConstants;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Wrapper around a JDBC connection.
 * <P>
 * This class keeps a count of the statements and prepared statements
 * registered with this connection, both currently open and in total.
 * For DBSource.SYBASE the transaction is handled with explicit
 * statements instead of the driver's commit and rollback.
 */
public class JDBCConnection implements Connection, Runnable
{
	static Logger log = LoggerFactory.getLogger(unscrambleString(scrambleChars("")));
	private static int counter = 0;
	private static int queryTimeout = Integer.getInteger(unscrambleString(scrambleChars("")), 1000000);
	private static int retryCount = Integer.getInteger(unscrambleString(scrambleChars("")), 0);
	private static boolean traceEnabled = Boolean.getBoolean(unscrambleString(scrambleChars("")));
	/**
	 * Shared dummy value for the entries of the {@link HashMap}; only the keys matter.
	 */
	private int[] placeholder = new int[1];
	
	private String label;
	/** Stores the connection this object wraps around */
	protected Connection m_Conn;
	
	/** This map stores a reference to Statement and PreparedStatement open */
	protected HashMap m_hmStmt = new HashMap();
	
	/** The count of open statements. */
	protected int m_nStmtCount = 0;
	
	/** The count of open prepared statements. */
	protected int m_nPstmtCount = 0;
	
	/** The total count of prepared statements created using this object. */
	protected int m_nTotalPstmtCount = 0;
	
	/** The total count of statements created using this object. */
	protected int m_nTotalStmtCount = 0;
	
	/** 
	 * Contains the type of the database that the connection is made to. This value
	 * will determine what submethods to invoked internally for some methods in 
	 * order to perform the same function differently according to different
	 * databases. */
	protected int m_nDBSource = 0;

	private static final String[] encodedStrings = { unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars(""))
		   };

	/**
	 * Wraps around a Connection object. For DBSource.SYBASE the session is
	 * set up with a few statements and the transaction is marked as open.
	 */
	public JDBCConnection(Connection connection)
	{
		m_Conn = connection;
		label = String.valueOf(++counter);
		try{
			m_nDBSource = DBUtils.getDBSource(connection);
			if(m_nDBSource == DBSource.SYBASE){
				Statement stmt = m_Conn.createStatement();
				stmt.executeUpdate(encodedStrings[15] + queryTimeout);
				stmt.executeUpdate(encodedStrings[14] + retryCount);
				stmt.executeUpdate(encodedStrings[16]);
				TransactionTracker.setTransactionOpen(true);
				stmt.close();
			}
		}catch(SQLException e){
			log.error(encodedStrings[13], e);
		}
}
	

	protected void addStmt(JDBCStatement stmt)
	{
	
			synchronized(m_hmStmt) {
				m_hmStmt.put(stmt, placeholder);
				m_nStmtCount++;
				m_nTotalStmtCount++;
		}
	}

	protected void addStmt(JDBCPreparedStatement pstmt)
	{
	
			synchronized(m_hmStmt) {
				m_hmStmt.put(pstmt, placeholder);
				m_nPstmtCount++;
				m_nTotalPstmtCount++;
			}
	
	}

	protected void removeStmt(JDBCStatement stmt)
	{

			synchronized(m_hmStmt) {
				if (m_hmStmt.remove(stmt) == null)
				{
					throw new CRuntimeException(encodedStrings[12]);
				}

				m_nStmtCount--;
			}
	
	}

	protected void removeStmt(JDBCPreparedStatement pstmt)
	{

			synchronized(m_hmStmt) {
				if (m_hmStmt.remove(pstmt) == null)
				{
					throw new CRuntimeException(encodedStrings[12]);
				}

				m_nPstmtCount--;
			}
		
	}

	/**
	 * Periodically prints the counts of open and total statements
	 * to the system out.
	 */
	public void run()
	{
		
		try
		{
		while (true)
		{
			// Sleep for 10 minutes
			Thread.sleep(600000L);

			StringBuffer buffer = new StringBuffer(label);
		
				synchronized(m_hmStmt) {
					buffer
						.append(encodedStrings[8]).append(m_nStmtCount)
						.append(encodedStrings[7]).append(m_nPstmtCount)
						.append(encodedStrings[4]).append(m_hmStmt.size())
						.append(encodedStrings[6]).append(m_nTotalStmtCount)
						.append(encodedStrings[5]).append(m_nTotalPstmtCount);
					System.out.println(buffer.toString());
			}
		} // end while
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Wraps around the statement object and associates it with this connection.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public Statement createStatement()
		throws SQLException {
		
		return new JDBCStatement(m_Conn.createStatement(), this);
	}

	/**
	 * Wraps around the prepared statement object and associates it with this connection.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public PreparedStatement prepareStatement(String sql)
		throws SQLException {
		try {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL, encodedStrings[10] 
					+ sql + "");
			JDBCPreparedStatement pstmt = new JDBCPreparedStatement(m_Conn.prepareStatement(sql), this);
			pstmt.setSQL(sql);
			return pstmt;
			
		} catch(SQLException e) {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
			log.debug(encodedStrings[18], e);
			throw(e);
		} catch(RuntimeException e) {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
			log.debug(encodedStrings[19], e);
			throw(e);
		}
		
	}

	public CallableStatement prepareCall(String sql)
		throws SQLException {
			
		try {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL, encodedStrings[10] 
					+ sql + "");
			JDBCCallableStatement pcall = new JDBCCallableStatement(m_Conn.prepareCall(sql),this);
			pcall.setSQL(sql);
			return pcall;
			
		} catch(SQLException e) {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
			log.debug(encodedStrings[11], e);
			throw(e);
		} catch(RuntimeException e) {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
			log.debug(encodedStrings[9], e);
			throw(e);
		}

	}

	/**
	 * Calls the real method directly.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public String nativeSQL(String sql)
		throws SQLException {
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL, encodedStrings[10] + sql + "");
			return m_Conn.nativeSQL(sql);
	}

	/**
	 * Calls the real method directly.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void setAutoCommit(boolean autoCommit)
		throws SQLException {
			m_Conn.setAutoCommit(autoCommit);
	}

	/**
	 * Calls the real method directly.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public boolean getAutoCommit()
		throws SQLException {
			return m_Conn.getAutoCommit();
	}

	/**
	 * Calls the real method directly, except for DBSource.SYBASE, where
	 * the commit is done with a statement.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void commit()
		throws SQLException {
			if(m_nDBSource == DBSource.SYBASE){
				Statement stmt = m_Conn.createStatement();
				stmt.executeUpdate(encodedStrings[17]);
				stmt.close();
				TransactionTracker.setTransactionOpen(false);
			}
			else{
				m_Conn.commit();
			}
			
	}

	
	/**
	 * Calls the real method directly, except for DBSource.SYBASE, where
	 * the rollback is done with a statement.
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void rollback()
		throws SQLException {
			if(m_nDBSource == DBSource.SYBASE){
			
				Statement stmt = m_Conn.createStatement();
				stmt.executeUpdate(encodedStrings[3]);
				stmt.close();
				TransactionTracker.setTransactionOpen(false);
				System.out.println(encodedStrings[2]);
			}
			else{
				
				m_Conn.rollback();
			}
	}

	/** Calls the original close method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void close()
		throws SQLException {

		if (m_nDBSource == DBSource.SYBASE)
		{			
			if (TransactionTracker.isTransactionOpen())
			{
				try
				{
					// Report the still open transaction with a stack trace.
					throw new RuntimeException(encodedStrings[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		//Kill it now.
		m_Conn.close();
	}

	/* Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public boolean isClosed()
		throws SQLException {
			return m_Conn.isClosed();
	}

	/* Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public DatabaseMetaData getMetaData()
		throws SQLException {
			return m_Conn.getMetaData();
	}

	/** Calls the original method 
	 * 
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void setReadOnly(boolean readOnly)
		throws SQLException {
			m_Conn.setReadOnly(readOnly);
	}

	/** Calls the original method 
	 *  
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public boolean isReadOnly()
		throws SQLException {
			return m_Conn.isReadOnly();
	}

	/** Calls the original method */
	public void setCatalog(String catalog)
		throws SQLException {
			m_Conn.setCatalog(catalog);
	}

	/** Calls the original method */
	public String getCatalog()
		throws SQLException {
			return m_Conn.getCatalog();
	}

	/** Calls the original method */
	public void setTransactionIsolation(int level)
		throws SQLException {
			m_Conn.setTransactionIsolation(level);
	}

	/** Calls the original method */
	public int getTransactionIsolation()
		throws SQLException {
			return m_Conn.getTransactionIsolation();
	}

	/** Calls the original method */
	public SQLWarning getWarnings()
		throws SQLException {
			return m_Conn.getWarnings();
	}

	/** Calls the original method */
	public void clearWarnings()
		throws SQLException {
			m_Conn.clearWarnings();
	}

	/** Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException {
			return m_Conn.createStatement(resultSetType, resultSetConcurrency);
	}

	/** Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
				LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL, sql);
				return m_Conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/** Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
				LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL, encodedStrings[10] + sql + "");
				return m_Conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	/** Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public Map getTypeMap()
		throws SQLException {
			return m_Conn.getTypeMap();
	}

	/** Calls the original method 
	 *
	 * @exception java.sql.SQLException Thrown if an SQL exception occurs retrieving from the actual DB.
	 */
	public void setTypeMap(Map map)
		throws SQLException {
			m_Conn.setTypeMap(map);
	}

	// ************************************************************************
	// * anything beyond this point is not supported by this wrapper
	// ************************************************************************

	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @throws SQLException
	 */
	public int getHoldability() throws SQLException 
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param holdability
	 * @throws SQLException
	 */
	public void setHoldability(int holdability)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @throws SQLException
	 */
	public Savepoint setSavepoint()
	throws SQLException 
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param savepoint
	 * @throws SQLException
	 */
	public void releaseSavepoint(Savepoint savepoint)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param savepoint
	 * @throws SQLException
	 */
	public void rollback(Savepoint savepoint) 
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @throws SQLException
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param sql
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @throws SQLException
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param sql
	 * @param autoGeneratedKeys
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param sql
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param sql
	 * @param columnIndexes
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}
	
	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param name
	 * @throws SQLException
	 */
	public Savepoint setSavepoint(String name) 
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}

	/**
	 * Not yet implemented.
	 * <P>
	 * Implements the Connection (JDBC) method.
	 * 
	 * @param sql
	 * @param columnNames
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
	throws SQLException
	{
		throw new SQLException(encodedStrings[1]);
	}

	
    /**
     * Not yet implemented.
     */
    public Object unwrap(Class iface) throws SQLException
    {
    	return null;
	}

    /**
     * Not yet implemented.
     */
    public boolean isWrapperFor(Class iface) throws SQLException
    {
		return false;
	}

	/**
	 * Not yet implemented.
	 */
	public Clob createClob() throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public Blob createBlob() throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public NClob createNClob() throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public SQLXML createSQLXML() throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		return false;
	}
	
	/**
	 * Not yet implemented.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		
	}
	
	/**
	 * Not yet implemented.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		
	}
	
	/**
	 * Not yet implemented.
	 */
	public String getClientInfo(String name) throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public Properties getClientInfo() throws SQLException
	{
		return null;
	}

	/**
	 * Not yet implemented.
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return null;
	}
	
	/**
	 * Not yet implemented.
	 */
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return null;
	}

	/** Calls the original method */
	public void setSchema(String schema) throws SQLException
	{
		m_Conn.setSchema(schema);
	}

	/** Calls the original method */
	public String getSchema() throws SQLException
	{
		return m_Conn.getSchema();
	}

	/** Calls the original method */
	public void abort(java.util.concurrent.Executor executor) throws SQLException
	{
		m_Conn.abort(executor);
	}

	/** Calls the original method */
	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
	{
		m_Conn.setNetworkTimeout(executor, milliseconds);
	}

	/** Calls the original method */
	public int getNetworkTimeout() throws SQLException
	{
		return m_Conn.getNetworkTimeout();
	}

	
	/**
	 * Converts a String to a character array; a single character is masked first.
	 * @param t String to convert.
	 * @return character array.
	 */
	private static char[] scrambleChars(String t) {
		char[] x = t.toCharArray();
		
		if (x.length == 1) {
			x[0] ^= 14;
		}
		
		return x;
	}

	/**
	 * Decodes a character array with a repeating XOR key.
	 * @param x character array to decode.
	 * @return decoded String.
	 */
	private static String unscrambleString(char[] x) {
		int n = x.length;
		for(int i = 0; i < n; i++) {
			switch(i % 5) {
			case 0: x[i] ^= 'L'; break;
			case 1: x[i] ^= 1; break;
			case 2: x[i] ^= 'i'; break;
			case 3: x[i] ^= ')'; break;
			default: x[i] ^= 14;
			}
		}
		return new String(x).intern();
	}
}
