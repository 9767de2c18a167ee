/*
 * Wraps a driver Statement so that each SQL run through executeQuery, executeUpdate or execute can
 * be timed and logged. Each of these methods calls preprocess, stores the SQL, calls m_Stmt, puts
 * a return description into LogContext, and always calls postprocess in finally. When debug
 * logging is on, postprocess writes one debug entry per statement, including the stored
 * SQLException when the call failed. Many other Statement methods pass straight to m_Stmt, while
 * getConnection returns the wrapping JDBCConnection. The generated-key, multi-result and
 * holdability variants always throw SQLException, and all message text comes from encodedStrings,
 * built at class load by the two XOR helpers.
 */
package alrarix.common.util;

import alrarix.util.logging.LogConstants;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Date;

public class JDBCStatement implements Statement {
    /**
     * The logger name is built by the same XOR helpers as encodedStrings, and every debug check
     * and debug entry in this class goes through this logger.
     */
    static Logger           logger  = LoggerFactory.getLogger(xorCharsToString(stringToXorChars("")));

    /**
     * Every pass-through and execute method delegates to this driver statement, and the
     * no-argument constructor leaves it null, so it must be set before any call.
     */
    protected Statement     m_Stmt;
    /**
     * getConnection returns this wrapper in place of the driver's own connection.
     */
    protected JDBCConnection m_JDBCConn;

    /**
     * Holds the last SQL text, set by setSQL or by the execute methods; postprocess logs it only
     * when it is non-empty.
     */
    protected String        m_szSQLString  = null;
    /**
     * One stopwatch is reused by every execute call: preprocess starts it and postprocess stops
     * it, so it brackets a single statement at a time.
     */
    protected Stopwatch     m_sw        = new Stopwatch();
    /**
     * These outcome fields are read by postprocess, and they are reset only inside the debug
     * branch of preprocess.
     */
    protected boolean       m_bSuccess  = false;
    protected Throwable     m_exception;
    /**
     * Holds the last ResultSet from executeQuery or getResultSet, and close closes it before
     * closing the statement.
     */
    protected ResultSet     m_rs        = null;
    
    /**
     * Index 0 is the message of every unsupported-method SQLException, 1 prefixes the logged SQL,
     * 2 is the query return text, and 3 prefixes update counts and booleans.
     */
    private final static String[] encodedStrings = new String[] {
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars("")),
        xorCharsToString(stringToXorChars(""))
    };
    /**
     * A one-character input is first XORed with a fixed constant, and longer or empty inputs pass
     * through unchanged.
     */
    private static char[] stringToXorChars(String s) {
        char[] xs = s.toCharArray();
        if (xs.length == 1) {
            xs[0] ^= 87;
        }
        return xs;
    }
    /**
     * XORs each char in place with the five-char key, cycling by index with i % 5, then interns
     * the result.
     */
    private static String xorCharsToString(char[] xs) {
        for (int i = 0, n = xs.length; i < n; i++) {
            xs[i] ^= (char) ("qN3>W".charAt(i % 5));
        }
        return new String(xs).intern();
    }
 
    public JDBCStatement() {}

    public JDBCStatement(Statement stmt, JDBCConnection jdbcConn)
    {
        m_Stmt    = stmt;
        m_JDBCConn = jdbcConn;
    }

    public void setSQL(String sqlString)
    {
        m_szSQLString    = sqlString;
    }

    public ResultSet executeQuery(String sqlString) throws SQLException {
        try {
            // preprocess runs before the new SQL is stored, so getParams still sees the state left
            // by the previous call.
            preprocess();
            m_szSQLString    = sqlString;
            m_rs            =  m_Stmt.executeQuery(sqlString);
            m_bSuccess      = true;

            // The return text goes into LogContext whether or not debug is enabled, and for a
            // ResultSet it is always encodedStrings[2].
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(m_rs));
            return m_rs;
        }catch(SQLException ex){
            m_exception    = ex;
            throw ex;
        }finally{
            postprocess();
        }
    }

    public int executeUpdate(String sqlString) throws SQLException  {
        try {
            preprocess();
            m_szSQLString    = sqlString;
            int nRet        = m_Stmt.executeUpdate(sqlString);
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(nRet));
            m_bSuccess        = true;
            return nRet;
        }catch(SQLException ex){
            m_exception    = ex;
            throw ex;
        }finally{
            postprocess();
        }
    }

    public void close() throws SQLException {
        // The tracked ResultSet is closed first and any error from it is swallowed, so the
        // statement close below still runs.
        if(m_rs!=null) {
            try{
                m_rs.close();
            }catch(Exception e){}
        }
        m_Stmt.close();
    }

    public int getMaxFieldSize() throws SQLException {
        return m_Stmt.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        m_Stmt.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException {
        return m_Stmt.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        m_Stmt.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        m_Stmt.setEscapeProcessing(enable);
    }

    public int getQueryTimeout() throws SQLException {
        return m_Stmt.getQueryTimeout();
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        m_Stmt.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException {
        m_Stmt.cancel();
    }

    public SQLWarning getWarnings() throws SQLException {
        return m_Stmt.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        m_Stmt.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        m_Stmt.setCursorName(name);
    }

    public boolean execute(String sqlString) throws SQLException {
        try {
            preprocess();
            m_szSQLString    = sqlString;
            // m_bSuccess takes the driver's execute result, which under JDBC is true when the
            // first result is a ResultSet, and postprocess reads it as the outcome.
            m_bSuccess        = m_Stmt.execute(sqlString);
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(m_bSuccess));
            return m_bSuccess;
        }
        catch(SQLException ex) {
            m_exception    = ex;
            throw ex;
        }
        finally {
            postprocess();
        }
    }

    public ResultSet getResultSet() throws SQLException {
        // Storing the set in m_rs lets close close it as well.
        m_rs = m_Stmt.getResultSet();
        return m_rs;
    }

    public int getUpdateCount() throws SQLException {
        return m_Stmt.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return m_Stmt.getMoreResults();
    }

    public void setFetchDirection(int direction) throws SQLException {
        m_Stmt.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return m_Stmt.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        m_Stmt.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return m_Stmt.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException {
        return m_Stmt.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        return m_Stmt.getResultSetType();
    }

    public void addBatch(String sql) throws SQLException {
        m_Stmt.addBatch(sql);
    }

    public void clearBatch() throws SQLException {
        m_Stmt.clearBatch();
    }

    public int[] executeBatch() throws SQLException {
        return m_Stmt.executeBatch();
    }

    public Connection getConnection() throws SQLException {
        return m_JDBCConn;
    }
    
	/**
	 * This method and each overload down to getResultSetHoldability always throw SQLException with
	 * encodedStrings[0].
	 */
	public boolean getMoreResults( int current) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);
	}

	public ResultSet getGeneratedKeys() throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public int executeUpdate(String sql,int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public int executeUpdate(String sql,int columnIndexes[]) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public int executeUpdate(String sql,String columnNames[]) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public boolean execute(String sql,int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public boolean execute(String sql,int columnIndexes[]) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public boolean execute(String sql,String columnNames[]) throws SQLException
	{
		throw new SQLException(encodedStrings[0]);	
	}

	public int getResultSetHoldability() throws SQLException
	{
		throw new SQLException(encodedStrings[0]);			
	}

    /**
     * preprocess records this as the parameter text for the log; it returns an empty string here,
     * and a subclass override can supply other text.
     */
    protected String getParams() { return (""); }

    /**
     * Acts only when debug is enabled: it records the parameters and start time and clears the
     * outcome fields, so with debug off nothing is timed.
     */
    protected void preprocess() 
    {
        if(logger.isDebugEnabled()){
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_PARAMS, getParams());

            m_sw.start();
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_StartTime, new Date(m_sw.getStartTime()));
            m_bSuccess     = false;
            m_exception    = null;
        }
    }

    /**
     * Called from finally, it stops the stopwatch and records success or fail from m_bSuccess. It
     * also records the SQL behind the encodedStrings[1] prefix and the elapsed time, then writes
     * the debug entry with m_exception.
     */
    protected void postprocess() 
    {
        if(logger.isDebugEnabled()){
            m_sw.stop();
            if(m_bSuccess) {
                LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_SUCESS);
            }else{
                LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
            }

            if (m_szSQLString!=null && m_szSQLString.length()>0) {
                LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_SQL , encodedStrings[1] +m_szSQLString+  "");
            }
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_ElapseTime, String.valueOf(m_sw.getElapsedTime()));
            JDBCStatement.logger.debug("", m_exception);
        }
    }
    
	/**
	 * Every path returns encodedStrings[2], and the ResultSet itself is never inspected.
	 */
	protected String getReturnString(ResultSet resultSet) 
	{
		try{
			if (resultSet==null){
				return(encodedStrings[2]);
			}
			return(encodedStrings[2]);
		}
		catch(Exception ex) {
			return(encodedStrings[2]);
		}   
	}

    /**
     * For example, n = 3 yields encodedStrings[3] followed by "3".
     */
    protected String getReturnString(int n)
    {
        return(encodedStrings[3]+ n+"");
    }

    protected String getReturnString(boolean b)
    {
        return(encodedStrings[3]+ b+"");
    }

    /**
     * This method and the four that follow return fixed values or do nothing, without consulting
     * m_Stmt.
     */
    public Object unwrap(Class iface) throws SQLException{
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException{
		return false;
	}
    
	public boolean isClosed() throws SQLException{
		return false;
	}
    
	public void setPoolable(boolean poolable) throws SQLException{
		;
    }
    
	public boolean isPoolable() throws SQLException{
		return false;
	}

	/**
	 * Close-on-completion settings are delegated to the driver statement.
	 */
	public void closeOnCompletion() throws SQLException{
		m_Stmt.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException{
		return m_Stmt.isCloseOnCompletion();
	}
}
