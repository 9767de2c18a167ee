/*
 * Wraps JDBC work on one Connection, plus static helpers that check connections out and back in
 * through one of three sources: a JNDI lookup, a Spring bean or injected data source, or a named
 * JDBCConnectionPool. The source is picked by flags read from system properties when the class
 * loads. Each instance owns the Statement, PreparedStatement, CallableStatement and ResultSet it
 * creates on its connection. Most static query helpers build a short-lived instance, run one query
 * and call close() in finally, while a caller holding an instance runs several queries and must
 * call close() itself. Before each Statement-based query the instance closes its earlier resources
 * unless auto-close is off, and most SQL text and String values pass through DBUtils encoding on
 * the way in and decoding on the way out. Temporary tables made through an instance are kept on a
 * stack and dropped in close(), each drop wrapped in an explicit commit and begin.
 */
package alrarix.common.util;

import alrarix.jazz.TransactionTracker;
import alrarix.util.logging.LogConstants;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Stack;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.web.context.ContextLoader;

/**
 * SQL
 * <p>
 * Connection 을 받아서 SQL을 수행한다.
 * <p>
 *
 */
public final class SQLUtil {
    /**
     * ThreadContext key under which setContextSQLUtil stores the current thread's instance and
     * getContextSQLUtil reads it back.
     */
    public static String THREAD_CONTEXT_KEY = decodeString(toCharArray(""));

    /**
     * Public log-context key constants, computed once during class initialization.
     */
    public static String LOG_CONTEXT_KEY_SQL = decodeString(toCharArray(""));
    public static String LOG_CONTEXT_KEY_PARAMS = decodeString(toCharArray(""));
    public static String LOG_CONTEXT_KEY_ElapseTime = decodeString(toCharArray(""));
    public static String LOG_CONTEXT_KEY_RESULT = decodeString(toCharArray(""));

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the named system
     * property equals "true" ignoring case. It selects the JNDI path in checkoutConnection and
     * checkinConnection and makes executeTempStatement restart the transaction. It is tested
     * before s_bUseSpring, so EJB mode wins when both are set.
     */
    public static boolean s_bUseEJB = Boolean.getBoolean(decodeString(toCharArray("")));
    /**
     * Also read from a system property at class load, and also forced to true by setDataSource,
     * after which connection and DB-source calls go through Spring.
     */
    public static boolean s_bUseSpring = Boolean.getBoolean(decodeString(toCharArray("")));
    /**
     * JNDI name used in EJB mode when checkoutConnection receives the default-name marker. It
     * comes from a system property, with a built-in fallback when that property is absent.
     */
    public static String s_szDefaultJDBCDataSourceName = System.getProperty(decodeString(toCharArray("")), decodeString(toCharArray("")));

    /**
     * When true, a failing executeTempStatement prints its SQL and reports 1 row instead of
     * throwing.
     */
    public static boolean s_bMockupTest = Boolean.getBoolean(decodeString(toCharArray("")));

    /**
     * Shared logger for every error path in this class.
     */
    protected static Logger logger = LoggerFactory.getLogger(decodeString(toCharArray("")));

    /**
     * Data source used in Spring mode for the default name. It is static, so one injection serves
     * every instance and every static helper.
     */
    protected static DataSource dataSource = null;

    /**
     * Instance setter that writes the static field and switches the whole class into Spring mode,
     * so calling it on any instance affects all later checkouts and check-ins.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        s_bUseSpring = true;
    }

    /**
     * Leaves m_Conn null and registers nothing in ThreadContext, so the query methods cannot be
     * used on an instance built this way.
     */
    protected SQLUtil() {}

    /**
     * Binds to a connection the caller owns and registers this instance as the thread's current
     * SQLUtil, replacing any earlier one. close() releases statements and result sets but never
     * closes m_Conn.
     */
    public SQLUtil(Connection conn) {
        m_Conn = conn;
        setContextSQLUtil(this);
    }

    /**
     * bCloseState false stops checkClose from closing earlier results and statements before each
     * new query, so several ResultSets can stay open until close() or sclose().
     */
    public SQLUtil(Connection conn, boolean bCloseState) {
        this(conn);
        this.m_bCloseState = bCloseState;
    }

    /**
     * Passes the default-name marker held in stringTable, which each mode maps to its own default
     * source.
     */
    public static Connection checkoutConnection() throws SQLException {
        return checkoutConnection(stringTable[1]);
    }

    /**
     * Tries the modes in order EJB, Spring, then pool. The EJB and Spring paths wrap the raw
     * connection in JDBCConnection, while pool mode returns whatever the pool hands out.
     */
    public static Connection checkoutConnection(String jndiName) throws SQLException {
        if (s_bUseEJB) {
            DataSource ds;
            Connection conn = null;
            try {
                // The default marker is swapped for s_szDefaultJDBCDataSourceName; any other name
                // is looked up as given. A NamingException becomes an SQLException with the
                // original kept as cause.
                ds = (DataSource)JNDIUtil.lookup(stringTable[1].equals(jndiName)?s_szDefaultJDBCDataSourceName:jndiName);
            }
            catch(NamingException ne) {
                ne.printStackTrace();
                throw (SQLException) new SQLException(ne.getMessage()).initCause(ne);
            }
            // getConnection is outside the try, so its SQLException propagates unchanged.
            conn = ds.getConnection();
            return new JDBCConnection(conn);
        }
        else if (s_bUseSpring) {
            try {
                DataSource ds = null;

                // The default marker uses the injected static dataSource; any other name is
                // fetched as a bean from the current web application context.
                // DataSourceUtils.getConnection returns the connection already bound to an active
                // Spring transaction when there is one.
                if (stringTable[1].equals(jndiName)) {
                    ds = dataSource;
                    return new JDBCConnection(DataSourceUtils.getConnection(ds));
                }
                else {
                    ApplicationContext applicationContext = ContextLoader.getCurrentWebApplicationContext();
                    ds = (DataSource) applicationContext.getBean(jndiName);
                    return new JDBCConnection(DataSourceUtils.getConnection(ds));
                }
            }
            catch (Exception ne) {
                ne.printStackTrace();
                throw new SQLException(stringTable[2]+jndiName+stringTable[0]);
            }
        }
        else {
            // Pool mode: each jndiName selects its own pool instance.
            return JDBCConnectionPool.getInstance(jndiName).checkOutConnection();
        }
    }

    /**
     * Commits by default before releasing.
     */
    public static void checkinConnection(Connection conn) {
        checkinConnection(conn, true);
    }

    public static void checkinConnection(Connection conn, boolean bCommit) {
        checkinConnection(stringTable[1], conn, bCommit);
    }

    public static void checkinConnection(String jndiName, Connection conn) {
        checkinConnection(jndiName, conn, true);
    }

    /**
     * A null connection is ignored. The method first commits or rolls back, then releases the
     * connection the way the current mode requires. A commit failure is held and thrown only after
     * the release, so the connection still goes back even when commit fails. Rollback failures are
     * only logged by rollback(Connection).
     */
    public static void checkinConnection(String jndiName, Connection conn, boolean bCommit) {
        if(conn != null) {
            RuntimeException commitFailure = null;
            if(bCommit) {
                try {
                    conn.commit();
                }
                catch(SQLException se) {
                    commitFailure = new RuntimeException(se);
                }
            }
            else
                rollback(conn);
            // In EJB mode, closing the connection is what returns it; a close failure is wrapped
            // in a RuntimeException.
            if (s_bUseEJB) {
                try {
                    conn.close();
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
            else if (s_bUseSpring) {
                try {
                    DataSource ds = null;

                    // Resolves the same data source that checkoutConnection used for this name,
                    // which is needed for DataSourceUtils to match the connection to its source.
                    if (stringTable[1].equals(jndiName)) {
                        ds = dataSource;
                    }
                    else {
                        ApplicationContext applicationContext = ContextLoader.getCurrentWebApplicationContext();
                        ds = (DataSource) applicationContext.getBean(jndiName);
                    }

                    // While SpringTransactionUtil reports the connection as part of a transaction,
                    // it is not released here.
                    if (!SpringTransactionUtil.isConnectionInTransaction())
                        DataSourceUtils.releaseConnection(conn, ds);
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
            else
                JDBCConnectionPool.getInstance(jndiName).checkinConneciton(conn);
            // Thrown last so that the release steps above always ran first.
            if (commitFailure != null)
                throw commitFailure;
        }
    }


    /*******************************************************************
     * 요청된 작업들을 수행한다.
     *******************************************************************/
    public static void commit(Connection conn) {
        // A null connection is ignored, and a failed commit is written to the logger and stderr
        // but not thrown, so callers cannot detect it. checkinConnection is the variant that
        // propagates commit failures.
        try {
            if(conn != null)
                conn.commit();
        }
        catch(SQLException se) {
            logger.error((new Date()) + " " + se.getMessage(), se);
            System.err.println((new Date()) + " " + se.getMessage());
            se.printStackTrace();
        }
    }

    /*******************************************************************
     * 요청된 작업들을 취소한다.
     *******************************************************************/
    public static void rollback(Connection conn) {
        // Same contract as commit: null is ignored and failures are logged, never thrown.
        try {
            if(conn != null)
                conn.rollback();
        }
        catch(SQLException se) {
            logger.error((new Date()) + " " + se.getMessage(), se);
            System.err.println((new Date()) + " " + se.getMessage());
            se.printStackTrace();
        }
    }

    /**
     * DataBase Source 값을 반환한다.
     */
    public static int getDBSource() {
        // In Spring mode this returns the static value set through setDbSource, which stays 0
        // until set; otherwise it asks the default pool.
        if (s_bUseSpring)
            return getDbSource();
        else
            return JDBCConnectionPool.getInstance().getDBSource();
    }

    /**
     * jndiName is ignored in Spring mode, where one static value serves every source.
     */
    public static int getDBSource(String jndiName) {
        if (s_bUseSpring)
            return getDbSource();
        else
            return JDBCConnectionPool.getInstance(jndiName).getDBSource();
    }

    /**
     * Looks up the statement's connection to pick the binding style. If the driver's
     * PreparedStatement has no getConnection implementation, the JVM throws AbstractMethodError,
     * and the value is then bound with a plain setString.
     */
    public static void setLongString(PreparedStatement pstmt, int parameterIndex, String longString) throws SQLException {
        try {
            setLongString(pstmt, parameterIndex, longString, pstmt.getConnection());
        }
        catch (java.lang.AbstractMethodError e) {
            pstmt.setString(parameterIndex, DBUtils.encode(longString));
        }
    }

    public static void setLongString(PreparedStatement pstmt, int parameterIndex, String longString, Connection con) throws SQLException {

        // Only ORACLE8X and SYBASE take the character-stream path; every other DB source uses
        // setString.
        int db_source = DBUtils.getDBSource(con);
        boolean bCharWorks = db_source==DBSource.ORACLE8X || db_source==DBSource.SYBASE;

        if(bCharWorks){
            String tempString = DBUtils.encode(longString);
            // A null encoded value becomes "" here so that length() works, which binds an empty
            // string rather than SQL NULL. The setString branch passes encode's result directly.
            tempString = (tempString==null)?"":tempString;
            pstmt.setCharacterStream(parameterIndex, new StringReader(tempString), tempString.length());
        }
        else{
            pstmt.setString(parameterIndex, DBUtils.encode(longString));
        }
    }

    public static void setTimestamp(PreparedStatement pstmt, int parameterIndex, Timestamp ts) throws SQLException {

        /* null - setNull()로 처리 */
        if(ts == null) {
            // Passing Types.TIMESTAMP gives the driver the column type even though there is no
            // value.
            pstmt.setNull(parameterIndex, Types.TIMESTAMP);
        }else {
            pstmt.setTimestamp(parameterIndex, ts);
        }
    }

    /**
     * Only String values are decoded; every other type, and null, is returned exactly as the
     * driver gave it.
     */
    public static Object getObject(ResultSet rs, int index)throws SQLException{
        Object retObj = rs.getObject(index);
        if (retObj instanceof String) {
            retObj = DBUtils.decode((String)retObj);
        }
        return retObj;
    }

    /*******************************************************************
     * 요청된 Query가 해당 테이블에 Record가 존재하는지 체크하고 존재하면
     * 다른 작업없이 true를 return한다.(데이터 존재여부의 확인작업의 특성을 고려)
     *******************************************************************/
    public static boolean existRecord(String sql, Connection conn) throws SQLException {
        // The temporary instance registers itself in ThreadContext. Its close() in finally frees
        // the statement and result set but leaves conn open for the caller.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.existRecord(sql);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * existRecord(String sql, Connection conn)의 정보에 추가로 1개의
     * 문자열형태의 parmeter를 가진다.
     *******************************************************************/
    public static boolean existRecord(String sql, String param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            // The single String parameter is encoded and bound to placeholder 1; existPSRecord
            // then fetches at most one row.
            sqlUtil.getPreparedStatement(DBUtils.encode(sql)).setString( 1, DBUtils.encode(param) ); // bind
            return sqlUtil.existPSRecord();
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * existRecord(String sql, Connection conn)의 정보에 추가로 1개의
     * long형태의 parmeter를 가진다.
     *******************************************************************/
    public static boolean existRecord(String sql, long param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            // A long needs no encoding and is bound straight to placeholder 1.
            sqlUtil.getPreparedStatement(DBUtils.encode(sql)).setLong( 1, param ); // bind
            return sqlUtil.existPSRecord();
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 num을 가지고온다.
     *******************************************************************/
    public static int selectOneRecordInt(String sql, int col_idx, Connection conn) throws SQLException {
        // Each static selectOneRecord helper runs its query on a throwaway instance and returns
        // the first row's column. It gives 0 (or null for String and Object) when there is no row.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordInt(sql, col_idx);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static int selectOneRecordInt(String sql, int col_idx, String param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordInt(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static int selectOneRecordInt(String sql, int col_idx, long param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordInt(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 num을 가지고온다. ; for preparestatement.
     *******************************************************************/
    public static int selectOneRecordInt(String sql, int col_index, Object[] params, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordInt(sql, col_index, params);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 long num을 가지고온다.
     *******************************************************************/
    public static long selectOneRecordLong(String sql, int col_idx, Connection conn) throws SQLException {
        // Same pattern as the int helpers, reading the column with getLong.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordLong(sql, col_idx);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 long num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static long selectOneRecordLong(String sql, int col_idx, String param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordLong(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     *
     * 요청된 column의 long num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static long selectOneRecordLong(String sql, int col_idx, long param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordLong(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 long num을 가지고온다. ; for preparestatement.
     *******************************************************************/
    public static long selectOneRecordLong(String sql, int col_index, Object[] params, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordLong(sql, col_index, params);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 float num을 가지고온다.
     *******************************************************************/
    public static float selectOneRecordFloat(String sql, int col_idx, Connection conn) throws SQLException {
        // Same pattern, reading the column with getFloat.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordFloat(sql, col_idx);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 float num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static float selectOneRecordFloat(String sql, int col_idx, String param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordFloat(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 float num을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static float selectOneRecordFloat(String sql, int col_idx, long param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordFloat(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 float num을 가지고온다. ; for preparestatement.
     *******************************************************************/
    public static float selectOneRecordFloat(String sql, int col_index, Object[] params, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordFloat(sql, col_index, params);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 string을 가지고온다.
     *******************************************************************/
    public static String selectOneRecordString(String sql, int col_idx, Connection conn) throws SQLException {
        // Same pattern, returning null when no row matches and passing a found value through
        // DBUtils.convertString.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordString(sql, col_idx);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 string을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static String selectOneRecordString(String sql, int col_idx, String param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordString(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 string을 가지고온다 ; for preparestatement.
     *******************************************************************/
    public static String selectOneRecordString(String sql, int col_idx, long param, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordString(sql, col_idx, param);
        }
        finally {
            sqlUtil.close();
        }
    }


    /*******************************************************************
     * 요청된 column의 string을 가지고온다. ; for preparestatement.
     *******************************************************************/
    public static String selectOneRecordString(String sql, int col_index, Object[] params, Connection conn) throws SQLException {
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordString(sql, col_index, params);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 column의 object를 가지고온다.
     *******************************************************************/
    public static Object selectOneRecordObject(String sql, int col_index, Connection conn) throws SQLException {
        // Runs an unparameterised query and returns the first row's column, with Strings
        // converted.
        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            return sqlUtil.selectOneRecordObject(sql, col_index);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값 (변경된 Row수)를 return한다.
     *******************************************************************/
    public static int update(String sql, Connection conn) throws SQLException {

        // Returns the driver's update count for the statement.
        SQLUtil sqlUtil = new SQLUtil(conn);

        try {
            return sqlUtil.update(sql);
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값 (변경된 Row수)를 return한다.
     *******************************************************************/
    public static int updatePreparedStatement(String sql, String param, Connection conn) throws SQLException {

        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            // getPreparedStatement encodes the SQL, and the encoded parameter fills placeholder 1.
            sqlUtil.getPreparedStatement(sql).setString( 1, DBUtils.encode( param ) );	// bind
            return  sqlUtil.updatePreparedStatement();
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값 (변경된 Row수)를 return한다.
     *******************************************************************/
    public static int updatePreparedStatement(String sql, long param, Connection conn) throws SQLException {

        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            sqlUtil.getPreparedStatement(sql).setLong( 1, param );	// bind
            return  sqlUtil.updatePreparedStatement();
        }
        finally {
            sqlUtil.close();
        }
    }

    /*******************************************************************
     * PreparedStatement에 해당하는 중간과정에 Bind variable이 존재하는지
     * 체크하고 존재하면 set시킨다.
     * param 목록 순서대로 setting
     *******************************************************************/
    public static void setPreparedStatement(PreparedStatement pstmt, Object[] params)throws SQLException {
        // Binds starting at placeholder 1. On failure it marks the SQL result in LogContext as
        // failed and logs at debug level, then rethrows the same exception.
        try {
            setPreparedStatement(pstmt, params, 1);
        }
        catch(SQLException e) { // 로그처리만 하고 예외는 다시 throw
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RESULT, LogConstants.LOG_CONTEXT_VALUE_FAIL);
            logger.debug(stringTable[30], e);

            throw e;
        }
    }


    /*******************************************************************
     * PreparedStatement에 해당하는 중간과정에 Bind variable이 존재하는지
     * 체크하고 존재하면 set시킨다.
     * param 목록 순서대로 setting
     *******************************************************************/
    public static void setPreparedStatement(PreparedStatement pstmt, Object[] params, int loop)throws SQLException {

        // A null array binds nothing; an empty array also binds nothing, because the loop runs
        // zero times.
        if(params == null)
            return;

        int i = 0;

        // Placeholder number is i+loop. For example, with loop 1 and params {"abc", Long 7, null},
        // this calls setString(1, encode("abc")), setLong(2, 7) and setObject(3, null), since null
        // fails every instanceof test. Only String values are encoded.
        for ( ; i < params.length; i++ ) {
            if(params[i] instanceof String)
                pstmt.setString( i+loop, DBUtils.encode((String)params[i]) );
            else if(params[i] instanceof Long)
                pstmt.setLong( i+loop, ((Long)(params[i])).longValue() );
            else if(params[i] instanceof Timestamp)
                pstmt.setTimestamp( i+loop, (Timestamp)params[i] );
            else if(params[i] instanceof java.sql.Date){
                pstmt.setDate( i+loop, (java.sql.Date)(params[i]) );
            }
            else if(params[i] instanceof Integer)
                pstmt.setInt( i+loop, ((Integer)(params[i])).intValue() );
            else if(params[i] instanceof Double)
                pstmt.setDouble( i+loop, ((Double)(params[i])).doubleValue() );
            else if(params[i] instanceof Short)
                pstmt.setShort( i+loop, ((Short)(params[i])).shortValue() );
            else if(params[i] instanceof Float)
                pstmt.setFloat( i+loop, ((Float)(params[i])).floatValue() );
            else if(params[i] instanceof Boolean)
                pstmt.setBoolean( i+loop, ((Boolean)(params[i])).booleanValue() );
            else if(params[i] instanceof Byte)
                pstmt.setByte( i+loop, ((Byte)(params[i])).byteValue() );
            else if(params[i] instanceof Time)
                pstmt.setTime( i+loop, (Time)(params[i]) );
            else{
                // Any other type, null included, is left to the driver's setObject mapping.
                pstmt.setObject( i+loop, params[i]);
            }
        }
    }

    /**
     * SQL type 의 java typename 확인.
     *
     */
    public static String getParameterTypeName(int sqlType){
        // Maps a java.sql.Types code to a name held in stringTable. Several codes share an entry:
        // BINARY, VARBINARY and LONGVARBINARY all map to index 9; CHAR, VARCHAR and LONGVARCHAR to
        // 11; NUMERIC and DECIMAL to 12; FLOAT and DOUBLE to 6. Any unlisted code falls back to
        // index 7.
        switch(sqlType){
            case Types.BIT :        return stringTable[10];
            case Types.TINYINT :    return stringTable[26];
            case Types.BIGINT :     return stringTable[23];
            case Types.LONGVARBINARY :return stringTable[9];
            case Types.VARBINARY :  return stringTable[9];
            case Types.BINARY :     return stringTable[9];
            case Types.LONGVARCHAR :return stringTable[11];
            case Types.NULL :       return stringTable[29];
            case Types.CHAR :       return stringTable[11];
            case Types.NUMERIC :    return stringTable[12];
            case Types.DECIMAL :    return stringTable[12];
            case Types.INTEGER :    return stringTable[16];
            case Types.SMALLINT :   return stringTable[18];
            case Types.FLOAT :      return stringTable[6];
            case Types.REAL :       return stringTable[13];
            case Types.DOUBLE :     return stringTable[6];
            case Types.VARCHAR :    return stringTable[11];
            case Types.BOOLEAN :    return stringTable[15];
            case Types.DATALINK :   return stringTable[22];
            case Types.DATE :       return stringTable[20];
            case Types.TIME :       return stringTable[24];
            case Types.TIMESTAMP :  return stringTable[28];
            case Types.OTHER :      return stringTable[19];
            case Types.JAVA_OBJECT :return stringTable[27];
            case Types.DISTINCT :   return stringTable[14];
            case Types.STRUCT :     return stringTable[21];
            case Types.ARRAY :      return stringTable[17];
            case Types.BLOB :       return stringTable[8];
            case Types.CLOB :       return stringTable[25];
            default:                return stringTable[7];
        }
    }

    /*******************************************************************
     * PreparedStatement에 해당하는 중간과정에 Bind variable이 존재하는지
     * 체크하고 존재하면 set시킨다.
     * param 목록 순서대로 setting
     *******************************************************************/
    public static int updatePreparedStatement(String sql, Object[] params, Connection conn) throws SQLException {

        SQLUtil sqlUtil = new SQLUtil(conn);
        try {
            // Binding happens on the statement this instance owns, so close() in finally releases
            // it whether binding or execution fails.
            setPreparedStatement( sqlUtil.getPreparedStatement(sql), params );    // bind
            return  sqlUtil.updatePreparedStatement();
        }
        finally {
            sqlUtil.close();
        }
    }

    /**
     * Returns the instance last stored for this thread, either by a constructor or by
     * executeQueryWithMaxRows(SelectQuery). The cast relies on this key holding only SQLUtil
     * values.
     */
    public static SQLUtil getContextSQLUtil() {
        return (SQLUtil)ThreadContext.get(THREAD_CONTEXT_KEY);
    }

    /**
     * Overwrites any instance already registered for the thread.
     */
    public static void setContextSQLUtil(SQLUtil sqlUtil) {
        ThreadContext.put(THREAD_CONTEXT_KEY, sqlUtil);
    }

    /**
     * Connection used by every instance method; it is owned by the caller.
     */
    private Connection m_Conn = null;
    /**
     * Current prepared statement. getPreparedStatement closes the old one before replacing it,
     * while the selectOneRecord variants reassign it directly after checkClose. executePS,
     * existPSRecord and updatePreparedStatement run whatever it holds, so it must be prepared and
     * bound first.
     */
    private PreparedStatement m_Pstmt = null;
    /**
     * Separate statement for creating, inserting into and dropping temporary tables, so that this
     * work never replaces m_Pstmt.
     */
    private PreparedStatement m_TempPstmt = null;
    /**
     * Plain Statement, reused across queries until a close or a change of result-set type or
     * concurrency.
     */
    private Statement m_Stmt = null;
    /**
     * Last ResultSet handed to a caller; it stays open until the next auto-closing query or
     * close().
     */
    private ResultSet m_Rs = null;
    private CallableStatement m_Cstmt = null;
    /**
     * Default true: each Statement-based query first closes what earlier queries left open.
     */
    private boolean m_bCloseState = true;

    /**
     * Names of temporary tables still to drop, most recent on top. Once created, the stack stays
     * non-null even after it empties, so executeQueryWithMaxRows(SelectQuery) skips binding for
     * the rest of this instance's life.
     */
    private Stack m_stackTempTable = null;

    /**
     * Each flag is one bit, so flags combine with |. CLOSE_ALL is 0x01|0x02|0x04|0x08|0x10 = 0x1F,
     * which covers all five resources.
     */
    private static final int CLOSE_RS = 0x01;
    private static final int CLOSE_STMT = 0x02;
    private static final int CLOSE_PSTMT = 0x04;
    private static final int CLOSE_TEMP_PSTMT = 0x08;
    private static final int CLOSE_CSTMT = 0x10;
    private static final int CLOSE_ALL = 0x1F;

    /**
     * The statement is reused, so max rows is reset to 0 (no limit) to clear a limit that
     * executeQueryWithMaxRows may have left on it.
     */
    private void setStatement() throws SQLException {

        if(m_Stmt == null)
            m_Stmt = m_Conn.createStatement();
        m_Stmt.setMaxRows(0);
    }

    /**
     * A statement can't change its type or concurrency, so a mismatch forces a new one. For
     * example, an existing TYPE_FORWARD_ONLY statement asked for TYPE_SCROLL_INSENSITIVE is closed
     * and recreated, while a match is reused.
     */
    private void setStatement(int rsType, int rsConcurrency) throws SQLException {

        if(m_Stmt != null && (m_Stmt.getResultSetType() != rsType || m_Stmt.getResultSetConcurrency() != rsConcurrency))
            _close(CLOSE_STMT);
        if(m_Stmt == null)
            m_Stmt = m_Conn.createStatement(rsType, rsConcurrency);
        m_Stmt.setMaxRows(0);
    }

    /**
     * Closes only when auto-close is on; otherwise earlier resources stay open for the caller to
     * finish.
     */
    private void checkClose(int flag) {

        if(m_bCloseState)
            _close(flag);
    }

    /**
     * Each selected resource is closed on its own. A failed close is logged and the field is still
     * set to null, so one failure does not stop the rest. For example, flag 0x06 closes only
     * m_Stmt and m_Pstmt.
     */
    private void _close(int flag) {

        if(m_Rs != null && (flag & CLOSE_RS) == CLOSE_RS) {
            try {
                m_Rs.close();
            } catch(SQLException se) {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
            }
            m_Rs = null;
        }
        if(m_Stmt != null && (flag & CLOSE_STMT) == CLOSE_STMT) {
            try {
                m_Stmt.close();
            }catch(SQLException se) {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
            }
            m_Stmt = null;
        }
        if(m_Pstmt != null && (flag & CLOSE_PSTMT) == CLOSE_PSTMT) {
            try {
                m_Pstmt.close();
            } catch(SQLException se) {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
            }
            m_Pstmt = null;
        }
        if(m_TempPstmt != null && (flag & CLOSE_TEMP_PSTMT) == CLOSE_TEMP_PSTMT) {
            try {
                m_TempPstmt.close();
            } catch(SQLException se) {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
            }
            m_TempPstmt = null;
        }
        if(m_Cstmt != null && (flag & CLOSE_CSTMT) == CLOSE_CSTMT) {
            try {
                m_Cstmt.close();
            } catch(SQLException se) {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
            }
            m_Cstmt = null;
        }
    }

    public void setAutoClose(boolean bCloseState) {
        this.m_bCloseState = bCloseState;
    }

    public boolean getAutoClose() {
        return this.m_bCloseState;
    }

    /*******************************************************************
     *
     * 요청된 Query를 처리하고 결과값을 return한다.
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQuery(String sql) throws SQLException {

        // With auto-close on, any ResultSet returned by an earlier call on this instance is closed
        // here, so callers must finish reading it before issuing the next query.
        checkClose(CLOSE_ALL);

        setStatement();
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql));

        return m_Rs;
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * ResultSet return
     *******************************************************************/
    public ResultSet executePSQuery(String sql, String param) throws SQLException {

        checkClose(CLOSE_ALL);

        // checkClose already closed the old statements. The String parameter is bound as given,
        // without DBUtils.encode, unlike the static helpers.
        getPreparedStatement( sql ).setString(1,param); // bind
        return  executePS();
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQuery(String sql, int type, int concurrency) throws SQLException {

        checkClose(CLOSE_ALL);

        // May recreate m_Stmt when the requested type or concurrency differs from the current
        // statement.
        setStatement(type, concurrency);
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );

        return m_Rs;
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다. (단 ResultSet type은 ResultSet.TYPE_FORWARD_ONLY 로...)
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQuery(String sql, int concurrency) throws SQLException {

        checkClose(CLOSE_ALL);

        // Type is fixed to forward-only, and only concurrency comes from the caller.
        setStatement(ResultSet.TYPE_FORWARD_ONLY, concurrency);
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );


        return m_Rs;
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * ResultSet return (최대 row 수 지정)
     *******************************************************************/
    public ResultSet executeQueryWithMaxRows(String sql, int maxrows) throws SQLException {

        checkClose(CLOSE_ALL);

        setStatement();
        // The limit stays on the shared statement until the next setStatement call resets it to 0.
        m_Stmt.setMaxRows(maxrows);
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );

        return m_Rs;
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * ResultSet return (fetch size 지정)
     *******************************************************************/
    public ResultSet executeQueryWithFetchSize(String sql, int fetchSize) throws SQLException {

        checkClose(CLOSE_ALL);

        setStatement();
        // setStatement resets max rows but not fetch size, so this hint carries over to later
        // queries on the same statement.
        m_Stmt.setFetchSize(fetchSize);
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );

        return m_Rs;
    }


    /*******************************************************************
     * 미리 선언된 Query를 처리하고 결과값을 return한다.
     * ResultSet return
     *******************************************************************/
    public ResultSet executePS() throws SQLException {

        // Runs m_Pstmt as prepared and bound by the caller, without checkClose. Re-executing a
        // statement closes its own previous ResultSet under JDBC rules.
        m_Rs = m_Pstmt.executeQuery();

        return m_Rs;
    }

    /*******************************************************************
     * 미리 선언된 Query를 처리하고 결과값을 return한다.
     * ResultSet return
     *
     * @param maxrows 값을 가져올 최대 개수
     *
     *******************************************************************/
    public ResultSet executePSWithMaxRows(int maxrows) throws SQLException {

        // The limit stays on m_Pstmt for any later execution of the same statement.
        m_Pstmt.setMaxRows(maxrows);
        m_Rs = m_Pstmt.executeQuery();
        return m_Rs;
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * Query형태는 SelectQuery
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQuery(SelectQuery sq) throws SQLException {
        // Uses the limit already stored in the SelectQuery.
        return executeQueryWithMaxRows(sq, sq.getMaxRow());
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * Query형태는 SelectQuery
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQueryWithMaxRow(SelectQuery sq, int maxrow) throws SQLException {
        // Writes the limit into the caller's SelectQuery before running it, so the query object
        // keeps the new value.
        sq.setMaxRow(maxrow);
        return executeQueryWithMaxRows(sq, sq.getMaxRow());
    }

    /*******************************************************************
     * 요청된 Query를 처리하고 결과값을 return한다.
     * Query형태는 SelectQuery
     * ResultSet return
     *******************************************************************/
    public ResultSet executeQueryWithMaxRows(SelectQuery sq, int maxrows) throws SQLException {

        // Registers this instance as the thread's current SQLUtil again, since another constructor
        // call may have replaced it.
        setContextSQLUtil(this);

        // A query with no WHERE parameters runs as a plain Statement. A maxrows of 0 or less keeps
        // the unlimited setting that setStatement just applied.
        if( sq.getWherePSObject().length == 0 ) {

            checkClose(CLOSE_ALL);

            setStatement();
            if ( maxrows > 0 ) {
                m_Stmt.setMaxRows(maxrows);
            }

            m_Rs = m_Stmt.executeQuery( DBUtils.encode(sq.toString()) );

            return m_Rs;
        }

        // The prepared path has no checkClose; getPreparedStatement closes only the previous
        // m_Pstmt, along with its ResultSet.
        m_Pstmt = getPreparedStatement(sq.toString());
        if ( maxrows > 0 ) {
            m_Pstmt.setMaxRows(maxrows);
        }

        if( m_stackTempTable == null ) { // 임시테이블이 있으면 setPreparedStatement 하지 않는다.
            setPreparedStatement( m_Pstmt, sq.getWherePSObject() );
        }

        m_Rs = m_Pstmt.executeQuery();

        return m_Rs;
    }

    /**
     * Unlike executeQueryWithMaxRows, this always binds the WHERE parameters, even when temporary
     * tables exist, and applies maxrows unconditionally; 0 means no limit.
     */
    public ResultSet executePSWithMaxRows(SelectQuery sq, int maxrows) throws SQLException {

        m_Pstmt = getPreparedStatement(sq.toString());
        setPreparedStatement( m_Pstmt, sq.getWherePSObject() );
        m_Pstmt.setMaxRows(maxrows);

        m_Rs = m_Pstmt.executeQuery();

        return m_Rs;
    }

    /**
     * Statement로 요청된 Query를 실행한다.
     *
     * @param   sql 실행할 SQL문
     * @return  int : sql 수행 결과에 대한 row 수
     */
    public int update(String sql) throws SQLException {

        // Returns the driver's row count for the statement.
        checkClose(CLOSE_ALL);

        setStatement();
        return m_Stmt.executeUpdate( DBUtils.encode(sql) );
    }

    /**
     * Reads only the first row; null when there is none, with String values passed through
     * DBUtils.convertString.
     */
    public Object selectOneRecordObject(String sql, int col_index) throws SQLException {

        checkClose(CLOSE_ALL);

        setStatement();
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );
        Object result = null;

        if(m_Rs.next()) {
            result = m_Rs.getObject(col_index);
            if(result instanceof String){
                result = DBUtils.convertString((String)result);
            }
        }

        return result;
    }

    /**
     * 요청된 Query를 실행하여 결과를 int로 return한다.
     */
    public int selectOneRecordInt(String sql, int col_index) throws SQLException {

        // Returns 0 both when no row matches and when the column is SQL NULL, because getInt maps
        // NULL to 0, so callers can't tell the two apart.
        checkClose(CLOSE_ALL);
        setStatement();

        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );

        return (m_Rs.next())?m_Rs.getInt(col_index):0;
    }

    /**
     * Prepares straight into m_Pstmt; the previous one was closed only if auto-close is on.
     */
    public int selectOneRecordInt(String sql, int col_index, String param) throws SQLException {

        checkClose(CLOSE_ALL);

        // Both the SQL and the String parameter are encoded before binding.
        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setString(1, DBUtils.encode(param));

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getInt(col_index):0;
    }

    public int selectOneRecordInt(String sql, int col_index, long param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setLong(1, param);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getInt(col_index):0;
    }

    public int selectOneRecordInt(String sql, int col_index, Object[] params) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        setPreparedStatement(m_Pstmt, params);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getInt(col_index):0;
    }

    /*******************************************************************
     * 요청된 Query를 실행한다.
     * return 값이 long 이다
     *******************************************************************/
    public long selectOneRecordLong(String sql, int col_index) throws SQLException {

        // Returns 0 when there is no row, and also for SQL NULL, as getLong gives.
        checkClose(CLOSE_ALL);
        setStatement();
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );
        return (m_Rs.next()) ? m_Rs.getLong(col_index) : 0;
    }

    public long selectOneRecordLong(String sql, int col_index, String param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setString(1, DBUtils.encode(param));

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getLong(col_index):0;
    }

    public long selectOneRecordLong(String sql, int col_index, long param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setLong(1, param);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getLong(col_index):0;
    }

    public long selectOneRecordLong(String sql, int col_index, Object[] params) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        setPreparedStatement(m_Pstmt, params);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getLong(col_index):0;
    }

    /*******************************************************************
     * 요청된 Query를 실행한다.
     * return 값이 float 이다
     *******************************************************************/
    public float selectOneRecordFloat(String sql, int col_index) throws SQLException {

        // Returns 0 for no row or an SQL NULL column.
        checkClose(CLOSE_ALL);

        setStatement();
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );

        return (m_Rs.next())?m_Rs.getFloat(col_index):0;
    }

    public float selectOneRecordFloat(String sql, int col_index, String param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setString(1, DBUtils.encode(param));

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getFloat(col_index):0;
    }

    public float selectOneRecordFloat(String sql, int col_index, long param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setLong(1, param);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getFloat(col_index):0;
    }

    public float selectOneRecordFloat(String sql, int col_index, Object[] params) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        setPreparedStatement(m_Pstmt, params);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?m_Rs.getFloat(col_index):0;
    }

    /*******************************************************************
     * 요청된 Query를 실행한다.
     * return 값이 String 이다
     *******************************************************************/
    public String selectOneRecordString(String sql, int col_index) throws SQLException {

        // Returns null when no row matches; a found value goes through DBUtils.convertString.
        checkClose(CLOSE_ALL);

        setStatement();
        m_Rs = m_Stmt.executeQuery( DBUtils.encode(sql) );
        return (m_Rs.next())?DBUtils.convertString(m_Rs.getString(col_index)):null;
    }

    public String selectOneRecordString(String sql, int col_index, String param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setString(1, DBUtils.encode(param));

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?DBUtils.convertString(m_Rs.getString(col_index)):null;
    }

    public String selectOneRecordString(String sql, int col_index, long param) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        m_Pstmt.setLong(1, param);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?DBUtils.convertString(m_Rs.getString(col_index)):null;
    }

    public String selectOneRecordString(String sql, int col_index, Object[] params) throws SQLException {

        checkClose(CLOSE_ALL);

        m_Pstmt = m_Conn.prepareStatement(DBUtils.encode(sql));
        setPreparedStatement(m_Pstmt, params);

        m_Rs = m_Pstmt.executeQuery();

        return (m_Rs.next())?DBUtils.convertString(m_Rs.getString(col_index)):null;
    }

    public boolean existRecord(String sql) throws SQLException {

        // Fetches at most one row and only tests whether it exists. The ResultSet stays in m_Rs
        // until the next query or close().
        return executeQueryWithMaxRows(sql, 1).next();
    }

    /**
     * Needs m_Pstmt already prepared and bound. One row is enough to answer, and the max-rows and
     * fetch-size settings stay on m_Pstmt afterwards.
     */
    public boolean existPSRecord() throws SQLException {

        m_Pstmt.setMaxRows(1);
        m_Pstmt.setFetchSize(1);
        m_Rs = m_Pstmt.executeQuery();
        return m_Rs.next();
    }

    /*******************************************************************
     * PreparedStatement를 return한다.
     * 사용되는 중간과정에 null value가 들어갈 수 있으므로
     * PreparedStatement.setNull(int parameterIndex, int sqlType) 을 이용해서 null value를 처리해야 한다.
     * return하는 값을 close할 때까지 가지고 있는다.
     *******************************************************************/
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {

        // Closing the old statement also closes any ResultSet it produced, so a ResultSet from the
        // previous prepared query is no longer usable.
        _close(CLOSE_PSTMT);

        m_Pstmt = m_Conn.prepareStatement( DBUtils.encode(sql) );

        return m_Pstmt;
    }

    /*******************************************************************
     * PreparedStatement를 return한다.
     * 사용되는 중간과정에 null value가 들어갈 수 있으므로
     * PreparedStatement.setNull(int parameterIndex, int sqlType) 을 이용해서 null value를 처리해야 한다.
     * resultset type은 FORWARD_ONLY
     * resultset concurrency는 parameter로 받아진다.
     * return하는 값을 close할 때까지 가지고 있는다.
     *******************************************************************/
    public PreparedStatement getPreparedStatement(String sql, int concurrency) throws SQLException {

        _close(CLOSE_PSTMT);
        // Forward-only with caller-chosen concurrency; the SQL is encoded the same way as in the
        // other overload.
        m_Pstmt = m_Conn.prepareStatement( DBUtils.encode(sql), ResultSet.TYPE_FORWARD_ONLY, concurrency);
        return m_Pstmt;
    }

    /*******************************************************************
     * CallableStatement를 return한다.
     * return하는 값을 close할 때까지 가지고 있는다.
     * return 되는 CallableStatement에는 registerOutParameter등이
     * 처리되어 있지 않으므로 필요한 parameter들을 순서에 의거하여
     * set하면 된다.
     * 실행은 updateCallableStatement()로 한다.
     *******************************************************************/
    public CallableStatement getCallableStatement(String sql) throws SQLException {
        // Only the previous CallableStatement is closed; other resources are untouched.
        _close(CLOSE_CSTMT);
        m_Cstmt = m_Conn.prepareCall( DBUtils.encode(sql) );
        return m_Cstmt;
    }

    /*******************************************************************
     * CallableStatement를 return한다.
     * ResultSet Type은 FORWARD_ONLY
     * 지정된 concurrency로 CallableStatement return
     * return하는 값을 close할 때까지 가지고 있는다.
     * return 되는 CallableStatement에는 registerOutParameter등이
     * 처리되어 있지 않으므로 필요한 parameter들을 순서에 의거하여
     * set하면 된다.
     * 실행은 updateCallableStatement()로 한다.
     *******************************************************************/
    public CallableStatement getCallableStatement(String sql, int concurrency) throws SQLException {

        _close(CLOSE_CSTMT);

        m_Cstmt = m_Conn.prepareCall( DBUtils.encode(sql), ResultSet.TYPE_FORWARD_ONLY, concurrency);
        return m_Cstmt;
    }

    /*******************************************************************
     * getPreparedStatement 에서 return 된 조건들을 사용하고
     * 연관된  PreparedStatement의 작업을 호출한 값을 return한다.
     * setPrepardeStatement를 이용할수도 있음;
     *
     * @return int :row에 영향을 끼친 개수
     *******************************************************************/
    public int updatePreparedStatement() throws SQLException {
        // Runs whatever getPreparedStatement last prepared, with the caller's bindings.
        return m_Pstmt.executeUpdate();
    }

    /*******************************************************************
     * getCallableStatement에서 return 된 조건들을 사용하고
     * 연관된  CallableStatement의 작업을 호출한 값을 return한다.
     *******************************************************************/
    public int updateCallableStatement() throws SQLException {
        // Runs the statement that getCallableStatement last prepared.
        return m_Cstmt.executeUpdate();
    }

    /**
     * 임시 테이블 생성. 작업 종료 이후 꼭 close() 를 호출할것.
     */
    public void createTempTable(String createQuery, String tableName) {
        // Passing the table name puts it on the drop stack, so close() removes the table.
        this.executeTempStatement(createQuery, tableName, null);
    }

    /**
     * Runs the transaction-start statement text held in stringTable on a throwaway Statement, then
     * marks TransactionTracker as open. The Statement is closed even on failure, and the tracker
     * changes only on success.
     */
    public void beginTran() throws SQLException {
        Statement st = null;
        try {
            st = m_Conn.createStatement();

            st.executeUpdate(stringTable[5]);
            TransactionTracker.setTransactionOpen(true);
        }
        finally {
            if(st != null)
                st.close();
        }
    }

    /**
     * Same pattern with the commit text; TransactionTracker is marked closed only after the
     * statement succeeds.
     */
    public void commitTran() throws SQLException {
        Statement st = null;
        try {
            st = m_Conn.createStatement();

            st.executeUpdate(stringTable[4]);
            TransactionTracker.setTransactionOpen(false);
        }
        finally {
            if(st != null)
                st.close();
        }
    }

    /**
     * A null table name means nothing is pushed on the drop stack.
     */
    public int insertTempTable(String insertQuery, Object[] params) {
        return executeTempStatement(insertQuery, null, params);
    }

    /**
     * Order of steps: prepare and bind, commit pending work with commitTran, run the statement,
     * restart the transaction in EJB mode only, then record a non-empty table name. The name is
     * pushed only after success, so a failed create is never dropped later.
     */
    public int executeTempStatement(String sql, String tableName, Object[] params) {

        _close(CLOSE_TEMP_PSTMT);

        try {
            // Uses m_TempPstmt so that temp-table work never replaces m_Pstmt.
            m_TempPstmt = m_Conn.prepareStatement(sql);
            if(params != null)
                setPreparedStatement(m_TempPstmt, params);

            //commit 수행
            commitTran();

            int result = m_TempPstmt.executeUpdate();

            //트랜잭션 다시 시작
            if(s_bUseEJB)
                beginTran();

            if(tableName != null && tableName.length() > 0) {
                if(m_stackTempTable == null)
                    m_stackTempTable = new Stack();
                m_stackTempTable.push(tableName);
            }

            return result;
        }
        catch(Exception se) {
            if (s_bMockupTest) {
                System.out.println(sql);
                return 1;
            }
            else {
                logger.error((new Date()) + " " + se.getMessage(), se);
                se.printStackTrace();
                throw new RuntimeException((new Date()) + " " + se.getMessage(), se);
            }
        }
    }

    /**
     * 임시 테이블을 삭제
     */
    public void dropTempTable(String tableName) {
        // Builds the drop statement from a stringTable prefix and the table name, then commits,
        // drops and begins a new transaction. beginTran runs here in every mode, unlike in
        // executeTempStatement. Any SQLException becomes a RuntimeException.
        _close(CLOSE_TEMP_PSTMT);

        try {
            m_TempPstmt = m_Conn.prepareStatement(stringTable[3] + tableName);
            //commit 수행
            commitTran();

            m_TempPstmt.executeUpdate();

            //트랜잭션 다시 시작
            beginTran();
        }
        catch(SQLException se) {
            logger.error((new Date()) + " " + se.getMessage(), se);
            se.printStackTrace();
            throw new RuntimeException((new Date()) + " " + se.getMessage(), se);
        }
    }

    /*******************************************************************
     * 생성된 임시테이블들을 모두 삭제한다.
     */
    private void dropTempTables() {

        // A null stack means no temporary table was ever recorded.
        if(m_stackTempTable == null)
            return;

        String tableName  = null;
        // Drops in reverse order of creation: create A then B, and B is dropped before A. If one
        // drop throws, the names still on the stack are not dropped.
        while(!m_stackTempTable.empty()){
            tableName  = (String)m_stackTempTable.pop();
            dropTempTable(tableName);
        }
    }

    /*******************************************************************
     * 임시테이블을 삭제하고 생성된 RS와 Statement, PreparedStatement,
     * CallableStatement을 닫는다.
     * SQLUtil종료시 자원 해제를 위해 반드시 호출되어야 한다.
     *******************************************************************/
    public void close() {
        // Tables are dropped before _close because each drop reuses m_TempPstmt, and the last one
        // must still be closed by _close(CLOSE_ALL). The connection itself stays open.
        dropTempTables();
        _close(CLOSE_ALL);
        return;
    }

    /*******************************************************************
     * 생성된 Statement와 PreparedStatement를 닫는다.
     *******************************************************************/
    public void sclose() {
        // CLOSE_STMT|CLOSE_PSTMT is 0x06, so the ResultSet, the temp-table statement and the
        // CallableStatement stay open, and no temporary table is dropped.
        _close(CLOSE_STMT|CLOSE_PSTMT);
        return;
    }

    /**
     * Transaction commit
     */
    public void commit() {
        // Delegates to the static commit, so a failure is logged but not thrown.
        commit(m_Conn);
    }

    /**
     * Transaction Rollback
     */
    public void rollback() {
        // Delegates to the static rollback, which also logs failures without throwing.
        rollback(m_Conn);
    }

    /*******************************************************************
     * 생성된 RS와 Statement, PreparedStatement, CallableStatement을 닫는다.
     *******************************************************************/
    @Override
    protected void finalize() throws Throwable {
        // Closes statements and result sets when the instance is collected, but does not drop
        // temporary tables.
        try {
            _close(CLOSE_ALL);
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Static, so setDbSource on any instance changes the value every getDBSource call sees in
     * Spring mode; it starts at 0.
     */
    private static int dbSource = 0;

    public void setDbSource(int dbSource) {
        this.dbSource = dbSource;
    }

    private static int getDbSource() {
        return dbSource;
    }


    /**
     * Returns the string's characters; a one-character string gets its character XORed with 9
     * before decodeString runs.
     */
    private static char[] toCharArray(String str) {
        char[] result = str.toCharArray();
        if( result.length==1 ) result[0] ^= 9;
        return result;
    }

    /**
     * XORs each character in place with a value chosen by its position modulo 5, so the pattern
     * repeats every five characters. The array passed in is changed, and the result is interned so
     * equal strings share one instance.
     */
    private static String decodeString(char[] str) {
        int len2;
        int x2=0;
        len2=(str).length;
        char[] arr2 = str;
        while(len2>x2) {
            int index = x2;
            char[] arr3 = arr2;
            char c = arr3[index];
            int by1 = x2%5;
            int by3 = by1==0?9:(by1==1?10:(by1==2?68:(by1==3?118:9)));
            arr3[index]=(char)( c^by3 );
            x2++;
        }
        return new String(arr2).intern();
    }

    /**
     * Built during class initialization and read by fixed index throughout the class. Index 1 is
     * the default-name marker that the connection and DB-source methods compare against.
     */
    private static final String stringTable[] = {
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray(""))
    };

}
