/*
 * Wraps an SQLException and records which database product raised it, delegating SQL state, error
 * code and the exception chain to the wrapped exception. The constructor prints the cause's
 * message with a timestamp and its stack trace as soon as the wrapper is built. getMessage appends
 * the product name from DBSource after a separator.
 */
package alrarix.common.util;

import java.sql.SQLException;
import java.util.Date;

public class DatabaseException extends java.sql.SQLException {
	private static final long serialVersionUID = 10500L;

	/**
	 * A DBSource code, which is 0 until the constructor sets it.
	 */
	private int m_nDBSource = 0;
	private SQLException m_SQLException = null;
	private static final String dbSeparator = fromXorChars(toXorChars(""));

	public DatabaseException(int nDBSource, SQLException e) {
		// e must be non-null, because its message is read here and every later accessor delegates
		// to it.
		super(e.getMessage());

		m_nDBSource = nDBSource;
		m_SQLException = e;
		System.err.println(e.getMessage() + " " + new Date());
		e.printStackTrace();
	}

	public int getDBSource() {
		return m_nDBSource;
	}

	public String getDBSrouceAsString() {
		// Gives the same result as DBSource.getDBName(getDBSource()).
		return DBSource.getDBName(m_nDBSource);
	}

	public String getMessage() {
		return m_SQLException.getMessage() + dbSeparator + DBSource.getDBName(m_nDBSource) + "";
	}

	public String getSQLState() {
		return m_SQLException.getSQLState();
	}

	public int getErrorCode() {
		return m_SQLException.getErrorCode();
	}

	/**
	 * The next-exception chain lives on the wrapped exception, so setNextException and
	 * getNextException both act on the cause, not on this object.
	 */
	public SQLException getNextException() {
		return m_SQLException.getNextException();
	}

	public void setNextException(SQLException e) {
		m_SQLException.setNextException(e);
	}

	/**
	 * Prints this wrapper's trace, then the wrapped exception's own trace.
	 */
	public void printStackTrace() {
		super.printStackTrace();
		m_SQLException.printStackTrace();
	}
	// string literal decoding helpers
	private static char[] toXorChars(String s) { char[] t = s.toCharArray(); if (t.length == 1) { t[0] ^= 103; } return t; }
	private static String fromXorChars(char[] chars) { for (int n = chars.length, i = 0; i < n; ++i) chars[i] ^= "C\032#Og".charAt(i%5); return new String(chars).intern(); }
}
