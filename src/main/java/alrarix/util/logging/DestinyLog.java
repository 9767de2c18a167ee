/*
 * Holds one record of an API call (a result string, an int value, a start timestamp, user ID,
 * account, client IP and three API names) and serializes it by hand. writeExternal writes a data
 * version and then the nine values in a fixed order, and readExternal reads them back in that same
 * order, so a new field must go at the same position in both methods. The FIELD_ constants are
 * distinct powers of two, one per member, so several can be OR-ed into one bit mask.
 */
package alrarix.util.logging;

import alrarix.common.util.CDObject;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

/**
 * <h1>Class log API</h1><br>
 * 
 */
public class DestinyLog extends CDObject
{
    /**
     * serialVersionUID is for Java serialization of the class; serialDataVersionUID is written
     * into the stream and checked by readExternal.
     */
    private static final long serialVersionUID = 10000L;
    private static final long serialDataVersionUID = 10000L;
    /**
     * Example mask: FIELD_APIStartTime | FIELD_UserID gives 4 + 8 = 12, selecting two fields.
     */
    public static final long FIELD_APIRST = 1L;
    /**
     * <code>FIELD_APIET</code>
     */
    public static final long FIELD_APIET = 2L;
    /**
     * <code>FIELD_APIStartTime</code>
     */
    public static final long FIELD_APIStartTime = 4L;
    /**
     * <code>FIELD_UserID</code>
     */
    public static final long FIELD_UserID = 8L;
    /**
     * <code>FIELD_Account</code>
     */
    public static final long FIELD_Account = 16L;
    /**
     * <code>FIELD_ClientIP</code>
     */
    public static final long FIELD_ClientIP = 32L;
    /**
     * <code>FIELD_APIAliasName</code>
     */
    public static final long FIELD_APIAliasName = 64L;
    /**
     * <code>FIELD_APIClassName</code>
     */
    public static final long FIELD_APIClassName = 128L;
    /**
     * <code>FIELD_APIName</code>
     */
    public static final long FIELD_APIName = 256L;
    /**
     * <code>m_szAPIRST</code>
     */
    public String			m_szAPIRST			= "";
    /**
     * <code>m_nAPIET</code>
     */
    public int				m_nAPIET			= 0;
    /**
     * <code>m_tsAPIStartTime</code>
     */
    public Timestamp		m_tsAPIStartTime	= null;
    /**
     * <code>m_szUserID</code>
     */
    public String			m_szUserID			= "";
    /**
     * <code>m_szAccount</code>
     */
    public String			m_szAccount			= "";
    /**
     * <code>m_szClientIP</code>
     */
    public String			m_szClientIP		= "";
    /**
     * <code>m_szAPIAliasName</code>
     */
    public String			m_szAPIAliasName	= "";
    /**
     * <code>m_szAPIClassName</code>
     */
    public String			m_szAPIClassName	= "";
    /**
     * <code>m_szAPIName</code>
     */
    public String			m_szAPIName			= "";

    /**
     * Đọc dữ liệu API
     * 
     * @param in Đầu vào
     * @throws IOException Báo lỗi
     * @throws ClassNotFoundException Báo lỗi
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // If the version does not match, no field is read and every member keeps its current
        // value.
        long l = in.readLong();
        if (l == serialDataVersionUID)
        {
            // A value of another type in the stream throws ClassCastException; a null written out
            // comes back as null.
            m_szAPIRST = (String) in.readObject();
            // Read as a primitive int, matching the writeInt call at the same position on the
            // write side.
            m_nAPIET = in.readInt();
            m_tsAPIStartTime = (Timestamp) in.readObject();
            m_szUserID = (String) in.readObject();
            m_szAccount = (String) in.readObject();
            m_szClientIP = (String) in.readObject();
            m_szAPIAliasName = (String) in.readObject();
            m_szAPIClassName = (String) in.readObject();
            m_szAPIName = (String) in.readObject();
        }
    }

    /**
     * Xử lý output
     * 
     * @param out Output
     * @throws IOException Báo lỗi
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The version goes first so readExternal can check it before reading any field.
        out.writeLong(serialDataVersionUID);
        out.writeObject(m_szAPIRST);
        out.writeInt(m_nAPIET);
        // May be null, its default, and is then written as null.
        out.writeObject(m_tsAPIStartTime);
        out.writeObject(m_szUserID);
        out.writeObject(m_szAccount);
        out.writeObject(m_szClientIP);
        out.writeObject(m_szAPIAliasName);
        out.writeObject(m_szAPIClassName);
        out.writeObject(m_szAPIName);
    }
}
