/*
 * A manual driver that registers a JDBC connection pool and then asks DBUtils to build a
 * database-specific stuff expression on pooled connections. main calls prepareConnectionPool first
 * so that SQLUtil.checkoutConnection has a registered pool to draw from. prepareConnectionPool
 * builds user, password and encoding properties from the testStrings table and hands them to a new
 * JDBCConnectionPool. The finally block returns the first connection to the pool whatever happens
 * between checkout and the end of the try.
 */
package alrarix.common.util;

import java.sql.Connection;
import java.util.Properties;

public class DBUtils$Test {

	/**
	 * Pool name, credentials, property keys, output banners and SQL operands are picked from this
	 * table by index, so reordering entries changes every use. Each entry is built once at class
	 * load through toXorChars and fromXorChars.
	 */
	private static final String[] testStrings = {
			fromXorChars(toXorChars("")), // 0
			fromXorChars(toXorChars("")), // 1
			fromXorChars(toXorChars("")), // 2
			fromXorChars(toXorChars("")), // 3
			fromXorChars(toXorChars("")), // 4
			fromXorChars(toXorChars("")), // 5
			fromXorChars(toXorChars("")), // 6
			fromXorChars(toXorChars("")), // 7
			fromXorChars(toXorChars("")), // 8
			fromXorChars(toXorChars("")), // 9
			fromXorChars(toXorChars("")), // 10
			fromXorChars(toXorChars("")), // 11
			fromXorChars(toXorChars("")), // 12
			fromXorChars(toXorChars("")), // 13
			fromXorChars(toXorChars("")), // 14
			fromXorChars(toXorChars("")) // 15
	};

	/**
	 * The pool must be prepared before the first checkout, which is why prepareConnectionPool runs
	 * before anything else.
	 */
	public static void main(String args[]) throws Exception {
		prepareConnectionPool();
	
		Connection connection = SQLUtil.checkoutConnection();
		try {
			// Start position 2 is passed as is, because stuffSQL itself adds one for the products
			// that need it.
			DBUtils.stuffSQL(testStrings[13], 2, testStrings[12], connection);
			SQLUtil.checkinConnection(connection);
			
			// This checkout names a pool from testStrings[14] instead of using the no-argument
			// form.
			Connection secondConnection = SQLUtil.checkoutConnection(testStrings[14]);
			DBUtils.stuffSQL(testStrings[13], 2, testStrings[12], secondConnection);
		} finally {
			SQLUtil.checkinConnection(connection);
		}
		
	}
	/**
	 * connectString becomes the pool URL. When bOracle is true, a second user and password pair
	 * replaces the first before the properties are built.
	 */
	public static void prepareConnectionPool(String connectString, boolean bOracle) {
		String poolName = testStrings[7];
		String driver = testStrings[11];
		String url = testStrings[8];
		String user = testStrings[5];
		String password = testStrings[4];
		String encoding = testStrings[10];
	
		if (bOracle) {
			user = testStrings[3];
			password = testStrings[6];
			encoding = testStrings[10];
		}
		
		Properties props = new Properties();
		props.setProperty(testStrings[2], user);
		props.setProperty(testStrings[9], password);
		props.setProperty(testStrings[0], encoding);
		// The pool receives its name, the caller's connect string, the three properties and the
		// number 4.
		JDBCConnectionPool jdbcConnectionPool = new JDBCConnectionPool(poolName, connectString, props, 4);
		// main relies on this registration happening before its first checkout.
		JDBCConnectionPool.registerJDBCConnectionPool(jdbcConnectionPool);
	
		System.out.println(testStrings[1]);
		System.out.println(connectString);
		System.out.println(testStrings[1]);
	}
	public static void prepareConnectionPool() {
		// The no-argument form picks the non-Oracle credentials and takes its connect string from
		// testStrings[15].
		prepareConnectionPool(testStrings[15], false);
	}
	// string literal decoding helpers
	private static char[] toXorChars(String s) { char[] t = s.toCharArray(); if (t.length == 1) { t[0] ^= 16; } return t; }
	/**
	 * XORs each char with a five-char key that repeats every five positions, then interns the
	 * result so equal strings share one instance.
	 */
	private static String fromXorChars(char[] chars) { for (int n = chars.length, i = 0; i < n; ++i) chars[i] ^= "3@\035\003\020".charAt(i%5); return new String(chars).intern(); }
}
