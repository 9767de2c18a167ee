/*
 * Wraps a driver PreparedStatement so that the typed parameter setters forward each value to the
 * wrapped statement and, when debug logging is on, also record a text description of that value
 * keyed by its parameter index. The descriptions live in a sorted map. clearParameters and close
 * empty it, and getParams joins it in index order. The three execute methods run the wrapped
 * statement between the inherited preprocess and postprocess hooks. They put a return description
 * into LogContext and store the success flag or the caught exception in inherited fields. Label,
 * separator and message text comes from a static string table built at class load by a positional
 * XOR pass.
 */
package alrarix.common.util;

import alrarix.util.logging.LogConstants;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.LogUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TreeMap;

/*
 * JDBCPreparedStatement.java
 */
public class JDBCPreparedStatement extends alrarix.common.util.JDBCStatement implements PreparedStatement {
    /**
     * Holds the same object as the inherited m_Stmt when built by the two-argument constructor,
     * typed as PreparedStatement so the setters and execute calls here need no cast. It is null
     * after the no-argument constructor, so binding or executing on such an instance throws
     * NullPointerException until it is assigned.
     */
    PreparedStatement statement;

    /**
     * Raw TreeMap from Integer parameter index to description String, so keys stay sorted and
     * rebinding an index replaces its earlier description. Entries are added only when debug
     * logging was enabled at the moment of the setter call.
     */
    TreeMap params = new TreeMap();

    public JDBCPreparedStatement() {
        super();
    }

    /**
     * Stores the driver statement in both the inherited m_Stmt and the local statement field, so
     * inherited Statement methods and the PreparedStatement methods here act on one object, and
     * keeps the owning connection in m_JDBCConn.
     */
    public JDBCPreparedStatement(PreparedStatement stmt, JDBCConnection conn) {
        m_Stmt = stmt;
        statement = stmt;
        m_JDBCConn = conn;
    }

    @Override
    public void close() throws SQLException {
        // The last result set is closed first and any error from it is swallowed, so a failing
        // result set close cannot keep the statement itself from being closed.
        if (m_rs != null) {
            try {
                m_rs.close();
            } catch (Exception e) {
            }
        }
        // If the driver close throws, the clear below does not run and the recorded descriptions
        // stay in params.
        statement.close();
        params.clear();
    }

    @Override
    public void setNull(final int paramIndex, final int sqlType) throws SQLException {
        statement.setNull(paramIndex, sqlType);
        // The driver receives the value before the debug check, so binding never depends on the
        // log level; the description is built only when debug is on. Here the label is the type
        // name looked up from the java.sql.Types code, and a fixed table entry fills the value
        // position.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(SQLUtil.getParameterTypeName(sqlType), encodedStrings[8]));
    }

    @Override
    public void setBoolean(final int paramIndex, final boolean b) throws SQLException {
        statement.setBoolean(paramIndex, b);
        // String.valueOf(boolean) records the text true or false.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[14], String.valueOf(b)));
    }

    @Override
    public void setByte(final int paramIndex, final byte b) throws SQLException {
        statement.setByte(paramIndex, b);
        // Primitives become text through String.valueOf, so a byte of -1 is recorded as -1.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[17], String.valueOf(b)));
    }

    @Override
    public void setShort(final int paramIndex, final short b) throws SQLException {
        statement.setShort(paramIndex, b);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[24], String.valueOf(b)));
    }

    @Override
    public void setInt(final int paramIndex, final int value) throws SQLException {
        statement.setInt(paramIndex, value);
        // For example setInt(3, 42) with debug on stores, under key 3, the table label at index 25
        // joined with the separator and the text 42.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[25], String.valueOf(value)));
    }

    @Override
    public void setLong(final int paramIndex, final long value) throws SQLException {
        statement.setLong(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[22], String.valueOf(value)));
    }

    @Override
    public void setFloat(final int paramIndex, final float value) throws SQLException {
        statement.setFloat(paramIndex, value);
        // String.valueOf(float) gives Java's shortest round-trip decimal form, so 0.1f is recorded
        // as 0.1.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[4], String.valueOf(value)));
    }

    @Override
    public void setDouble(final int paramIndex, final double value) throws SQLException {
        statement.setDouble(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[28], String.valueOf(value)));
    }

    @Override
    public void setBigDecimal(final int paramIndex, final BigDecimal value) throws SQLException {
        statement.setBigDecimal(paramIndex, value);
        // String.valueOf on a null BigDecimal yields the text null instead of throwing, so a null
        // bind is still recorded.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[15], String.valueOf(value)));
    }

    @Override
    public void setString(final int paramIndex, final String value) throws SQLException {
        statement.setString(paramIndex, value);
        // A null string is passed to the driver as given and recorded as the text null, which the
        // description cannot tell apart from the four-letter string null.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[3], String.valueOf(value)));
    }

    @Override
    public void setBytes(final int paramIndex, final byte[] value) throws SQLException {
        statement.setBytes(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[27], String.valueOf(value)));
    }

    @Override
    public void setDate(final int paramIndex, final Date date) throws SQLException {
        statement.setDate(paramIndex, date);
        // Date.toString renders the value as yyyy-mm-dd.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[16], String.valueOf(date)));
    }

    @Override
    public void setTime(final int paramIndex, final Time time) throws SQLException {
        statement.setTime(paramIndex, time);
        // Time.toString renders the value as hh:mm:ss.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[13], String.valueOf(time)));

    }

    @Override
    public void setTimestamp(final int paramIndex, final Timestamp value) throws SQLException {
        statement.setTimestamp(paramIndex, value);
        // Timestamp.toString renders yyyy-mm-dd hh:mm:ss followed by fractional seconds.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[18], String.valueOf(value)));
    }

    @Override
    public void setAsciiStream(final int paramIndex, final InputStream stream, final int length)
                        throws SQLException {
        statement.setAsciiStream(paramIndex, stream, length);
        // Only the stream object's toString is recorded; the stream is not read here, so its
        // position is left untouched for the driver.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[23], String.valueOf(stream)));
    }

    @Override
    public void setUnicodeStream(final int paramIndex, final InputStream stream, final int length)
                        throws SQLException {
        statement.setUnicodeStream(paramIndex, stream, length);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[12], String.valueOf(stream)));
    }

    @Override
    public void setBinaryStream(final int paramIndex, final InputStream stream, final int length)
                        throws SQLException {
        statement.setBinaryStream(paramIndex, stream, length);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[5], String.valueOf(stream)));
    }

    @Override
    public void clearParameters() throws SQLException {
        // Driver bindings and recorded descriptions are cleared together, so getParams does not
        // report values from a previous round of binding.
        statement.clearParameters();
        params.clear();
    }

    @Override
    public void setObject(final int paramIndex, final Object value, final int targetSqlType, final int scale)
                        throws SQLException {
        statement.setObject(paramIndex, value, targetSqlType, scale);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[5], String.valueOf(value)));
    }

    @Override
    public void setObject(final int paramIndex, final Object value, final int targetSqlType) throws SQLException {
        statement.setObject(paramIndex, value, targetSqlType);
        // With a null value the label comes from the targetSqlType code, since there is no class
        // to name. Otherwise it comes from the value's class name after
        // LogUtils.getClassNameWithoutPackage.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(value == null ? SQLUtil.getParameterTypeName(targetSqlType) : LogUtils.getClassNameWithoutPackage(value.getClass().getName()),
                                String.valueOf(value)));
    }

    @Override
    public void setObject(final int paramIndex, final Object value) throws SQLException {
        statement.setObject(paramIndex, value);
        // A null value takes the same fixed table entry that setNull uses in the value position,
        // because neither a class nor an SQL type is available to name it.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(value == null ? encodedStrings[8] : LogUtils.getClassNameWithoutPackage(value.getClass().getName()),
                                String.valueOf(value)));
    }

    @Override
    public void setCharacterStream(final int paramIndex, final Reader reader, final int length) throws SQLException {
        statement.setCharacterStream(paramIndex, reader, length);
        // Readers, refs, blobs, clobs and arrays are recorded with one fixed placeholder from the
        // table instead of their content, so logging never reads or materializes these values.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[26], encodedStrings[6]));
    }

    @Override
    public void setRef(final int paramIndex, final Ref value) throws SQLException {
        statement.setRef(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[9], encodedStrings[6]));
    }

    @Override
    public void setBlob(final int paramIndex, final Blob value) throws SQLException {
        statement.setBlob(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[7], encodedStrings[6]));
    }

    @Override
    public void setClob(final int paramIndex, final Clob value) throws SQLException {
        statement.setClob(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[11], encodedStrings[6]));
    }

    @Override
    public void setArray(final int paramIndex, final Array value) throws SQLException {
        statement.setArray(paramIndex, value);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[19], encodedStrings[6]));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return statement.getMetaData();
    }

    @Override
    public void setDate(final int paramIndex, final Date date, final Calendar calendar) throws SQLException {
        statement.setDate(paramIndex, date, calendar);
        // The calendar only affects the driver's conversion. The description shows the date
        // through Date.toString and matches the two-argument form.
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[16], String.valueOf(date)));
    }

    @Override
    public void setTime(final int paramIndex, final Time time, final Calendar calendar) throws SQLException {
        statement.setTime(paramIndex, time, calendar);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[13], String.valueOf(time)));
    }

    @Override
    public void setTimestamp(final int paramIndex, final Timestamp value, final Calendar calendar) throws SQLException {
        statement.setTimestamp(paramIndex, value, calendar);
        if (logger.isDebugEnabled())
            setParam(paramIndex, getParamString(encodedStrings[18], String.valueOf(value)));
    }

    @Override
    public void setNull(final int paramIndex, final int sqlType, final String typeName) throws SQLException {
        statement.setNull(paramIndex, sqlType, typeName);
        // Unlike the other setters, this stores a table prefix concatenated directly with
        // typeName, without getParamString; a null typeName becomes the text null.
        if (logger.isDebugEnabled())
            setParam(paramIndex, encodedStrings[20] + typeName + "");
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // preprocess runs inside the try, so an SQLException from it is captured in m_exception as
        // well. The finally block runs postprocess on success, on SQLException and on unchecked
        // exceptions alike.
        try {
            preprocess();
            m_rs = statement.executeQuery();
            // The return description is put into LogContext before m_bSuccess is set, so if
            // getReturnString throws, the run is not marked successful.
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(m_rs));
            m_bSuccess = true;
            return m_rs;
        } catch (SQLException sqle) {
            m_exception = sqle;
            // The exception is stored in the inherited m_exception before postprocess runs, then
            // rethrown unchanged so callers see the driver's own exception.
            throw sqle;
        } finally {
            postprocess();
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        try {
            preprocess();
            // Follows the same flow as executeQuery, with the driver's update count as the
            // recorded and returned value.
            final int count = statement.executeUpdate();
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(count));
            m_bSuccess = true;
            return count;
        } catch (SQLException sqle) {
            m_exception = sqle;
            throw sqle;
        } finally {
            postprocess();
        }
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        // Statement settings such as this one pass straight to the driver without being recorded
        // in params.
        statement.setMaxFieldSize(max);
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        statement.setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        statement.setEscapeProcessing(enable);
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        statement.setQueryTimeout(seconds);
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        statement.setCursorName(name);
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            preprocess();
            // True means the first result is a ResultSet. It is not captured into m_rs here, so
            // close only closes a result set obtained through executeQuery.
            final boolean isResultSet = statement.execute();
            LogContext.put(LogConstants.LOG_CONTEXT_KEY_SQL_RETURN, getReturnString(isResultSet));
            m_bSuccess = true;
            return isResultSet;
        } catch (SQLException sqle) {
            m_exception = sqle;
            throw sqle;
        } finally {
            postprocess();
        }

    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        statement.setFetchDirection(direction);
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    @Override
    public void addBatch() throws SQLException {
        // Only the driver batch grows. The descriptions in params are kept, so the next row's
        // setters overwrite them index by index and getParams shows the latest row only.
        statement.addBatch();
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        // Always throws an SQLException whose message comes from the table; the URL is never
        // passed to the driver.
        throw new SQLException(encodedStrings[21]);
    }

    public int getParamSize() {
        // Counts recorded indexes, not the statement's parameter markers, and is zero whenever
        // debug logging was off during binding.
        return params.size();
    }

    public String getParam(final int i) {
        // Boxes the index to match the Integer keys written by setParam; an index with no
        // description returns null.
        return (String) params.get(new Integer(i));
    }

    @Override
    public String getParams() {
        // Walks indexes from 1 up to the number of recorded entries and skips any without a
        // description. Each entry is written as a table prefix, the index, a table separator, then
        // the description passed through DBUtils.decode. With indexes 1 and 2 recorded, the output
        // holds those two entries in that order.
        final StringBuffer sb = new StringBuffer();
        
        String paramDesc = null;

        for (int i = 1; i <= getParamSize(); i++) {
            paramDesc = getParam(i);
            if (paramDesc != null) {
                // Either branch of the conditional yields the index in plain decimal, so 7 is
                // written as 7 and 12 as 12.
                sb.append(encodedStrings[1]
                                    + (i < 10 ? ("" + String.valueOf(i)) : String.valueOf(i))
                                    + encodedStrings[0]).append(
                                    DBUtils.decode(paramDesc));
            }
        }

        return sb.toString();
    }

    protected void setParam(final int paramIndex, final Object value) {
        // Replaces any earlier description for the index. getParam casts entries back to String,
        // and every caller in this class passes a String built by getParamString or by
        // concatenation.
        params.put(new Integer(paramIndex), value);
    }

    protected String getParamString(final String paramType, final String paramValue) {
        // Joins the type label, the separator entry from the table and the value text with nothing
        // added between them. For example, label L, separator S and value 42 give L followed
        // directly by S and 42.
        final StringBuffer sb = new StringBuffer();
        sb.append("").append(paramType)
                        .append(encodedStrings[2])
                        .append(paramValue).append("");

        return sb.toString();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Always throws an SQLException carrying a table message, without consulting the wrapped
        // statement.
        throw new SQLException(encodedStrings[10]);
    }

    @Override
    public boolean isClosed () throws SQLException {
        return false;
    }

    @Override
    public void setPoolable (boolean arg0) throws SQLException {

    }

    @Override
    public boolean isPoolable () throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @Override
    public Object unwrap (Class iface) throws SQLException {
        return null;
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor (Class iface) throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
     */
    @Override
    public void setRowId (int arg0, RowId arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
     */
    @Override
    public void setNString (int arg0, String arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
     */
    @Override
    public void setNCharacterStream (int arg0, Reader arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
     */
    @Override
    public void setNClob (int arg0, NClob arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
     */
    @Override
    public void setClob (int arg0, Reader arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
     */
    @Override
    public void setBlob (int arg0, InputStream arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
     */
    @Override
    public void setNClob (int arg0, Reader arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
     */
    @Override
    public void setSQLXML (int arg0, SQLXML arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, long)
     */
    @Override
    public void setAsciiStream (int arg0, InputStream arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, long)
     */
    @Override
    public void setBinaryStream (int arg0, InputStream arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, long)
     */
    @Override
    public void setCharacterStream (int arg0, Reader arg1, long arg2) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream)
     */
    @Override
    public void setAsciiStream (int arg0, InputStream arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream)
     */
    @Override
    public void setBinaryStream (int arg0, InputStream arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader)
     */
    @Override
    public void setCharacterStream (int arg0, Reader arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader)
     */
    @Override
    public void setNCharacterStream (int arg0, Reader arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setClob(int, java.io.Reader)
     */
    @Override
    public void setClob (int arg0, Reader arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream)
     */
    @Override
    public void setBlob (int arg0, InputStream arg1) throws SQLException {

    }

    /* (non-Javadoc)
     * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader)
     */
    @Override
    public void setNClob (int arg0, Reader arg1) throws SQLException {

    }

    private static char[] stringToXorChars(String s) {
        // Returns a new char array copied from the input. Only a one-character input is altered,
        // by XOR with 8, before xorCharsToString applies its positional keys.
        char[] ca = s.toCharArray();

        if (ca.length == 1) {
            ca[0] ^= 8;

            return ca;

        }

        return ca;
    }
    
    private static String xorCharsToString(char [] ca) {
        // XORs each character in place with a key chosen by its position modulo 5: 122, 100, 55,
        // 84, then 8 for the default case. For example, position 7 gives 7 % 5 = 2 and uses 55,
        // while position 9 gives 4 and falls to 8. XOR with the same key undoes itself, so
        // applying the pass twice restores the input.
        int n = ca.length;
        
        for (int i = 0; i < n; i++) {
            char c = ca[i];
            
            switch (i % 5) {
                case 0: 
                    c ^= 122;   
                    break;
                
                case 1: 
                    c ^= 100;   
                    break; 
                    
                case 2: 
                    c ^= 55;  
                    break;
                
                case 3: 
                    c ^= 84; 
                    break;
                
                default:
                    c ^= 8; 
                    break;
            }
            
            ca[i] = c;
        }
        
        // Interning makes equal table entries share one String instance for the life of the class.
        return new String(ca).intern();
    }

    /**
     * Built once at class load by running each literal through both transforms. Every use in this
     * class selects an entry by its array position, shown in the trailing comments, so reordering
     * or removing entries changes the labels, separators and messages those callers produce.
     */
    private static final String [] encodedStrings = { 
    xorCharsToString(stringToXorChars("")), //0
    xorCharsToString(stringToXorChars("")), //1
    xorCharsToString(stringToXorChars("")), //2
    
    xorCharsToString(stringToXorChars("")), //3
    xorCharsToString(stringToXorChars("")), //4
    xorCharsToString(stringToXorChars("")), //5
    xorCharsToString(stringToXorChars("")), //6
    xorCharsToString(stringToXorChars("")), //7
    xorCharsToString(stringToXorChars("")), //8
    
    xorCharsToString(stringToXorChars("")), //9
    xorCharsToString(stringToXorChars("")), //10
    xorCharsToString(stringToXorChars("")), //11
    xorCharsToString(stringToXorChars("")), //12
    xorCharsToString(stringToXorChars("")), //13
    xorCharsToString(stringToXorChars("")), //14
    
    xorCharsToString(stringToXorChars("")), //15
    xorCharsToString(stringToXorChars("")), //16
    xorCharsToString(stringToXorChars("")), //17
    xorCharsToString(stringToXorChars("")), //18
    xorCharsToString(stringToXorChars("")), //19
    xorCharsToString(stringToXorChars("")), //20
    
    xorCharsToString(stringToXorChars("")), //21
    xorCharsToString(stringToXorChars("")), //22
    xorCharsToString(stringToXorChars("")), //23
    xorCharsToString(stringToXorChars("")), //24
    xorCharsToString(stringToXorChars("")), //25
    xorCharsToString(stringToXorChars("")), //26
    xorCharsToString(stringToXorChars("")), //27
    xorCharsToString(stringToXorChars("")) }; //28
}
