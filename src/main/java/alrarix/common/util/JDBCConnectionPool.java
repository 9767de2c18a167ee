package alrarix.common.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
  * JDBCConnectionPool creates and manages a pool of JDBC connections.
  * Pools can be configured through constructor parameters or through
  * system properties, and are registered by name for later lookup.
  */
public class JDBCConnectionPool extends ObjectPool {
  /**
  * Used for locating the appropriate JDBC driver that can be used to
  * connect to the database
  */
  protected String m_szDriver;
  
  /**
  * contains the database connection URL
  */
  protected String m_szURL;
  
  /**
  * Properties necessary for establishing the database connection.
  */
  protected Properties m_Props;
  private static boolean s_bUseSpring = Boolean.getBoolean(decodeString(toKeyedChars("")));
  private static Map s_hmConnPool = Collections.synchronizedMap( new HashMap() );
  protected static boolean s_bUseEJB = Boolean.getBoolean(decodeString(toKeyedChars("")));

  /**
   * gets the default connection pool
   * @return instance of the JDBCConnectionPool
   */
  public static JDBCConnectionPool getInstance() {
    return getInstance(encodedStrings[0]);
  }

  /**
   * gets the connection pool that is registered using the name in szIdentifier
   * @param szIdentifier - name by which the connection pool is registered
   * @return instance of the JDBCConnectionPool
   */
  public static JDBCConnectionPool getInstance( final String szIdentifier ) {
    return (JDBCConnectionPool) s_hmConnPool.get( szIdentifier );
  }

  /**
   * registers the connection pool using the name provided as parameter
   * @param szIdentifier - name by which the connection pool should be used
   * @param connPool - an instance of the JDBCConnectionPool
   */
  public static void registerJDBCConnectionPool( final String szIdentifier,
    final JDBCConnectionPool connPool ) {
    s_hmConnPool.put( szIdentifier, connPool );
  }

  /**
   * registers the connection pool as the default connection pool
   * @param connPool - an instance of the JDBCConnectionPool
   */
  public static void registerJDBCConnectionPool( JDBCConnectionPool connPool ) {
    s_hmConnPool.put( encodedStrings[0], connPool );
  }

  protected long m_lCleanUpThreadSleepTime = Long.MAX_VALUE;
  protected int m_DBSource = 0;
  protected boolean m_bFlagJDBCConnection;
  protected String m_szValidationQuery;
  protected boolean m_bTimedStatistics;
  protected boolean m_bSqlTrace;
  protected String m_szUserDumpDest;
  protected int m_nMaxDumpSize;

  /**
   * creates a connection pool using properties set via system property
   */
  public JDBCConnectionPool() throws IOException {
    if( System.getProperty( encodedStrings[1] ) != null ) {
      m_bFlagJDBCConnection = Boolean.getBoolean( encodedStrings[1] );
    } else {
      m_bFlagJDBCConnection = true;
    }
    m_bTimedStatistics = false;
    m_bSqlTrace = false;
    m_szDriver = System.getProperty( encodedStrings[19] );
    m_szURL = System.getProperty( encodedStrings[26] );
    m_DBSource = java.lang.Integer.getInteger( encodedStrings[20], 0 );
    m_lCleanUpThreadSleepTime = Long.getLong( encodedStrings[13], Long.MAX_VALUE );
    m_bTimedStatistics = Boolean.getBoolean( encodedStrings[18] );
    m_bSqlTrace = Boolean.getBoolean( encodedStrings[25] );
    m_szUserDumpDest = System.getProperty( encodedStrings[8] );
    m_nMaxDumpSize = java.lang.Integer.getInteger( encodedStrings[24], 0 );
    if( m_bFlagJDBCConnection )
      System.out.println( encodedStrings[10] );
    final String szTransactionIsolationLevel =
      System.getProperty( encodedStrings[12] );
    final String szUserName = System.getProperty( encodedStrings[17] );
    final String szTNSName = System.getProperty( encodedStrings[15] );
    final String szPassword = System.getProperty( encodedStrings[23] );
    m_Props = new Properties();
    if( szTransactionIsolationLevel != null )
      m_Props.setProperty( encodedStrings[22], szTransactionIsolationLevel );
    if( szUserName != null )
      m_Props.setProperty( encodedStrings[11], szUserName );
    if( szTNSName != null ) {
      m_Props.setProperty( encodedStrings[21], szTNSName );
      m_Props.setProperty( encodedStrings[14], szTNSName );
    }
    if( szPassword != null ) {
      m_Props.setProperty( encodedStrings[27], szPassword );
      m_Props.setProperty( encodedStrings[16], encodedStrings[9] );
    }
    if( !s_bUseSpring ) {
      try {
        Class.forName( m_szDriver ).newInstance();
      } catch ( Exception ex ) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * creates a connection pool for the given driver, URL and connection properties
   *
   * @param szDriver  - JDBC Driver to be used for connecting with the database
   * @param szURL     - database connection string URL
   * @param props     - properties necessary for establishing the database connection
   * @param DBSource  - Database type
   */
  public JDBCConnectionPool( String szDriver, String szURL, Properties props,
    int DBSource ) {
    if( System.getProperty( encodedStrings[1] ) != null ) {
      m_bFlagJDBCConnection = Boolean.getBoolean( encodedStrings[1] );
    } else {
      m_bFlagJDBCConnection = true;
    }
    m_bTimedStatistics = false;
    m_bSqlTrace = false;
    if( !s_bUseSpring ) {
      try {
        Class.forName( szDriver ).newInstance();
      } catch ( Exception ex ) {
        ex.printStackTrace();
      }
    }
    m_szDriver = szDriver;
    m_szURL = szURL;
    m_Props = props;
    m_DBSource = DBSource;
  }

  /**
   * creates a pool with the given parameters
   *
   * @param szDriver  - JDBC Driver to be used for connecting with the database
   * @param szURL     - database connection string URL
   * @param props     - properties necessary for establishing the database connection
   * @param DBSource  - Database type
   * @param idleTimeout - time to wait before closing idle objects
   * @param initialCapacity - initial number of objects in the pool
   * @param maxCapacity - maximum number of objects in the pool
   * @param sleepTime  - time between clean up runs
   */
  public JDBCConnectionPool( String szDriver, String szURL, Properties props,
    int DBSource, long idleTimeout, int initialCapacity,
    int maxCapacity, long sleepTime ) {
    this( szDriver, szURL, props, DBSource, idleTimeout, initialCapacity, maxCapacity,
      sleepTime, null );
  }

  /**
   * creates a JDBC connection pool with the given parameters and uses the passed in
   * query for validating JDBC connections
   *
   * @param szDriver  - JDBC Driver to be used for connecting with the database
   * @param szURL     - database connection string URL
   * @param props     - properties necessary for establishing the database connection
   * @param DBSource  - Database type
   * @param idleTimeout - time to wait before closing idle objects
   * @param initialCapacity - initial number of objects in the pool
   * @param maxCapacity - maximum number of objects in the pool
   * @param sleepTime  - time between clean up runs
   * @param szValidationQuery - query used for validating JDBC connections
   */
  public JDBCConnectionPool( String szDriver, String szURL, Properties props,
    int DBSource, long idleTimeout, int initialCapacity,
    int maxCapacity, long sleepTime, final String szValidationQuery ) {
    super( idleTimeout, initialCapacity, maxCapacity );
    if( System.getProperty( encodedStrings[1] ) != null ) {
      m_bFlagJDBCConnection = Boolean.getBoolean( encodedStrings[1] );
    } else {
      m_bFlagJDBCConnection = true;
    }
    m_bTimedStatistics = false;
    m_bSqlTrace = false;
    if( !s_bUseSpring ) {
      try {
        Class.forName( szDriver ).newInstance();
      } catch ( Exception ex ) {
        ex.printStackTrace();
      }
    }
    m_szDriver = szDriver;
    m_szURL = szURL;
    m_Props = props;
    m_DBSource = DBSource;
    m_lCleanUpThreadSleepTime = sleepTime;
    m_szValidationQuery = szValidationQuery;
  }

  /**
   * creates a connection pool and sets whether created connections are
   * wrapped in a JDBCConnection object
   *
   * @param szDriver  - JDBC Driver to be used for connecting with the database
   * @param szURL     - database connection string URL
   * @param props     - properties necessary for establishing the database connection
   * @param DBSource  - Database type
   * @param bFlagJDBCConnection - flag to wrap created connections in a JDBCConnection object
   */
  public JDBCConnectionPool( String szDriver, String szURL, Properties props,
    int DBSource, boolean bFlagJDBCConnection ) {
    this( szDriver, szURL, props, DBSource );
    m_bFlagJDBCConnection = bFlagJDBCConnection;
  }

  /**
   * returns the database connection
   * @return a Connection or a JDBCConnection wrapping it
   * @throws SQLException
   */
  @Override
  Object create() throws SQLException {
    Connection conn = DriverManager.getConnection( m_szURL, m_Props );
    final String szTransactionIsolationLevel =
      System.getProperty( encodedStrings[5] );
    if( m_DBSource == DBSource.SQLSERVER
      && szTransactionIsolationLevel != null
      && szTransactionIsolationLevel.length() > 0
      && !szTransactionIsolationLevel.equals( encodedStrings[4] ) ) {
      // only the read-uncommitted isolation level is applied
      DatabaseMetaData dbMD = conn.getMetaData();
      int idx = Integer.parseInt( szTransactionIsolationLevel );
      if( dbMD.supportsTransactionIsolationLevel( Connection.TRANSACTION_READ_UNCOMMITTED )
        && idx == Connection.TRANSACTION_READ_UNCOMMITTED ) {
        conn.setTransactionIsolation( Connection.TRANSACTION_READ_UNCOMMITTED );
      }
    }
    if( m_DBSource != DBSource.SYBASE ) {
      conn.setAutoCommit( false );
    } else {
      conn.setAutoCommit( true );
    }
    if( m_DBSource == DBSource.ORACLE8X ) {
      Statement stmt = conn.createStatement();
      if( m_bSqlTrace ) {
        stmt.executeUpdate( encodedStrings[7] );
      }
      if( m_bTimedStatistics ) {
        stmt.executeUpdate( encodedStrings[2] );
      }
      if( m_szUserDumpDest != null && m_szUserDumpDest.length() > 0 ) {
        stmt.executeUpdate( encodedStrings[3] +
          m_szUserDumpDest + "" );
      }
      if( m_nMaxDumpSize > 0 ) {
        stmt.executeUpdate( encodedStrings[6] +
          m_nMaxDumpSize );
      }
      stmt.close();
    }
    if( m_DBSource != DBSource.SYBASE )
      conn.commit();
    if( m_bFlagJDBCConnection )
      return new JDBCConnection( conn );
    return conn;
  }

  /**
   * closes the database connections
   * @param obj connection object to close
   */
  @Override
  void expire( Object obj ) {
    try {
      ( (Connection) obj ).close();
    } catch ( SQLException ex ) {
      ex.printStackTrace();
    }
  }

  /**
   * used for validating the connection
   * @param obj connection to validate
   * @return true if it is a valid connection or false if it has expired
   */
  @Override
  boolean validate( Object obj ) {
    try {
      if( m_szValidationQuery != null
        && m_szValidationQuery.length() > 0 ) {
        Connection conn = (Connection) obj;
        if( conn.isClosed() ) return false;
        Statement st = null;
        ResultSet rs = null;
        try {
          st = conn.createStatement();
          rs = st.executeQuery( m_szValidationQuery );
          if( rs.next() )
            return true;
        } catch ( SQLException ex ) {
          // this connection is a bad one
          return false;
        } finally {
          if( rs != null )
            try {
              rs.close();
            } catch ( Exception ex ) {
            }
          if( st != null )
            try {
              st.close();
            } catch ( Exception ex ) {
            }
        }// end finally
        // the query returned no rows; fall back to the closed check
        return !( (Connection) obj ).isClosed();
      } else {
        return !( (Connection) obj ).isClosed();
      } // end if
    } catch ( SQLException ex ) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Checks a connection back into the pool
   * @param conn connection to checkin
   */
  public void checkinConneciton( Connection conn ) {
    super.checkin( conn );
  }

  /**
   * checkout a connection from the pool.
   * @return a Connection
   * @throws SQLException
   */
  public Connection checkOutConnection() throws SQLException {
    try {
      return ( Connection ) super.checkOut();
    } catch ( Exception ex ) {
      throw (SQLException) ex;
    }
  }

  /**
   * gets the database type
   * @return DBSource used by application
   */
  public int getDBSource() {
    return m_DBSource;
  }

  /**
   * gets the database connection string
   * @return connect URI
   */
  public String getURL() {
    return m_szURL;
  }

  /**
   * gets the driver configured for the application
   * @return driver
   */
  public String getDriver() {
    return m_szDriver;
  }

  /**
   * gets the query used for validating connections
   * @return validation query
   */
  public String getValidationQuery() {
    return m_szValidationQuery;
  }

  /**
   * starts the clean up thread when a clean up sleep time is configured
   */
  public void startCleanUpThread() {
    if( s_bUseSpring ) return;
    if( m_lCleanUpThreadSleepTime != Long.MAX_VALUE )
      startCleanUpThread( m_lCleanUpThreadSleepTime );
  }

  private final static char[] toKeyedChars( String szInput ) {
    final char[] charArray = szInput.toCharArray();
    if( charArray.length == 1 ) {
      charArray[ 0 ] ^= '-';
    }
    return charArray;
  }

  private final static String decodeString( char[] charArray ) {
    int size = charArray.length;
    int nKey;
    for( int i = 0; i < size; i++ ) {
      switch( i % 5 ) {
        case 0: nKey = 'P'; break;
        case 1: nKey = 1; break;
        case 2: nKey = '}'; break;
        case 3: nKey = 4; break;
        default: nKey = '-'; break;
      }
      charArray[ i ] ^= nKey;
    }
    return (new String( charArray )).intern();
  }

  private static final String[] encodedStrings = {
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    decodeString( toKeyedChars( "" ) ),
    };
}
