/*
 * Sets up two JDBCConnectionPool instances and runs one query through each. main first puts a
 * default pool and a pool under a name into JDBCConnectionPool's shared static registry. It then
 * checks a connection out of each pool, wraps it in SQLUtil, prints the first column of every row,
 * and hands the connection back. Registration has to come before checkout, because checkout looks
 * the pool up in that registry. The query text, pool name and connection settings all come from
 * the encodedStrings table at the bottom.
 */
package alrarix.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Sample usage of a default and a named JDBCConnectionPool
 */
public class JDBCConnectionPool$Test {
  public static void main( String[] args ) throws Exception {
    final String szDriver = encodedStrings[5];
    final String szDriver1 = encodedStrings[11];
    final String szURL = encodedStrings[3];
    final String szURL1 = encodedStrings[7];
    final String szUserName = encodedStrings[10];
    final String szTNSName = encodedStrings[6];
    final String szPassword = encodedStrings[9];
    final String szUserName1 = encodedStrings[10];
    final String szTNSName1 = encodedStrings[6];
    Properties props = new Properties();
    props.setProperty( encodedStrings[4], szUserName );
    props.setProperty( encodedStrings[2], szTNSName );
    props.setProperty( encodedStrings[8], szPassword );
    Properties props1 = new Properties();
    props1.setProperty( encodedStrings[4], szUserName1 );
    props1.setProperty( encodedStrings[2], szTNSName1 );

    // The last argument is the database-type code, not a pool size. The one-argument register
    // stores the pool under the same default key that getInstance() reads.
    JDBCConnectionPool.registerJDBCConnectionPool( new JDBCConnectionPool( szDriver, szURL,
      props, 4 ) );
    JDBCConnectionPool.registerJDBCConnectionPool( encodedStrings[12],
      new JDBCConnectionPool( szDriver1, szURL1, props1, 2 ) );

    Connection conn = SQLUtil.checkoutConnection();
    SQLUtil sqlUtil = new SQLUtil( conn );
    try {
      ResultSet rs = sqlUtil.executeQuery( encodedStrings[0] );
      while( rs.next() ) {
        System.out.println( rs.getString(1) );
      }
    } finally {
      // These steps sit in finally so the connection is handed back even when the query or the row
      // loop throws.
      sqlUtil.close();
      sqlUtil.commit();
      SQLUtil.checkinConnection( conn );
    }
    // The name passed here must match the one used to register the pool and the one passed to
    // checkinConnection below.
    conn = SQLUtil.checkoutConnection( encodedStrings[12] );
    sqlUtil = new SQLUtil( conn );
    try {
      ResultSet rs = sqlUtil.executeQuery( encodedStrings[1] );
      while( rs.next() ) {
        System.out.println( rs.getLong(1) );
      }
    } finally {
      sqlUtil.close();
      sqlUtil.commit();
      SQLUtil.checkinConnection( encodedStrings[12], conn );
    }
  }

  private final static char[] stringToChars( String szInput ) {
    final char[] charArray = szInput.toCharArray();
    if( charArray.length == 1 ) {
      // A one-character input gets an extra XOR with 'z'. decryptString then XORs index 0 with
      // 'Z', so the net change is 'z'^'Z' = 0x20.
      charArray[ 0 ] ^= 'z';
    }
    return charArray;
  }
  /**
   * Each char is XORed in place with a key picked by position mod 5; for example, index 7 gives
   * 7%5=2, so the key is '}'. The result is interned.
   */
  private final static String decryptString( char[] charArray ) {
    int size = charArray.length;
    for( int i = 0; i < size; i++ ) {
      int nKey;
      switch( i % 5 ) {
        case 0: nKey = 'Z'; break;
        case 1: nKey = '\\'; break;
        case 2: nKey = '}'; break;
        case 3: nKey = 'M'; break;
        default: nKey = 'z'; break;
      }
      charArray[ i ] ^= nKey;
    }
    return (new String( charArray )).intern();
  }
  private static final String[] encodedStrings = {
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    decryptString( stringToChars( "" ) ),
    };
}
