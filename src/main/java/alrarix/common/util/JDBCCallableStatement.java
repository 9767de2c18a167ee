/*
 * Lets a stored procedure call be used wherever a JDBCPreparedStatement is expected, while the
 * CallableStatement-only methods declared here go straight to the wrapped statement. The
 * constructor hands one statement both to the superclass and to callable, so executing through the
 * inherited methods and reading OUT values here act on the same call. Each method returns or
 * throws exactly what the wrapped statement does, with no conversion, caching or extra checks in
 * between. Parameters are bound by index through the inherited setters or by name through the
 * setters below, and OUT values are read back by either.
 */
package alrarix.common.util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/*
 * JDBCCallableStatement.java
 * A JDBCPreparedStatement over a stored procedure call: the call is run and
 * logged as a prepared statement, the OUT parameters are read from the call.
 */
public class JDBCCallableStatement extends JDBCPreparedStatement implements CallableStatement {
    /**
     * The same object the superclass receives, kept with its CallableStatement type so the methods
     * below need no cast; it is assigned once in the constructor and never replaced.
     */
    CallableStatement callable;

    /**
     * A null stmt is not rejected here; each forwarded call below would then fail with a
     * NullPointerException. conn is used only by the superclass.
     */
    public JDBCCallableStatement(CallableStatement stmt, JDBCConnection conn) {
        super(stmt, conn);
        callable = stmt;
    }

    /**
     * Getters taking a String read an OUT parameter by its declared name; those taking an int read
     * it by its 1-based position in the call.
     */
    public Array getArray(String arg0) throws SQLException { return callable.getArray(arg0); }
    public Array getArray(int arg0) throws SQLException { return callable.getArray(arg0); }
    public BigDecimal getBigDecimal(String arg0) throws SQLException { return callable.getBigDecimal(arg0); }
    public BigDecimal getBigDecimal(int arg0) throws SQLException { return callable.getBigDecimal(arg0); }
    /**
     * The second int is the scale of the returned value, passed through unchanged to the wrapped
     * statement.
     */
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException { return callable.getBigDecimal(arg0, arg1); }
    public Blob getBlob(String arg0) throws SQLException { return callable.getBlob(arg0); }
    public Blob getBlob(int arg0) throws SQLException { return callable.getBlob(arg0); }
    /**
     * Primitive getters such as this one give false, 0 or 0.0 for an SQL NULL, so wasNull must be
     * asked right afterwards to tell a NULL from a real value.
     */
    public boolean getBoolean(String arg0) throws SQLException { return callable.getBoolean(arg0); }
    public boolean getBoolean(int arg0) throws SQLException { return callable.getBoolean(arg0); }
    public byte getByte(String arg0) throws SQLException { return callable.getByte(arg0); }
    public byte getByte(int arg0) throws SQLException { return callable.getByte(arg0); }
    /**
     * Object-returning getters, unlike the primitive ones, return null for an SQL NULL.
     */
    public byte[] getBytes(String arg0) throws SQLException { return callable.getBytes(arg0); }
    public byte[] getBytes(int arg0) throws SQLException { return callable.getBytes(arg0); }
    public Reader getCharacterStream(String arg0) throws SQLException { return callable.getCharacterStream(arg0); }
    public Reader getCharacterStream(int arg0) throws SQLException { return callable.getCharacterStream(arg0); }
    public Clob getClob(String arg0) throws SQLException { return callable.getClob(arg0); }
    public Clob getClob(int arg0) throws SQLException { return callable.getClob(arg0); }
    /**
     * The Calendar forms pass the calendar along, so the driver can build the date in that
     * calendar's time zone when the database stores none.
     */
    public Date getDate(String arg0) throws SQLException { return callable.getDate(arg0); }
    public Date getDate(String arg0, Calendar arg1) throws SQLException { return callable.getDate(arg0, arg1); }
    public Date getDate(int arg0) throws SQLException { return callable.getDate(arg0); }
    public Date getDate(int arg0, Calendar arg1) throws SQLException { return callable.getDate(arg0, arg1); }
    public double getDouble(String arg0) throws SQLException { return callable.getDouble(arg0); }
    public double getDouble(int arg0) throws SQLException { return callable.getDouble(arg0); }
    public float getFloat(String arg0) throws SQLException { return callable.getFloat(arg0); }
    public float getFloat(int arg0) throws SQLException { return callable.getFloat(arg0); }
    /**
     * An int OUT value of 0 and an SQL NULL look the same here; wasNull tells them apart.
     */
    public int getInt(String arg0) throws SQLException { return callable.getInt(arg0); }
    public int getInt(int arg0) throws SQLException { return callable.getInt(arg0); }
    public long getLong(String arg0) throws SQLException { return callable.getLong(arg0); }
    public long getLong(int arg0) throws SQLException { return callable.getLong(arg0); }
    /**
     * National character variants are passed on as they are, and whatever SQLException the driver
     * raises reaches the caller unchanged.
     */
    public Reader getNCharacterStream(String arg0) throws SQLException { return callable.getNCharacterStream(arg0); }
    public Reader getNCharacterStream(int arg0) throws SQLException { return callable.getNCharacterStream(arg0); }
    public NClob getNClob(String arg0) throws SQLException { return callable.getNClob(arg0); }
    public NClob getNClob(int arg0) throws SQLException { return callable.getNClob(arg0); }
    public String getNString(String arg0) throws SQLException { return callable.getNString(arg0); }
    public String getNString(int arg0) throws SQLException { return callable.getNString(arg0); }
    /**
     * The Class form asks the driver to convert the value to the given type, so the result needs
     * no cast.
     */
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException { return callable.getObject(arg0, arg1); }
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException { return callable.getObject(arg0, arg1); }
    public Object getObject(String arg0) throws SQLException { return callable.getObject(arg0); }
    /**
     * The map form resolves user-defined SQL types through the given name-to-class map instead of
     * the connection's default one.
     */
    public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException { return callable.getObject(arg0, arg1); }
    public Object getObject(int arg0) throws SQLException { return callable.getObject(arg0); }
    public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException { return callable.getObject(arg0, arg1); }
    public Ref getRef(String arg0) throws SQLException { return callable.getRef(arg0); }
    public Ref getRef(int arg0) throws SQLException { return callable.getRef(arg0); }
    public RowId getRowId(String arg0) throws SQLException { return callable.getRowId(arg0); }
    public RowId getRowId(int arg0) throws SQLException { return callable.getRowId(arg0); }
    /**
     * Returned objects such as SQLXML, Blob or Clob come from the driver as they are; this class
     * does not track or free them.
     */
    public SQLXML getSQLXML(String arg0) throws SQLException { return callable.getSQLXML(arg0); }
    public SQLXML getSQLXML(int arg0) throws SQLException { return callable.getSQLXML(arg0); }
    public short getShort(String arg0) throws SQLException { return callable.getShort(arg0); }
    public short getShort(int arg0) throws SQLException { return callable.getShort(arg0); }
    public String getString(String arg0) throws SQLException { return callable.getString(arg0); }
    public String getString(int arg0) throws SQLException { return callable.getString(arg0); }
    public Time getTime(String arg0) throws SQLException { return callable.getTime(arg0); }
    public Time getTime(String arg0, Calendar arg1) throws SQLException { return callable.getTime(arg0, arg1); }
    public Time getTime(int arg0) throws SQLException { return callable.getTime(arg0); }
    public Time getTime(int arg0, Calendar arg1) throws SQLException { return callable.getTime(arg0, arg1); }
    /**
     * Every getter reads from callable, the same object that wasNull asks, so the NULL check
     * refers to the last OUT value read through this wrapper.
     */
    public Timestamp getTimestamp(String arg0) throws SQLException { return callable.getTimestamp(arg0); }
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException { return callable.getTimestamp(arg0, arg1); }
    public Timestamp getTimestamp(int arg0) throws SQLException { return callable.getTimestamp(arg0); }
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException { return callable.getTimestamp(arg0, arg1); }
    public URL getURL(String arg0) throws SQLException { return callable.getURL(arg0); }
    public URL getURL(int arg0) throws SQLException { return callable.getURL(arg0); }
    /**
     * Each OUT parameter must be registered with its java.sql.Types code before the call is
     * executed, or its value cannot be read back through the getters.
     */
    public void registerOutParameter(String arg0, int arg1) throws SQLException { callable.registerOutParameter(arg0, arg1); }
    /**
     * A trailing String names a user-defined or REF type; a trailing int, as in the next overload,
     * gives the number of digits after the decimal point for NUMERIC or DECIMAL values.
     */
    public void registerOutParameter(String arg0, int arg1, String arg2) throws SQLException { callable.registerOutParameter(arg0, arg1, arg2); }
    public void registerOutParameter(String arg0, int arg1, int arg2) throws SQLException { callable.registerOutParameter(arg0, arg1, arg2); }
    /**
     * Registration by position works like registration by name; the position counts from 1 over
     * all of the call's parameters, IN ones included.
     */
    public void registerOutParameter(int arg0, int arg1) throws SQLException { callable.registerOutParameter(arg0, arg1); }
    public void registerOutParameter(int arg0, int arg1, String arg2) throws SQLException { callable.registerOutParameter(arg0, arg1, arg2); }
    public void registerOutParameter(int arg0, int arg1, int arg2) throws SQLException { callable.registerOutParameter(arg0, arg1, arg2); }
    /**
     * Only setters by name are declared here. Setting by position goes through the methods
     * inherited from JDBCPreparedStatement, while these setters reach callable directly without
     * passing through those methods.
     */
    public void setAsciiStream(String arg0, InputStream arg1) throws SQLException { callable.setAsciiStream(arg0, arg1); }
    /**
     * The int and long length forms differ only in the range of the length they pass on; the form
     * without a length leaves it to the driver to read the stream to its end.
     */
    public void setAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException { callable.setAsciiStream(arg0, arg1, arg2); }
    public void setAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException { callable.setAsciiStream(arg0, arg1, arg2); }
    public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException { callable.setBigDecimal(arg0, arg1); }
    public void setBinaryStream(String arg0, InputStream arg1) throws SQLException { callable.setBinaryStream(arg0, arg1); }
    public void setBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException { callable.setBinaryStream(arg0, arg1, arg2); }
    public void setBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException { callable.setBinaryStream(arg0, arg1, arg2); }
    public void setBlob(String arg0, Blob arg1) throws SQLException { callable.setBlob(arg0, arg1); }
    /**
     * Stream-based setters hand on the stream itself, which the driver reads, so it must stay open
     * until the statement has run.
     */
    public void setBlob(String arg0, InputStream arg1) throws SQLException { callable.setBlob(arg0, arg1); }
    public void setBlob(String arg0, InputStream arg1, long arg2) throws SQLException { callable.setBlob(arg0, arg1, arg2); }
    public void setBoolean(String arg0, boolean arg1) throws SQLException { callable.setBoolean(arg0, arg1); }
    public void setByte(String arg0, byte arg1) throws SQLException { callable.setByte(arg0, arg1); }
    public void setBytes(String arg0, byte[] arg1) throws SQLException { callable.setBytes(arg0, arg1); }
    public void setCharacterStream(String arg0, Reader arg1) throws SQLException { callable.setCharacterStream(arg0, arg1); }
    public void setCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException { callable.setCharacterStream(arg0, arg1, arg2); }
    public void setCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException { callable.setCharacterStream(arg0, arg1, arg2); }
    public void setClob(String arg0, Clob arg1) throws SQLException { callable.setClob(arg0, arg1); }
    public void setClob(String arg0, Reader arg1) throws SQLException { callable.setClob(arg0, arg1); }
    public void setClob(String arg0, Reader arg1, long arg2) throws SQLException { callable.setClob(arg0, arg1, arg2); }
    /**
     * The Calendar form lets the driver store the date in that calendar's time zone.
     */
    public void setDate(String arg0, Date arg1) throws SQLException { callable.setDate(arg0, arg1); }
    public void setDate(String arg0, Date arg1, Calendar arg2) throws SQLException { callable.setDate(arg0, arg1, arg2); }
    public void setDouble(String arg0, double arg1) throws SQLException { callable.setDouble(arg0, arg1); }
    public void setFloat(String arg0, float arg1) throws SQLException { callable.setFloat(arg0, arg1); }
    public void setInt(String arg0, int arg1) throws SQLException { callable.setInt(arg0, arg1); }
    public void setLong(String arg0, long arg1) throws SQLException { callable.setLong(arg0, arg1); }
    public void setNCharacterStream(String arg0, Reader arg1) throws SQLException { callable.setNCharacterStream(arg0, arg1); }
    public void setNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException { callable.setNCharacterStream(arg0, arg1, arg2); }
    public void setNClob(String arg0, NClob arg1) throws SQLException { callable.setNClob(arg0, arg1); }
    public void setNClob(String arg0, Reader arg1) throws SQLException { callable.setNClob(arg0, arg1); }
    public void setNClob(String arg0, Reader arg1, long arg2) throws SQLException { callable.setNClob(arg0, arg1, arg2); }
    public void setNString(String arg0, String arg1) throws SQLException { callable.setNString(arg0, arg1); }
    /**
     * setNull takes the java.sql.Types code of the parameter; the String form adds the type name
     * for user-defined or REF types.
     */
    public void setNull(String arg0, int arg1) throws SQLException { callable.setNull(arg0, arg1); }
    public void setNull(String arg0, int arg1, String arg2) throws SQLException { callable.setNull(arg0, arg1, arg2); }
    public void setObject(String arg0, Object arg1) throws SQLException { callable.setObject(arg0, arg1); }
    public void setObject(String arg0, Object arg1, int arg2) throws SQLException { callable.setObject(arg0, arg1, arg2); }
    /**
     * The last int is the scale for decimal types or the length for stream and reader values; the
     * int before it is the java.sql.Types code.
     */
    public void setObject(String arg0, Object arg1, int arg2, int arg3) throws SQLException { callable.setObject(arg0, arg1, arg2, arg3); }
    public void setRowId(String arg0, RowId arg1) throws SQLException { callable.setRowId(arg0, arg1); }
    public void setSQLXML(String arg0, SQLXML arg1) throws SQLException { callable.setSQLXML(arg0, arg1); }
    public void setShort(String arg0, short arg1) throws SQLException { callable.setShort(arg0, arg1); }
    public void setString(String arg0, String arg1) throws SQLException { callable.setString(arg0, arg1); }
    public void setTime(String arg0, Time arg1) throws SQLException { callable.setTime(arg0, arg1); }
    public void setTime(String arg0, Time arg1, Calendar arg2) throws SQLException { callable.setTime(arg0, arg1, arg2); }
    /**
     * Timestamp setters pass the value on unchanged; no rounding or time zone shift happens here.
     */
    public void setTimestamp(String arg0, Timestamp arg1) throws SQLException { callable.setTimestamp(arg0, arg1); }
    public void setTimestamp(String arg0, Timestamp arg1, Calendar arg2) throws SQLException { callable.setTimestamp(arg0, arg1, arg2); }
    public void setURL(String arg0, URL arg1) throws SQLException { callable.setURL(arg0, arg1); }
    /**
     * Answers only for the most recent getter call, so it must come right after the read it checks
     * and before any other get.
     */
    public boolean wasNull() throws SQLException { return callable.wasNull(); }
}
