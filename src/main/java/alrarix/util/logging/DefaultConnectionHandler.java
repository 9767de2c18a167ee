/*
 * Supplies a JDBC connection and takes it back: getConnection either opens a direct DriverManager
 * connection from the stored url, user and password, or, when any of the three is null, checks one
 * out from SQLUtil. The connection is cached in a field until release rolls it back and then
 * closes it or checks it back in, choosing between the two by the same null test. getConnection
 * and release are therefore used in pairs. Failures are logged to the root log4j logger, not
 * thrown.
 */
package alrarix.util.logging;

import alrarix.common.util.SQLUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection handler mdc file log
 * <br>
 * 
 */
public class DefaultConnectionHandler extends ConnectionHandler
{
    /**
     * Cached connection; a second getConnection before release returns this same object.
     */
    Connection	conn	= null;
    /**
     * Kept here as well as passed to the superclass, since both getConnection and release pick
     * direct or SQLUtil mode by testing these three for null.
     */
    String		url;
    String		user;
    String		password;

    /**
     * <code>DefaultConnectionHandler</code>
     * 
     * @param url
     * @param user
     * @param password
     */
    public DefaultConnectionHandler(String url, String user, String password)
    {
        super(url, user, password);
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * <code>DefaultConnectionHandler</code>
     */
    public DefaultConnectionHandler()
    {
        // All three fields stay null, so this handler always uses SQLUtil.
        super();
    }

    /**
     * Lấy connection: mở trực tiếp nếu có url, user, password, không thì lấy từ SQLUtil
     */
    @Override
    public Connection getConnection()
    {
        if (conn != null)
        {
            return conn;
        }
        // One missing value is enough to fall back to SQLUtil.
        if (url == null || user == null || password == null)
        {
            try
            {
                conn = SQLUtil.checkoutConnection();
            }
            catch (Exception e)
            {
                // On failure conn stays null and null is returned to the caller.
                org.apache.log4j.Logger.getRootLogger().error(encodedStrings[2], e);
            }
        }
        else
        {
            try
            {
                // Loads a driver class by name before DriverManager is asked for the connection.
                Class.forName(encodedStrings[1]);
                conn = DriverManager.getConnection(url, user, password);
                // With auto-commit off, nothing is kept unless a caller commits; release rolls
                // back whatever is still pending.
                conn.setAutoCommit(false);
            }
            catch (Exception e)
            {
                org.apache.log4j.Logger.getRootLogger().error(encodedStrings[0], e);
            }
        }
        return conn;
    }

    /**
     * Rollback rồi đóng connection hoặc trả lại cho SQLUtil
     */
    @Override
    public void release(Connection conn)
    {
        try
        {
            if (conn != null)
            {
                try
                {
                    // A failed rollback is only logged; the connection is still closed or checked
                    // in below.
                    conn.rollback();
                }
                catch (SQLException e)
                {
                    org.apache.log4j.Logger.getRootLogger().error(encodedStrings[3], e);
                }
                if (url == null || user == null || password == null)
                {
                    SQLUtil.checkinConnection(conn, false);
                }
                else
                {
                    conn.close();
                }
                // Clearing the cache makes the next getConnection open or check out a fresh
                // connection.
                this.conn = null;
            }
            else
            {
                // A null argument only logs a warning and changes nothing.
                org.apache.log4j.Logger.getRootLogger().warn(encodedStrings[4]);
            }
        }
        catch (Exception e)
        {
            org.apache.log4j.Logger.getRootLogger().error(encodedStrings[3], e);
        }
    }
    
    // Các chuỗi được mã hoá, giải mã khi nạp class
    private static final String encodedStrings[] = {
        decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        };
    // Chuỗi một ký tự được XOR thêm với một khoá riêng
    private static char[] toXorChars(String s)
    {  
        char[] result = s.toCharArray();      
        // A one-character input gets this extra XOR before decode applies its own key.
        if ( result.length == 1) result[0] ^= (int) 38;	          	       
	return result;
    }
    // Giải mã bằng cách XOR từng ký tự với khoá xoay vòng 5 giá trị
    private static String decode(char[] s)
    {        
        char[] result = s;
        int j = result.length;
        
        for (int i = 0; i < j; i++){
        	// The key depends on position: indexes 0, 5, 10 use 63, indexes 1, 6, 11 use 35, and
        	// so on; XOR with the same key again gives back the input.
        	switch ( i % 5){
        	case 0:
        		result[i] = (char) (result[i] ^ (int) (63));
        		break;
        	case 1:
        		result[i] = (char) (result[i] ^ (int) (35));
        		break;
        	case 2:
        		result[i] = (char) (result[i] ^ (int) (62));
        		break;        	
        	case 3:
        		result[i] = (char) (result[i] ^ (int) (93));
        		break;
        	default:
        		result[i] = (char) (result[i] ^ (int) (38));
        	}
        }
        // Interning returns the JVM's shared copy of an equal string.
        String d = (new String(result)).intern();
        return d;   
        
    }
}
